/*
 * Configures the country-selection screen on top of BaseApplication. After the parent's onCreate
 * runs, it turns debug mode off and sets the title text, fonts, logos, background, colours, and a
 * spinner-style picker with a preselected country.
 */
package com.jalneno.global;

import mc.bluewave.cmap.models.SelectCountryScreenType;

public class FextApplication extends BaseApplication {
		
		
@Override
  public void onCreate() {
      super.onCreate();
      isDebugMode = false;
      countryScreenTitle = getString(R.string.SelectCountryTitle);
      countryTitleFont = "fonts/meta-bold-roman-regular.ttf"; // bold font
      showSpinnerHeader = true;
      logoResId = R.drawable.fext_logo; // logo
      lightHeaderLogoResId = R.drawable.fext_logo; // logo
      countryBackgroundResId = R.drawable.country_bg; // background
      // Android colour ints are ARGB, so this is opaque black and the next line is opaque white.
      countryTitleColor = 0xff000000;
      countryScreenBackgroundColor = 0xffffffff;
      countryScreenType = SelectCountryScreenType.SPINNER;
      userEmail = "fonts/meta-bold-roman-regular.ttf";
      preselectCountry = true;
      doneButtonFont = "fonts/meta-normal-roman-regular.ttf"; // normal font
	
	
			
	}	
	}
