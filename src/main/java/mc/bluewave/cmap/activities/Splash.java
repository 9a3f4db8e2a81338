/*
 * Hosts the password change step on the splash layout. With the "password" extra it hides the
 * progress and opens a LoginDialog for old, new and confirm passwords; otherwise it only shows a
 * loading text. Submitting validates the fields locally, then posts a "ChangePass" request to
 * HttpRequestManager.buildProviderUrl() on a background worker, and the reply returns through
 * onMessage. An "OK" reply stores the new password with CmapApplication.loginName and finishes.
 * "SESSION_NEXT" resends, and any other reply except "SESSION" clears the fields and signals an
 * error. The activity finishes in onPause, and onDestroy clears the handler, stops the worker and
 * resets the shared pendingErrorDialog and enteredLoginName.
 */
package mc.bluewave.cmap.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.WeakHandlerFactory;
import mc.bluewave.cmap.ui.dialogs.ErrorDialog;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;
import mc.bluewave.cmap.ui.dialogs.LoginDialog;

@SuppressWarnings("deprecation")
public class Splash extends Activity implements WeakHandlerFactory.MessageListener {

	/**
	 * True for a voluntary change and false for a forced one. It is read from the "wantchange"
	 * extra, default true, and picks the request cmd, the cancel behaviour, the old password check
	 * and the reset message.
	 */
	private boolean wantChange = true;

	private AppPrefs session;
	private BackgroundLooperThread worker = null;
	private HttpRequestManager requestTask;

