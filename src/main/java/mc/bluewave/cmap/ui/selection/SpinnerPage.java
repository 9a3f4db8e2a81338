/*
 * Offers license and environment choice in a single Spinner whose first row is a prompt. In
 * environments mode it lists the first license's environments. Otherwise it lists licenses, and
 * picking one refills the same spinner with that license's environments and can reveal the back
 * button. Choosing an environment reports it to the activity and shows the done button, whose
 * click sends onDone(false). Spinner positions are stored in licenseIndex or environmentIndex, and
 * refresh can preselect an environment matching selectedCountry. bindViews must run before
 * setEnvironmentsMode.
 */
package mc.bluewave.cmap.ui.selection;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.Environment;
import mc.bluewave.cmap.models.License;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.BackgroundHelper;
import mc.bluewave.cmap.ui.titlebar.FontUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Description : Selection page (Spinner).
 * 
 */
public class SpinnerPage extends SelectionPage implements View.OnClickListener {
	private Spinner spinner;
	private Button doneButton;
	private ImageButton backButton;
	/**
	 * Null while licenses are listed and set while environments are listed; the selection listener
	 * uses it to tell which list is on screen.
	 */
	private License selectedLicense;
	private View headerView;

	public SpinnerPage(Activity _activity, AppPrefs _appSettings) {
		super(_activity, _appSettings);
	}
	
	/**
	 * index is a spinner position, so licenses.get(index - 1) skips the prompt row, e.g. index 2
	 * gives the second license. An index of 0 or less lists the licenses. When environments is
	 * true, index is ignored and the first license is used.
	 */
	private List<String> buildOptions(boolean environments, int index) {
		List<String> options = new ArrayList<String>();
		
		if (environments) {
		
            selectedLicense = CmapApplication.licenses.get(0);
            options.add(activity.getText(R.string.L_SelectEnvironment_Text) + "");

            for (Environment e : selectedLicense.getEnvironments()) {
                options.add(e.mLabel);
            }
			
		} else if (index>0) {
			
            selectedLicense = CmapApplication.licenses.get(index - 1);
            options.add(activity.getText(R.string.L_SelectEnvironment_Text) + "");

            for (Environment e : selectedLicense.getEnvironments()) {
                options.add(e.mLabel);
            }

		} else {
			
			selectedLicense = null;			
            options.add(activity.getText(R.string.L_SelectLicense_Text) + "");

            for (License l : CmapApplication.licenses) {
                options.add(l.getLabel());
            }
		}
		
		return options;
	}	
	
