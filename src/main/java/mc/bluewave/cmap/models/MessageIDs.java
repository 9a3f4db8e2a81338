/*
 * Holds a flat set of public static String constants that map Java field names to text key
 * strings, grouped into editor folds by screen or feature. There are no methods or other state,
 * and callers read the fields directly. Nearly every key takes the form "L_<name>_Text", but the
 * middle part often differs from the field name, so search key data by the literal, not the field.
 * Each field is a final String set from a literal, so Java treats it as a compile-time constant
 * and copies it into every class that reads it; a changed value reaches a reader only once that
 * reader is recompiled.
 */
package mc.bluewave.cmap.models;

public class MessageIDs {

    //<editor-fold defaultstate="collapsed" desc=" Dialog Button ">
    public static final String BackB = "L_BackB_Text";
    /**
     * Renaming a field changes only Java code and leaves the key as the literal says, while
     * editing a literal changes the key itself.
     */
    public static final String Save = "L_Save_Text";
    public static final String ReloadB = "L_ReloadB_Text";
    public static final String RefreshB = "L_RefreshB_Text";
    public static final String NextB = "L_NextB_Text";
    public static final String Validate = "L_Validate_Text";

    /**
     * No two fields in this class share a literal, so check that the value of a new field is not
     * already in use; otherwise two fields would silently carry the same key.
     */
    public static final String Yes = "L_Yes_Text";
    public static final String No = "L_No_Text";
    public static final String Ignorer = "L_Ignorer_Text";
    public static final String Cancel = "L_Cancel_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" General ">
    public static final String CMAP_VersionTitle = "L_CMAP_Version_Text";
    /**
     * CurrentVersionTitle, CMAP_VersionTitle and VersionTitle in the order fold are three separate
     * keys, and the CMAP key drops "Title": "L_CMAP_Version_Text".
     */
    public static final String CurrentVersionTitle = "L_CurrentVersion_Text";

    /**
     * WebSite resolves to "L_Site_Text", so the key drops the "Web" part and a search by field
     * name finds nothing.
     */
    public static final String WebSite = "L_Site_Text";

    /**
     * Error_Title ("L_Error_Title_Text") and Error in the error fold ("L_Error_Text") are distinct
     * keys of the same type, so the compiler won't catch a mix-up between them.
     */
    public static final String Error_Title = "L_Error_Title_Text";

    public static final String Launcher = "L_Launcher_Text";

    public static final String ItemLabelTitle = "L_ItemLabelTitle_Text";
    public static final String SelectType = "L_SelectType_Text";
    public static final String AccountsTitle = "L_AccountsTitle_Text";
    public static final String SettingsTitle = "L_SettingsTitle_Text";
    public static final String Cat = "L_Cat_Text";
    public static final String SubCat = "L_SubCat_Text";

    /**
     * Both keys keep a "WebTitle" part that the field names leave out: "L_ForgotPwdWebTitle_Text"
     * and "L_UpdateProfileWebTitle_Text".
     */
    public static final String ForgotPwd = "L_ForgotPwdWebTitle_Text";
    public static final String UpdateProfile = "L_UpdateProfileWebTitle_Text";

    public static final String SettingsUpdateKO = "L_SettingsUpdateKO_Text";

    public static final String All = "L_All_Text";
    public static final String None = "L_None_Text";

    public static final String Deny = "L_Deny_Text";
    public static final String Allow = "L_Allow_Text";

    public static final String Loading = "L_Loading_Text";
    public static final String Initializing = "L_Initializing_Text";

    public static final String No_Notifications = "L_No_Notifications_Text";
    public static final String No_Space = "L_No_Space_Text";
    public static final String No_PDFViewer = "L_No_PDFViewer_Text";
    /**
     * The three Like keys share the "L_Like" start, so a prefix search finds all three together.
     */
    public static final String LikeContains = "L_LikeContains_Text";
    public static final String LikeStart = "L_LikeStart_Text";
    public static final String LikeEnd = "L_LikeEnd_Text";

    public static final String CreatingCache = "L_CreatingCache_Text";
    public static final String CreatingDashboard = "L_CreatingDashboard_Text";

