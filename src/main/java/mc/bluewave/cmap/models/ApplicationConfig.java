/*
 * Holds the app's look-and-feel and feature configuration: fonts, colors, resource URLs, login and
 * portal settings, feature switches, analytics keys, geolocation defaults and side-menu styling. A
 * loader fills it through the setters, and UI code reads it through the getters. Most font and
 * color getters resolve an unset value lazily. A sentinel (a positive color, a negative size or
 * style, or a null or empty font name) makes the getter fall back to a base value or a fixed
 * default, and numeric results are written back into the field. Because of that write-back,
 * setters should run before getters are read: a base value changed later does not reach derived
 * numeric values that were already resolved. Font names are never cached and are resolved through
 * TitleBarStyler on each call.
 */
package mc.bluewave.cmap.models;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;

import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Plain mutable holder with no constructor logic; every default comes from a field initializer.
 * Setters store whatever they receive, except setDefaultLanguage and
 * setSideMenuNotifRefreshFontColor, which ignore empty input. All sentinel and range handling
 * therefore happens on read, inside the getters.
 */
public class ApplicationConfig {

    // ###############################
    // # Fonts settings
    // ###############################

    private String FontName;
    /**
     * These name fields have no initializer and start null. A null or empty name makes its getter
     * return another getter's Typeface instead of resolving its own. For example, the item
     * description name falls back to the item title name, which falls back to FontName, which ends
     * at Typeface.DEFAULT.
     */
    private String TitleFontName;
    private String HeaderFontName;
    private String NavigationFontName;
    private String ItemListTitleFontName;
    private String ItemListDescriptionFontName;
    private String ButtonFontName;
    private String ButtonFontNameClicked;
    private String ButtonFontNameTabUnselected;
    private String MenuFontName;
    private String MenuFontNameSelected;
    /**
     * The side-menu names start at "SansSerif", and their getters pass them to resolveTypeface
     * without an empty check, so they never inherit FontName.
     */
    private String SideMenuUserFontName="SansSerif";
    private String SideMenuHomeFontName="SansSerif";
    private String SideMenuCategoryFontName="SansSerif";
    private String SideMenuItemFontName="SansSerif";
    private String SideMenuNotifFontName="SansSerif";
    private String AddressFontName;
    private String DescriptionFontName;

    /**
     * Style fields default to 0, which is the value of Typeface.NORMAL. Their getters inherit only
     * when the value is negative, so a style the loader never sets stays normal rather than
     * copying FontStyle.
     */
    private int FontStyle;
    private int TitleFontStyle;
    private int HeaderFontStyle;
    private int NavigationFontStyle;
    private int ItemListTitleFontStyle;
    private int ItemListDescriptionFontStyle;
    private int ButtonFontStyle;
    private int ButtonFontStyleClicked;
    private int MenuFontStyle;
    private int MenuFontStyleSelected;
    private int AddressFontStyle;
    private int DescriptionFontStyle;

    /**
     * A negative size means "inherit": TitleFontSize, ButtonFontSize and ButtonFontSizeClicked
     * take the font size unless the configuration gives one.
     */
    private int FontSize = 14;
    private int TitleFontSize = -1;
    /**
     * HeaderFontSize and NavigationFontSize start positive, so their getters copy getFontSize only
     * after a setter stores a negative value.
     */
    private int HeaderFontSize = 22;
    private int NavigationFontSize = 12;
    /**
     * The two item-list sizes follow a different rule: their getters test for zero or below and
     * reset to the fixed values 20 and 14 instead of inheriting.
     */
    private int ItemListTitleFontSize = 20;
    private int ItemListDescriptionFontSize = 14;
    private int ButtonFontSize = -1;
    private int ButtonFontSizeClicked = -1;

    // ###############################
    // # Colors settings
    // ###############################

    // Colors are ARGB ints (negative when opaque); a positive value means "not set" and the getters fall back to a default.
    private int BackgroundColor = 1;
    /**
     * BackgroundColor and FontColor are the roots of most fallback chains. Their getters replace
     * the sentinel with fixed hex colors, and most other color getters copy from them. Any
     * positive int counts as unset, so a color whose alpha byte is below 0x80 is replaced when
     * read, while 0 (fully transparent) is kept.
     */
    private int FontColor = 1;
    private int HeaderBackgroundColor = 1;
    private int HeaderBackgroundColor2 = 1;
    private int HeaderColor = 1;
    private int NavigationColor = 1;
    private int NavigationFontColor = 1;
    /**
     * The pager line colors start from parseColorSafe results instead of the sentinel 1. Their
     * getter falls back to the background color only if the stored value is positive.
     */
    private int SelectedPagerLineColor = TitleBarStyler.parseColorSafe("#e64607");
    private int UnSelectedPagerLineColor = TitleBarStyler.parseColorSafe("#000000");
    private int TitleFontColor = 1;
    private int ItemSelectedBackgroundColor = 1;
    private int ItemSelectedFontColor = 1;
    /**
     * ItemListMargin and MenuMargin have no sentinel. Their getters return the stored value
     * unchanged, starting at 0.
     */
    private int ItemListMargin = 0;
    private int ItemListBackgroundColor = 1;
    private int ItemListBorderColor = 1;
    private int ItemListTitleFontColor = 1;
    private int ItemListDescriptionFontColor = 1;
    private int ItemListDescriptionFontColorSelected = 1;
    private int ButtonBackgroundColor = 1;
    private int ButtonBackgroundColor2 = 1;
    private int ButtonBackgroundColorClicked = 1;
    private int ButtonBackgroundColor2Clicked = 1;
    private int ButtonFontColor = 1;
    private int ButtonFontColorClicked = 1;
    private int NotificationFontBackgroundColor = 1;
    private int NotificationFontColor = 1;
    private int ButtonBackgroundColorTabUnselected = 1;
    private int ButtonBackgroundColor2TabUnselected = 1;
    private int ButtonFontColorTabUnselected = 1;
    /**
     * This starts at 14, so getButtonFontSizeTabUnselected inherits the button size only after a
     * negative value is set.
     */
    private int ButtonFontSizeTabUnselected = 14;
    private int ButtonFontStyleTabUnselected = 14;
    private int MenuBackgroundColor = 1;
    private int MenuBackgroundColorSelected = 1;
    private int MenuBorderColor = 1;
    private int MenuFontColor = 1;
    private int MenuFontColorSelected = 1;
    /**
     * Both menu sizes start at 14. getMenuFontSizeSelected falls back to getMenuFontSize only when
     * its own field is negative.
     */
    private int MenuFontSize = 14;
    private int MenuFontSizeSelected = 14;
    private int MenuMargin = 0;
    private int SliderBackgroundColor = 1;
    private int SliderBackgroundColor2 = 1;
    private int SliderBackgroundColorActive = 1;
    private int SliderBackgroundColorActive2 = 1;
    /**
     * The map path is not tied to the theme: a positive color resolves to Color.BLACK. For the
     * width, starting at 3, only a negative value becomes 4, and 0 is returned as is.
     */
    private int MapPathColor = 1;
    private int MapPathWidth = 3;
    private int AddressFontColor = 1;
    /**
     * The address and description sizes start at 14 and inherit getFontSize only when set
     * negative.
     */
    private int AddressFontSize = 14;
    private int DescriptionFontColor = 1;
    private int DescriptionFontSize = 14;

    /**
     * Side-menu colors are pre-filled through parseColorSafe. Their getters still check for a
     * positive value and then fall back to the shared background, font or button colors.
     */
    private int SideMenuBackgroundColor = TitleBarStyler.parseColorSafe("#333333");

    private int SideMenuUserBackgroundColor = TitleBarStyler.parseColorSafe("#333333");
    private int SideMenuUserFontColor = TitleBarStyler.parseColorSafe("#f5821e");
    /**
     * Side-menu styles start at Typeface.BOLD and sizes at 15 or 14. A negative value makes the
     * matching getter inherit from the general font settings, and the notification style inherits
     * from the button style instead.
     */
    private int SideMenuUserFontStyle = Typeface.BOLD;
    private int SideMenuUserFontSize = 15;

    private int SideMenuHomeTopBackgroundColor = TitleBarStyler.parseColorSafe("#292929");
    private int SideMenuHomeBottomBackgroundColor = TitleBarStyler.parseColorSafe("#000000");
    private int SideMenuHomeFontColor = TitleBarStyler.parseColorSafe("#dddddd");
    private int SideMenuHomeFontStyle = Typeface.BOLD;
    private int SideMenuHomeFontSize = 15;

    private int SideMenuCategoryBackgroundColor = TitleBarStyler.parseColorSafe("#333333");
    private int SideMenuCategoryFontColor = TitleBarStyler.parseColorSafe("#777777");
    private int SideMenuCategoryFontStyle = Typeface.BOLD;
    private int SideMenuCategoryFontSize = 15;

    private int SideMenuItemTopBackgroundColor = TitleBarStyler.parseColorSafe("#292929");
    private int SideMenuItemBottomBackgroundColor = TitleBarStyler.parseColorSafe("#000000");
    private int SideMenuItemFontColor = TitleBarStyler.parseColorSafe("#dddddd");
    private int SideMenuItemFontStyle = Typeface.BOLD;
    private int SideMenuItemFontSize = 15;

    private int SideMenuNotifBackgroundColor = TitleBarStyler.parseColorSafe("#f5821e");
    private int SideMenuNotifFontColor = TitleBarStyler.parseColorSafe("#ffffff");
    private int SideMenuNotifFontStyle = Typeface.BOLD;
    private int SideMenuNotifFontSize = 14;

