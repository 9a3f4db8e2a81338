package mc.bluewave.cmap.ui.titlebar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.dispatch.LanguageSelector;
import mc.bluewave.cmap.dispatch.SideMenuUpdater;
import mc.bluewave.cmap.models.ApplicationConfig;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.models.LN_Key;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.BackgroundHelper;
import mc.bluewave.cmap.ui.actionscontentview.ActionsContentView;
import mc.bluewave.cmap.ui.pulltorefreshview.PullToRefreshScrollView;
import mc.bluewave.cmap.ui.viewpagerindicator.LinePageIndicator;
import mc.bluewave.cmap.ui.viewpagerindicator.TitlePageIndicator;

/**
 * Description : Applies the configured colours and fonts (ApplicationConfig, read through the
 * given AppPrefs or CmapApplication.appConfig) to the views it is given, and sets up the title
 * bar of a screen: header, title, back or side-menu button, notification badge and the side
 * menu itself.<br/>
 * The title bar views are looked up by the ids header, title_text, title_back and title_notif.
 */
public class TitleBarStyler extends AbstractTitleBar {

    /** Colour value of a setting that is not set; ApplicationConfig getters then fall back. */
    private static final int UNSET_COLOR = 1;
    private static final String ZOOM_BUTTON_TAG = "title_zoom";
    private static final String PARENT_BUTTON_TAG = "title_parent";
    private static final String LANGUAGE_BUTTON_TAG = "title_language";

    // ----- values -------------------------------------------------------------------------------