    public static final String NoPlaces = "L_NoPlaces_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Error ">
    public static final String Error = "L_Error_Text";
    /**
     * Error_NoContent maps to "L_NoContentAvailable_Text", a key not built from the field name.
     */
    public static final String Error_NoContent = "L_NoContentAvailable_Text";
    public static final String Error_Search = "L_Error_Search_Text";
    /**
     * The key here, "L_Connection_Not_Private_Text", shares no words with the field name.
     */
    public static final String Error_SSL_Fail = "L_Connection_Not_Private_Text";

    /**
     * The exit dialog keys end in "Dg" (ExitTitleDg, ExitMsgDg) where the fields end in "D".
     */
    public static final String ExitTitleD = "L_ExitTitleDg_Text";
    public static final String ExitMsgD = "L_ExitMsgDg_Text";

    public static final String Localization = "L_Localization_Text";

    /**
     * Both button keys shorten "Button" to "Bt", as in "L_DetailsErrorBt_Text", and GpsButton in a
     * later fold does the same.
     */
    public static final String DetailsErrorButton = "L_DetailsErrorBt_Text";
    public static final String VersionUpdateButton = "L_VersionUpdateBt_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Category ">
    public static final String CategoryMustSelect_Msg = "L_CategoryMustSelect_Text";
    /**
     * The key keeps underscores that the field name joins: "L_GeoCategory_GetAll_Error_Text".
     */
    public static final String GeoCategoryGetAllError = "L_GeoCategory_GetAll_Error_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" L_Order_Text ">
    public static final String PushTitle = "L_PushTitle_Text";
    /**
     * "L_Version_Text" is a different key from CMAP_VersionTitle and VersionUpdateTitle, though
     * all three concern a version.
     */
    public static final String VersionTitle = "L_Version_Text";
    public static final String ShortCuts = "L_ShortCuts_Text";
    public static final String Fastbar = "L_Fastbar_Text";
    public static final String OrderTitle = "L_OrderTitle_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Login Page - LoginPage ">
    public static final String Loggin = "L_Loggin_Text";
    public static final String LogginFail = "L_LogginFail_Text";
    public static final String ConnectionFail = "L_ConnectionFail_Text";
    public static final String OldPass = "L_OldPass_Text";
    public static final String NewPass = "L_NewPass_Text";
    public static final String Confirm_NewPass = "L_Confirm_NewPass_Text";
    public static final String ChangePass_KO = "L_ChangePass_KO_Text";

    public static final String Password = "L_Password_Text";
    public static final String ResetPassword_BT = "L_ResetPassword_BT_Text";
    public static final String LostPassword_BT = "L_LostPassword_BT_Text";


