package mc.bluewave.cmap;

/**
 * The code's handle on its own resources: each field is the R id of the resource of the same name.
 */
public final class AppResources {

    /** Boolean resources. */
    public static class Bools {
        public static final int screen_large = R.bool.screen_large;
    }

    /** Dimension resources. */
    public static class Dimens {
        public static final int dashbord_size = R.dimen.dashbord_size;
        public static final int qa_margin = R.dimen.qa_margin;
        public static final int sm_home_height = R.dimen.sm_home_height;
        public static final int sm_user_height = R.dimen.sm_user_height;
        public static final int title_bt_width = R.dimen.title_bt_width;
        public static final int title_large_bt_width = R.dimen.title_large_bt_width;
    }

    /** Drawables of the menus and title buttons. */
    public static class Drawable2 {
        public static final int change_key = R.drawable.change_key;
        public static final int connct = R.drawable.connct;
        public static final int dashbord = R.drawable.dashbord;
        public static final int full_screen = R.drawable.full_screen;
        public static final int home = R.drawable.home;
        public static final int ic_about_dark = R.drawable.ic_about_dark;
        public static final int ic_about_light = R.drawable.ic_about_light;
        public static final int ic_localization_dark = R.drawable.ic_localization_dark;
        public static final int ic_localization_light = R.drawable.ic_localization_light;
        public static final int ic_pass_dark = R.drawable.ic_pass_dark;
        public static final int ic_pass_light = R.drawable.ic_pass_light;
        public static final int ic_settings_dark = R.drawable.ic_settings_dark;
        public static final int ic_settings_light = R.drawable.ic_settings_light;
        public static final int ic_sign_out_dark = R.drawable.ic_sign_out_dark;
        public static final int ic_sign_out_light = R.drawable.ic_sign_out_light;
        public static final int key = R.drawable.key;
        public static final int return_from_full_screen = R.drawable.return_from_full_screen;
    }

    /** Drawables of the dialogs. */
    public static class Drawables {
        public static final int scu = R.drawable.scu;
    }

    /** Layouts. */
    public static class LayoutIds {
        public static final int album_fragment = R.layout.album_fragment;
        public static final int album_viewer = R.layout.album_viewer;
        public static final int auth_doc_fragment = R.layout.auth_doc_fragment;
        public static final int authentification = R.layout.authentification;
        public static final int dashboard = R.layout.dashboard;
        public static final int dataitem = R.layout.dataitem;
        public static final int directionlist_fragment = R.layout.directionlist_fragment;
        public static final int directionslistrow = R.layout.directionslistrow;
        public static final int google_map_fragment = R.layout.google_map_fragment;
        public static final int html_fragment = R.layout.html_fragment;
        public static final int image_album = R.layout.image_album;
        public static final int launcher_fragment = R.layout.launcher_fragment;
        public static final int liste_fragment = R.layout.liste_fragment;
        public static final int location_details_fragment = R.layout.location_details_fragment;
        public static final int main_entry_side_menu = R.layout.main_entry_side_menu;
        public static final int main_menu = R.layout.main_menu;
        public static final int map_data_list_fragment = R.layout.map_data_list_fragment;
        public static final int map_data_tab_fragment = R.layout.map_data_tab_fragment;
        public static final int popup_vertical = R.layout.popup_vertical;
        public static final int richlistrow = R.layout.richlistrow;
        public static final int scu_edit = R.layout.scu_edit;
        public static final int select_country = R.layout.select_country;
        public static final int setting = R.layout.setting;
        public static final int side_menu_item = R.layout.side_menu_item;
        public static final int splash = R.layout.splash;
        public static final int tabs_bg = R.layout.tabs_bg;
        public static final int titlepageview = R.layout.titlepageview;
        public static final int video_fragment = R.layout.video_fragment;
    }

    /** Strings of the map and video screens. */
    public static class StringIds {
        public static final int __buffering = R.string.__buffering;
        public static final int __gps_disabled_try_again = R.string.__gps_disabled_try_again;
        public static final int __gps_enabled_try_again = R.string.__gps_enabled_try_again;
        public static final int __streamVidTitle = R.string.__streamVidTitle;
        public static final int _device_not_supported = R.string._device_not_supported;
        public static final int _gps_install_error = R.string._gps_install_error;
    }

    /** Strings of the shortcut dialog. */
    public static class Strings {
        public static final int __sct_create = R.string.__sct_create;
        public static final int __sct_delete = R.string.__sct_delete;
        public static final int __sct_edit = R.string.__sct_edit;
    }

    /** Styles and themes. */
    public static class Styles {
        public static final int Animations_PopDownMenu_Left = R.style.Animations_PopDownMenu_Left;
        public static final int Animations_PopDownMenu_Right = R.style.Animations_PopDownMenu_Right;
        public static final int AppTheme_Dialog = R.style.AppTheme_Dialog;
    }

