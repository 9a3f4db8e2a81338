/*
 * Handles acceptance of the terms by showing the accepted message in the main entry context. When
 * the transfer carries a fragment, it marks that fragment to finish on back and opens an HTML
 * fragment with the transfer's extras. Any exception becomes an error or no-connection message
 * through showError.
 */
package mc.bluewave.cmap.command;

import android.content.Context;
import android.support.v4.app.Fragment;

import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;

/**
 * this command runs after user accepts
 * the terms and conditions displayed to
 * them by the cmd:displayTermsAndConditions command
 * 
 */

public class TermsAcceptedCommand implements CommandCallback
{
	private AppPrefs host;
	private Context context;
	private Fragment fragment;
	private CatalogStore navigator;
	private CmdTransferObject transfer;
	
	public TermsAcceptedCommand(AppPrefs parent,CatalogStore navigator)
	{
		this.host = parent;
		this.navigator = navigator;
	}
	
	/**
	 * Uses the context stored by onTransfer, so a call made before onTransfer passes a null
	 * context.
	 */
	public void showError(String msg)
	{
		AppUtils.showErrorOrNoConn(context,host);
		
		AppUtils.logInfo("[cmd:TermsAndConditionsAccepted]", "Error -->" + msg);
	}
	
	@Override
	public void onCommand(Command command) {
	}

	@Override
	public void onTransfer(CmdTransferObject transfer) {
		
		this.transfer = transfer;
		this.fragment = transfer.fragment();
		this.context = AppUtils.getMainEntryContext(transfer.cxt());
		
		try 
		{
			
			AppUtils.showMessageOrNoConn(this.context,host, "L_TermsAndConditionsAcceptedMsg_Text");
			
			if(this.fragment != null)
			{
				AppUtils.setFinishOnBack(this.fragment);
				
				ItemDispatcher.openFragment(context,"text/html", transfer.extras());
			}
			
			
		} catch (Exception e) 
		{
			showError(e.getMessage());
		}
	}

	/**
	 * Returning false lets dispatch run this command even without a network.
	 */
	@Override
	public boolean isReady() {
		return false;
	}

}