    private int SideMenuTopBorderColor = TitleBarStyler.parseColorSafe("#333333");
    private int SideMenuBottomBorderColor = TitleBarStyler.parseColorSafe("#000000");
    private int SideMenuFontColorSelected = TitleBarStyler.parseColorSafe("#ffffff");
    /**
     * Unlike the other side-menu colors, this one is kept as a hex string and is never parsed
     * here. Its setter ignores null or empty input, so it stays "#ffffff" until a non-empty string
     * arrives.
     */
    private String SideMenuNotifRefreshFontColor = "#ffffff";

    /**
     * If the loader stored any positive int here, the first call saves getBackgroundColor() into
     * the field. That is parsed "#404041" unless BackgroundColor was set. Later calls return the
     * saved value without consulting BackgroundColor again.
     */
    public int getSideMenuBackgroundColor(){ if (SideMenuBackgroundColor > 0) SideMenuBackgroundColor = getBackgroundColor(); return SideMenuBackgroundColor; }
    public int getSideMenuUserBackgroundColor(){ if (SideMenuUserBackgroundColor > 0) SideMenuUserBackgroundColor = getBackgroundColor(); return SideMenuUserBackgroundColor; }
    /**
     * The user-name text copies getFontColor when unset, so by default it is white unless
     * FontColor was set first.
     */
    public int getSideMenuUserFontColor(){ if (SideMenuUserFontColor > 0) SideMenuUserFontColor = getFontColor(); return SideMenuUserFontColor; }
    public int getSideMenuHomeTopBackgroundColor(){ if (SideMenuHomeTopBackgroundColor > 0) SideMenuHomeTopBackgroundColor = getBackgroundColor(); return SideMenuHomeTopBackgroundColor; }
    public int getSideMenuHomeBottomBackgroundColor(){ if (SideMenuHomeBottomBackgroundColor > 0) SideMenuHomeBottomBackgroundColor = getBackgroundColor(); return SideMenuHomeBottomBackgroundColor; }
    public int getSideMenuHomeFontColor(){ if (SideMenuHomeFontColor > 0) SideMenuHomeFontColor = getFontColor(); return SideMenuHomeFontColor; }
    public int getSideMenuCategoryBackgroundColor(){ if (SideMenuCategoryBackgroundColor > 0) SideMenuCategoryBackgroundColor = getBackgroundColor(); return SideMenuCategoryBackgroundColor; }
    public int getSideMenuCategoryFontColor(){ if (SideMenuCategoryFontColor > 0) SideMenuCategoryFontColor = getFontColor(); return SideMenuCategoryFontColor; }
    public int getSideMenuItemTopBackgroundColor(){ if (SideMenuItemTopBackgroundColor > 0) SideMenuItemTopBackgroundColor = getBackgroundColor(); return SideMenuItemTopBackgroundColor; }
    public int getSideMenuItemBottomBackgroundColor(){ if (SideMenuItemBottomBackgroundColor > 0) SideMenuItemBottomBackgroundColor = getBackgroundColor(); return SideMenuItemBottomBackgroundColor; }
    public int getSideMenuItemFontColor(){ if (SideMenuItemFontColor > 0) SideMenuItemFontColor = getFontColor(); return SideMenuItemFontColor; }
    /**
     * The notification badge falls back to the button colors, not the general ones. It therefore
     * follows getButtonBackgroundColor, which in turn follows getBackgroundColor.
     */
    public int getSideMenuNotifBackgroundColor(){ if (SideMenuNotifBackgroundColor > 0) SideMenuNotifBackgroundColor = getButtonBackgroundColor(); return SideMenuNotifBackgroundColor; }
    public int getSideMenuNotifFontColor(){ if (SideMenuNotifFontColor > 0) SideMenuNotifFontColor = getButtonFontColor(); return SideMenuNotifFontColor; }
    /**
     * Unset border colors fall back to 0, the fully transparent ARGB value, so an unset border is
     * invisible. Since 0 is not positive, this stored value is never replaced on later reads.
     */
    public int getSideMenuTopBorderColor(){ if (SideMenuTopBorderColor > 0) SideMenuTopBorderColor = 0; return SideMenuTopBorderColor; }
    public int getSideMenuBottomBorderColor(){ if (SideMenuBottomBorderColor > 0) SideMenuBottomBorderColor = 0; return SideMenuBottomBorderColor; }
    /**
     * Selected side-menu text follows the clicked-button font color, which falls back to
     * getFontColor in turn.
     */
    public int getSideMenuFontColorSelected(){ if (SideMenuFontColorSelected > 0) SideMenuFontColorSelected = getButtonFontColorClicked();  return SideMenuFontColorSelected; }


    /**
     * The size fallback tests for a negative value, so 0 is returned as a valid size. A negative
     * value takes getFontSize, which itself turns a negative FontSize into 14.
     */
    public int getSideMenuUserFontSize() { if (SideMenuUserFontSize < 0) SideMenuUserFontSize = getFontSize();return SideMenuUserFontSize; }
    public int getSideMenuUserFontStyle() { if (SideMenuUserFontStyle < 0) SideMenuUserFontStyle = getFontStyle(); return SideMenuUserFontStyle; }
    /**
     * Resolved on every call with no empty check. A null or empty name given to
     * setSideMenuUserFontName reaches resolveTypeface unchanged.
     */
    public Typeface getSideMenuUserFontName(){
        return TitleBarStyler.resolveTypeface(SideMenuUserFontName);
    }
    public int getSideMenuHomeFontSize() { if (SideMenuHomeFontSize < 0) SideMenuHomeFontSize = getFontSize();return SideMenuHomeFontSize; }
    public int getSideMenuHomeFontStyle() { if (SideMenuHomeFontStyle < 0) SideMenuHomeFontStyle = getFontStyle(); return SideMenuHomeFontStyle; }
    public Typeface getSideMenuHomeFontName(){
        return TitleBarStyler.resolveTypeface(SideMenuHomeFontName);
    }
    public int getSideMenuCategoryFontSize() { if (SideMenuCategoryFontSize < 0) SideMenuCategoryFontSize = getFontSize();return SideMenuCategoryFontSize; }
    public int getSideMenuCategoryFontStyle() { if (SideMenuCategoryFontStyle < 0) SideMenuCategoryFontStyle = getFontStyle(); return SideMenuCategoryFontStyle; }
    public Typeface getSideMenuCategoryFontName(){
        return TitleBarStyler.resolveTypeface(SideMenuCategoryFontName);
    }
    public int getSideMenuItemFontSize() { if (SideMenuItemFontSize < 0) SideMenuItemFontSize = getFontSize();return SideMenuItemFontSize; }
    public int getSideMenuItemFontStyle() { if (SideMenuItemFontStyle < 0) SideMenuItemFontStyle = getFontStyle(); return SideMenuItemFontStyle; }
    public Typeface getSideMenuItemFontName(){
        return TitleBarStyler.resolveTypeface(SideMenuItemFontName);
    }
    public int getSideMenuNotifFontSize() { if (SideMenuNotifFontSize < 0) SideMenuNotifFontSize = getFontSize();return SideMenuNotifFontSize; }
    /**
     * The notification style inherits from getButtonFontStyle, in line with the notification
     * colors that follow the button colors.
     */
    public int getSideMenuNotifFontStyle() { if (SideMenuNotifFontStyle < 0) SideMenuNotifFontStyle = getButtonFontStyle();return SideMenuNotifFontStyle; }
    public Typeface getSideMenuNotifFontName(){
        return TitleBarStyler.resolveTypeface(SideMenuNotifFontName);
    }
    /**
     * Returned as the raw string; callers are left to parse it.
     */
    public String getSideMenuNotifRefreshFontColor(){
        return SideMenuNotifRefreshFontColor;
    }

    // ###############################
    // # Resources settings
    // ###############################

    private String ImageFolderUrl = "";
    /**
     * Resource URLs are plain strings returned unchanged. They start empty rather than null.
     */
    private String SplashUrl = "";
    private String DefaultIconUrl = "";
    private String LogoUrl = "";
    private String listUrl = "";
    private String listActivUrl = "";
    private String singleListUrl = "";
    private String singleListActivUrl = "";
    private String multipleListUrl = "";
    private String multipleListActivUrl = "";
    // ###############################
    // # Portal settings
    // ###############################

    private String AuthenticationMode= "public";
    /**
     * Authentication mode and type are stored raw and normalized through SessionManager on each
     * read, so the field can hold text that the getter maps to another value.
     */
    private String AuthenticationType = "classic";
    private String AuthenticationURLSuffix= "";
    private String MobilityProviderUrl = "";
    private String StartMode = "launcher";
    /**
     * PRS_URL has no initializer, so getPRS_URL returns null until setPRS_URL is called. The other
     * portal strings start empty instead.
     */
    private String PRS_URL;
    private String Logout_URL = "";
    private String PublishKey = "";
    private String ResetKey = "";

    /**
     * The form token pair is stored and returned unchanged; nothing here checks that both parts
     * are present.
     */
    private String FormTokenName = "";
    private String FormTokenValue = "";

    // ###############################
    //  Features
    // ###############################

    private String DefaultLanguage = "EN";
    /**
     * A string flag rather than a boolean, defaulting to "0" and returned exactly as stored.
     */
    private String HiddenPopoverLanguage = "0";