    /**
     * PwdConfirmError and OldPwdError shorten to "Pwd" in name and key, while NewPass and OldPass
     * above use "Pass", so search for each form separately.
     */
    public static final String PwdConfirmError = "L_PwdConfirmError_Text";
    public static final String OldPwdError = "L_OldPwdError_Text";
    public static final String EmptyFields = "L_EmptyFields_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Side Menu ">
    public static final String ConnectB = "L_ConnectB_Text";
    public static final String InternetActivated = "L_InternetActivated_Text";
    public static final String HomeTitle = "L_HomeTitle_Text";
    public static final String LauncherDesc = "L_LauncherDesc_Text";
    /**
     * The key adds a "Msg" the field lacks: "L_TermsAndConditionsAcceptedMsg_Text".
     */
    public static final String TermsAndConditionsAccepted = "L_TermsAndConditionsAcceptedMsg_Text";
    public static final String NotificationsTitle = "L_NotificationsTitle_Text";
    public static final String NotificationsDesc = "L_NotificationsDesc_Text";
    public static final String SettingsDesc = "L_SettingsDesc_Text";
    public static final String AuthTitle = "L_AuthTitle_Text";
    public static final String AuthDesc = "L_AuthDesc_Text";
    public static final String PushEnable = "L_PushEnable_Text";
    public static final String PushCategorieTitle = "L_PushCategorieTitle_Text";
    public static final String PushDisable = "L_PushDisable_Text";
    public static final String HomeDesc = "L_HomeDesc_Text";
    public static final String Index = "L_Index_Text";
    public static final String IndexDesc = "L_IndexDesc_Text";
    public static final String LogOutTitle = "L_LogOutTitle_Text";
    public static final String LogOutDesc = "L_LogOutDesc_Text";
    public static final String SearchTitle = "L_SearchTitle_Text";
    public static final String SearchDesc = "L_SearchDesc_Text";
    public static final String SearchHint = "L_SearchHint_Text";
    /**
     * SearchReasults is spelled the same in field and key, so renaming the field alone leaves the
     * key unchanged, while changing the literal changes the key value.
     */
    public static final String SearchReasults = "L_SearchReasults_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Order ">
    public static final String Step = "L_Step_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Media ">
    public static final String LargeFile = "L_LargeFile_Text";
    public static final String MediumFile = "L_MediumFile_Text";
    public static final String SmallFile = "L_SmallFile_Text";
    public static final String OriginalFile = "L_OriginalFile_Text";
    public static final String SelectFileSizeMode = "L_SelectFileSizeMode_Text";
    public static final String SelectFileQ = "L_SelectFileQ_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Filter ">
    public static final String Refrerences = "L_Refrerences_Text";
    /**
     * Distance ("L_Distance_Text") is a separate key from DistanceUnit ("L_DistanceUnit_Text") in
     * the user settings fold.
     */
    public static final String Duration = "L_Duration_Text";
    public static final String Distance = "L_Distance_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Picker ">
    public static final String Photo = "L_Photo_Text";
    public static final String Video = "L_Video_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Pref Fields ">
    public static final String LastKnownLocation = "L_LastKnownLocation_Text";
    /**
     * LastKnownLocation and Tag sit in a fold labelled for preference fields but hold text keys
     * like every other field, and the fold after this one holds NoItinerary, whose key is
     * "L_NoRoad_Text".
     */
    public static final String Tag = "L_Tag_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" SharedPref Fields ">
    public static final String NoItinerary = "L_NoRoad_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" SharedPref Fields ">
    public static final String ZipCode = "L_ZipCode_Text";
    /**
     * Two folds carry the same "SharedPref Fields" label, but a fold label is only an editor
     * folding marker and has no effect on the constants.
     */
    public static final String City = "L_City_Text";
    public static final String Country = "L_Country_Text";
    public static final String WithoutGps = "L_WithoutGps_Text";
    public static final String GpsButton = "L_GpsBt_Text";
    /**
     * Number and Text map to hint keys, "L_Number_Hint_Text" and "L_Text_Hint_Text", while
     * PhoneNmbrHint below writes "Hint" without an underscore.
     */
    public static final String Number = "L_Number_Hint_Text";
    public static final String Text = "L_Text_Hint_Text";
    public static final String Required = "L_Required_Text";
    /**
     * The literal reads "L_NoLocPrvider_Text", and any data holding this key must use that exact
     * spelling rather than the field's.
     */
    public static final String NoLocProvider = "L_NoLocPrvider_Text";
    public static final String MapHybridView = "L_MapHybridView_Text";
    public static final String MapNormalView = "L_MapNormalView_Text";
    /**
     * The satellite, traffic and street keys drop the "Map" and "View" parts ("L_Satellite_Text",
     * "L_Trafic_Text", "L_Street_Text"), while the hybrid, normal and buildings keys keep "Map".
     */
    public static final String MapSatelliteView = "L_Satellite_Text";
    public static final String MapTraficView = "L_Trafic_Text";
    public static final String MapStreetView = "L_Street_Text";
    public static final String MapBuildings = "L_MapBuildings_Text";
    public static final String PhoneNmbrHint = "L_PhoneNmbrHint_Text";
    public static final String MediaCancel = "L_MediaCancel_Text";
    public static final String PostDataErrorMsg = "L_PostDataErrorMsg_Text";
    /**
     * This key is "L_PostDataSuccess_Text", without the "Msg" that PostDataErrorMsg keeps in its
     * key.
     */
    public static final String PostDataSuccessMsg = "L_PostDataSuccess_Text";
    public static final String RequestCanceled = "L_RequestCanceled_Text";

