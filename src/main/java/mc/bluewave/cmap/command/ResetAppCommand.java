/*
 * Opens the reset dialog for a user holding the CMAP_ResetEnvironment_Access right, and otherwise
 * shows a localized no-right toast.
 */
package mc.bluewave.cmap.command;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;

/**
 * reset the application if the current
 * user has the right to do so.
 * 
 */

public class ResetAppCommand implements CommandCallback 
{
	private AppPrefs host;
	private CatalogStore navigator;
	
	public ResetAppCommand(AppPrefs parent,CatalogStore navigator)
	{
		this.host = parent;
		this.navigator = navigator;
	}

	@Override
	public void onCommand(Command command) {		
	}

	@Override
	public void onTransfer(CmdTransferObject transfer) 
	{
		if(transfer !=null)
		{
			// The transfer's context is replaced with the main entry context before it is used for
			// the dialog or the toast.
			transfer.cxt(AppUtils.getMainEntryContext(transfer.cxt()));

			// With no transfer or no current user the command does nothing, not even the no-right
			// toast.
			if(CmapApplication.currentUser!=null)
			{
				if(CmapApplication.currentUser._HasRight("CMAP_ResetEnvironment_Access"))
				{
					
					AppUtils.showResetDialog(transfer.cxt(),host,navigator);	
					
					AppUtils.logInfo("[Command]", "reset application");
					
				}else
				{										
					AppUtils.showMessageToast(transfer.cxt(), 
							AppUtils.getLocalizedString(transfer.cxt(),host,"L_UserResetAppNoRight_Text"));
				}
					
			}		
		}
	}

	@Override
	public boolean isReady() {
		// Returning true means dispatch runs it only when a network is available and opens the
		// link otherwise.
		return true;
	}


}