    /**
     * The first three feature flags have no initializer and start false. The following flags state
     * their defaults explicitly.
     */
    private boolean CustomizationActivated;
    private boolean FastBarActivated;
    private boolean IndexActivated;
    private boolean TitleActivated = true;
    private boolean ItemListIcon = true;
    private boolean ItemListDescription = true;
    private boolean ActivateSavePassword = true;
    private boolean ActivateChangeSetting = true;
    private boolean NotificationHidden = false;
    private boolean HiddenUnitSetting = false;
    private boolean HiddenCurrencySetting = false;
    private boolean HiddenDateFormatSetting = false;
    private boolean HiddenLanguageSetting = false;
    private boolean HiddenSeparatorSetting = false;
    private boolean HiddenLostPasswordButton = false;
    private boolean HiddenLoginButtonHeader = false;
    private boolean HiddenChangePassword = false;
    private boolean HiddenGoToHomeMenu = false;
    private boolean HiddenGoToLauncherMenu = false;
    private boolean HiddenGoToIndexMenu = false;
    private boolean HiddenLogginOutMenu = false;
    private boolean LauncherActivated = true;
    /**
     * Version and download strings are returned as stored; no version comparison takes place in
     * this class.
     */
    private String MinVersion = "1.0";
    private String UrlDownload = "play.google.com";
    // ###############################
    //  Analytics
    // ###############################

    private boolean AnalyticsEnabled = true;
    /**
     * Analytics strings start empty while AnalyticsEnabled starts true. The enabled flag does not
     * depend on whether a provider or key was set.
     */
    private String AnalyticsProvider = "";
    private String AnalyticsClientKey = "";
    private String AnalyticsSubDomain = "";
    private String AnalyticsSubSiteId = "";


// ###############################
    //  Geolocation
    // ###############################

    private int GeolocationDistanceMinimumValue=0;
    private int GeolocationDistanceMaximumValue=100;
    /**
     * Coordinates are kept as strings and parsed only in getDefaultLocation. With these empty
     * defaults the parse throws there and is swallowed.
     */
    private String GeolocationCurrentLocationDefaultLatitude="";
    private String GeolocationCurrentLocationDefaultLongitude="";


    // ###############################
    //  SideMenu
    // ###############################

    private boolean ActivateSideMenu=false;
    /**
     * The side menu is off by default, while its display options default to true, so they take
     * effect once ActivateSideMenu is set.
     */
    private boolean SideMenuDisplayUser=true;
    private boolean SideMenuDisplayUserPicture=true;
    private boolean SideMenuDisplayHomePage=true;
    // ###############################
    //  HomeHeader
    // ###############################

    private String HeaderAboutURLSuffix="";
    /**
     * The header link suffixes start empty and are returned as stored.
     */
    private String GetStartedURLSuffix="";

    /**
     * Certificate pinning starts enabled and changes only through setCheckCertificatePinning.
     */
    private boolean CheckCertificatePinning =true;

    // #########################################################################
    // # Getters and Setters
    // #########################################################################

    // Font settings

    public Typeface getFontName() {
        // Base of every font-name chain: a null or empty name gives Typeface.DEFAULT. Nothing is
        // cached, so a later setFontName still reaches every getter whose own name is null or
        // empty.
        if (AppUtils.isNullOrEmpty(FontName)) { return Typeface.DEFAULT; }
        return TitleBarStyler.resolveTypeface(FontName);
    }
    /**
     * A negative style is replaced by the style fontStyleFromName gives for "Normal" and is
     * stored. Because the field starts at 0, this branch runs only after a negative value is set.
     */
    public int getFontStyle() { if (FontStyle < 0) FontStyle = TitleBarStyler.fontStyleFromName("Normal"); return FontStyle; }
    /**
     * A negative FontSize becomes 14 and is stored. The field starts at 14, and 0 is returned as
     * is.
     */
    public int getFontSize() { if (FontSize < 0) FontSize = 14; return FontSize; }

    public Typeface getItemListTitleFontName() {
        // The item title uses the general font when its own name is null or empty.
        if (AppUtils.isNullOrEmpty(ItemListTitleFontName)) { return getFontName(); }
        return TitleBarStyler.resolveTypeface(ItemListTitleFontName);
    }
    /**
     * The item title style inherits FontStyle only when negative; the description style chains
     * onto this one.
     */
    public int getItemListTitleFontStyle() { if (ItemListTitleFontStyle < 0) { ItemListTitleFontStyle = getFontStyle(); } return ItemListTitleFontStyle; }
    /**
     * Unlike most sizes, this getter tests for zero or below and resets to the fixed value 20
     * instead of inheriting. For example, setItemListTitleFontSize(0) followed by this getter
     * gives 20.
     */
    public int getItemListTitleFontSize() { if (ItemListTitleFontSize <= 0) ItemListTitleFontSize = 20; return ItemListTitleFontSize; }

    public Typeface getItemListDescriptionFontName() {
        // Item descriptions inherit the item title font, not the general one, so setting only
        // ItemListTitleFontName changes both.
        if (AppUtils.isNullOrEmpty(ItemListDescriptionFontName)) { return getItemListTitleFontName(); }
        return TitleBarStyler.resolveTypeface(ItemListDescriptionFontName);
    }
    /**
     * The chain here runs description style, then title style, then FontStyle. Each step stores
     * its result only if its own field was negative.
     */
    public int getItemListDescriptionFontStyle() { if (ItemListDescriptionFontStyle < 0) { ItemListDescriptionFontStyle = getItemListTitleFontStyle(); } return ItemListDescriptionFontStyle; }
    /**
     * As with the title size, zero or below resets to the fixed value 14.
     */
    public int getItemListDescriptionFontSize() { if (ItemListDescriptionFontSize <= 0) ItemListDescriptionFontSize = 14; return ItemListDescriptionFontSize; }

    public Typeface getButtonFontName() {
        // The button font uses the general font when unset; the tab-unselected button font chains
        // onto this one.
        if (AppUtils.isNullOrEmpty(ButtonFontName)) { return getFontName(); }
        return TitleBarStyler.resolveTypeface(ButtonFontName);
    }
    public int getButtonFontStyle() { if (ButtonFontStyle < 0) ButtonFontStyle = getFontStyle(); return ButtonFontStyle; }
    /**
     * ButtonFontSize starts at -1. With FontSize 14, the first call stores 14; if setFontSize(18)
     * runs afterwards, this getter still returns 14, because the field is no longer negative.
     */
    public int getButtonFontSize() { if (ButtonFontSize < 0) ButtonFontSize = getFontSize(); return ButtonFontSize; }

    public Typeface getButtonFontNameClicked() {
        // The clicked-button font uses the general font directly, not the unclicked button font.
        if (AppUtils.isNullOrEmpty(ButtonFontNameClicked)) { return getFontName(); }
        return TitleBarStyler.resolveTypeface(ButtonFontNameClicked);
    }
    /**
     * The clicked style inherits FontStyle, not the unclicked button style.
     */
    public int getButtonFontStyleClicked() { if (ButtonFontStyleClicked < 0) ButtonFontStyleClicked = getFontStyle(); return ButtonFontStyleClicked; }
    /**
     * The clicked size chains through getButtonFontSize. With both fields at their default -1, one
     * call resolves and stores FontSize into both fields.
     */
    public int getButtonFontSizeClicked() { if (ButtonFontSizeClicked < 0) ButtonFontSizeClicked = getButtonFontSize(); return ButtonFontSizeClicked; }

    public Typeface getButtonFontNameTabUnselected() {
        // The tab-unselected font falls back to the button font, which falls back to the general
        // font.
        if (AppUtils.isNullOrEmpty(ButtonFontNameTabUnselected)) { return getButtonFontName(); }
        return TitleBarStyler.resolveTypeface(ButtonFontNameTabUnselected);
    }
    /**
     * This field starts at a non-negative value, so it inherits getButtonFontStyle only when
     * explicitly set negative.
     */
    public int getButtonFontStyleTabUnselected() { if (ButtonFontStyleTabUnselected < 0) ButtonFontStyleTabUnselected = getButtonFontStyle(); return ButtonFontStyleTabUnselected; }
    /**
     * A negative value copies the button size, which may itself chain to FontSize.
     */
    public int getButtonFontSizeTabUnselected() { if (ButtonFontSizeTabUnselected < 0) ButtonFontSizeTabUnselected = getButtonFontSize(); return ButtonFontSizeTabUnselected; }

    public Typeface getMenuFontName() {
        // The menu font uses the general font when unset; the selected menu font chains onto it.
        if (AppUtils.isNullOrEmpty(MenuFontName)) { return getFontName(); }
        return TitleBarStyler.resolveTypeface(MenuFontName);
    }
    public int getMenuFontStyle() { if (MenuFontStyle < 0) MenuFontStyle = getFontStyle(); return MenuFontStyle; }
    /**
     * MenuFontSize starts at 14, so getFontSize is copied only for a negative value.
     */
    public int getMenuFontSize() { if (MenuFontSize < 0) MenuFontSize = getFontSize(); return MenuFontSize; }


    public Typeface getMenuFontNameSelected() {
        // The selected menu font falls back to the menu font, then to the general font.
        if (AppUtils.isNullOrEmpty(MenuFontNameSelected)) { return getMenuFontName(); }
        return TitleBarStyler.resolveTypeface(MenuFontNameSelected);
    }
    /**
     * The selected style follows the menu style, which follows FontStyle, each only when negative.
     */
    public int getMenuFontStyleSelected() { if (MenuFontStyleSelected < 0) MenuFontStyleSelected = getMenuFontStyle(); return MenuFontStyleSelected; }
    /**
     * A negative selected size copies getMenuFontSize, which may itself chain to FontSize.
     */
    public int getMenuFontSizeSelected() { if (MenuFontSizeSelected < 0) MenuFontSizeSelected = getMenuFontSize(); return MenuFontSizeSelected; }

    public Typeface getAddressFontName() {
        // The address text uses the general font when its own name is null or empty.
        if (AppUtils.isNullOrEmpty(AddressFontName)) { return getFontName(); }
        return TitleBarStyler.resolveTypeface(AddressFontName);
    }
    public int getAddressFontStyle() { if (AddressFontStyle < 0) { AddressFontStyle = getFontStyle(); } return AddressFontStyle; }
    /**
     * AddressFontSize starts at 14, so only a negative value inherits FontSize.
     */
    public int getAddressFontSize() { if (AddressFontSize < 0) { AddressFontSize = getFontSize(); } return AddressFontSize; }