    /**
     * Parses "#RRGGBB", "#AARRGGBB", the same without '#', or a colour name. Anything else gives
     * the "not set" value 1.
     */
    public static int parseColorSafe(String value) {
        if (value != null) {
            String color = value.trim();
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                try {
                    return Color.parseColor("#" + color);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return UNSET_COLOR;
    }

    /**
     * Typeface of a configured font name: a font file of the assets ("fonts/x.ttf"), a generic
     * family (SansSerif, Serif, Monospace) or a system family name.
     */
    public static Typeface resolveTypeface(String name) {
        if (TextUtils.isEmpty(name)) {
            return Typeface.DEFAULT;
        }
        String fontName = name.trim();
        String key = fontName.toLowerCase(Locale.US).replace(" ", "").replace("-", "");
        if (key.endsWith(".ttf") || key.endsWith(".otf")) {
            return CmapApplication.instance != null ? FontUtils.loadTypeface(CmapApplication.instance, fontName)
                    : Typeface.DEFAULT;
        }
        if (key.equals("sansserif") || key.equals("sans")) {
            return Typeface.SANS_SERIF;
        }
        if (key.equals("serif")) {
            return Typeface.SERIF;
        }
        if (key.equals("monospace")) {
            return Typeface.MONOSPACE;
        }
        return Typeface.create(fontName, Typeface.NORMAL);
    }

    /**
     * Typeface style of a configured style name (Normal, Bold, Italic, BoldItalic); -1, "not
     * set", for anything else.
     */
    public static int fontStyleFromName(String name) {
        String key = name == null ? "" : name.toLowerCase(Locale.US).replace(" ", "").replace("-", "");
        if (key.equals("normal") || key.equals("regular")) {
            return Typeface.NORMAL;
        }
        if (key.equals("bold")) {
            return Typeface.BOLD;
        }
        if (key.equals("italic")) {
            return Typeface.ITALIC;
        }
        if (key.equals("bolditalic") || key.equals("italicbold")) {
            return Typeface.BOLD_ITALIC;
        }
        return -1;
    }

    public static boolean isLightColor(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance >= 128;
    }

    /**
     * Light icons go on a dark background.
     */
    public static boolean usesLightIcons(int backgroundColor) {
        return !isLightColor(backgroundColor);
    }

    /**
     * The colour with the alpha (0 to 255) replaced.
     */
    public static int withAlpha(int color, int alpha) {
        return ((alpha & 0xff) << 24) | (color & 0x00ffffff);
    }

    public static ColorStateList createColorStateList(int normalColor, int pressedColor) {
        return new ColorStateList(
                new int[][] { { android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} },
                new int[] { pressedColor, pressedColor, normalColor });
    }

    public static GradientDrawable createVerticalGradient(int topColor, int bottomColor) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor });
    }

    /**
     * Sets the eight corner radii (x and y of each corner) and returns the same drawable.
     */
    public static GradientDrawable applyCornerRadii(GradientDrawable drawable, float[] radii) {
        drawable.setCornerRadii(radii);
        return drawable;
    }

    /**
     * Background showing pressedBackground while pressed or selected, normalBackground otherwise.
     */
    public static StateListDrawable createEnabledStateDrawable(Drawable pressedBackground, Drawable normalBackground) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, pressedBackground);
        states.addState(new int[] { android.R.attr.state_selected }, pressedBackground);
        states.addState(new int[] {}, normalBackground);
        return states;
    }

    /**
     * Configured font size (sp) for this screen: a quarter larger on large screens.
     */
    public static float scaleFontSize(int size, Context context) {
        boolean largeScreen = context.getResources().getBoolean(AppResources.Bools.screen_large);
        return largeScreen ? size * 1.25f : size;
    }

    /**
     * "single", "first", "middle" or "last": where a row lies in a list whose last index is
     * lastIndex.
     */
    public static String getPositionKey(int position, int lastIndex) {
        if (lastIndex <= 0) {
            return "single";
        }
        if (position == 0) {
            return "first";
        }
        return position >= lastIndex ? "last" : "middle";
    }

    /**
     * The caption as HTML, every occurrence of highlight (ignoring case) in the highlight colour,
     * and bold when asked.
     */
    public static String formatHighlightedCaption(String caption, String highlight, boolean bold) {
        if (caption == null) {
            return "";
        }
        if (TextUtils.isEmpty(highlight)) {
            return caption;
        }
        String color = String.format("#%06X", 0xFFFFFF & CmapApplication.highlightColor);
        Matcher matcher = Pattern.compile(Pattern.quote(highlight), Pattern.CASE_INSENSITIVE).matcher(caption);
        return matcher.replaceAll("<font color='" + color + "'>" + (bold ? "<b>$0</b>" : "$0") + "</font>");
    }

    // ----- layout -------------------------------------------------------------------------------

    /**
     * Shrinks the text, after layout, until it fits on one line of the width its parent gives.
     */
    public static void autoFitText(final TextView textView) {
        textView.setSingleLine(true);
        textView.post(new Runnable() {
            @Override
            public void run() {
                View parent = (View) textView.getParent();
                int width = (parent != null ? parent.getWidth() : textView.getWidth())
                        - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight();
                String text = textView.getText().toString();
                Paint paint = new Paint(textView.getPaint());
                float size = textView.getTextSize();
                float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
                        textView.getResources().getDisplayMetrics());
                paint.setTextSize(size);
                while (width > 0 && size > minSize && paint.measureText(text) > width) {
                    size -= 1;
                    paint.setTextSize(size);
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        });
    }

    public static void setViewHeight(Context context, View view, int dimenId) {
        int height = context.getResources().getDimensionPixelSize(dimenId);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * In landscape the content is narrowed to the middle two thirds of the screen; in portrait it
     * takes the whole width.
     */
    public static void applyHorizontalPadding(Activity activity, int orientation, View view) {
        if (view == null) {
            return;
        }
        int side = orientation == Configuration.ORIENTATION_LANDSCAPE ? AppUtils.getScreenWidth(activity) / 6 : 0;
        view.setPadding(side, view.getPaddingTop(), side, view.getPaddingBottom());
    }

    // ----- backgrounds --------------------------------------------------------------------------

    public static void styleBackgroundColor(AppPrefs prefs, View view) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null && view != null) {
            view.setBackgroundColor(config.getBackgroundColor());
        }
    }

    public static void styleHeaderBackground(AppPrefs prefs, View header) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null && header != null) {
            BackgroundHelper.setBackgroundCompat(header,
                    createVerticalGradient(config.getHeaderBackgroundColor(), config.getHeaderBackgroundColor2()));
        }
    }

    /**
     * Background of the fast bar.
     */
    public static void styleNavigationBackground(AppPrefs prefs, View navigationBar) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null && navigationBar != null) {
            navigationBar.setBackgroundColor(config.getNavigationColor());
        }
    }

    /**
     * Background of an external page shown in the web view.
     */
    public static void applyStyle(AppPrefs prefs, WebView webView) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null && webView != null) {
            webView.setBackgroundColor(config.getBackgroundColor());
        }
    }

    // ----- texts --------------------------------------------------------------------------------

    /**
     * Shows the text in its colour and its size in pixels.
     */
    public static void styleTitle(TextView view, String text, int color, int sizePx) {
        view.setVisibility(View.VISIBLE);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    public static void styleHeaderText(Activity activity, AppPrefs prefs, TextView view, String text) {
        ApplicationConfig config = getConfig(prefs);
        view.setText(text);
        if (config != null) {
            applyFont(view, config.getHeaderFontName(), config.getHeaderFontStyle(), config.getHeaderFontSize(),
                    config.getHeaderColor());
        }
    }

    public static void styleTitleText(Activity activity, AppPrefs prefs, TextView view) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null) {
            applyFont(view, config.getTitleFontName(), config.getTitleFontStyle(), config.getTitleFontSize(),
                    config.getTitleFontColor());
        }
    }

    public static void styleTitleWithText(Activity activity, AppPrefs prefs, TextView view, String text) {
        view.setText(text);
        styleTitleText(activity, prefs, view);
    }

    /**
     * Title font and colour at the regular text size.
     */
    public static void styleTitleSmall(Activity activity, AppPrefs prefs, TextView view, String text) {
        ApplicationConfig config = getConfig(prefs);
        view.setText(text);
        if (config != null) {
            applyFont(view, config.getTitleFontName(), config.getTitleFontStyle(), config.getFontSize(),
                    config.getTitleFontColor());
        }
    }

    public static void styleRegularText(Activity activity, AppPrefs prefs, TextView view, String text) {
        ApplicationConfig config = getConfig(prefs);
        view.setText(text);
        if (config != null) {
            applyFont(view, config.getFontName(), config.getFontStyle(), config.getFontSize(), config.getFontColor());
        }
    }

    public static void styleDescriptionText(Activity activity, AppPrefs prefs, TextView view, String text) {
        ApplicationConfig config = getConfig(prefs);
        view.setText(text);
        if (config != null) {
            applyFont(view, config.getDescriptionFontName(), config.getDescriptionFontStyle(),
                    config.getDescriptionFontSize(), config.getDescriptionFontColor());
        }
    }

    public static void styleAddressText(Activity activity, AppPrefs prefs, TextView view, String text) {
        ApplicationConfig config = getConfig(prefs);
        view.setText(text);
        if (config != null) {
            applyFont(view, config.getAddressFontName(), config.getAddressFontStyle(), config.getAddressFontSize(),
                    config.getAddressFontColor());
        }
    }

    /**
     * Caption of a fast-bar shortcut, in the navigation font at textSize (sp). With
     * highlightPressed the shortcut lights up while pressed.
     */
    public static void styleButtonText(Context context, AppPrefs prefs, View container, TextView caption, int textSize,
            boolean highlightPressed) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null) {
            applyFont(caption, config.getNavigationFontName(), config.getNavigationFontStyle(), textSize,
                    config.getNavigationFontColor());
            stylePressed(container, config, highlightPressed);
        }
    }

    /**
     * Caption of a dashboard tile, in the regular font at textSize (sp). With highlightPressed the
     * tile lights up while pressed.
     */
    public static void styleDashboardTile(Context context, AppPrefs prefs, View tile, TextView caption, int textSize,
            boolean highlightPressed) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null) {
            applyFont(caption, config.getFontName(), config.getFontStyle(), textSize, config.getFontColor());
            stylePressed(tile, config, highlightPressed);
        }
    }

    /**
     * A tab of a segmented control: button colours when selected, the "tab unselected" colours
     * otherwise. With segmented (several tabs side by side) the tab gets rounded top corners.
     */
    public static void styleSegmentButton(Context context, AppPrefs prefs, View tab, boolean selected, TextView text,
            String label, boolean segmented) {
        ApplicationConfig config = getConfig(prefs);
        text.setText(label);
        if (config == null) {
            return;
        }
        GradientDrawable background = selected
                ? createVerticalGradient(config.getButtonBackgroundColor(), config.getButtonBackgroundColor2())
                : createVerticalGradient(config.getButtonBackgroundColorTabUnselected(),
                        config.getButtonBackgroundColor2TabUnselected());
        background.setStroke(1, config.getButtonBackgroundColor());
        if (segmented) {
            float radius = dp(context, 8);
            background.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
        }
        BackgroundHelper.setBackgroundCompat(tab, background);
        if (selected) {
            applyFont(text, config.getButtonFontName(), config.getButtonFontStyle(), config.getButtonFontSize(),
                    config.getButtonFontColor());
        } else {
            applyFont(text, config.getButtonFontNameTabUnselected(), config.getButtonFontStyleTabUnselected(),
                    config.getButtonFontSizeTabUnselected(), config.getButtonFontColorTabUnselected());
        }
    }

    // ----- lists --------------------------------------------------------------------------------

    public static void styleMenuListFromSettings(Activity activity, AppPrefs prefs, ListView list) {
        ApplicationConfig config = getConfig(prefs);
        if (config == null || list == null) {
            return;
        }
        list.setBackgroundColor(config.getMenuBackgroundColor());
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setDivider(new ColorDrawable(config.getMenuBorderColor()));
        list.setDividerHeight(1);
        list.setSelector(new ColorDrawable(config.getMenuBackgroundColorSelected()));
        int margin = dp(activity, config.getMenuMargin());
        list.setPadding(margin, list.getPaddingTop(), margin, list.getPaddingBottom());
    }

    public static void styleDivider(Context context, AppPrefs prefs, ListView list) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null && list != null) {
            list.setDivider(new ColorDrawable(config.getMenuBorderColor()));
            list.setDividerHeight(1);
        }
    }

    public static void styleGridView(Activity activity, AppPrefs prefs, GridView grid) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null && grid != null) {
            grid.setBackgroundColor(config.getBackgroundColor());
            grid.setCacheColorHint(Color.TRANSPARENT);
            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * A row of an item list in the item-list colours and fonts. A framed row gets the rounded
     * corners of its position (see getPositionKey).
     */
    public static void styleItemRow(Activity activity, AppPrefs prefs, View row, String position, TextView title,
            TextView description, boolean framed) {
        ApplicationConfig config = getConfig(prefs);
        if (config == null) {
            return;
        }
        BackgroundHelper.setBackgroundCompat(row, createEnabledStateDrawable(
                createRowShape(activity, config.getItemSelectedBackgroundColor(), config.getItemListBorderColor(), position, framed),
                createRowShape(activity, config.getItemListBackgroundColor(), config.getItemListBorderColor(), position, framed)));
        if (title != null) {
            applyFont(title, config.getItemListTitleFontName(), config.getItemListTitleFontStyle(),
                    config.getItemListTitleFontSize(), config.getItemListTitleFontColor());
        }
        if (description != null) {
            applyFont(description, config.getItemListDescriptionFontName(), config.getItemListDescriptionFontStyle(),
                    config.getItemListDescriptionFontSize(), config.getItemListDescriptionFontColor());
        }
    }

    /**
     * A row of a data list (languages, licences, report values) in the menu colours and font.
     */
    public static void styleDataRow(Activity activity, AppPrefs prefs, View row, String position, TextView text,
            boolean framed) {
        ApplicationConfig config = getConfig(prefs);
        if (config == null) {
            return;
        }
        BackgroundHelper.setBackgroundCompat(row, createEnabledStateDrawable(
                createRowShape(activity, config.getMenuBackgroundColorSelected(), config.getMenuBorderColor(), position, framed),
                createRowShape(activity, config.getMenuBackgroundColor(), config.getMenuBorderColor(), position, framed)));
        if (text != null) {
            applyFont(text, config.getMenuFontName(), config.getMenuFontStyle(), config.getMenuFontSize(),
                    config.getMenuFontColor());
        }
    }

    /**
     * A step of an itinerary: the instruction in the regular font, the distance in the
     * description font.
     */
    public static void styleDirectionRow(Activity activity, TextView instruction, TextView distance) {
        ApplicationConfig config = CmapApplication.appConfig;
        if (config == null) {
            return;
        }
        if (instruction != null) {
            applyFont(instruction, config.getFontName(), config.getFontStyle(), config.getFontSize(), config.getFontColor());
        }
        if (distance != null) {
            applyFont(distance, config.getDescriptionFontName(), config.getDescriptionFontStyle(),
                    config.getDescriptionFontSize(), config.getDescriptionFontColor());
        }
    }

    /**
     * Shows the arrow of a row, with the configured list icons when they were downloaded.
     */
    public static void styleNextArrow(Activity activity, ImageView arrow) {
        Bitmap icon = AppUtils.getListIcon(activity);
        Bitmap activeIcon = AppUtils.getListActiveIcon(activity);
        if (icon != null) {
            Drawable normal = new BitmapDrawable(activity.getResources(), icon);
            arrow.setImageDrawable(activeIcon == null ? normal
                    : createEnabledStateDrawable(new BitmapDrawable(activity.getResources(), activeIcon), normal));
            arrow.setDuplicateParentStateEnabled(true);
        }
        arrow.setVisibility(View.VISIBLE);
    }

    /**
     * Check mark of a choice row, with the configured icons of multiple-choice lists (multiple)
     * or single-choice lists when they were downloaded.
     */
    public static void styleCheckBox(Activity activity, CheckBox check, boolean multiple) {
        Bitmap icon = multiple ? AppUtils.getMediumListIcon(activity) : AppUtils.getSmallListIcon(activity);
        Bitmap checkedIcon = multiple ? AppUtils.getMediumListActiveIcon(activity) : AppUtils.getSmallListActiveIcon(activity);
        if (icon != null && checkedIcon != null) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(activity.getResources(), checkedIcon));
            states.addState(new int[] {}, new BitmapDrawable(activity.getResources(), icon));
            check.setButtonDrawable(states);
        }
        check.setVisibility(View.VISIBLE);
    }

    /**
     * Flag of a language, from the image cache or the files folder; hidden when there is none.
     */
    public static void setLanguageIcon(Activity activity, LN_Key key, ImageView icon) {
        String flag = key == null ? null : key.getCCO_FlagIcon();
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(flag)) {
            bitmap = AppUtils.getCachedBitmap(flag);
            if (bitmap == null) {
                bitmap = AppUtils.decodeFileBitmap(activity.getFileStreamPath(new File(flag).getName()).getPath());
            }
        }
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    // ----- other widgets ------------------------------------------------------------------------

    public static void styleSeekBar(Activity activity, AppPrefs prefs, SeekBar seekBar) {
        ApplicationConfig config = getConfig(prefs);
        if (config == null) {
            return;
        }
        Drawable progress = seekBar.getProgressDrawable();
        if (progress instanceof LayerDrawable) {
            Drawable track = ((LayerDrawable) progress).findDrawableByLayerId(android.R.id.background);
            Drawable done = ((LayerDrawable) progress).findDrawableByLayerId(android.R.id.progress);
            if (track != null) {
                track.setColorFilter(config.getSliderBackgroundColor(), PorterDuff.Mode.SRC_IN);
            }
            if (done != null) {
                done.setColorFilter(config.getSliderBackgroundColorActive(), PorterDuff.Mode.SRC_IN);
            }
        } else if (progress != null) {
            progress.setColorFilter(config.getSliderBackgroundColorActive(), PorterDuff.Mode.SRC_IN);
        }
        if (seekBar.getThumb() != null) {
            seekBar.getThumb().setColorFilter(config.getSliderBackgroundColorActive(), PorterDuff.Mode.SRC_IN);
        }
    }

    public static void styleLineIndicator(AppPrefs prefs, LinePageIndicator indicator) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null && indicator != null) {
            indicator.setSelectedColor(config.getSelectedPagerLineColor());
            indicator.setUnselectedColor(config.getUnSelectedPagerLineColor());
        }
    }

    public static void styleTitleIndicator(AppPrefs prefs, TitlePageIndicator indicator) {
        ApplicationConfig config = getConfig(prefs);
        if (config != null && indicator != null) {
            indicator.setBackgroundColor(config.getBackgroundColor());
            indicator.setTypeface(Typeface.create(config.getTitleFontName(), Math.max(0, config.getTitleFontStyle())));
            indicator.setSelectedColor(config.getTitleFontColor());
            indicator.setTextColor(withAlpha(config.getFontColor(), 0x99));
            indicator.setFooterColor(config.getSelectedPagerLineColor());
        }
    }

    /**
     * Styles a dialog once shown. themed: the configured background and button colours; wide: 90%
     * of the screen width.
     */
    public static void styleDialog(Context context, AlertDialog dialog, boolean themed, boolean wide) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        ApplicationConfig config = CmapApplication.appConfig;
        if (themed && config != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(config.getBackgroundColor());
            background.setCornerRadius(dp(context, 8));
            dialog.getWindow().setBackgroundDrawable(background);
            int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
            for (int which : buttons) {
                Button button = dialog.getButton(which);
                if (button != null) {
                    button.setTextColor(createColorStateList(config.getButtonFontColor(), config.getButtonFontColorClicked()));
                }
            }
        }
        if (wide) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9f);
            dialog.getWindow().setAttributes(params);
        }
    }

    // ----- title bar ----------------------------------------------------------------------------

    /**
     * Sets up the title bar of the activity for the page shown: header and title, the left
     * button (side menu on the home screen and the pages opened from it, back on other inner
     * pages), the notification badge, and
     * the side menu (CmapApplication.actionsContentView).
     */
    public static void setupTitleBar(Activity activity, AppPrefs prefs, CatalogStore catalogStore,
            ItemDispatcher dispatcher, String title, boolean homeScreen, boolean headerVisible, boolean titleOnly,
            boolean sideMenuVisible, RelativeLayout actionBar, boolean loginPage) {
        titleActivity = new WeakReference<Activity>(activity);
        ApplicationConfig config = getConfig(prefs);
        boolean sideMenu = (sideMenuVisible || homeScreen) && !loginPage && !titleOnly && config != null && config.isActivateSideMenu();

        View contentView = activity.findViewById(AppResources.ViewIds.actionsContentView);
        if (contentView instanceof ActionsContentView) {
            if (!sideMenu) {
                ((ActionsContentView) contentView).showContent();
            }
            CmapApplication.actionsContentView = sideMenu ? (ActionsContentView) contentView : null;
        }

        View header = activity.findViewById(AppResources.ViewIds.header);
        if (header != null) {
            header.setVisibility(headerVisible ? View.VISIBLE : View.GONE);
            styleHeaderBackground(prefs, header);
        }
        TextView titleView = (TextView) activity.findViewById(AppResources.ViewIds.title_text);
        if (titleView != null) {
            styleHeaderText(activity, prefs, titleView, title == null ? "" : title);
        }
        ImageButton leftButton = (ImageButton) activity.findViewById(AppResources.ViewIds.title_back);
        if (leftButton != null) {
            setupBackButton(activity, prefs, leftButton, sideMenu || (!homeScreen && !titleOnly), sideMenu);
        }
        TextView badge = (TextView) activity.findViewById(AppResources.ViewIds.title_notif);
        if (badge != null) {
            if (titleOnly || loginPage) {
                badge.setVisibility(View.GONE);
            } else {
                showNotificationBadge(activity, prefs, badge, true);
            }
        }
        // no shortcuts bar on the login page; a screen without one yet has it built (Main_Entry.updateActionsBar)
        if (actionBar != null && loginPage) {
            actionBar.setVisibility(View.GONE);
        } else if (actionBar == null && !loginPage) {
            CmapApplication.fastBarNeedsRebuild = true;
        }
        if (config != null && "0".equals(config.getHiddenPopoverLanguage()) && !titleOnly && !loginPage) {
            setupLanguageButton(activity, prefs);
        }
        if (sideMenu) {
            setupTitleActions(activity, prefs, catalogStore, dispatcher, false);
        }
    }

    /**
     * The language button of the title bar (created once): shows the current language and opens
     * the language pop-down of LanguageSelector.
     */
    private static void setupLanguageButton(final Activity activity, final AppPrefs prefs) {
        ViewGroup header = findHeader(activity);
        if (header == null || header.findViewWithTag(LANGUAGE_BUTTON_TAG) != null || CmapApplication.currentLanguage == null) {
            return;
        }
        final Button button = new Button(activity);
        button.setTag(LANGUAGE_BUTTON_TAG);
        button.setText(CmapApplication.currentLanguage.getID());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new LanguageSelector(activity, prefs, button).show();
            }
        });
        int zoomWidth = activity.getResources().getDimensionPixelSize(AppResources.Dimens.title_bt_width);
        addToHeader(header, button, AppResources.Dimens.title_bt_width, RelativeLayout.ALIGN_PARENT_RIGHT, zoomWidth);
    }

    /**
     * Builds the side menu in the actions pane of CmapApplication.actionsContentView: a pull to
     * refresh list of the menu rows over a footer. An existing menu is kept unless rebuild.
     */
    public static void setupTitleActions(Activity activity, AppPrefs prefs, CatalogStore catalogStore,
            ItemDispatcher dispatcher, boolean rebuild) {
        ActionsContentView contentView = CmapApplication.actionsContentView;
        if (contentView == null) {
            return;
        }
        ViewGroup actions = contentView.getActionsContainer();
        if (actions.getChildCount() > 0 && !rebuild) {
            return;
        }
        actions.removeAllViews();

        LinearLayout pane = new LinearLayout(activity);
        pane.setOrientation(LinearLayout.VERTICAL);
        PullToRefreshScrollView scrollView = new PullToRefreshScrollView(activity);
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        scrollView.getRefreshableView().addView(menu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        pane.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        pane.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        actions.addView(pane, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        new SideMenuUpdater(activity, prefs, catalogStore, dispatcher, scrollView, footer, menu).run();
    }

    /**
     * The left button of the title bar, hidden unless visible. As side-menu button it opens and
     * closes the side menu (and is CmapApplication.sideMenuButton); otherwise it goes back.
     */
    public static void setupBackButton(final Activity activity, AppPrefs prefs, ImageButton button, boolean visible,
            boolean sideMenu) {
        if (CmapApplication.sideMenuButton == button) {
            CmapApplication.sideMenuButton = null;
        }
        if (!visible) {
            button.setVisibility(View.GONE);
            return;
        }
        ApplicationConfig config = getConfig(prefs);
        button.setImageResource(sideMenu ? android.R.drawable.ic_menu_sort_by_size : android.R.drawable.ic_menu_revert);
        if (config != null) {
            button.setColorFilter(config.getHeaderColor(), PorterDuff.Mode.SRC_IN);
            BackgroundHelper.setBackgroundCompat(button, createEnabledStateDrawable(
                    new ColorDrawable(withAlpha(config.getHeaderColor(), 0x40)), new ColorDrawable(Color.TRANSPARENT)));
        }
        if (sideMenu) {
            CmapApplication.sideMenuButton = button;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CmapApplication.actionsContentView != null) {
                        CmapApplication.actionsContentView.toggleActions();
                    }
                }
            });
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onBackPressed();
                }
            });
        }
        button.setVisibility(View.VISIBLE);
    }

    /**
     * The full-screen button at the right of the title bar (created once).
     */
    public static ImageButton setupZoomButton(Context context, AppPrefs prefs) {
        ViewGroup header = findHeader(context);
        ImageButton button = header == null ? null : (ImageButton) header.findViewWithTag(ZOOM_BUTTON_TAG);
        if (button == null) {
            button = new ImageButton(context);
            button.setTag(ZOOM_BUTTON_TAG);
            ApplicationConfig config = getConfig(prefs);
            BackgroundHelper.setBackgroundCompat(button, createEnabledStateDrawable(
                    new ColorDrawable(config == null ? Color.GRAY : withAlpha(config.getHeaderColor(), 0x40)),
                    new ColorDrawable(Color.TRANSPARENT)));
            addToHeader(header, button, AppResources.Dimens.title_bt_width, RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        return button;
    }

    /**
     * The button at the left of the title bar that shows the parent page's title (created once).
     */
    public static Button setupParentButton(Activity activity, AppPrefs prefs, String title) {
        ViewGroup header = findHeader(activity);
        Button button = header == null ? null : (Button) header.findViewWithTag(PARENT_BUTTON_TAG);
        if (button == null) {
            button = new Button(activity);
            button.setTag(PARENT_BUTTON_TAG);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            ApplicationConfig config = getConfig(prefs);
            if (config != null) {
                float radius = dp(activity, 6);
                float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
                BackgroundHelper.setBackgroundCompat(button, createEnabledStateDrawable(
                        applyCornerRadii(createVerticalGradient(config.getButtonBackgroundColorClicked(),
                                config.getButtonBackgroundColor2Clicked()), radii),
                        applyCornerRadii(createVerticalGradient(config.getButtonBackgroundColor(),
                                config.getButtonBackgroundColor2()), radii)));
                applyFont(button, config.getButtonFontName(), config.getButtonFontStyle(), config.getButtonFontSize(),
                        config.getButtonFontColor());
                button.setTextColor(createColorStateList(config.getButtonFontColor(), config.getButtonFontColorClicked()));
            }
            int backWidth = activity.getResources().getDimensionPixelSize(AppResources.Dimens.title_bt_width);
            addToHeader(header, button, AppResources.Dimens.title_large_bt_width, RelativeLayout.ALIGN_PARENT_LEFT, backWidth);
        }
        if (title != null) {
            button.setText(" " + title + " ");
        }
        return button;
    }

    /**
     * Widens (remove false) or narrows (remove true) both side margins of the title by the
     * dimension, to make room for a title button that is shown, or to give it back.
     */
    public static void shiftTitleMargin(Activity activity, int dimenId, boolean remove) {
        TextView titleView = (TextView) activity.findViewById(AppResources.ViewIds.title_text);
        if (titleView == null || !(titleView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        int shift = activity.getResources().getDimensionPixelSize(dimenId) * (remove ? -1 : 1);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        params.leftMargin = Math.max(0, params.leftMargin + shift);
        params.rightMargin = Math.max(0, params.rightMargin + shift);
        titleView.setLayoutParams(params);
    }

    /**
     * The unread notification count (CmapApplication.notificationCount) in the title bar badge, which
     * opens the notifications; hidden when the configuration hides notifications or none is
     * unread. Without showCount the badge shows no number.
     */
    public static void showNotificationBadge(Activity activity, AppPrefs prefs, TextView badge, boolean showCount) {
        ApplicationConfig config = getConfig(prefs);
        if (config == null || config.isNotificationHidden() || CmapApplication.notificationCount <= 0) {
            badge.setVisibility(View.GONE);
            return;
        }
        badge.setText(showCount ? String.valueOf(CmapApplication.notificationCount) : "");
        badge.setTextColor(config.getNotificationFontColor());
        GradientDrawable background = new GradientDrawable();
        background.setColor(config.getNotificationFontBackgroundColor());
        background.setCornerRadius(dp(activity, 12));
        BackgroundHelper.setBackgroundCompat(badge, background);
        Item notifications = AppUtils.createNotificationsItem(activity, prefs);
        if (notifications != null) {
            badge.setOnClickListener(notifications.getListener());
        }
        badge.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a new title in the title bar; a page hosted inside another activity updates the
     * title bar of its host.
     */
    public static void refreshHeader(Activity activity, AppPrefs prefs, String title) {
        Activity host = activity.getParent() != null ? activity.getParent() : activity;
        TextView titleView = (TextView) host.findViewById(AppResources.ViewIds.title_text);
        if (titleView != null) {
            styleHeaderText(host, prefs, titleView, title);
        }
    }

    /**
     * Styles the header and its title on a screen outside the main one.
     */
    public static void styleHeader(Activity activity, AppPrefs prefs) {
        styleHeaderBackground(prefs, activity.findViewById(AppResources.ViewIds.header));
        TextView titleView = (TextView) activity.findViewById(AppResources.ViewIds.title_text);
        if (titleView != null) {
            styleHeaderText(activity, prefs, titleView, titleView.getText().toString());
        }
    }

    /**
     * After an item was opened: closes the side menu and updates the notification badge of the
     * last title bar.
     */
    public static void refresh() {
        closeActionsContent();
        Activity activity = titleActivity.get();
        if (activity != null && !activity.isFinishing()) {
            TextView badge = (TextView) activity.findViewById(AppResources.ViewIds.title_notif);
            if (badge != null && badge.getVisibility() != View.GONE) {
                showNotificationBadge(activity, AppPrefs.create(activity), badge, true);
            }
        }
    }

    // ----- helpers ------------------------------------------------------------------------------

    private static ApplicationConfig getConfig(AppPrefs prefs) {
        return prefs != null ? prefs.getConfig() : CmapApplication.appConfig;
    }

    /**
     * Typeface, style, size (sp, scaled by scaleFontSize; 0 keeps the size) and colour of a
     * text.
     */
    static void applyFont(TextView view, Typeface typeface, int style, int size, int color) {
        view.setTypeface(typeface, Math.max(0, style));
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFontSize(size, view.getContext()));
        }
        view.setTextColor(color);
    }

    static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static void stylePressed(View view, ApplicationConfig config, boolean highlightPressed) {
        BackgroundHelper.setBackgroundCompat(view, highlightPressed
                ? createEnabledStateDrawable(new ColorDrawable(config.getItemSelectedBackgroundColor()),
                        new ColorDrawable(Color.TRANSPARENT))
                : null);
    }

    /**
     * Filled, bordered row; framed rows are rounded at the list ends.
     */
    private static GradientDrawable createRowShape(Context context, int fillColor, int borderColor, String position,
            boolean framed) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        if (framed) {
            shape.setStroke(1, borderColor);
            float r = dp(context, 8);
            float top = "first".equals(position) || "single".equals(position) ? r : 0;
            float bottom = "last".equals(position) || "single".equals(position) ? r : 0;
            shape.setCornerRadii(new float[] { top, top, top, top, bottom, bottom, bottom, bottom });
        }
        return shape;
    }

    private static ViewGroup findHeader(Context context) {
        if (context instanceof Activity) {
            View header = ((Activity) context).findViewById(AppResources.ViewIds.header);
            if (header instanceof ViewGroup) {
                return (ViewGroup) header;
            }
        }
        return null;
    }

    /**
     * Adds a title button of the dimension's width at one side of the header, offset from it.
     */
    private static void addToHeader(ViewGroup header, View button, int widthDimenId, int sideRule, int offset) {
        if (header == null) {
            return;
        }
        int width = header.getResources().getDimensionPixelSize(widthDimenId);
        if (header instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(sideRule);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            if (sideRule == RelativeLayout.ALIGN_PARENT_LEFT) {
                params.leftMargin = offset;
            } else {
                params.rightMargin = offset;
            }
            header.addView(button, params);
        } else {
            header.addView(button, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
