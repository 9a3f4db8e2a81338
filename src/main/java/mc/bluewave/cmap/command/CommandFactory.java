/*
 * Maps a command link to the handler object that runs it, and dispatches a transfer to that
 * handler or else opens the link as a URL. dispatch calls createStrategy with the transfer's url.
 * It then picks between the handler's onTransfer and AppUtils.openUrlIntent, using network
 * availability and the handler's isReady flag. Every handler gets the shared AppPrefs, or the
 * CatalogStore, or both.
 */
package mc.bluewave.cmap.command;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;

/**
 * Contains method to create specific Command Strategy class
 * and factory method to instantiate Command-Strategy
 * 
 */

public class CommandFactory 
{
	/**
	 * Tests the link against each command keyword in turn and builds the handler for the first
	 * test that passes, so a link that passes several tests gets the earlier entry. Returns null
	 * when no test passes, or when a test or constructor throws, since mHandler is assigned only
	 * as the last step of a branch.
	 */
	public static CommandCallback createStrategy(AppPrefs parent,CatalogStore navigator, String link)
	{
		
		CommandCallback mHandler = null;
		
		try 
		{
			if (AppUtils.containsOptionalCase(link, "cmd:resetApp", true))
			{
				mHandler = new ResetAppCommand(parent, navigator);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:authenticate", true))
			{
				mHandler = new ReconnectCommand();
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:login", true))
			{
				mHandler = new CloseCommand(parent);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:mustupdateprofile", true))
			{
				mHandler = new ShowPageCommand(parent);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:mustchangepassword", true))
			{
				mHandler = new ClearCacheCommand(parent);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:refreshprofile", true))
			{
				mHandler = new ResetCommand(parent);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:externalauthenticationvalidated", true))
			{
				mHandler = new ResetCommand(parent);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:logoff", true))
			{
				mHandler = new OpenUrlCommand(parent);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:geolocation", true))
			{
				mHandler = new GeolocationCommand(parent);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:getCameraMedia", true))
			{
				mHandler = new GetCameraMediaCommand(parent);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:postdata", true))
			{
				mHandler = new DefaultPostDataCommand(parent);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:callme", true))
			{
				mHandler = new PhoneCallCommand(parent);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:goToStartPage", true))
			{
				mHandler = new GoToStartPageCommand(parent, navigator);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:goToLauncher", true))
			{
				mHandler = new LauncherMenuCommand(navigator);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:launchCatalogItem", true))
			{
				mHandler = new LaunchItemCommand(parent, navigator);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:OpenURL", true))
			{
				mHandler = new OpenUrlCommand2(parent, navigator);
			
			}else if (AppUtils.containsOptionalCase(link, "cmd:sendemail", true))
			{
				mHandler = new SendEmailCommand(parent);
			
			}else if(AppUtils.containsOptionalCase(link, "cmd:refreshcatalognotif", true))
			{
				mHandler = new NotificationsCommand(parent);
			
			}else if(AppUtils.containsOptionalCase(link, "cmd:refreshTagUser", true))
			{
				mHandler = new RefreshTagUserCommand(parent, navigator);
			
			}else if(AppUtils.containsOptionalCase(link, "cmd:back", true))
			{
				mHandler = new RefreshCommand(parent);
			
			}else if(AppUtils.containsOptionalCase(link, "cmd:displaytermsandconditions", true))
			{//show terms and conditions
				mHandler = new TermsCommand(parent);
			}else if(AppUtils.containsOptionalCase(link, "cmd:termsandconditionaccepted", true))
			{//user accepted terms and conditions
				mHandler = new TermsAcceptedCommand(parent, navigator);
			}
			
		} catch (Throwable e) 
		{
			// Failures are reported as high-priority crashes but not rethrown; the caller then
			// receives a null handler and falls back to opening the link.
			CmapApplication.reportCrash(e, CrashReport.Priority.HIGH);
			AppUtils.logInfo("[Command-Strategy]", "Error -->" + e.getMessage());
		}
		
		return mHandler;
	}
	
	/**
	 * Runs the handler when the network is available, or regardless of network when its isReady
	 * returns false, as GoToStartPageCommand and TermsAcceptedCommand do. With no handler, or
	 * offline with a handler whose isReady is true, the link is opened through openUrlIntent
	 * instead.
	 */
	public static void dispatch(AppPrefs parent, CatalogStore navigator, CmdTransferObject transfer)
	{
		
		try 
		{
			CommandCallback mCallBack = createStrategy(parent, navigator, transfer.url());
			 
			 if(mCallBack != null && 
					(HttpRequestManager.isNetworkAvailable(transfer.cxt()) || !mCallBack.isReady()))
			 {
					
				mCallBack.onTransfer(transfer);	
				 
			 }else
			 {
				 AppUtils.openUrlIntent(transfer.cxt(),parent, transfer.url(),null);
			 }
			
			
			
		} catch (Throwable e) 
		{
			// An error while building or running the handler also falls back to opening the link,
			// so the caller never receives the exception.
			AppUtils.openUrlIntent(transfer.cxt(),parent, transfer.url(),null);
		}
		
	}
	
}//EndClass
