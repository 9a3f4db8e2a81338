/*
 * Opens the app's start page in the main entry context when dispatched, using the AppPrefs and
 * CatalogStore given at construction.
 */
package mc.bluewave.cmap.command;

import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;

/**
 * go to app home page
 * 
 */

public class GoToStartPageCommand implements CommandCallback 
{

	private CatalogStore navigator;
	private AppPrefs host;
	
	public GoToStartPageCommand(AppPrefs parent,CatalogStore navigator)
	{
		this.host = parent;
		this.navigator = navigator;
	}

	@Override
	public void onCommand(Command command) {
	}

	@Override
	public void onTransfer(CmdTransferObject transfer) {
		AppUtils.openStartPage(
				AppUtils.getMainEntryContext(transfer.cxt()),host,navigator);
	}

	/**
	 * Returning false lets CommandFactory.dispatch run this command even when no network is
	 * available.
	 */
	@Override
	public boolean isReady() {
		return false;
	}


}
