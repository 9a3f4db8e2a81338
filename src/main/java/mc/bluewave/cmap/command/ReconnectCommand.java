package mc.bluewave.cmap.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.StartManager;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;

/**
 * reconnect the user once the session has expired
 * 
 */

public class ReconnectCommand implements CommandCallback 
{

	@Override
	public void onCommand(Command command) {
	}

	/**
	 * Only a call made while isReconnectAllowed is set opens StartManager. The flag is cleared there, so
	 * later calls set isCompleted instead. The extras carry session_expired and the original link
	 * as Item_URL.
	 */
	@Override
	public void onTransfer(CmdTransferObject transfer) {
		AppUtils.logInfo("[Session expired!]", "Reconnect user");
		
		// Set on both branches.
		CmapApplication.isReconnecting = true;			

		if(CmapApplication.isReconnectAllowed)
		{
			Context context = AppUtils.getMainEntryContext(transfer.cxt());
			HttpRequestManager.setAppContext(context);
			CmapApplication.isReconnectAllowed = false;

			Intent i = new Intent(context, StartManager.class);
			Bundle b = new Bundle();
			b.putBoolean("session_expired", true);
			b.putString("Item_URL", transfer.url());
			i.putExtras(b);
			AppUtils.startActivityIfResolvable(context,i);

		}else
		{
			CmapApplication.isCompleted = true;
		}
	}

	/**
	 * True, so dispatch runs this only with a network; otherwise the link goes to the fallback.
	 */
	@Override
	public boolean isReady() {
		return true;
	}

}
