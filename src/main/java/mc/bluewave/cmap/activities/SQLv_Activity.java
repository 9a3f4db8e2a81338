/*
 * Walks the user through a server-driven sequence of query criteria, then hands the finished
 * report to an HTML fragment. Each step posts a command with the current criterion id and an XML
 * of the chosen values to ExecuteMobilityReport.asp on a background worker. Replies come back
 * through a weak handler to onMessage. A FORM reply means the next criterion is waiting in the
 * shared CmapApplication.applicationForm, which handleForm consumes to show a list, a text box or
 * a date picker. END_REPORT opens the result inside the criteriaResult host that the embedding
 * parent passes in through setCriteriaResult.
 */
package mc.bluewave.cmap.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.adapter.DataListAdapter;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.fragments.HtmlFragment;
import mc.bluewave.cmap.hosting.EmbeddedActivityFragment;
import mc.bluewave.cmap.models.Criterion;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.WeakHandlerFactory;
import mc.bluewave.cmap.tools.WeakHandlerFactory.MessageListener;
import mc.bluewave.cmap.ui.StyledButton;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * All view fields stay null unless bindViews ran, which only happens when the network was
 * available in onCreate.
 */
public class SQLv_Activity extends Activity implements ActivityCallbacks, MessageListener {
	private AppPrefs settings;
	// Views
	private ProgressBar progressBar;
	private TextView progressText,
					choiceText;
	private LoadingDialog progressDialog;
	private EmbeddedActivityFragment criteriaResult;
	private ScrollView scrollView;
	private ListView listView;
	private DatePicker datePicker;
	private EditText textBox;
	private RadioGroup radioGroup;
	private RadioButton likeStartButton, 
						likeContainsButton,
						likeEndButton;
	private CheckBox ignoreCheckBox;
	private StyledButton backButton,
						nextButton,
						resetButton,
						refreshButton;
	private RelativeLayout topLayout;
	//params
	private String urlSuffix,
					itemUrl,
					xmlProps = "",
					stepsCount = "",
					// Analytics
					analyticTag;
	private ArrayList<String> values;
	/**
	 * Command codes sent as Cmd are set by the button handlers: next 0, back 1, refresh 2, reset
	 * 3. The extras default is 3 when Cmd is absent. previousOrder keeps the order of the first
	 * criterion shown and marks the step with no way back.
	 */
	private int command,
				criterionId,
				previousOrder = -1;

	/**
	 * reloadNeeded starts true and is cleared by showButtons once a criterion is on screen. It
	 * then chooses between the inline progress bar and a dialog, and it controls how openResult
	 * replaces the result fragment. firstStep makes showCriterion record previousOrder only once.
	 */
	private boolean resourceOnly,
					offline,
					noUserTruck, 
					homeScreen, 
					lastCached,
					fromFlipView,
					reloadNeeded = true,
					firstStep = true,
                    fragmentShown = false;
	private BackgroundLooperThread reportWorker;
	private HttpRequestManager reportLoader;
	private Handler handler;
	private ArrayList<NameValuePair> params; //request params
	private Criterion currentCriterion;
	
	//Get Data
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = AppPrefs.create(this);
		