    public Typeface getDescriptionFontName() {
        // The description text uses the general font, not the item description chain.
        if (AppUtils.isNullOrEmpty(DescriptionFontName)) { return getFontName(); }
        return TitleBarStyler.resolveTypeface(DescriptionFontName);
    }
    public int getDescriptionFontStyle() { if (DescriptionFontStyle < 0) { DescriptionFontStyle = getFontStyle(); } return DescriptionFontStyle; }
    /**
     * DescriptionFontSize starts at 14, so only a negative value inherits FontSize.
     */
    public int getDescriptionFontSize() { if (DescriptionFontSize < 0) { DescriptionFontSize = getFontSize(); } return DescriptionFontSize; }

    public Typeface getTitleFontName() {
        // The title uses the general font when its own name is null or empty.
        if (AppUtils.isNullOrEmpty(TitleFontName)) { return getFontName(); }
        return TitleBarStyler.resolveTypeface(TitleFontName);
    }
    public int getTitleFontStyle() { if (TitleFontStyle < 0) TitleFontStyle = getFontStyle(); return TitleFontStyle; }
    /**
     * TitleFontSize starts at -1, so the first call copies getFontSize and stores it.
     */
    public int getTitleFontSize() { if (TitleFontSize < 0) TitleFontSize = getFontSize(); return TitleFontSize; }

    public Typeface getHeaderFontName() {
        // The header uses the general font when its own name is null or empty.
        if (AppUtils.isNullOrEmpty(HeaderFontName)) { return getFontName(); }
        return TitleBarStyler.resolveTypeface(HeaderFontName);
    }
    public int getHeaderFontStyle() { if (HeaderFontStyle < 0) HeaderFontStyle = getFontStyle(); return HeaderFontStyle; }
    /**
     * HeaderFontSize starts at 22 and is returned as is unless set negative.
     */
    public int getHeaderFontSize() { if (HeaderFontSize < 0) HeaderFontSize = getFontSize(); return HeaderFontSize; }

    public Typeface getNavigationFontName() {
        // The navigation bar uses the general font when its own name is null or empty.
        if (AppUtils.isNullOrEmpty(NavigationFontName)) { return getFontName(); }
        return TitleBarStyler.resolveTypeface(NavigationFontName);
    }
    public int getNavigationFontStyle() { if (NavigationFontStyle < 0) NavigationFontStyle = getFontStyle(); return NavigationFontStyle; }
    /**
     * NavigationFontSize starts at 12 and inherits only if set negative.
     */
    public int getNavigationFontSize() { if (NavigationFontSize < 0) NavigationFontSize = getFontSize(); return NavigationFontSize; }


    // color settings
    public int getBackgroundColor() {
        // Root background: the sentinel is replaced by parsed "#404041" and stored. A negative
        // value, which is what an opaque color is as an int, is returned unchanged.
        if (BackgroundColor > 0) { BackgroundColor = TitleBarStyler.parseColorSafe("#404041"); }
        return BackgroundColor;
    }
    public int getFontColor() {
        // Root text color: an unset value becomes parsed "#FFFFFF" and is stored.
        if (FontColor > 0) FontColor = TitleBarStyler.parseColorSafe("#FFFFFF");
        return FontColor;
    }
    public int getHeaderBackgroundColor() {
        // Both header background tones fall back to the general background.
        if (HeaderBackgroundColor > 0) { HeaderBackgroundColor = getBackgroundColor(); }
        return HeaderBackgroundColor;
    }
    public int getHeaderBackgroundColor2() {
        if (HeaderBackgroundColor2 > 0) { HeaderBackgroundColor2 = getBackgroundColor(); }
        return HeaderBackgroundColor2;
    }
    public int getHeaderColor() {
        // Besides the sentinel, HeaderColor is also replaced when it equals the raw
        // HeaderBackgroundColor field, so text set to the same color as the header background is
        // swapped for getFontColor(). For example, if both are set to the same opaque black int,
        // this returns the font color. The check reads the field, not getHeaderBackgroundColor, so
        // a header background still holding 1 matches nothing valid.
        if (HeaderColor > 0 || HeaderColor == HeaderBackgroundColor) { HeaderColor = getFontColor(); }
        return HeaderColor;
    }
    /**
     * The navigation bar background falls back to the general background.
     */
    public int getNavigationColor() { if (NavigationColor > 0) { NavigationColor = getBackgroundColor(); } return NavigationColor; }
    /**
     * Same equality rule as getHeaderColor, this time against the raw NavigationColor field. If
     * both hold the same opaque grey, the font color becomes getFontColor().
     */
    public int getNavigationFontColor() { if (NavigationFontColor > 0 || NavigationFontColor == NavigationColor) { NavigationFontColor = getFontColor(); } return NavigationFontColor; }
    /**
     * The pager lines start from parseColorSafe values, so this background fallback applies only
     * when the stored value is positive.
     */
    public int getSelectedPagerLineColor() { if (SelectedPagerLineColor > 0) { SelectedPagerLineColor = getBackgroundColor(); } return SelectedPagerLineColor; }
    public int getUnSelectedPagerLineColor() { if (UnSelectedPagerLineColor > 0) UnSelectedPagerLineColor = getBackgroundColor(); return UnSelectedPagerLineColor; }
    public int getTitleFontColor() { if (TitleFontColor > 0) TitleFontColor = getFontColor(); return TitleFontColor; }
    public int getItemSelectedBackgroundColor() { if (ItemSelectedBackgroundColor > 0) ItemSelectedBackgroundColor = getBackgroundColor(); return ItemSelectedBackgroundColor; }
    public int getItemSelectedFontColor() { if (ItemSelectedFontColor > 0) { ItemSelectedFontColor = getFontColor(); } return ItemSelectedFontColor; }
    /**
     * Returned as stored; a margin has no sentinel.
     */
    public int getItemListMargin() { return ItemListMargin; }
    /**
     * The item-list background and border both fall back to the general background when unset.
     */
    public int getItemListBackgroundColor() { if (ItemListBackgroundColor > 0) { ItemListBackgroundColor = getBackgroundColor(); } return ItemListBackgroundColor; }
    public int getItemListBorderColor() { if (ItemListBorderColor > 0) { ItemListBorderColor = getBackgroundColor(); } return ItemListBorderColor; }
    /**
     * Item title text follows getFontColor when unset.
     */
    public int getItemListTitleFontColor() { if (ItemListTitleFontColor > 0) ItemListTitleFontColor = getFontColor(); return ItemListTitleFontColor; }
    /**
     * Item description text follows the item title color, which follows getFontColor.
     */
    public int getItemListDescriptionFontColor() { if (ItemListDescriptionFontColor > 0) { ItemListDescriptionFontColor = getItemListTitleFontColor(); } return ItemListDescriptionFontColor; }
    /**
     * Selected description text follows the selected item font color, not the unselected
     * description color.
     */
    public int getItemListDescriptionFontColorSelected() { if (ItemListDescriptionFontColorSelected > 0) { ItemListDescriptionFontColorSelected = getItemSelectedFontColor(); } return ItemListDescriptionFontColorSelected; }
    /**
     * Both button background tones fall back to the general background.
     */
    public int getButtonBackgroundColor() { if (ButtonBackgroundColor > 0) { ButtonBackgroundColor = getBackgroundColor(); } return ButtonBackgroundColor; }
    public int getButtonBackgroundColor2() { if (ButtonBackgroundColor2 > 0) { ButtonBackgroundColor2 = getBackgroundColor(); } return ButtonBackgroundColor2; }
    /**
     * Clicked backgrounds fall back to 0, fully transparent, instead of any base color. The
     * tab-unselected backgrounds reuse them.
     */
    public int getButtonBackgroundColorClicked() { if (ButtonBackgroundColorClicked > 0) { ButtonBackgroundColorClicked = 0; } return ButtonBackgroundColorClicked; }
    public int getButtonBackgroundColor2Clicked() { if (ButtonBackgroundColor2Clicked > 0) { ButtonBackgroundColor2Clicked = 0; } return ButtonBackgroundColor2Clicked; }
    /**
     * Button text follows getFontColor; the tab-unselected text and the side-menu badge text chain
     * onto it.
     */
    public int getButtonFontColor() { if (ButtonFontColor > 0) { ButtonFontColor = getFontColor(); } return ButtonFontColor; }
    /**
     * Clicked button text follows getFontColor directly; the selected side-menu text chains onto
     * it.
     */
    public int getButtonFontColorClicked() { if (ButtonFontColorClicked > 0) ButtonFontColorClicked = getFontColor(); return ButtonFontColorClicked; }
    /**
     * Notification colors fall back to the general background and font colors.
     */
    public int getNotificationFontBackgroundColor() { if (NotificationFontBackgroundColor > 0) { NotificationFontBackgroundColor = getBackgroundColor(); } return NotificationFontBackgroundColor; }
    public int getNotificationFontColor() { if (NotificationFontColor > 0) { NotificationFontColor = getFontColor(); } return NotificationFontColor; }
    public int getMenuMargin() { return MenuMargin; }
    /**
     * Unset menu backgrounds and border follow the general background, and menu text follows
     * getFontColor.
     */
    public int getMenuBackgroundColor() { if (MenuBackgroundColor > 0) { MenuBackgroundColor = getBackgroundColor(); } return MenuBackgroundColor; }
    public int getMenuBackgroundColorSelected() { if (MenuBackgroundColorSelected > 0) { MenuBackgroundColorSelected = getBackgroundColor(); } return MenuBackgroundColorSelected; }
    public int getMenuBorderColor() { if (MenuBorderColor > 0) { MenuBorderColor = getBackgroundColor(); } return MenuBorderColor; }
    public int getMenuFontColor() { if (MenuFontColor > 0) { MenuFontColor = getFontColor(); } return MenuFontColor; }
    public int getMenuFontColorSelected() { if (MenuFontColorSelected > 0) { MenuFontColorSelected = getFontColor(); } return MenuFontColorSelected; }
    /**
     * All four slider tones fall back to the general background when unset.
     */
    public int getSliderBackgroundColor() { if (SliderBackgroundColor > 0) SliderBackgroundColor = getBackgroundColor(); return SliderBackgroundColor; }
    public int getSliderBackgroundColor2() { if (SliderBackgroundColor2 > 0) SliderBackgroundColor2 = getBackgroundColor(); return SliderBackgroundColor2; }
    public int getSliderBackgroundColorActive() { if (SliderBackgroundColorActive > 0) SliderBackgroundColorActive = getBackgroundColor(); return SliderBackgroundColorActive; }
    public int getSliderBackgroundColorActive2() { if (SliderBackgroundColorActive2 > 0) SliderBackgroundColorActive2 = getBackgroundColor(); return SliderBackgroundColorActive2; }
    /**
     * Unset tab-unselected backgrounds copy the clicked-state backgrounds, so by default both
     * resolve to 0.
     */
    public int getButtonBackgroundColorTabUnselected() { if (ButtonBackgroundColorTabUnselected > 0) ButtonBackgroundColorTabUnselected = getButtonBackgroundColorClicked(); return ButtonBackgroundColorTabUnselected; }
    public int getButtonBackgroundColor2TabUnselected() { if (ButtonBackgroundColor2TabUnselected > 0) ButtonBackgroundColor2TabUnselected = getButtonBackgroundColor2Clicked(); return ButtonBackgroundColor2TabUnselected; }
    /**
     * Tab-unselected text follows the button text color.
     */
    public int getButtonFontColorTabUnselected() { if (ButtonFontColorTabUnselected > 0) ButtonFontColorTabUnselected = getButtonFontColor(); return ButtonFontColorTabUnselected; }

