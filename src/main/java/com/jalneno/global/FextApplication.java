package com.jalneno.global;

import mc.bluewave.cmap.models.SelectCountryScreenType;

public class FextApplication extends BaseApplication {
		
		
@Override
  public void onCreate() {
      // super.onCreate() runs first, so values set below win over any the base classes assign.
      super.onCreate();
      skipCrashHandler = false;
      authToken = getString(R.string.SelectCountryTitle);
      userName = "fonts/meta-bold-roman-regular.ttf"; // bold font
      isReady = true;
      selectedIndex = R.drawable.fext_logo; // logo
      savedIndex = R.drawable.fext_logo; // logo
      whiteColor = R.drawable.country_bg; // background
      // Opaque black and opaque white as ARGB ints; the top byte 0xff is full alpha.
      primaryColorCopy = 0xff000000;
      darkColorCopy = 0xffffffff;
      countryScreenType = SelectCountryScreenType.SPINNER;
      userEmail = "fonts/meta-bold-roman-regular.ttf";
      isLoggedIn = true;
      lastError = "fonts/meta-normal-roman-regular.ttf"; // normal font
	
	
			
	}	
	}
