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
		gcmSenderId = "YOUR_SENDER_ID";
		countryListUrl = "https://www.countries-host.example/Mobile/GlobalAppCountries.prod.xml";
		// Setting cmap.countries.url points the country list at another server (the stand-in one).
		countryListUrl = System.getProperty("cmap.countries.url", countryListUrl);
		// Both fields hold the same password-based cipher algorithm name.
		cipherTransformation = "PBEWithMD5AndDES";
		keyFactoryAlgorithm = "PBEWithMD5AndDES";
		fileProviderAuthority = "com.jalneno.global.provider";
		homeIconResId = R.drawable.fext_home;
		launcherIconResId = R.drawable.fext_launcher;
		splashResId = R.drawable.fext_sp_screen;
	}

}