	private TextView splashText;
	private ProgressBar progressBar;
	private View splashView;
	private LoginDialog passwordDialog;
	private LoadingDialog waitDialog;
	private Handler handler;
	private ArrayList<NameValuePair> requestParams;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		session = AppPrefs.create(this);
		// An app that is not configured is relaunched instead of showing this screen.
		if(AppUtils.isConfigured(session)){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(AppResources.LayoutIds.splash);
			// A launch with a true "hasFocus" or "finish" extra only closes the screen.
			if( getIntent().getExtras() != null &&
				(getIntent().getBooleanExtra("hasFocus", false) ||
				getIntent().getBooleanExtra("finish", false))){
				finish();
			}else{
				bindViews();
			}
		}else{
			AppUtils.relaunch(this);
		}
	}

	private void bindViews(){
		splashView = findViewById(AppResources.ViewIds.splash);
		splashText = (TextView) findViewById(AppResources.ViewIds.splashtext);
		progressBar = (ProgressBar) findViewById(AppResources.ViewIds.progressbar);
		// The "password" extra opens the password dialog; without it the screen only shows the
		// loading text.
		if(getIntent().getBooleanExtra("password", false)){
			startPasswordChange();
		}else{
			showLoading();
		}
		AppUtils.applySplashBackground(this);
	}

	private void startPasswordChange(){
		wantChange = getIntent().getBooleanExtra("wantchange", true);
		ensurePasswordDialog();
		// A pending error dialog is shown once, then cleared.
		if(CmapApplication.pendingErrorDialog != null){
			// Only the pending dialog's title is passed on; the other texts are empty.
			ErrorDialog d = new ErrorDialog(this, session, "", "", CmapApplication.pendingErrorDialog.title, "");
			d.show();
			CmapApplication.pendingErrorDialog = null;
		}
	}

	private void hideProgress(){
		// Any exception here, such as from a view missing in the layout, is ignored so the flow
		// continues.
		try{
			progressBar.setVisibility(View.GONE);
			splashText.setVisibility(View.GONE);
		}catch(Exception e){}
	}

	private void showLoading(){
		try{
			splashText.setText(AppUtils.getLocalizedString(this, session, "L_Loading_Text"));
			splashText.setTextColor(CmapApplication.loadingTextColor);
		}catch(Exception e){}
	}

	/**
	 * Hides the progress first. The dialog is built once: only a voluntary change gets a cancel
	 * listener that finishes the screen, a forced change gets null, and the submit button calls
	 * submitPasswordChange. Later calls only show the existing dialog.
	 */
	private void ensurePasswordDialog(){
		hideProgress();
		if(passwordDialog == null){
			passwordDialog = new LoginDialog(this, session, "L_MustChangePass_Title_Text",
					"L_ChangePass_Msg_Text", true, false, false);
			passwordDialog.setCancelListener(wantChange? new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}} : null);
			passwordDialog.getSubmitButton().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							submitPasswordChange();
						}
					});
		}else{
			passwordDialog.showDialog();
		}

	}

	private ArrayList<NameValuePair> buildRequestParams() {
		// One list is reused and cleared on each call, so a resend after "SESSION_NEXT" carries
		// only current values. The dialog's login field supplies OldPassword.
		if (requestParams == null) {
			requestParams = new ArrayList<NameValuePair>();
		}else{
			requestParams.clear();
		}
		requestParams.add(new NameValuePair("cmd", wantChange? "wantchangepassword" : "mustchangepassword"));
		// "Login" is sent only on first launch and only when enteredLoginName is set.
		if(CmapApplication.isClassicLogin && !AppUtils.isNullOrEmpty(CmapApplication.enteredLoginName)){
			requestParams.add(new NameValuePair("Login", CmapApplication.enteredLoginName));
		}
		requestParams.add(new NameValuePair("OldPassword", passwordDialog.getLogin()));
		requestParams.add(new NameValuePair("NewPassword", passwordDialog.getPassword()));
		requestParams.add(new NameValuePair("ConfirmPassword", passwordDialog.getConfirm()));
		return requestParams;
	}

	private Handler createHandler() {
		handler = WeakHandlerFactory.createHandler(this);
		return handler;
	}

	protected void onPasswordChanged() {
		// The new password is stored with the current login (enteredLoginName is empty after a silent login).
		SessionManager.storeCredentials(session, CmapApplication.loginName, passwordDialog.getPassword());
		// Only a forced change continues the login flow through onWebTokenValidated; a voluntary
		// change just closes.
		if(!wantChange){
			AppUtils.onWebTokenValidated((Activity) this);
		}
		finish();
	}


	@Override
	public void onMessage(Message msg) {
		// Replies that arrive after the worker was stopped or interrupted are only logged.
		if(worker != null && !worker.isInterrupted()){
			String response = msg.getData().getString("RESPONSE");
			AppUtils.logDebug("[Change PWD Response]", ": " + response);
			dismissWaitDialog();
			if(AppUtils.textEquals(response, "OK", false)){
				onPasswordChanged();
			}else if(response.equalsIgnoreCase("SESSION_NEXT")){
				submitPasswordChange();
			}else if(!response.equalsIgnoreCase("SESSION")){
				AppUtils.showMessageToast(this, AppUtils.getLocalizedString(this, session, "L_ChangePass_KO_Text"));
				resetPasswordFields();
				AppUtils.signalError(this);
			}
		}else{
			AppUtils.logInfo("[Change PWD Response]", "Worker Interrupted !!");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
		// The background is reapplied on rotation only while the progress bar is visible.
		if(progressBar != null && progressBar.isShown()){
			AppUtils.applySplashBackground(this);
		}
	}

	protected void resetPasswordFields(){
		// Clears all three fields, focuses the old password field and restores the default message
		// for the current mode.
		passwordDialog.getLoginField().setText("");
		passwordDialog.getLoginField().requestFocus();
		passwordDialog.getPasswordField().setText("");
		passwordDialog.getConfirmField().setText("");
		passwordDialog.setMessage(AppUtils.getLocalizedString(this, session, wantChange? "L_ChangePass_Msg_Text" : "L_MustChangePass_Msg_Text"));
	}

	protected void showWaitDialog(){
		// Each call creates a new dialog; only the latest is kept for dismissWaitDialog.
		waitDialog = new LoadingDialog(this, session);
		waitDialog.show();
	}

	protected void dismissWaitDialog(){
		if(waitDialog != null){
			waitDialog.dismiss();
		}
	}

	public void submitPasswordChange() {
		// With no network the screen shows a toast and closes. Otherwise the wait dialog and
		// request follow only when validation passes. The HttpRequestManager is created once and
		// reused, while each post replaces worker and handler.
		if(!HttpRequestManager.isNetworkAvailable(this)){
			AppUtils.showMessageToast(this, AppUtils.getLocalizedString(this, session, "L_No_Conn_Text"));
			finish();
			return;
		}
		try{
			boolean valid = validatePasswords(
					passwordDialog.getLogin(),
					passwordDialog.getPassword(),
					passwordDialog.getConfirm());
			if (valid){
				showWaitDialog();
				if(requestTask == null){
					requestTask = new HttpRequestManager(Splash.this);
				}
				worker = requestTask.postAsync(
						createHandler(),
						"ChangePass",
						HttpRequestManager.buildProviderUrl(),
						requestTask.buildParamBody("ChangePass", buildRequestParams()),
						null, null);

			}
		}catch(Exception ex){

		}
	}

	/**
	 * Checks run in order: all three fields are filled, the confirmation matches the new password,
	 * and, for a voluntary change only, the old password equals CmapApplication.loginPassword when
	 * that is set. StartManager loads the stored password into loginPassword.
	 */
	private boolean validatePasswords(String oldPassword, String newPassword, String confirmPassword){
		if (AppUtils.isNullOrEmpty(oldPassword) || AppUtils.isNullOrEmpty(newPassword) || AppUtils.isNullOrEmpty(confirmPassword)){
			passwordDialog.setMessage(AppUtils.getLocalizedString(this, session, "L_Required_Text"));
			return false;
		}else if (!confirmPassword.equals(newPassword)){
			passwordDialog.setMessage(AppUtils.getLocalizedString(this, session, "L_PwdConfirmError_Text"));
			passwordDialog.getConfirmField().setText("");
			passwordDialog.getConfirmField().requestFocus();
			return false;
		}else if (wantChange && !AppUtils.isNullOrEmpty(CmapApplication.loginPassword) 
				&& !oldPassword.equals(CmapApplication.loginPassword)){
			passwordDialog.setMessage(AppUtils.getLocalizedString(this, session, "L_OldPwdError_Text"));
			passwordDialog.getLoginField().setText("");
			passwordDialog.getLoginField().requestFocus();
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Any pause closes this screen; the wait dialog is dismissed and dropped first.
		super.onPause();
		if(waitDialog != null){
			waitDialog.dismiss();
			waitDialog = null;
		}

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pending messages are removed so that no reply is handled after destruction.
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		AppUtils.stopHandlerThread(this.worker);
		// The shared pendingErrorDialog and enteredLoginName are reset for the next use.
		CmapApplication.pendingErrorDialog = null;
		CmapApplication.enteredLoginName = "";
		AppUtils.logWithLevel("[Splash]", "Destroyed", Log.DEBUG);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false disables the search key on this screen.
		return false;
	}
}