    /** View ids. */
    public static class ViewIds {
        public static final int actionsContentView = R.id.actionsContentView;
        public static final int All = R.id.All;
        public static final int allowbiometric = R.id.allowbiometric;
        public static final int arrow_up = R.id.arrow_up;
        public static final int auth = R.id.auth;
        public static final int authBt = R.id.authBt;
        public static final int authMsg = R.id.authMsg;
        public static final int bicycling = R.id.bicycling;
        public static final int bottomBorder = R.id.bottomBorder;
        public static final int bottomtext = R.id.bottomtext;
        public static final int buttons = R.id.buttons;
        public static final int catlist = R.id.catlist;
        public static final int check = R.id.check;
        public static final int choice = R.id.choice;
        public static final int confirm = R.id.confirm;
        public static final int confirm_passwd_text = R.id.confirm_passwd_text;
        public static final int content_frame = R.id.content_frame;
        public static final int dashboard = R.id.dashboard;
        public static final int delete = R.id.delete;
        public static final int details = R.id.details;
        public static final int directions = R.id.directions;
        public static final int divider = R.id.divider;
        public static final int driving = R.id.driving;
        public static final int empty = R.id.empty;
        public static final int header = R.id.header;
        public static final int icon = R.id.icon;
        public static final int imagepart = R.id.imagepart;
        public static final int indicator = R.id.indicator;
        public static final int infastBar = R.id.infastBar;
        public static final int inLuancher = R.id.inLuancher;
        public static final int itemrl = R.id.itemrl;
        public static final int label = R.id.label;
        public static final int leftImage = R.id.leftImage;
        public static final int list_frame = R.id.list_frame;
        public static final int ln_list = R.id.ln_list;
        public static final int location_address = R.id.location_address;
        public static final int location_city = R.id.location_city;
        public static final int location_city_title = R.id.location_city_title;
        public static final int location_country = R.id.location_country;
        public static final int location_country_title = R.id.location_country_title;
        public static final int location_desc = R.id.location_desc;
        public static final int location_email = R.id.location_email;
        public static final int location_fax = R.id.location_fax;
        public static final int location_image = R.id.location_image;
        public static final int location_mphone = R.id.location_mphone;
        public static final int location_name = R.id.location_name;
        public static final int location_phone = R.id.location_phone;
        public static final int location_site = R.id.location_site;
        public static final int location_zipcode = R.id.location_zipcode;
        public static final int location_zipcode_title = R.id.location_zipcode_title;
        public static final int lock = R.id.lock;
        public static final int lockpart = R.id.lockpart;
        public static final int loggin = R.id.loggin;
        public static final int loggin_text = R.id.loggin_text;
        public static final int lostpass = R.id.lostpass;
        public static final int map = R.id.map;
        public static final int message = R.id.message;
        public static final int name = R.id.name;
        public static final int name_title = R.id.name_title;
        public static final int Next = R.id.Next;
        public static final int next = R.id.next;
        public static final int None = R.id.None;
        public static final int notif = R.id.notif;
        public static final int order = R.id.order;
        public static final int order_title = R.id.order_title;
        public static final int pager = R.id.pager;
        public static final int passwd = R.id.passwd;
        public static final int passwd_policy_text = R.id.passwd_policy_text;
        public static final int passwd_text = R.id.passwd_text;
        public static final int placeinfos_menu = R.id.placeinfos_menu;
        public static final int positive = R.id.positive;
        public static final int progress = R.id.progress;
        public static final int progress_text = R.id.progress_text;
        public static final int progressbar = R.id.progressbar;
        public static final int rayon_value = R.id.rayon_value;
        public static final int rayonlayout = R.id.rayonlayout;
        public static final int refresh = R.id.refresh;
        public static final int rightImage = R.id.rightImage;
        public static final int roadDistance = R.id.roadDistance;
        public static final int roadDistance_title = R.id.roadDistance_title;
        public static final int roadDuration = R.id.roadDuration;
        public static final int roadDuration_title = R.id.roadDuration_title;
        public static final int roadTitle = R.id.roadTitle;
        public static final int s1 = R.id.s1;
        public static final int s2 = R.id.s2;
        public static final int s3 = R.id.s3;
        public static final int save = R.id.save;
        public static final int savepasseword = R.id.savepasseword;
        public static final int scroll = R.id.scroll;
        public static final int scroller = R.id.scroller;
        public static final int sculiste = R.id.sculiste;
        public static final int separotor = R.id.separotor;
        public static final int shortcutpart = R.id.shortcutpart;
        public static final int Signin = R.id.Signin;
        public static final int slider = R.id.slider;
        public static final int splash = R.id.splash;
        public static final int splashtext = R.id.splashtext;
        public static final int tabsLayout = R.id.tabsLayout;
        public static final int tabsText = R.id.tabsText;
        public static final int taglist = R.id.taglist;
        public static final int textpart = R.id.textpart;
        public static final int textrl = R.id.textrl;
        public static final int title = R.id.title;
        public static final int title_back = R.id.title_back;
        public static final int title_notif = R.id.title_notif;
        public static final int title_text = R.id.title_text;
        public static final int top = R.id.top;
        public static final int topBorder = R.id.topBorder;
        public static final int toptext = R.id.toptext;
        public static final int transit = R.id.transit;
        public static final int travel_menu = R.id.travel_menu;
        public static final int travel_more = R.id.travel_more;
        public static final int walking = R.id.walking;
        public static final int web = R.id.web;
        public static final int wrapper = R.id.wrapper;
    }

    /** Drawables of the map. */
    public static class drawable {
        public static final int pin = R.drawable.pin;
    }

    /** Strings of the command errors. */
    public static class string {
        public static final int _404 = R.string._404;
        public static final int __cmd_url_error = R.string.__cmd_url_error;
        public static final int _invisibledoc = R.string._invisibledoc;
    }

    /** Strings of the file chooser. */
    public static class strings {
        public static final int __fileUpload_disabled = R.string.__fileUpload_disabled;
    }
}
