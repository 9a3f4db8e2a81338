package mc.bluewave.cmap.command;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.location.GeoCommand;
import mc.bluewave.cmap.parsers.CommandParser;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.location.LocationUtils;

public class GeolocationCommand implements CommandCallback {
    private Context context;
    private Fragment fragment;
    private boolean isNav = false;
    private AppPrefs prefs;

    public GeolocationCommand(AppPrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onTransfer(CmdTransferObject mTransferObject) {
        this.context = mTransferObject.cxt();
        this.fragment = mTransferObject.fragment();
        this.isNav = mTransferObject.isNav();
        // Previous values are reset and a fresh GeoCommand replaces the global one, so nothing
        // from an earlier command carries over.
        LocationUtils.resetValues(this.prefs);
        CmapApplication.geoCommand = new GeoCommand();
        String params = mTransferObject.cmdParameters();
        if (TextUtils.isEmpty(params)) {
            // With no parameters the destination defaults to "TAB".
            CmapApplication.geoCommand.setDestination("TAB");
        } else {
            CommandParser.applyGeolocationParams(this.context, params);
        }
        // Stored only if CmapApplication.geoCommand is still set after parsing.
        if (CmapApplication.geoCommand != null) {
            this.prefs.storeGeoCommand();
        }
        // The fragment is prepared only outside navigation mode.
        if (!this.isNav) {
            AppUtils.setFinishOnBack(this.fragment);
        }
        AppUtils.openFragmentFromState(AppUtils.getMainEntryContext(this.context), this.fragment, this.isNav);
    }

    @Override
    public void onCommand(Command cmd) {
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