		// When the app is not configured, nothing else is set up and a startup error is shown
		// instead.
		if (AppUtils.isConfigured(settings)) {
			//get extras
		    readExtras();

			initViews();

			// try offline
		    if (!HttpRequestManager.isNetworkAvailable(this))
                AppUtils.showHtmlMessage(this, settings, topLayout, AppUtils.getErrorMessage(this, settings));
            else {
		    	// Views are bound only on this branch. Without network at creation, later calls
		    	// that touch views rely on their try/catch or never reach them.
		    	bindViews();
				
		    	//Execute first report
				startReport();
			}
		}else
			AppUtils.showStartupError(this);
	}

	/** Read extras **/
	private void readExtras(){
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			urlSuffix = extras.getString("URL_Suffix");
			itemUrl = extras.getString("Item_URL");
			// Defaults to 3, the same code reset() sends, so a missing extra starts the report
			// from the beginning.
			command = extras.getInt("Cmd", 3);
			xmlProps = extras.getString("xmlProps");
			analyticTag = extras.getString("analytic_tag");
			fromFlipView = extras.getBoolean("fromFlipView", false);
			noUserTruck = extras.getBoolean("noUserTruck", false);
			offline = extras.getBoolean("offline", false);
			resourceOnly = extras.getBoolean("resource_only", false);
			lastCached = extras.getBoolean("last_cached", false);
			homeScreen = extras.getBoolean("isHomeScreen", false);
		}
	}
	
	/** Find Views **/
	private void bindViews(){
		// locate components
		choiceText = (TextView) topLayout.findViewById(R.id.choice_text);
		TitleBarStyler.styleTitleText(SQLv_Activity.this, settings, choiceText);
		listView = (ListView) topLayout.findViewById(R.id.list);
		textBox = (EditText) topLayout.findViewById(R.id.textBox);
		datePicker = (DatePicker) topLayout.findViewById(R.id.datePicker);
		scrollView = (ScrollView) topLayout.findViewById(R.id.likescroll);
		radioGroup = (RadioGroup) topLayout.findViewById(R.id.like);
		likeStartButton = (RadioButton) topLayout.findViewById(R.id.likestart);
		TitleBarStyler.styleRegularText(this, settings, likeStartButton, AppUtils.getLocalizedString(this, settings, "L_LikeStart_Text"));
		likeContainsButton = (RadioButton) topLayout.findViewById(R.id.likecontains);
		TitleBarStyler.styleRegularText(this, settings, likeContainsButton, AppUtils.getLocalizedString(this, settings, "L_LikeContains_Text"));
		likeEndButton = (RadioButton) topLayout.findViewById(R.id.likeend);
		TitleBarStyler.styleRegularText(this, settings, likeEndButton, AppUtils.getLocalizedString(this, settings, "L_LikeEnd_Text"));
		ignoreCheckBox = (CheckBox) topLayout.findViewById(R.id.ignorer);
		TitleBarStyler.styleRegularText(this, settings, ignoreCheckBox, AppUtils.getLocalizedString(this, settings, "L_Ignorer_Text"));
		// buttons
		backButton = (StyledButton) topLayout.findViewById(R.id.Back);
		backButton.setText(AppUtils.getLocalizedString(this, settings, "L_BackB_Text"));
		nextButton = (StyledButton) topLayout.findViewById(R.id.Next);
		nextButton.setText(AppUtils.getLocalizedString(this, settings, "L_NextB_Text"));
		refreshButton = (StyledButton) topLayout.findViewById(R.id.refresh);
		refreshButton.setText(AppUtils.getLocalizedString(this, settings, "L_RefreshB_Text"));
		resetButton = (StyledButton) topLayout.findViewById(R.id.reset);
		resetButton.setText(AppUtils.getLocalizedString(this, settings, "L_ReloadB_Text"));
		// progress
		progressBar = (ProgressBar) topLayout.findViewById(R.id.progress);
		progressText = (TextView) topLayout.findViewById(R.id.progress_text);
		progressText.setText(AppUtils.getLocalizedString(this, settings, "L_Loading_Text"));
		progressText.setTextColor(CmapApplication.loadingTextColor);
		TitleBarStyler.autoFitText(progressText);
	}
	
	private void initViews(){
		//Prepare row
		setContentView(R.layout.sqlv_fragment);
		topLayout = (RelativeLayout) findViewById(R.id.top);
		TitleBarStyler.styleBackgroundColor(settings, topLayout);
		
		//Load resources
		settings.getConfig();
	}

	/** Navigation **/
	private void showNavigation(boolean showTop){
		// Only has an effect when embedded in a parent activity; standalone, nothing is shown.
		if (getParent() != null) {
            if (showTop) {
                AppUtils.showHtmlMessage(SQLv_Activity.this, settings, topLayout, AppUtils.getErrorMessage(this, settings));
            } else {
                // A swipe-capable parent gets swiping re-enabled; otherwise the back button is
                // hidden, because the first step has nothing to return to.
                if (getParent() instanceof FragmentCallbacks)
                    ((FragmentCallbacks) getParent()).setSwipeEnabled(true);
                else if (backButton != null)
                    backButton.setVisibility(View.GONE);
            }
        }
    }

	/** Launch report**/
	private void startReport(){
		// Clears any form left from an earlier response, so handleForm only ever sees the form
		// delivered with the coming FORM reply.
		CmapApplication.applicationForm = null;
		
		//Reset state view
		AppUtils.resetReportState(SQLv_Activity.this);
		
		if (HttpRequestManager.isNetworkAvailable(SQLv_Activity.this)){
			//Show progress
			showProgress();

			//If item is already criteria escape
            if (AppUtils.hasQueryParameter(itemUrl, "Criteria")){
            	// An item URL that already carries a Criteria query parameter skips the server
            	// exchange and goes straight to the result page.
            	reloadNeeded = true;
            	openResult();
            }else{
	            //Build posting parameters
	    		buildParams();
	    		
	    		//Create loader if needed
	    		if (reportLoader == null)
	    			reportLoader = new HttpRequestManager(SQLv_Activity.this);
	    			
	    		//Send command
	            String url = CmapApplication.baseUrl + "ExecuteMobilityReport.asp";
	    		// The handler is recreated on every post and the returned worker replaces the
	    		// previous one. onMessage drops replies once this worker is null or interrupted.
	    		reportWorker = reportLoader.postAsync(createHandler(), "Report", url, reportLoader.buildParamBody("Report", params), null, null);
            }
		}else{
			// Without network the pending worker is stopped before the user session is reloaded
			// and the page is refreshed.
			AppUtils.stopHandlerThread(reportWorker);
			
			//Reset application
			resetState();
		}
	}
	
	/**
	 * Returns true only when the result host is not ready yet, the report was marked offline and
	 * there is no network. In that case the cached result page is opened.
	 */
	private boolean tryOffline(){
		//Host not ready
		if (!AppUtils.isHostReady(criteriaResult))
			// Offline report without network
    		if (offline && !HttpRequestManager.isNetworkAvailable(this)){
    			//Show page
    			reloadNeeded = true;
        		openResult();
        		return true;
        	}
        return false;
	}
	
	/**Result**/
	private void openResult(){
		//Release previous footprint
    	if (reloadNeeded)
    		AppUtils.setFinishOnBack(criteriaResult);

		//Pass parameters
		//Fragment
    	Fragment newFragment = new HtmlFragment();
    	// Arguments for HtmlFragment come from both the activity's own fields and the launching
    	// intent. SideMenuVisible is forced false once reloadNeeded has been cleared.
    	Bundle args = new Bundle();
        args.putString("Item_URL", itemUrl);
        args.putString("URL_Suffix", urlSuffix);
        args.putBoolean("offline", offline);
        args.putBoolean("last_cached", lastCached);
        args.putBoolean("resource_only", resourceOnly);
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
            args.putString("title", extras.getString("title"));
            args.putBoolean("HeaderVisible", extras.getBoolean("HeaderVisible", false));
            args.putBoolean("SideMenuVisible", reloadNeeded && extras.getBoolean("SideMenuVisible", false));
            args.putString("version", extras.getString("version"));
        }
        newFragment.setArguments(args);

        fragmentShown = true;
        // The fourth argument is true only for a reload that came from a flip view. It is passed
        // on to AppUtils.replaceOrAddFragment.
        AppUtils.replaceOrAddFragment(this, criteriaResult, newFragment, reloadNeeded && fromFlipView);
	}
	
	/*** Build View - setup inputs ***/
	private void handleForm(){
		// Reads the shared form only when it holds a criterion. stepsCount is taken from the same
		// form before the form is nulled.
		if (CmapApplication.applicationForm != null && CmapApplication.applicationForm.getCRITERION() != null){
			stepsCount = CmapApplication.applicationForm.getSTEPS_COUNT()+ "";
			//Set current criterion
			currentCriterion = CmapApplication.applicationForm.getCRITERION();
			
			//Reset form after criterion got fetched
			CmapApplication.applicationForm = null;

			//No need to display criterion
			if (currentCriterion.getPresentationType() == 1 || !currentCriterion.getData().isEmpty()) 
				showCriterion();
			else
				openResult();
		}else{
			//Show offline or top layout based on state
			AppUtils.showHtmlMessage(SQLv_Activity.this, settings, topLayout, AppUtils.getErrorMessage(this, settings));
		}
	}
	
	private void showCriterion(){
		//Update label
		updateStepLabel();
		
		//Setup values
		switch (currentCriterion.getPresentationType()) {
			// Types 2 and 4 are single-choice lists, 3 is multi-select and 1 is free input. Any
			// other value shows no input, but the buttons still appear.
			case 2: 
				showList(false); break;
			case 3: 
				showList(true); break;
			case 4: 
				showList(false); break;
			case 1: 
				setupInput(); break;
		}

        // For example, if the first criterion shown has order 0, previousOrder becomes 0 and the
        // back button stays hidden until a criterion with a different order arrives.
        if (firstStep) {
            previousOrder = currentCriterion.getOrder();
            firstStep = false;
        }

		showButtons();
	}
	
	private void setupLikeOptions(){
		// Like options (start, contains, end) are offered only for CHAR criteria whose operator is
		// LIKE or NOT LIKE.
		if (currentCriterion.getObjectType().equalsIgnoreCase("CHAR")){
			if (currentCriterion.getOperator().equalsIgnoreCase("LIKE") || currentCriterion.getOperator().equalsIgnoreCase("NOT LIKE")) {
				scrollView.setVisibility(View.VISIBLE);
				//Load orientation
				updateOrientation();
			}
		}
	}
	
	private void updateOrientation(){
		// Portrait lays the radio buttons out vertically and landscape horizontally. Also called
		// from onConfigurationChanged.
		radioGroup.setOrientation(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
	}
	
	private void updateStepLabel(){
		//Title texts
		String step = AppUtils.getLocalizedString(SQLv_Activity.this, settings, "L_Step_Text") + " : " + (currentCriterion.getOrder() + 1) + "/" + stepsCount + " ",
			   label = currentCriterion.getLabel();
		// The order is zero-based, hence +1. With order 0, stepsCount "3" and label "City", the
		// text becomes "City   [<Step> : 1/3 ]". Without a label only the step part is shown.
		step = AppUtils.isNullOrEmpty(label) ? step : (label + " " + "  " + "[" + step +"]");
		//Update text
		choiceText.setText(step);
		//Show
		choiceText.setVisibility(View.VISIBLE);
	}
	
	private void showList(boolean multiSelect){
		//Make sure views can be checked
		listView.setItemsCanFocus(true);
		//Set choice mode
		listView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		//Load list
		listView.setAdapter(new DataListAdapter(SQLv_Activity.this, settings, currentCriterion.getData(), "list-sqlv", multiSelect));
		//Apply theme
		TitleBarStyler.styleMenuListFromSettings(SQLv_Activity.this, settings, listView);
		//Show results
		listView.setVisibility(View.VISIBLE);
	}
	
	private void showButtons(){
		nextButton.setVisibility(View.VISIBLE);
		refreshButton.setVisibility(View.VISIBLE);
		resetButton.setVisibility(View.VISIBLE);
		// Hidden while the current criterion is the first one shown, which is where back() falls
		// through to refreshView(false).
		backButton.setVisibility(previousOrder == currentCriterion.getOrder() ? View.GONE : View.VISIBLE);
		ignoreCheckBox.setVisibility(View.VISIBLE);
		//Make sure it's not checked
		uncheckIgnore();
        // Once a criterion is shown, later requests use the progress dialog and replace the result
        // fragment without the reload handling.
        reloadNeeded = false;
        offline = false;
		//Hide progress
		hideProgress();
	}
	
	private void uncheckIgnore(){
		// Unchecked only while visible; isShown also requires every ancestor to be visible.
		if (ignoreCheckBox != null && ignoreCheckBox.isShown()) ignoreCheckBox.setChecked(false);
	}
	
	/*** Setup input - DataPicker ***/
	private void setupInput(){
		// DATE criteria with free input get the date picker; every other object type gets the text
		// box, plus like options when applicable.
		if (currentCriterion.getObjectType().equalsIgnoreCase("DATE"))setupDatePicker();
		else{
			setupTextInput();
			setupLikeOptions();
		}
	}
	
	private void setupDatePicker(){
		if (datePicker != null) {
			// The picker is reset to today and stored as the value right away, so pressing next
			// without touching it sends today's date.
			setDateToToday();

			//Values
			addDateValue(datePicker);
			
			//Listen for date changes
			datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker dt,int year, int month, int date) {
					// Each change replaces values with the single newly picked date.
					addDateValue(dt);				
				}
			});
			//Show view
			datePicker.setVisibility(View.VISIBLE);
			datePicker.bringToFront();			
		}
	}
	
	private void setDateToToday(){
		// Calendar months are zero-based here; addDateValue adds 1 when formatting.
		Calendar c = Calendar.getInstance();
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
	
	private void setupTextInput(){
		try{
			if (currentCriterion.getObjectType().equalsIgnoreCase("CHAR")){
				textBox.setHint(AppUtils.getLocalizedString(SQLv_Activity.this, settings, "L_Text_Hint_Text"));
				// NUM uses a phone keypad, which allows digits and a few symbols. Other types keep
				// whatever input type the layout set.
				textBox.setRawInputType(InputType.TYPE_CLASS_TEXT);
			}
			else if (currentCriterion.getObjectType().equalsIgnoreCase("NUM")){
				textBox.setHint(AppUtils.getLocalizedString(SQLv_Activity.this, settings, "L_Number_Hint_Text"));
				textBox.setRawInputType(InputType.TYPE_CLASS_PHONE);	
			}
			
			//Show view
			textBox.setVisibility(View.VISIBLE);
			//Focus the input
			textBox.requestFocus();
		}catch(Exception ex){Log.e("[Criterion Text]","Error",ex);}
	}
	
	/*** **/
	private void addDateValue(DatePicker dt){
		//Create list
		values = new ArrayList<String>();
		// Unpadded: month index 2 and day 5 give a middle part of -3-5, followed by T00:00:00.
		values.add(dt.getYear() + "-" + (dt.getMonth() + 1) + "-" + dt.getDayOfMonth() + "T00:00:00");
	}
	
	private void addValue(String newValue){
		// Null entries are skipped. DATE values coming from a list (types 2 or 4) get the same
		// T00:00:00 suffix that the date picker produces.
		if (newValue != null){
			//Correct value format for date varchar
			if (currentCriterion.getObjectType().equalsIgnoreCase("DATE") && (currentCriterion.getPresentationType() == 2 || currentCriterion.getPresentationType() == 4))
				newValue += "T00:00:00";
			//Add value
			values.add(newValue);
		}
	}
	
	/*** Events ***/
	@Override
	public void onResume(){
		super.onResume();

		// The reconnect flags are static and shared app-wide. A reconnected, unfinished session
		// re-runs the report with the current command; otherwise the page is refreshed with the
		// top message.
		if (AppUtils.isConfigured(settings)){
            if (CmapApplication.isReconnecting){
                //Support resume
                if (CmapApplication.sessionReconnected && !CmapApplication.isCompleted) {
                    startReport();
                    CmapApplication.sessionReconnected = false;
                } else
                    refreshView(true);

                // Cleared after handling, so the reconnect path runs at most once per reconnect.
                CmapApplication.isReconnecting = false;
            }

            // When noUserTruck is set, no page or home analytics are sent on resume.
            if (!noUserTruck)
                onContentResume();
        }else
			AppUtils.showStartupError(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();

        // Progress is hidden on pause only after a result fragment has been shown.
        if (fragmentShown)
            hideProgress();
	} 
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		//Hide progress
		hideProgress();
		
		//Hide handlers
		if (handler != null){ 
			// Removing pending messages and dropping the handler keeps late worker replies from
			// reaching this destroyed activity.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		//Stop thread
		AppUtils.stopHandlerThread(reportWorker);
		
		criteriaResult = null;
		
		//Reset form
		CmapApplication.applicationForm = null;
		
		AppUtils.logDebug("[Sqlv Page]", "Destroyed");
	}
	
	/**Public**/
	public void setCriteriaResult(EmbeddedActivityFragment criteriaResult){
		// Called by the host once the result container exists. The offline check runs now because
		// it depends on that host.
		this.criteriaResult = criteriaResult;
		//Try offline mode
		tryOffline();
	}
	
	@Override
	public void onContentResume(){
		if (homeScreen)
			AnalyticsTracker.trackHome(this, settings);
		else if (analyticTag != null)
			AnalyticsTracker.trackPage(this, settings, analyticTag);
	}
	
	@Override
	public boolean isInteractive(){
		return false;
	}
	
	/**
	 * With showTop false it shows the navigation state straight away. With showTop true it first
	 * tries the offline result and only shows the error page if that does not apply.
	 */
	public void refreshView(boolean showTop){
		//Hide progress
		hideProgress();
		//Show page
		if (!showTop || !tryOffline())showNavigation(showTop);
	}
	
	@Override
	public void onContentActivityResult(int requestCode, int resultCode, Intent data) {}
	
	@Override
	public void onContentPause(){}
	
	@Override
	public void dispatchTouch(MotionEvent me){}
	
	@Override
	public boolean handleBackPressed(){
		return false;
	}
	
	//Message handler
	private Handler createHandler(){
		// The handler holds the activity weakly and forwards messages to onMessage.
		handler = WeakHandlerFactory.createHandler(this);
		return handler;
	}
	
// Async events
	@Override
	public void onMessage(Message msg){
		//Validate worker
		if (reportWorker == null || reportWorker.isInterrupted()){
			AppUtils.logDebug("[SQLv Criterion Response]", "Worker Interrupted !!");
			return;
		}
		//Process response
		String response = msg.getData().getString("RESPONSE");
		AppUtils.logDebug("SQLv Criterion Response->", " " + response);
		//SSL handshake failure
    	if (response != null && response.contains("SSL_Handshake")) {
    		//Warn user
    		AppUtils.showMessageOrNoConn(this, settings, "L_Connection_Not_Private_Text");
    		//Navigation
    		showNavigation(true);
    	}else if (AppUtils.isNullOrEmpty(response) || response.equalsIgnoreCase("CONN_KO")){
			//Server not reachable
			refreshView(true);
		}else{
			// Reply codes are compared case-insensitively. FORM expects
			// CmapApplication.applicationForm to have been filled already; any unknown code is
			// ignored.
			if (response.equalsIgnoreCase("END_REPORT"))
				openResult();
			else if (response.equalsIgnoreCase("FORM"))
				handleForm();
			else if (response.equalsIgnoreCase("SESSION")){
				hideProgress();
				HttpRequestManager.setAppContext(this);
			}
		}
	}
	
	public void back(View v){
		// Sends command 1 with the current criterion id, but only when past the first step or
		// before any criterion exists.
		if (currentCriterion == null || previousOrder != currentCriterion.getOrder()){
			if (HttpRequestManager.isNetworkAvailable(SQLv_Activity.this)){
				// The XML is cleared, so no values are posted when going back.
				command = 1;
				if (currentCriterion != null)
					criterionId = currentCriterion.getIDCriterion();
				xmlProps = "";
				//Send Request
				startReport();
			}else{
				//Leave report
				resetState();
			}
		}else
			//First step, nothing to go back to
			refreshView(false);
	}
	
	public void next(View v){
		if (HttpRequestManager.isNetworkAvailable(SQLv_Activity.this)){
			// Unlike back, refresh and reset, next sends the built XML and no IdCriteria; the id
			// travels inside the XML.
			command = 0;
			//Build XML
			xmlProps = buildXml();
			//Send Request
			startReport();
		}else{
			//Leave report
			resetState();
		}
	}
	
	public void refresh(View v){
		if (HttpRequestManager.isNetworkAvailable(SQLv_Activity.this)){
			command = 2;
			// Assumes a criterion is on screen; the refresh button becomes visible only through
			// showButtons.
			criterionId = currentCriterion.getIDCriterion();
			xmlProps = "";
			//Send Request
			startReport();
		}else{
			//Leave report
			resetState();
		}
	}
	
	public void reset(View v){
		if (HttpRequestManager.isNetworkAvailable(SQLv_Activity.this)){
			// Reset sends no criterion id, since buildParams leaves IdCriteria out for command 3.
			command = 3;
			xmlProps = "";
			//Send Request
			startReport();
		}else{
			//Leave report
			resetState();
		}
	}
	
	private void resetState(){
		//Clear old fragment
		clearSession();
		//Show page
        refreshView(true);
	}
	
	private void clearSession(){
		// Reloading the user session is what clearSession amounts to. resetState then refreshes
		// with the top message.
		AppUtils.loadUserSession(this, settings);
	}
	
	/*** Helpers ***/
	private void collectChecked(){
 		values = new ArrayList<String>();
 		 
 		// The array can also hold unchecked positions, so each entry's value is tested. Positions
 		// map directly to indexes into the criterion data.
 		SparseBooleanArray checked = listView.getCheckedItemPositions();
 		for (int i = 0, length = checked.size(); i < length; i++) {
 			if(checked.valueAt(i)) {
 				try{
 					// An entry that cannot be fetched or cast to String is silently skipped.
 					addValue((String) currentCriterion.getData().get(checked.keyAt(i)));
 				}catch(Exception ex){}
 		     }
 		}
	}
	
	private void buildParams(){
		// The list is reused and cleared, so each post carries only the parameters built for that
		// request.
		if (params == null)
        	params = new ArrayList<NameValuePair>();
        else
        	params.clear();
		//Basic request params
		params.add(new NameValuePair("Cmd", command + ""));
		// IdCriteria is sent only for back (1) and refresh (2). For example, refresh on criterion
		// 42 posts Cmd=2, IdCriteria=42, URLSuffix, DocumentQualifier and no xmlProps.
		if (command != 0 && command != 3)
			params.add(new NameValuePair("IdCriteria", criterionId + ""));
		params.add(new NameValuePair("URLSuffix", urlSuffix));
		params.add(new NameValuePair("DocumentQualifier", "DOCQ1_MOBILITY"));
		//Criterion Xml
		if (!AppUtils.isNullOrEmpty(xmlProps))
			params.add(new NameValuePair("xmlProps", xmlProps));
    }
	
	/**
	 * Produces CriterionList/Criterion with IDCriterion, Save=0, Ignore and Operator attributes,
	 * plus a Values element holding one Value per entry. Returns an empty string on parser or
	 * transformer setup errors, which buildParams then leaves out.
	 */
	private String buildXml(){
		try{
            String value;
			//Build new Xml document
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            //- Level 1
            Element rootElement = doc.createElement("CriterionList");
            doc.appendChild(rootElement);
            //- Level 2
            Element staff = doc.createElement("Criterion");
            rootElement.appendChild(staff);
            //- Id node
            Attr idAttr = doc.createAttribute("IDCriterion");
            idAttr.setValue(currentCriterion.getIDCriterion() + "");
            staff.setAttributeNode(idAttr);            
            //- Save node
            idAttr = doc.createAttribute("Save");
            idAttr.setValue("0");
            staff.setAttributeNode(idAttr);
            //- Ignore node
            idAttr = doc.createAttribute("Ignore");
            idAttr.setValue(ignoreValue() + "");
            staff.setAttributeNode(idAttr);
            //- Operator node
            idAttr = doc.createAttribute("Operator");
            value = currentCriterion.getOperator();
            // When the like options are visible, the selected radio button's displayed text
            // replaces the criterion's operator.
            if (radioGroup.isShown()){
            	int selectedId = radioGroup.getCheckedRadioButtonId();
            	if (selectedId != -1)
            		value = ((RadioButton) radioGroup.findViewById(selectedId)).getText() + "";
            }
            idAttr.setValue(value + "");
            staff.setAttributeNode(idAttr);
            
            // collect choices
            if (datePicker == null || !datePicker.isShown())
            	values = new ArrayList<String>();
            if (textBox.isShown()){
        		values = new ArrayList<String>();
        		values.add(textBox.getText().toString());
        	}else if(listView.isShown())
        		collectChecked();	
            
            // Values node
            Element values_, value_;
            Text value__;
            values_ = doc.createElement("Values");
            for(String val: values) {
        		value_ = doc.createElement("Value");
        		// A null entry still produces an empty Value element. Text goes into CDATA so
        		// markup characters pass through unescaped.
        		if (val != null){
        			value__ = doc.createCDATASection(val);
        			value_.appendChild(value__);
        		}
        		values_.appendChild(value_);
            }
            staff.appendChild(values_);
            
            //Create and run transformer
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter buffer = new StringWriter();
            StreamResult streamResult = new StreamResult(buffer);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, streamResult);
            
            // Concatenation calls StringWriter.toString, which yields the serialized document.
            return buffer + "";
	    } catch (ParserConfigurationException pce) {
	    	return "";
	    } catch (TransformerException tfe) {
	    	return "";
	    }
	}
	
	private int ignoreValue(){
		return ignoreCheckBox.isChecked()?1:0;
	}
	
	/*** Progress ***/
	//Show progress bar
	protected void showProgress(){
		try{
			// A dialog on the parent activity is used only after the first criterion has been
			// shown and only when embedded. Otherwise the inline bar and text are shown.
			if (!reloadNeeded){
                if (getParent() != null){
                    progressDialog = new LoadingDialog(getParent(), settings);
                    progressDialog.show();
                }
			}else{
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){}
	}
	
	/**
	 * Exceptions are swallowed, so calling this before bindViews has set the views has no effect.
	 */
	protected void hideProgress(){
		try{
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			else{
				progressText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}catch(Exception ex){}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is reported as unhandled here. Other keys go to the parent activity when embedded,
		// or to the default handling otherwise.
		return (keyCode == KeyEvent.KEYCODE_BACK) ? false : (getParent() != null ? getParent().onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event));
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//Update like options orientation
		updateOrientation();
	}
}