    public static final String DomainChoose = "L_DomainChoose_Text";

    /**
     * Both reset keys put "_Msg" before "_Text", so the literal is not the field name with the
     * usual wrapper.
     */
    public static final String ResetDialogPrivateMsg = "L_ResetDialogPrivate_Msg_Text";
    public static final String ResetDialogPublicMsg = "L_ResetDialogPublic_Msg_Text";

    /**
     * This is the only key in the class outside the "L_..._Text" form, and its words do not repeat
     * the field name, so it has to be searched for by its literal.
     */
    public static final String ValidatePhoneDialogMsg = "L_cmdCallMeAlertTitle";

    public static final String RegisterAccounts = "L_RegisterAccounts_Text";
    public static final String UnregisterAccounts = "L_UnregisterAccounts_Text";
    public static final String RegisterAccountsTitle = "L_RegisterAccountsTitle_Text";
    public static final String RegisterAllowBiometric = "L_RegisterAllowBiometric_Text";
    public static final String UnregisterAllowBiometric = "L_UnregisterAllowBiometric_Text";
    public static final String AllowBiometricTitle = "L_AllowBiometricTitle_Text";

    public static final String SideMenuLoginTitle = "L_SideMenuLoginTitle_Text";
    public static final String SideMenuPullToRefresh = "L_SideMenuPullToRefresh_Text";
    public static final String SideMenuReleaseToRefresh = "L_SideMenuReleaseToRefresh_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Message IDs - UserSettings ">
    public static final String ProductLanguage = "L_ProductLanguage_Text";
    /**
     * Most of these keys share names with User's settings fields (Currency, DataSeparator,
     * DateFormat and the rest), but User has no ProductLanguage field and stores the language as
     * an LN_Key.
     */
    public static final String DataSeparator = "L_DataSeparator_Text";
    public static final String DecimalSeparator = "L_DecimalSeparator_Text";
    public static final String GroupingSeparator = "L_GroupingSeparator_Text";
    public static final String DateFormat = "L_DateFormat_Text";
    public static final String VolumeUnit = "L_VolumeUnit_Text";
    public static final String DistanceUnit = "L_DistanceUnit_Text";
    public static final String Currency = "L_Currency_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Message IDs - GpsProvider ">
    public static final String GpsTitle = "L_GpsTitle_Text";
    /**
     * EnableGpsMessage shortens to "Msg" in its key, and the permission keys below use the same
     * "Msg" form, with a trailing D on the rationale key.
     */
    public static final String EnableGpsMessage = "L_EnableGpsMsg_Text";

    public static final String GpsPermissionDeniedMsg = "L_GpsPermissionDeniedMsg_Text";
    public static final String GpsPermissionRationaleMsgD = "L_GpsPermissionRationaleMsgD_Text";
    public static final String GpsPermissionNeverAskAgainMsg = "L_GpsPermissionNeverAskAgainMsg_Text";

    public static final String GpsPermissionGrantedMsg = "L_GpsPermissionGrantedMsg_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Message IDs - FingerPrint ">
    public static final String FingerPrintError_NotSupported = "L_FingerPrintError_NotSupported_Text";
    public static final String FingerPrintError_NoHardwareFound = "L_FingerPrintError_NoHardwareFound_Text";
    public static final String FingerPrintError_NoRegistered = "L_FingerPrintError_NoRegistered_Text";
    public static final String FingerPrintError_CannotInitialize = "L_FingerPrintError_CannotInitialize_Text";
    public static final String FingerPrintError_CannotRecognize = "L_FingerPrintError_CannotRecognize_Text";
    public static final String FingerPrintDialogMsg = "L_FingerPrintDialogMsg_Text";
    public static final String FingerPrintUseStatusSuccess = "L_FingerPrintUseStatusSuccess_Text";
    public static final String FingerPrintScanningMsg = "L_FingerPrintScanningMsg_Text";
    public static final String FingerPrintSettingsBtn = "L_FingerPrintSettingsBtn_Text";
    public static final String FingerPrintUsePasswordBtn = "L_FingerPrintUsePasswordBtn_Text";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Message IDs - Available Apps ">
    public static final String No_File = "L_No_File_Text";
    /**
     * Abouttitle maps to "L_About_Text", and the key has no "title" part.
     */
    public static final String Abouttitle = "L_About_Text";
    public static final String FormSavedSuccessMsg = "L_FormSavedSuccessMsg_Text";
    public static final String FormSavedErrorMsg = "L_FormSavedErrorMsg_Text";

