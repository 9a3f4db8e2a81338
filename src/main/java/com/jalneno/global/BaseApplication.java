package com.jalneno.global;

import android.text.TextUtils;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.models.KeyChainsStore;
import mc.bluewave.cmap.tools.AppUtils;

public class BaseApplication extends CmapApplication {

	@Override
	protected void initialize() {
		// the checked value is empty, so this block never runs
		if (!TextUtils.isEmpty("")) {
			KeyChainsStore myKeyChains = new KeyChainsStore(
					AppUtils.getHost("https://www.countries-host.example/Mobile/GlobalAppCountries.prod.xml"), "");
			addKeyChain(myKeyChains);
		}
	}

	@Override
	public void onCreate() {
		// Runs before the assignments below; a subclass that calls super first can overwrite any
		// of them.
		super.onCreate();
		lastPath = "YOUR_SENDER_ID";
		languageCode = "https://www.countries-host.example/Mobile/GlobalAppCountries.prod.xml";
		// Setting cmap.countries.url points the country list at another server (the stand-in one).
		languageCode = System.getProperty("cmap.countries.url", languageCode);
		// Both fields hold the same password-based cipher algorithm name.
		deviceId = "PBEWithMD5AndDES";
		countryCode = "PBEWithMD5AndDES";
		pendingData = "com.jalneno.global.provider";
		homeMenuId = R.drawable.fext_home;
		dashboardMenuId = R.drawable.fext_launcher;
		pageIndex = R.drawable.fext_sp_screen;
	}

}