	private void fillSpinner(Spinner spinner, List<String> options) {
		ArrayAdapter<String> spinnerArrayAdapter = null;

		// On API 11 and above the prompt row is disabled in the drop-down. Older versions keep it
		// selectable, and the listener then treats position 0 as no choice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			spinnerArrayAdapter = new ArrayAdapter<String>(activity,
					R.layout.simple_spinner_item_black, options) {
				public View getDropDownView(int position, View convertView,
						ViewGroup parent) {
					// convertView is passed as null so a view disabled for row 0 is never recycled
					// for another row.
					View v = super.getDropDownView(position, null, parent);
					if (position == 0) {
						v.setEnabled(false);
					}
					return v;
				}
			};
		} else {
			spinnerArrayAdapter = new ArrayAdapter<String>(activity,
					R.layout.simple_spinner_item_black, options);
		}

		spinnerArrayAdapter
				.setDropDownViewResource(R.layout.select_dialog_item_black);
		spinner.setAdapter(spinnerArrayAdapter);
		// Disabled when only the prompt exists, e.g. a license with no environments.
		spinner.setEnabled(spinnerArrayAdapter.getCount() > 1);
	}

	@Override
	public void bindViews() {
		super.bindViews();
		headerView = activity.findViewById(R.id.header);
		spinner = ((Spinner) activity.findViewById(R.id.countrySpinner)); 
		doneButton = (Button) activity.findViewById(R.id.btDone);		
		if (!AppUtils.isNullOrEmpty(CmapApplication.doneButtonFont)) {
			doneButton.setTypeface(FontUtils.loadTypeface(activity, CmapApplication.doneButtonFont));
		}
		doneButton.setOnClickListener(this);
		backButton = (ImageButton) activity.findViewById(R.id.back);
		// The back button gets a two-color gradient for one enabled state and a zero-color
		// gradient for the other.
		BackgroundHelper
				.setBackgroundCompat(backButton, TitleBarStyler
                        .createEnabledStateDrawable(TitleBarStyler.createVerticalGradient(Color.parseColor("#F5821E"),
                                        Color.parseColor("#FF8000")),
                                TitleBarStyler.createVerticalGradient(0, 0)));
		backButton.setOnClickListener(this);
	}

	@Override
	protected void applyTitle(int textSizeId) {
		super.applyTitle(textSizeId);
		// The header is shown only when configured, and the logo is set only for a non-negative
		// resource id.
		if (CmapApplication.showSpinnerHeader) {
			headerView.setVisibility(View.VISIBLE);
			if (CmapApplication.logoResId>-1) {
				headerView.setVisibility(View.VISIBLE);
				((ImageView)activity.findViewById(R.id.icon)).setImageResource(CmapApplication.logoResId);
			}
		}
	}
	
	@Override
	public void setEnvironmentsMode(boolean _form) {
		super.setEnvironmentsMode(_form);
		
		// The listener is replaced on every call; since the fill and setup sit inside the try, a
		// failure is reported as onDone(true).
		try {
			fillSpinner(spinner, buildOptions(environmentsMode, licenseIndex));

	        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		            // Position 0 is the prompt: it resets whichever index matches the list on
		            // screen and hides the done button.
		            if (position == 0) {
		            	if (selectedLicense != null) {
		            		environmentIndex = 0;
		            	} else {
		            		licenseIndex = 0;
		            	}
		            	if (doneButton.isShown()) {
		            		doneButton.setVisibility(View.GONE);
		            	}
		            } else if (selectedLicense != null) {
		            	environmentIndex = position;
		            	// position - 1 maps the spinner row back to the environment list, e.g. row
		            	// 3 is environment index 2.
		            	if (activity instanceof SelectionListener) {		                    		                    
		                    ((SelectionListener) activity).onSelected(selectedLicense.getEnvironments().get(position-1).mLabel,
		                    		selectedLicense.getEnvironments().get(position-1).mUrl);
		                    doneButton.setVisibility(View.VISIBLE);
		                }

		            } else {
		            	licenseIndex = position;
		                // Refilling with this license's environments sets selectedLicense, so the
		                // next selection is handled as an environment. refresh may then preselect
		                // one.
		                fillSpinner(spinner, buildOptions(false, position));
		                pendingSelection = true;
		                refresh();		                
		            }
		            
		            // Only outside environments mode, and once a license is chosen, can the user
		            // step back to the license list.
		            if (!environmentsMode && selectedLicense != null) {		            	
		            	if (CmapApplication.showSpinnerHeader) {
			            	if (!backButton.isShown()) {
			    				backButton.setVisibility(View.VISIBLE);		    				
			    			}
		            	}
		            	canGoBack = true;
		            }
		        }

		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {
		        	doneButton.setVisibility(View.GONE);
		        }
		
		    });
		        	
    		spinner.setVisibility(View.VISIBLE);
    		applyTitle(R.dimen.txt_vvvlarge);
    		// A stored environment position is reapplied after 100 ms on the main thread, which
    		// triggers the listener above; otherwise refresh may auto-select.
    		if (environmentIndex > 0) {
    			AppUtils.postDelayedOnMainThread(activity, new Runnable() {
    	            @Override
    	            public void run() {    	            	
    	            	spinner.setSelection(environmentIndex, true);
    	            }
    	         }, 100);
    		} else {
    			refresh();
    		}
    		
		} catch (Exception ex) {
			AppUtils.logError("[Environments]", ex.getMessage());
			if (activity instanceof SelectionListener) {
				((SelectionListener) activity).onDone(true);
			}
		}		
	}

	@Override
	public void showLoading() {
		super.showLoading();
		// Also hides the header, back-free spinner area and done button, which the base class does
		// not know about.
		headerView.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		doneButton.setVisibility(View.GONE);
	}

	@Override
	public boolean goBack() {
		// buildOptions(false, 0) also sets selectedLicense to null, after the base has reset the
		// indices and reported an empty selection.
		if (canGoBack) {
			super.goBack();				
			fillSpinner(spinner, buildOptions(false, 0));			
			if (backButton.isShown()) {
				backButton.setVisibility(View.GONE);
			}			
			return true;
		}
		return false;
	}

	@Override
	public void refresh() {
		// Auto-selects only when a country is set, autoSelect is on, done is not yet shown, and an
		// environment list is on screen, either in environments mode or after a license was
		// chosen.
		if (!AppUtils.isNullOrEmpty(selectedCountry) && autoSelect && !doneButton.isShown() && 
				(environmentsMode || (!environmentsMode && licenseIndex>0))) {			
			
			// Searches the first license in environments mode, otherwise the chosen license
			// (licenseIndex - 1). pair.second is used as an environment index, and the +1 skips
			// the prompt row.
			Pair envinfo = AppUtils.findEnvironmentPosition((licenseIndex>0 ? licenseIndex-1 : 0),
                    selectedCountry);
			
			if (envinfo != null) {
				
				final Pair pair = envinfo; 
				AppUtils.postDelayedOnMainThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        spinner.setSelection(((Integer) pair.second) + 1, true);
                    }
                }, 100);
				
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by id, so both buttons need distinct ids.
		if (v.getId() == backButton.getId()) {			
			goBack();
			
		} else if (v.getId() == doneButton.getId()) {			
			if (activity instanceof SelectionListener) {
	            ((SelectionListener) activity).onDone(false);
	        }
		}
	}
}