    public static final String MediaSelectionTitle = "L_MediaSelectionTitle_Text";
    public static final String FileChooserTitle = "L_FileChooserTitle_Text";
    //</editor-fold>

    //<editor-fold desc=" Message IDs - Storage Vue ">
    public static final String StorageTitle = "L_StorageTitle_Text";
    public static final String StorageDesc = "L_StorageDesc_Text";
    public static final String StorageInternal = "L_StorageInternal_Text";
    public static final String StorageExternal = "L_StorageExternal_Text";
    /**
     * ShowMap is "L_Map_Text", distinct from the map view keys in the SharedPref Fields fold.
     */
    public static final String ShowMap = "L_Map_Text";
    //</editor-fold>

    //<editor-fold desc=" Message IDs - Terms And Conditions Dialog ">
    public static final String DisplayTermsAndConditionsTitle = "L_DisplayTermsAndConditionsTitle_Text";

    public static final String TelephonePermissionGrantedMsg = "L_TelephonePermissionGrantedMsg_Text";
    /**
     * The field says Telephony but the key says Telephone, as do the other four telephone
     * permission keys.
     */
    public static final String TelephonyPermissionDeniedMsg = "L_TelephonePermissionDeniedMsg_Text";
    public static final String TelephonePermissionDialogTitle = "L_TelephonePermissionDialogTitle_Text";
    public static final String TelephonePermissionRationaleMsgD = "L_TelephonePermissionRationaleMsgD_Text";
    public static final String TelephonePermissionNeverAskAgainMsg = "L_TelephonePermissionNeverAskAgainMsg_Text";

    /**
     * ChangePassTitle and ChangePassDesc map to "MustChangePass" keys, while ChangePassMsg maps to
     * "L_ChangePass_Msg_Text", so field and key names don't line up one for one.
     */
    public static final String ChangePassTitle = "L_MustChangePass_Title_Text";
    public static final String ChangePassDesc = "L_MustChangePass_Desc_Text";
    public static final String MustChangePassMsg = "L_MustChangePass_Msg_Text";
    public static final String ChangePassMsg = "L_ChangePass_Msg_Text";

    /**
     * App_Domain is "L_Domain_Text", a different key from DomainChoose in the SharedPref Fields
     * fold.
     */
    public static final String App_Domain = "L_Domain_Text";
    //</editor-fold>

    //<editor-fold desc=" Message IDs - SSL Dialog ">
    public static final String SSLErrorTitle = "L_SSLErrorTitle_Text";
    public static final String SSLErrorMessage = "L_SSLErrorMessage_Text";
    //</editor-fold>

    //<editor-fold desc=" Message IDs - Update Version Dialog ">
    public static final String VersionUpdateTitle = "L_VersionUpdateTitle_Text";
    /**
     * VersionUpdateMessage shortens "Message" to "Msg" in its key.
     */
    public static final String VersionUpdateMessage = "L_VersionUpdateMsg_Text";
    //</editor-fold>

    //<editor-fold desc=" Message IDs Reset Application ">
    public static final String NoResetAppRight = "L_UserResetAppNoRight_Text";
    /**
     * NoResetAppRight reorders its words in the key: "L_UserResetAppNoRight_Text".
     */
    public static final String ResetDialogTitle = "L_ResetDialogTitle_Text";
    //</editor-fold>

    //<editor-fold desc=" Message IDs - Disconnect Dialog ">
    public static final String No_Conn_Title = "L_NoConnTitle_Text";
    /**
     * No_Conn keeps its underscore in the key, while No_Conn_Title becomes "L_NoConnTitle_Text".
     */
    public static final String No_Conn = "L_No_Conn_Text";
    //</editor-fold>

}