    /**
     * A positive value resolves to Color.BLACK, independent of the theme colors.
     */
    public int getMapPathColor() { if (MapPathColor > 0) MapPathColor = Color.BLACK; return MapPathColor; }
    /**
     * Only a negative width becomes 4. The field starts at 3, and 0 is returned as is.
     */
    public int getMapPathWidth() { if (MapPathWidth < 0) MapPathWidth = 4; return MapPathWidth; }
    public int getAddressFontColor() {
        // Address text follows getFontColor when unset.
        if (AddressFontColor > 0) AddressFontColor = getFontColor();
        return AddressFontColor;
    }
    public int getDescriptionFontColor() {
        // Description text follows getFontColor when unset.
        if (DescriptionFontColor > 0) DescriptionFontColor = getFontColor();
        return DescriptionFontColor;
    }
    // # ###############################
    // # # Resources settings
    // # ###############################
    public String getImageFolderUrl() {
        // Returned as stored; an empty string is passed to callers unchanged.
        return ImageFolderUrl;
    }
    public String getSplashUrl() {
        return SplashUrl;
    }
    public String getDefaultIconUrl() {
        return DefaultIconUrl;
    }
    public String getLogoUrl() {
        return LogoUrl;
    }
    public String getListUrl() {
        return listUrl;
    }
    public String getListActivUrl() {
        return listActivUrl;
    }
    public String getSingleListUrl() {
        return singleListUrl;
    }
    public String getSingleListActivUrl() {
        return singleListActivUrl;
    }
    public String getMultipleListUrl() {
        return multipleListUrl;
    }
    public String getMultipleListActivUrl() {
        return multipleListActivUrl;
    }
    // # ###############################
    // # # Portal settings
    // # ###############################
    public String getAuthenticationMode() {
        // Normalized on every read, so the raw string stored by setAuthenticationMode is never
        // overwritten.
        return SessionManager.normalizeAccessLevel(AuthenticationMode);
    }
    public String getAuthenticationType() {
        // Login type is likewise normalized on each read through SessionManager.
        return SessionManager.normalizeLoginMode(AuthenticationType);
    }
    public String getAuthenticationURLSuffix() {
        return AuthenticationURLSuffix;
    }
    public String getMobilityProviderUrl() {
        return MobilityProviderUrl;
    }

    public String getFormTokenName() {
        return FormTokenName;
    }
    public String getFormTokenValue() {
        return FormTokenValue;
    }

    public String getPublishKey() {
        return PublishKey;
    }
    public String getResetKey() {
        return ResetKey;
    }
    /**
     * Returned as stored; the default is "launcher".
     */
    public String getStartMode() {
        return StartMode;
    }
    // # ###############################
    // # #  Features
    // # ###############################
    public String getHiddenPopoverLanguage() {
        return HiddenPopoverLanguage;
    }
    public boolean isCustomizationActivated() {
        return CustomizationActivated;
    }
    public boolean isFastBarActivated() {
        return FastBarActivated;
    }
    /**
     * Index and fast bar flags start false and change only through their setters.
     */
    public boolean isIndexActivated() {
        return IndexActivated;
    }
    public boolean isTitleActivated() {
        return TitleActivated;
    }

    public boolean isItemListIcon() {
        return ItemListIcon;
    }
    public boolean isNotificationHidden() {
        return NotificationHidden;
    }
    public boolean isItemListDescription() {
        return ItemListDescription;
    }
    public boolean isHiddenUnitSetting() { return HiddenUnitSetting; }
    public boolean isHiddenCurrencySetting() { return HiddenCurrencySetting; }
    public boolean isHiddenDateFormatSetting() { return HiddenDateFormatSetting; }
    public boolean isHiddenLanguageSetting() { return HiddenLanguageSetting; }
    public boolean isHiddenSeparatorSetting() { return HiddenSeparatorSetting; }
    public boolean isActivateChangeSetting() { return ActivateChangeSetting; }
    public boolean isActivateSavePassword() {
        return ActivateSavePassword;
    }

    public boolean isHiddenLostPasswordButton() {
        return HiddenLostPasswordButton;
    }
    public boolean isHiddenLoginButtonHeader() { return HiddenLoginButtonHeader; }
    public boolean isHiddenChangePassword() { return HiddenChangePassword; }
    public boolean isHiddenGoToHomeMenu() { return HiddenGoToHomeMenu; }
    public boolean isHiddenGoToLauncherMenu() { return HiddenGoToLauncherMenu; }
    public boolean isHiddenGoToIndexMenu() { return HiddenGoToIndexMenu; }
    public boolean isHiddenLogginOutMenu() { return HiddenLogginOutMenu; }
    /**
     * LauncherActivated starts true.
     */
    public boolean isLauncherActivated(){ return LauncherActivated; }
    public String getDefaultLanguage() { return DefaultLanguage; }
    /**
     * Returned as stored, defaulting to "1.0"; comparison with the running version happens
     * elsewhere.
     */
    public String getMinVersion() { return MinVersion; }
    public String getUrlDownload() { return UrlDownload; }

    // # ###############################
    // # #  Analytics
    // # ###############################
    public boolean isAnalyticsEnabled() {
        return AnalyticsEnabled;
    }
    public String getAnalyticsProvider() {
        return AnalyticsProvider;
    }
    public String getAnalyticsClientKey() {
        return AnalyticsClientKey;
    }
    public String getAnalyticsSubDomain() {
        return AnalyticsSubDomain;
    }
    public String getAnalyticsSubSiteId() {
        return AnalyticsSubSiteId;
    }

    // # ###############################
    // # #  Geolocation
    // # ###############################
    public int getGeolocationDistanceMinimumValue() { return GeolocationDistanceMinimumValue; }
    /**
     * Returned as stored, defaulting to 100.
     */
    public int getGeolocationDistanceMaximumValue() { return GeolocationDistanceMaximumValue; }

    /**
     * Builds a Location tagged with the network provider from the stored coordinate strings. new
     * Double(String) throws on null, empty or non-numeric text, and the catch keeps whatever was
     * filled in before the failure. For example, latitude "43.7" with an empty longitude yields
     * latitude 43.7 and a longitude left at its initial value. Null comes back only if
     * constructing the Location throws. The annotation silences the lint warning about new Double.
     */
    @SuppressLint("UseValueOf")
    public Location getDefaultLocation(){
        // Assigned before the try so the variable is definitely assigned at the return statement
        // after the catch.
        Location location = null;
        try {
            location= new Location(LocationManager.NETWORK_PROVIDER);
            // Latitude is parsed first, so a bad latitude leaves both coordinates at their initial
            // values.
            location.setLatitude(new Double(GeolocationCurrentLocationDefaultLatitude));
            location.setLongitude(new Double(GeolocationCurrentLocationDefaultLongitude));
        } catch (Exception e){}
        return location;

    }

    public boolean isActivateSideMenu() { return ActivateSideMenu; }
    public boolean isSideMenuDisplayUser() { return SideMenuDisplayUser; }
    public boolean isSideMenuDisplayUserPicture() { return SideMenuDisplayUserPicture; }
    public boolean isSideMenuDisplayHomePage() { return SideMenuDisplayHomePage; }
    public String getHeaderAboutURLSuffix() { return HeaderAboutURLSuffix; }
    public String getGetStartedURLSuffix() { return GetStartedURLSuffix; }
    public String getLogoutUrl() { return Logout_URL; }
    /**
     * Null until setPRS_URL is called, since the field has no initializer.
     */
    public String getPRS_URL() { return PRS_URL; }

    /**
     * Starts true unless a loader turns it off.
     */
    public boolean isCheckCertificatePinning() { return CheckCertificatePinning; }


