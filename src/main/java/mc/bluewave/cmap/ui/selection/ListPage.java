/*
 * Shows licenses or environments in a ListView and reports the chosen environment to the hosting
 * activity through SelectionListener. In environments mode it lists the first license's
 * environments directly. Otherwise it lists licenses: a tap either selects that license's only
 * environment or swaps in its environment list and enables goBack, which restores the license
 * list. Exceptions while building the list are logged and reported as onDone(true). bindViews must
 * run first, since every other method uses listView.
 */
package mc.bluewave.cmap.ui.selection;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.adapter.DataListAdapter;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.Environment;
import mc.bluewave.cmap.models.License;
import mc.bluewave.cmap.tools.AppUtils;

/**
 * Description : Selection page (List).
 * 
 */
public class ListPage extends SelectionPage {
	
	private ListView listView;

	public ListPage(Activity _activity, AppPrefs _appSettings) {
		super(_activity, _appSettings);
	}

	/**
	 * Only installs the click handler; the caller sets the adapter. The tapped position indexes
	 * envList directly, so the adapter must show envList in the same order.
	 */
	private void showEnvironments(final ArrayList<Environment> envList) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> list, View view, int index,
					long item) {
				if (activity instanceof SelectionListener) {
					((SelectionListener) activity)
							.onSelected(envList.get(index).mLabel,
									envList.get(index).mUrl);
					((SelectionListener) activity).onDone(false);
				}
			}
		});
	}

	/**
	 * When showHeader is true, applyTitle is skipped and the flag is also passed to
	 * setAdapterWithAnimation; goBack takes this path.
	 */
	private void loadList(boolean showHeader, boolean environments) {
		DataListAdapter dataadapter;
		try {
			if (environments) {

				// Environments mode always uses licenses.get(0); an empty license list throws here
				// and ends in onDone(true).
				ArrayList<Environment> envList = CmapApplication.licenses.get(0)
						.getEnvironments();
				dataadapter = new DataListAdapter<Environment>(activity,
						settings, envList, "list-environments", false);
				showEnvironments(envList);

			} else {

				dataadapter = new DataListAdapter<License>(activity, settings,
						CmapApplication.licenses, "list-licences", false);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> list, View view,
							int index, long item) {
						ArrayList<Environment> envList = CmapApplication.licenses.get(
								index).getEnvironments();
						// A license with a single environment is selected and finished at once,
						// with no second list shown.
						if (envList.size() == 1) {
							if (activity instanceof SelectionListener) {
								((SelectionListener) activity).onSelected(
										envList.get(0).mLabel,
										envList.get(0).mUrl);
								((SelectionListener) activity).onDone(false);
							}
						} else {
							// Marks that an environment list is shown, so goBack can return to the
							// licenses.
							canGoBack = true;
							DataListAdapter envAdapter = new DataListAdapter<Environment>(
									activity, settings, envList,
									"list-environments", false);
							AppUtils.setAdapterWithAnimation(activity, settings, listView,
									envAdapter, false);
							showEnvironments(envList);
						}
					}
				});
			}

			// Runs before the adapter is set, so the title area is styled and visible while the
			// list animates in.
			if (!showHeader) {
				applyTitle(R.dimen.txt_vvlarge);
			}

			AppUtils.setAdapterWithAnimation(activity, settings, listView, dataadapter, showHeader);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
			AppUtils.logError("[Environments]", ex.getMessage());
			if (activity instanceof SelectionListener) {
				((SelectionListener) activity).onDone(true);
			}
		}

	}

	@Override
	public void bindViews() {
		super.bindViews();
		listView = (ListView) activity.findViewById(R.id.countryList);
	}

	@Override
	public void setEnvironmentsMode(boolean _form) {
		super.setEnvironmentsMode(_form);
		loadList(false, environmentsMode);
	}

	@Override
	public void showLoading() {
		super.showLoading();
		listView.setVisibility(View.GONE);
	}

	@Override
	public boolean goBack() {
		// Returns false when no environment list is drilled into, leaving back handling to the
		// caller. Otherwise the base resets the indices and reports an empty selection before the
		// license list is rebuilt.
		if (canGoBack) {
			super.goBack();
			loadList(true, false);
			return true;
		}
		return false;
	}
}
