/*
 * Asks the server to refresh the user's tag rules, then restarts or reloads the app depending on
 * the answer. onTransfer shows a loading dialog, snapshots the current user's tags and posts the
 * refreshtaguser request on a background looper thread. The reply arrives through a weak handler
 * in onMessage. onMessage relies on the transfer, context, dialog, thread and tag snapshot stored
 * by onTransfer, so it only works after onTransfer has run.
 */
package mc.bluewave.cmap.command;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.Main_Entry;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.WeakHandlerFactory;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;

/**
 * refresh the user information when dealing with
 * tags and user assignments
 * 
 */
public class RefreshTagUserCommand implements CommandCallback, WeakHandlerFactory.MessageListener
{
	private LoadingDialog dialog;
	private BackgroundLooperThread tagManager;
	private AppPrefs host;
	private Context context;
	private Handler handler;
	private CatalogStore navigator;
	private CmdTransferObject transfer;


	/**
	 * Holds the tags captured before the request; it stays empty when the user has none, so
	 * onMessage then passes an empty list to the comparison.
	 */
	private ArrayList<String> tags = new ArrayList<String>();
	
	public RefreshTagUserCommand(AppPrefs parent,CatalogStore navigator)
	{
		this.host = parent;
		this.navigator = navigator;
	}
	
	private void dismissDialog()
	{
		try 
		{
			if(dialog!=null && dialog.isShowing())
			{
				dialog.dismiss();
			}
		} catch (Throwable e) {
		}

		// The background thread is stopped even when dismissing the dialog throws, because that
		// error is swallowed above.
		AppUtils.stopHandlerThread(tagManager);
	}
	
	
	private void reloadMainScreen()
	{
		try 
		{
			
			((Main_Entry) context).notifyFragment();
			
			AppUtils.logInfo("[current document]", "reLoaded !");
			
		} catch (Throwable e) {
			//NON-Blocking			
		}
	}
	
	private Handler createHandler()
	{
		handler = WeakHandlerFactory.createHandler(this);
		
		return handler;
	}
	
	@Override
	public void onMessage(Message msg) {
		
		String response = msg.getData().getString("RESPONSE");

		

		AppUtils.logDebug("[User Tag Rules]", response + "");

		dismissDialog();

		// Records that a restart was started; when it stays false, including after an error reply,
		// the main screen fragment is reloaded instead.
		boolean flag = false;

		
		if (response.equals("User_Tags_OK")) 
		{
			
			if(CmapApplication.currentUser._UserTagRuleChanged(tags))
			{
				navigator.clearCatalogs();
				AppUtils.restartApp((Activity) context, host);
				flag = true;
				
				AppUtils.logInfo("[Main Screen]", "REST");
			}
			
		} else {
			AppUtils.showErrorOrNoConn(transfer.cxt(),host);
		}


		if (!flag) 
		{
			reloadMainScreen();
		}
	}

	@Override
	public void onCommand(Command command) {
	}

	@Override
	public void onTransfer(CmdTransferObject transfer) 
	{

		this.transfer = transfer;
		this.context = AppUtils.getRootContext(transfer.cxt());
		
		CmapApplication.forcePageReload = true;
		
		dialog = new LoadingDialog(transfer.cxt(),host);
		dialog.show();
		
		if(CmapApplication.currentUser != null && 
				CmapApplication.currentUser._HasTags())
		{
			// A fresh list is filled before the request goes out, so the tags compared in
			// onMessage are the ones held before the server reply.
			tags = new ArrayList<String>();
			
			tags.addAll(CmapApplication.currentUser.Tags());
		}
		

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new NameValuePair("cmd", "refreshtaguser"));

		HttpRequestManager mManager = new HttpRequestManager(transfer.cxt());


		tagManager = mManager.postAsync(createHandler(), "User_Tag", HttpRequestManager.buildProviderUrl(), 
				mManager.buildParamBody("User_Tag", params), 
				null, null);

	}

	@Override
	public boolean isReady() {
		return true;
	}

}