    /**
     * Font names are resolved on each read, so changing this even after reads reaches every font
     * getter whose own name is null or empty.
     */
    public void setFontName(String fontName) {
        this.FontName = fontName;
    }

    /**
     * Reaches derived sizes such as title and button only if they have not been resolved yet;
     * sizes read earlier keep their stored copy. A negative value becomes 14 on the next
     * getFontSize.
     */
    public void setFontSize(int fontSizeID) {
        this.FontSize = fontSizeID;
    }

    /**
     * A negative value is turned into the "Normal" style on the next getFontStyle. Derived styles
     * copy it only when they are negative themselves.
     */
    public void setFontStyle(int fontStyleID) {
        this.FontStyle = fontStyleID;
    }

    /**
     * A positive int counts as unset and is read back as white. Derived colors resolved earlier
     * keep their old copy.
     */
    public void setFontColor(int fontColor) {
        this.FontColor = fontColor;
    }

    /**
     * Stored unparsed; getDefaultLocation parses it on each call.
     */
    public void setGeolocationCurrentLocationDefaultLongitude(
            String geolocationCurrentLocationDefaultLongitude) {
        this.GeolocationCurrentLocationDefaultLongitude = geolocationCurrentLocationDefaultLongitude;
    }

    /**
     * Stored unparsed; an empty or non-numeric value makes the latitude parse in
     * getDefaultLocation throw.
     */
    public void setGeolocationCurrentLocationDefaultLatitude(
            String geolocationCurrentLocationDefaultLatitude) {
        this.GeolocationCurrentLocationDefaultLatitude = geolocationCurrentLocationDefaultLatitude;
    }

    /**
     * Stored without checking against the minimum.
     */
    public void setGeolocationDistanceMaximumValue(int geolocationDistanceMaximumValue) {
        this.GeolocationDistanceMaximumValue = geolocationDistanceMaximumValue;
    }

    /**
     * Stored without checking against the maximum.
     */
    public void setGeolocationDistanceMinimumValue(int geolocationDistanceMinimumValue) {
        this.GeolocationDistanceMinimumValue = geolocationDistanceMinimumValue;
    }

    public void setAnalyticsSubSiteId(String analyticsSubSiteId) {
        this.AnalyticsSubSiteId = analyticsSubSiteId;
    }

    public void setAnalyticsSubDomain(String analyticsSubDomain) {
        this.AnalyticsSubDomain = analyticsSubDomain;
    }

    public void setAnalyticsClientKey(String analyticsClientKey) {
        this.AnalyticsClientKey = analyticsClientKey;
    }

    public void setAnalyticsProvider(String analyticsProvider) {
        this.AnalyticsProvider = analyticsProvider;
    }

    /**
     * Independent of the provider and key values set below.
     */
    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.AnalyticsEnabled = analyticsEnabled;
    }

    /**
     * An empty string is ignored and the previous value, "EN" by default, is kept. equals is
     * called on the argument, so a null argument throws NullPointerException.
     */
    public void setDefaultLanguage(String defaultLanguage) {
        if (defaultLanguage.equals(""))
            return;
        this.DefaultLanguage = defaultLanguage;
    }

    public void setLauncherActivated(boolean launcherActivated) { this.LauncherActivated = launcherActivated; }

    /**
     * Stored as given, with no URL check.
     */
    public void setUrlDownload(String urlDownload) {
        this.UrlDownload = urlDownload;
    }

    public void setMinVersion(String minVersion) {
        this.MinVersion = minVersion;
    }

    /**
     * A positive int makes getNotificationFontColor fall back to the font color.
     */
    public void setNotificationFontColor(int notificationFontColor) {
        this.NotificationFontColor = notificationFontColor;
    }

    public void setNotificationFontBackgroundColor(
            int notificationFontBackgroundColor) {
        this.NotificationFontBackgroundColor = notificationFontBackgroundColor;
    }

    public void setNotificationHidden(boolean notificationHidden) {
        this.NotificationHidden = notificationHidden;
    }

    public void setHiddenGoToLauncherMenu(boolean hiddenGoToLauncherMenu) {
        this.HiddenGoToLauncherMenu = hiddenGoToLauncherMenu;
    }

    public void setHiddenGoToIndexMenu(boolean hiddenGoToIndexMenu) {
        this.HiddenGoToIndexMenu = hiddenGoToIndexMenu;
    }

    public void setHiddenLogginOutMenu(boolean hiddenLogginOutMenu) { this.HiddenLogginOutMenu = hiddenLogginOutMenu; }

    public void setHiddenGoToHomeMenu(boolean hiddenGoToHomeMenu) {
        this.HiddenGoToHomeMenu = hiddenGoToHomeMenu;
    }

    public void setHiddenChangePassword(boolean hiddenChangePassword) {
        this.HiddenChangePassword = hiddenChangePassword;
    }

    public void setHiddenLoginButtonHeader(boolean hiddenLoginButtonHeader) {
        this.HiddenLoginButtonHeader = hiddenLoginButtonHeader;
    }

    /**
     * Stored as a string flag, with no check on its content.
     */
    public void setHiddenPopoverLanguage(String hiddenPopoverLanguage) {
        this.HiddenPopoverLanguage = hiddenPopoverLanguage;
    }

    public void setHiddenLanguageSetting(boolean hiddenLanguageSetting) {
        this.HiddenLanguageSetting = hiddenLanguageSetting;
    }

    public void setHiddenUnitSetting(boolean hiddenUnitSetting) {
        this.HiddenUnitSetting = hiddenUnitSetting;
    }

    public void setHiddenSeparatorSetting(boolean hiddenSeparatorSetting) {
        this.HiddenSeparatorSetting = hiddenSeparatorSetting;
    }

    public void setHiddenLostPasswordButton(boolean hiddenLostPasswordButton) {
        this.HiddenLostPasswordButton = hiddenLostPasswordButton;
    }

    public void setHiddenCurrencySetting(boolean hiddenCurrencySetting) {
        this.HiddenCurrencySetting = hiddenCurrencySetting;
    }

    public void setHiddenDateFormatSetting(boolean hiddenDateFormatSetting) {
        this.HiddenDateFormatSetting = hiddenDateFormatSetting;
    }
    public void setActivateChangeSetting(boolean activateChangeSetting) {
        this.ActivateChangeSetting = activateChangeSetting;
    }

    public void setActivateSavePassword(boolean activateSavePassword) {
        this.ActivateSavePassword = activateSavePassword;
    }

    /**
     * Stored as given; no check for null or empty.
     */
    public void setPublishKey(String publishKey) {
        PublishKey = publishKey;
    }

    public void setResetKey(String resetKey) {
        ResetKey = resetKey;
    }

    /**
     * Stored as given; nothing pairs it with the token value.
     */
    public void setFormTokenName(String fomrTokenName) {
        this.FormTokenName = fomrTokenName;
    }

    public void setFormTokenValue(String formTokenValue) {
        this.FormTokenValue = formTokenValue;
    }

    /**
     * Stored as given; the default is "launcher".
     */
    public void setStartMode(String startMode) {
        StartMode = startMode;

    }

    public void setLogoutUrl(String url) { this.Logout_URL = url; }

    /**
     * Passing null restores the getter's initial null result.
     */
    public void setPRS_URL(String PRS_URL) { this.PRS_URL = PRS_URL; }

    public void setAuthenticationURLSuffix(String authenticationURLSuffix) {
        AuthenticationURLSuffix = authenticationURLSuffix;
    }

    /**
     * Stored raw; getAuthenticationMode normalizes it on each read.
     */
    public void setAuthenticationMode(String authenticationMode) {
        AuthenticationMode = authenticationMode;
    }

    /**
     * Stored raw; getAuthenticationType normalizes it on each read.
     */
    public void setAuthenticationType(String authenticationType) {
        AuthenticationType = authenticationType;
    }

    public void setMobilityProviderUrl(String mobilityProviderUrl) {
        MobilityProviderUrl = mobilityProviderUrl;
    }

    public void setFastBarActivated(boolean fastBarActivated) {
        FastBarActivated = fastBarActivated;
    }

    public void setIndexActivated(boolean indexActivated) {
        IndexActivated = indexActivated;
    }

    public void setCustomizationActivated(boolean customizationActivated) {
        CustomizationActivated = customizationActivated;
    }

    /**
     * A null or empty name brings back inheritance from getFontName on the next read.
     */
    public void setHeaderFontName(String headerFontName) {
        HeaderFontName = headerFontName;
    }

    /**
     * Only a negative value makes the getter inherit FontStyle.
     */
    public void setHeaderFontStyle(int headerFontStyle) {
        HeaderFontStyle = headerFontStyle;
    }

    /**
     * A negative value makes the getter copy getFontSize on its next read.
     */
    public void setHeaderFontSize(int headerFontSize) {
        HeaderFontSize = headerFontSize;
    }
    public void setHeaderAboutURLSuffix(String headerAboutURLSuffix) { this.HeaderAboutURLSuffix = headerAboutURLSuffix; }

    public void setGetStartedURLSuffix(String getStartedURLSuffix) { this.GetStartedURLSuffix = getStartedURLSuffix; }

    public void setNavigationFontName(String navigationFontName) {
        NavigationFontName = navigationFontName;
    }

    public void setNavigationFontStyle(int navigationFontStyle) {
        NavigationFontStyle = navigationFontStyle;
    }

    public void setNavigationFontSize(int navigationFontSize) {
        NavigationFontSize = navigationFontSize;
    }

    /**
     * If it equals NavigationColor when read, getNavigationFontColor replaces it with the font
     * color.
     */
    public void setNavigationFontColor(int navigationFontColor) {
        NavigationFontColor = navigationFontColor;
    }

    /**
     * getNavigationFontColor compares against this field, so making it equal to the navigation
     * font color makes that font color fall back on its next read.
     */
    public void setNavigationColor(int navigationColor) {
        NavigationColor = navigationColor;
    }

    /**
     * If it equals HeaderBackgroundColor when read, getHeaderColor replaces it with the font
     * color.
     */
    public void setHeaderColor(int headerColor) {
        HeaderColor = headerColor;
    }

    /**
     * Also compared with HeaderColor by getHeaderColor.
     */
    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        HeaderBackgroundColor = headerBackgroundColor;
    }

    public void setHeaderBackgroundColor2(int headerBackgroundColor2) {
        HeaderBackgroundColor2 = headerBackgroundColor2;
    }

    /**
     * Root of most color chains. Call it before any derived color is read, or those colors keep
     * the earlier value.
     */
    public void setBackgroundColor(int backgroundColor) {
        BackgroundColor = backgroundColor;
    }

    public void setTitleFontName(String titleFontName) {
        TitleFontName = titleFontName;
    }

    public void setTitleFontStyle(int titleFontStyle) {
        TitleFontStyle = titleFontStyle;
    }

    /**
     * A negative value makes getTitleFontSize copy getFontSize; 0 is kept.
     */
    public void setTitleFontSize(int titleFontSize) {
        TitleFontSize = titleFontSize;
    }

    public void setTitleFontColor(int titleFontColor) {
        TitleFontColor = titleFontColor;
    }

    public void setTitleActivated(boolean titleActivated) {
        TitleActivated = titleActivated;
    }

    /**
     * A positive value makes the getter fall back to the background color.
     */
    public void setSelectedPagerLineColor(int selectedPagerLineColor) {
        SelectedPagerLineColor = selectedPagerLineColor;
    }

    public void setUnSelectedPagerLineColor(int unSelectedPagerLineColor) {
        UnSelectedPagerLineColor = unSelectedPagerLineColor;
    }

    public void setItemListTitleFontName(String itemListTitleFontName) {
        ItemListTitleFontName = itemListTitleFontName;
    }

    public void setItemListTitleFontStyle(int itemListTitleFontStyle) {
        ItemListTitleFontStyle = itemListTitleFontStyle;
    }

    /**
     * Zero or below is read back as 20, not inherited.
     */
    public void setItemListTitleFontSize(int itemListTitleFontSize) {
        ItemListTitleFontSize = itemListTitleFontSize;
    }

    public void setItemListTitleFontColor(int itemListTitleFontColor) {
        ItemListTitleFontColor = itemListTitleFontColor;
    }

    public void setItemListDescriptionFontName(String itemListDescriptionFontName) {
        ItemListDescriptionFontName = itemListDescriptionFontName;
    }

    public void setItemListDescriptionFontStyle(int itemListDescriptionFontStyle) {
        ItemListDescriptionFontStyle = itemListDescriptionFontStyle;
    }

    /**
     * Zero or below is read back as 14, not inherited.
     */
    public void setItemListDescriptionFontSize(int itemListDescriptionFontSize) {
        ItemListDescriptionFontSize = itemListDescriptionFontSize;
    }

    public void setItemListDescriptionFontColor(int itemListDescriptionFontColor) {
        ItemListDescriptionFontColor = itemListDescriptionFontColor;
    }

    public void setItemListDescriptionFontColorSelected(
            int itemListDescriptionFontColorSelected) {
        ItemListDescriptionFontColorSelected = itemListDescriptionFontColorSelected;
    }

    public void setItemSelectedBackgroundColor(int itemSelectedBackgroundColor) {
        ItemSelectedBackgroundColor = itemSelectedBackgroundColor;
    }

    public void setItemSelectedFontColor(int itemSelectedFontColor) {
        ItemSelectedFontColor = itemSelectedFontColor;
    }

    public void setItemListBackgroundColor(int itemListBackgroundColor) {
        ItemListBackgroundColor = itemListBackgroundColor;
    }

    public void setItemListBorderColor(int itemListBorderColor) {
        ItemListBorderColor = itemListBorderColor;
    }

    public void setItemListIcon(boolean itemListIcon) {
        ItemListIcon = itemListIcon;
    }

    public void setItemListDescription(boolean itemListDescription) {
        ItemListDescription = itemListDescription;
    }

    public void setButtonFontName(String buttonFontName) {
        ButtonFontName = buttonFontName;
    }

    public void setButtonFontStyle(int buttonFontStyle) {
        ButtonFontStyle = buttonFontStyle;
    }

    /**
     * Also the base for the clicked and tab-unselected sizes that have not been resolved yet.
     */
    public void setButtonFontSize(int buttonFontSize) {
        ButtonFontSize = buttonFontSize;
    }

    public void setButtonFontNameClicked(String buttonFontNameClicked) {
        ButtonFontNameClicked = buttonFontNameClicked;
    }

    public void setButtonFontStyleClicked(int buttonFontStyleClicked) {
        ButtonFontStyleClicked = buttonFontStyleClicked;
    }

    /**
     * A negative value makes the getter copy the button size.
     */
    public void setButtonFontSizeClicked(int buttonFontSizeClicked) {
        ButtonFontSizeClicked = buttonFontSizeClicked;
    }

    public void setButtonFontNameTabUnselected(String buttonFontNameTabUnselected) {
        ButtonFontNameTabUnselected = buttonFontNameTabUnselected;
    }

    public void setButtonFontStyleTabUnselected(int buttonFontStyleTabUnselected) {
        ButtonFontStyleTabUnselected = buttonFontStyleTabUnselected;
    }

    /**
     * A negative value makes the getter copy the button size.
     */
    public void setButtonFontSizeTabUnselected(int buttonFontSizeTabUnselected) {
        ButtonFontSizeTabUnselected = buttonFontSizeTabUnselected;
    }
    public void setMenuFontName(String menuFontName) {
        MenuFontName = menuFontName;
    }

    public void setMenuFontStyle(int menuFontStyle) {
        MenuFontStyle = menuFontStyle;
    }

    /**
     * Also the base for the selected menu size while that field is negative.
     */
    public void setMenuFontSize(int menuFontSize) {
        MenuFontSize = menuFontSize;
    }

    public void setMenuFontNameSelected(String menuFontNameSelected) {
        MenuFontNameSelected = menuFontNameSelected;
    }

    public void setMenuFontStyleSelected(int menuFontStyleSelected) {
        // A negative value makes the getter copy the menu style.
        MenuFontStyleSelected = menuFontStyleSelected;
    }

    public void setMenuFontSizeSelected(int menuFontSizeSelected) {
        MenuFontSizeSelected = menuFontSizeSelected;
    }

    public void setSliderBackgroundColor(int sliderBackgroundColor) {
        SliderBackgroundColor = sliderBackgroundColor;
    }

    public void setSliderBackgroundColor2(int sliderBackgroundColor2) {
        SliderBackgroundColor2 = sliderBackgroundColor2;
    }

    public void setSliderBackgroundColorActive(int sliderBackgroundColorActive) {
        SliderBackgroundColorActive = sliderBackgroundColorActive;
    }

    public void setSliderBackgroundColorActive2(int sliderBackgroundColorActive2) {
        SliderBackgroundColorActive2 = sliderBackgroundColorActive2;
    }

    public void setMenuFontColor(int menuFontColor) {
        MenuFontColor = menuFontColor;
    }

    public void setMenuFontColorSelected(int menuFontColorSelected) {
        MenuFontColorSelected = menuFontColorSelected;
    }

    public void setMenuBackgroundColor(int menuBackgroundColor) {
        MenuBackgroundColor = menuBackgroundColor;
    }

    public void setMenuBackgroundColorSelected(int menuBackgroundColorSelected) {
        MenuBackgroundColorSelected = menuBackgroundColorSelected;
    }

    public void setMenuBorderColor(int menuBorderColor) {
        MenuBorderColor = menuBorderColor;
    }

    /**
     * Returned unchanged, with no sentinel handling.
     */
    public void setMenuMargin(int menuMargin) {
        MenuMargin = menuMargin;
    }

    /**
     * Also the base for the tab-unselected background while that field is positive.
     */
    public void setButtonBackgroundColorClicked(int buttonBackgroundColorClicked) {
        ButtonBackgroundColorClicked = buttonBackgroundColorClicked;
    }

    /**
     * Also the base for the second tab-unselected background while that field is positive.
     */
    public void setButtonBackgroundColor2Clicked(int buttonBackgroundColor2Clicked) {
        ButtonBackgroundColor2Clicked = buttonBackgroundColor2Clicked;
    }

    /**
     * Also the base for the selected side-menu text color while that field is positive.
     */
    public void setButtonFontColorClicked(int buttonFontColorClicked) {
        ButtonFontColorClicked = buttonFontColorClicked;
    }

    public void setButtonBackgroundColorTabUnselected(int buttonBackgroundColorTabUnselected) {
        ButtonBackgroundColorTabUnselected = buttonBackgroundColorTabUnselected;
    }

    public void setButtonBackgroundColor2TabUnselected(int buttonBackgroundColor2TabUnselected) {
        ButtonBackgroundColor2TabUnselected = buttonBackgroundColor2TabUnselected;
    }

    public void setButtonFontColorTabUnselected(int buttonFontColorTabUnselected) {
        ButtonFontColorTabUnselected = buttonFontColorTabUnselected;
    }

    /**
     * Also the base for the side-menu badge background while that field is positive.
     */
    public void setButtonBackgroundColor(int buttonBackgroundColor) {
        ButtonBackgroundColor = buttonBackgroundColor;
    }

    public void setButtonBackgroundColor2(int buttonBackgroundColor2) {
        ButtonBackgroundColor2 = buttonBackgroundColor2;
    }

    /**
     * Also the base for the tab-unselected text and the side-menu badge text while their fields
     * are positive.
     */
    public void setButtonFontColor(int buttonFontColor) {
        ButtonFontColor = buttonFontColor;
    }

    /**
     * Returned unchanged by getItemListMargin.
     */
    public void setItemListMargin(int listMargin) {
        ItemListMargin = listMargin;
    }

    /**
     * A positive value is read back as Color.BLACK.
     */
    public void setMapPathColor(int mapPathColor) {
        MapPathColor = mapPathColor;
    }

    /**
     * A negative width is read back as 4; 0 is kept.
     */
    public void setMapPathWidth(int mapPathWidth) {
        MapPathWidth = mapPathWidth;
    }

    public void setAddressFontName(String addressFontName) {
        AddressFontName = addressFontName;
    }

    public void setAddressFontStyle(int addressFontStyle) {
        AddressFontStyle = addressFontStyle;
    }

    /**
     * A negative value makes the getter copy getFontSize.
     */
    public void setAddressFontSize(int addressFontSize) {
        AddressFontSize = addressFontSize;
    }

    public void setAddressFontColor(int addressFontColor) {
        AddressFontColor = addressFontColor;
    }

    public void setDescriptionFontName(String descriptionFontName) {
        DescriptionFontName = descriptionFontName;
    }

    public void setDescriptionFontStyle(int descriptionFontStyle) {
        DescriptionFontStyle = descriptionFontStyle;
    }

    public void setDescriptionFontSize(int descriptionFontSize) {
        DescriptionFontSize = descriptionFontSize;
    }

    public void setDescriptionFontColor(int descriptionFontColor) {
        DescriptionFontColor = descriptionFontColor;
    }
    /**
     * Stored as given, with no URL check.
     */
    public void setImageFolderUrl(String imageFolderUrl) {
        ImageFolderUrl = imageFolderUrl;
    }

    public void setSplashUrl(String splashUrl) {
        SplashUrl = splashUrl;
    }

    public void setDefaultIconUrl(String defaultIconUrl) {
        DefaultIconUrl = defaultIconUrl;
    }

    public void setLogoUrl(String logoUrl) {
        LogoUrl = logoUrl;
    }
    /**
     * Read back unchanged by isCheckCertificatePinning.
     */
    public void setCheckCertificatePinning(boolean checkCertificatePinning) { this.CheckCertificatePinning = checkCertificatePinning; }

    /**
     * The list URL setters store their strings unchanged.
     */
    public void setListUrl(String listUrl) {
        this.listUrl = listUrl;
    }
    public void setListActivUrl(String listActivUrl) {
        this.listActivUrl = listActivUrl;
    }
    public void setSingleListUrl(String singleListUrl) {
        this.singleListUrl = singleListUrl;
    }
    public void setSingleListActivUrl(String singleListActivUrl) {
        this.singleListActivUrl = singleListActivUrl;
    }
    public void setMultipleListUrl(String multipleListUrl) {
        this.multipleListUrl = multipleListUrl;
    }
    public void setMultipleListActivUrl(String multipleListActivUrl) {
        this.multipleListActivUrl = multipleListActivUrl;
    }

    /**
     * Side-menu font names are not empty-checked on read, so null or empty is passed straight to
     * resolveTypeface.
     */
    public void setSideMenuUserFontName(String sideMenuUserFontName){ this.SideMenuUserFontName = sideMenuUserFontName; }
    /**
     * Negative side-menu sizes inherit getFontSize on read; 0 is kept.
     */
    public void setSideMenuUserFontSize(int sideMenuUserFontSize){ this.SideMenuUserFontSize = sideMenuUserFontSize; }
    public void setSideMenuUserFontStyle(int sideMenuUserFontStyle){ this.SideMenuUserFontStyle = sideMenuUserFontStyle; }
    public void setSideMenuHomeFontName(String sideMenuHomeFontName){ this.SideMenuHomeFontName = sideMenuHomeFontName; }
    public void setSideMenuHomeFontSize(int sideMenuHomeFontSize){ this.SideMenuHomeFontSize = sideMenuHomeFontSize; }
    public void setSideMenuHomeFontStyle(int sideMenuHomeFontStyle){ this.SideMenuHomeFontStyle = sideMenuHomeFontStyle; }
    public void setSideMenuCategoryFontName(String sideMenuCategoryFontName){ this.SideMenuCategoryFontName = sideMenuCategoryFontName; }
    public void setSideMenuCategoryFontSize(int sideMenuCategoryFontSize){ this.SideMenuCategoryFontSize = sideMenuCategoryFontSize; }
    public void setSideMenuCategoryFontStyle(int sideMenuCategoryFontStyle){ this.SideMenuCategoryFontStyle = sideMenuCategoryFontStyle; }
    public void setSideMenuItemFontName(String sideMenuItemFontName){ this.SideMenuItemFontName = sideMenuItemFontName; }
    public void setSideMenuItemFontSize(int sideMenuItemFontSize){ this.SideMenuItemFontSize = sideMenuItemFontSize; }
    public void setSideMenuItemFontStyle(int sideMenuItemFontStyle){ this.SideMenuItemFontStyle = sideMenuItemFontStyle; }
    public void setSideMenuNotifFontName(String sideMenuNotifFontName){ this.SideMenuNotifFontName = sideMenuNotifFontName; }
    public void setSideMenuNotifFontSize(int sideMenuNotifFontSize){ this.SideMenuNotifFontSize = sideMenuNotifFontSize; }
    /**
     * A negative notification style inherits the button style on read.
     */
    public void setSideMenuNotifFontStyle(int sideMenuNotifFontStyle){ this.SideMenuNotifFontStyle = sideMenuNotifFontStyle; }

    /**
     * A positive value here makes the getter fall back to the general background.
     */
    public void setSideMenuBackgroundColor(int sideMenuBackgroundColor){ this.SideMenuBackgroundColor = sideMenuBackgroundColor; }

    public void setSideMenuUserBackgroundColor(int sideMenuUserBackgroundColor){ this.SideMenuUserBackgroundColor = sideMenuUserBackgroundColor; }
    public void setSideMenuUserFontColor(int sideMenuUserFontColor){ this.SideMenuUserFontColor = sideMenuUserFontColor; }
    public void setSideMenuHomeTopBackgroundColor(int sideMenuHomeTopBackgroundColor){ this.SideMenuHomeTopBackgroundColor = sideMenuHomeTopBackgroundColor; }
    public void setSideMenuHomeBottomBackgroundColor(int sideMenuHomeBottomBackgroundColor){ this.SideMenuHomeBottomBackgroundColor = sideMenuHomeBottomBackgroundColor; }
    public void setSideMenuHomeFontColor(int sideMenuHomeFontColor){ this.SideMenuHomeFontColor = sideMenuHomeFontColor; }
    public void setSideMenuCategoryBackgroundColor(int sideMenuCategoryBackgroundColor){ this.SideMenuCategoryBackgroundColor = sideMenuCategoryBackgroundColor; }
    public void setSideMenuCategoryFontColor(int sideMenuCategoryFontColor){ this.SideMenuCategoryFontColor = sideMenuCategoryFontColor; }
    public void setSideMenuItemTopBackgroundColor(int sideMenuItemTopBackgroundColor){ this.SideMenuItemTopBackgroundColor = sideMenuItemTopBackgroundColor; }
    public void setSideMenuItemBottomBackgroundColor(int sideMenuItemBottomBackgroundColor){ this.SideMenuItemBottomBackgroundColor = sideMenuItemBottomBackgroundColor; }
    public void setSideMenuItemFontColor(int sideMenuItemFontColor){ this.SideMenuItemFontColor = sideMenuItemFontColor; }
    /**
     * Positive badge colors fall back to the button colors on read.
     */
    public void setSideMenuNotifBackgroundColor(int sideMenuNotifBackgroundColor){ this.SideMenuNotifBackgroundColor = sideMenuNotifBackgroundColor; }
    public void setSideMenuNotifFontColor(int sideMenuNotifFontColor){ this.SideMenuNotifFontColor = sideMenuNotifFontColor; }

    public void setSideMenuNotifRefreshFontColor(String sideMenuNotifRefreshFontColor){
        // Null or empty input is ignored, so the current string, "#ffffff" by default, stays.
        if (!AppUtils.isNullOrEmpty(sideMenuNotifRefreshFontColor))this.SideMenuNotifRefreshFontColor = sideMenuNotifRefreshFontColor; }


    /**
     * A positive border color is read back as 0, which is transparent.
     */
    public void setSideMenuTopBorderColor(int sideMenuTopBorderColor){ this.SideMenuTopBorderColor = sideMenuTopBorderColor; }
    public void setSideMenuBottomBorderColor(int sideMenuBottomBorderColor){ this.SideMenuBottomBorderColor = sideMenuBottomBorderColor; }
    /**
     * A positive value is read back as the clicked-button font color.
     */
    public void setSideMenuFontColorSelected(int sideMenuFontColorSelected){ this.SideMenuFontColorSelected = sideMenuFontColorSelected; }

    /**
     * Only stores the flag; the display options keep their own values.
     */
    public void setActivateSideMenu(boolean sideMenuActivated){ this.ActivateSideMenu = sideMenuActivated; }
    public void setSideMenuDisplayHomePage(boolean sideMenuDisplayHomePage){ this.SideMenuDisplayHomePage = sideMenuDisplayHomePage; }
    public void setSideMenuDisplayUser(boolean sideMenuDisplayUser){ this.SideMenuDisplayUser = sideMenuDisplayUser; }
    public void setSideMenuDisplayUserPicture(boolean sideMenuDisplayUserPicture){ this.SideMenuDisplayUserPicture = sideMenuDisplayUserPicture; }
}
