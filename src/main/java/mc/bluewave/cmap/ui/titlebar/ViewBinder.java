package mc.bluewave.cmap.ui.titlebar;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.ApplicationConfig;
import mc.bluewave.cmap.models.MessageIDs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.BackgroundHelper;
import mc.bluewave.cmap.ui.pulltorefreshview.PullToRefreshBase;
import mc.bluewave.cmap.ui.pulltorefreshview.PullToRefreshScrollView;

/**
 * Description : Binds texts to the side menu rows and gives them the side-menu colours and
 * fonts of CmapApplication.appConfig (rows: a top border, the row, a bottom border).
 */
public class ViewBinder {

    /**
     * Empties a side menu container and gives it the side-menu background.
     */
    public static void resetContainer(Context context, LinearLayout container) {
        container.removeAllViews();
        ApplicationConfig config = CmapApplication.appConfig;
        if (config != null) {
            container.setBackgroundColor(config.getSideMenuBackgroundColor());
        }
    }

    /**
     * Background of the group of rows under a side menu header.
     */
    public static void styleSection(Context context, LinearLayout section) {
        ApplicationConfig config = CmapApplication.appConfig;
        if (config != null) {
            section.setBackgroundColor(config.getSideMenuBackgroundColor());
        }
    }

    /**
     * Unread count badge of a side menu row.
     */
    public static void setNotifCount(Context context, TextView badge, int count) {
        badge.setText(String.valueOf(count));
        ApplicationConfig config = CmapApplication.appConfig;
        if (config != null) {
            TitleBarStyler.applyFont(badge, config.getSideMenuNotifFontName(), config.getSideMenuNotifFontStyle(),
                    config.getSideMenuNotifFontSize(), config.getSideMenuNotifFontColor());
            GradientDrawable background = new GradientDrawable();
            background.setColor(config.getSideMenuNotifBackgroundColor());
            background.setCornerRadius(TitleBarStyler.dp(context, 10));
            BackgroundHelper.setBackgroundCompat(badge, background);
        }
        badge.setVisibility(View.VISIBLE);
    }

    public static void bindHomeRow(Context context, View row, View topBorder, View bottomBorder, TextView label,
            String text) {
        label.setText(text);
        ApplicationConfig config = CmapApplication.appConfig;
        if (config != null) {
            styleRow(row, topBorder, bottomBorder, config.getSideMenuHomeTopBackgroundColor(),
                    config.getSideMenuHomeBottomBackgroundColor(), config, false);
            TitleBarStyler.applyFont(label, config.getSideMenuHomeFontName(), config.getSideMenuHomeFontStyle(),
                    config.getSideMenuHomeFontSize(), config.getSideMenuHomeFontColor());
        }
    }

    /**
     * The user row shows the name in capitals.
     */
    public static void bindUserRow(Context context, View row, View topBorder, View bottomBorder, TextView label,
            String name) {
        label.setText(name == null ? "" : name.toUpperCase());
        ApplicationConfig config = CmapApplication.appConfig;
        if (config != null) {
            styleRow(row, topBorder, bottomBorder, config.getSideMenuUserBackgroundColor(),
                    config.getSideMenuUserBackgroundColor(), config, false);
            TitleBarStyler.applyFont(label, config.getSideMenuUserFontName(), config.getSideMenuUserFontStyle(),
                    config.getSideMenuUserFontSize(), config.getSideMenuUserFontColor());
        }
    }

    /**
     * A catalog item row; a clickable row takes the selected font colour while pressed.
     */
    public static void styleMenuItem(Context context, View row, View topBorder, View bottomBorder, TextView label,
            String text, boolean clickable) {
        label.setText(text);
        ApplicationConfig config = CmapApplication.appConfig;
        if (config != null) {
            styleRow(row, topBorder, bottomBorder, config.getSideMenuItemTopBackgroundColor(),
                    config.getSideMenuItemBottomBackgroundColor(), config, clickable);
            styleLabel(label, config.getSideMenuItemFontName(), config.getSideMenuItemFontStyle(),
                    config.getSideMenuItemFontSize(), config.getSideMenuItemFontColor(), config, clickable);
        }
    }

    /**
     * A category header row; a clickable row takes the selected font colour while pressed.
     */
    public static void styleMenuHeader(Context context, View row, View topBorder, View bottomBorder, TextView label,
            String text, boolean clickable) {
        label.setText(text);
        ApplicationConfig config = CmapApplication.appConfig;
        if (config != null) {
            styleRow(row, topBorder, bottomBorder, config.getSideMenuCategoryBackgroundColor(),
                    config.getSideMenuCategoryBackgroundColor(), config, clickable);
            styleLabel(label, config.getSideMenuCategoryFontName(), config.getSideMenuCategoryFontStyle(),
                    config.getSideMenuCategoryFontSize(), config.getSideMenuCategoryFontColor(), config, clickable);
        }
    }

    /**
     * Turns pull to refresh on, with the localized hint in the configured refresh colour.
     */
    public static void setupPullRefresh(Context context, AppPrefs prefs, PullToRefreshScrollView pullToRefresh) {
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefresh.setPullLabel(AppUtils.getLocalizedString(context, prefs, MessageIDs.SideMenuPullToRefresh));
        ApplicationConfig config = CmapApplication.appConfig;
        if (config != null) {
            pullToRefresh.setHeaderTextColor(TitleBarStyler.parseColorSafe(config.getSideMenuNotifRefreshFontColor()));
            pullToRefresh.setBackgroundColor(config.getSideMenuBackgroundColor());
        }
    }

    private static void styleRow(View row, View topBorder, View bottomBorder, int topColor, int bottomColor,
            ApplicationConfig config, boolean clickable) {
        GradientDrawable background = TitleBarStyler.createVerticalGradient(topColor, bottomColor);
        BackgroundHelper.setBackgroundCompat(row, clickable
                ? TitleBarStyler.createEnabledStateDrawable(new ColorDrawable(config.getItemSelectedBackgroundColor()), background)
                : background);
        if (topBorder != null) {
            topBorder.setBackgroundColor(config.getSideMenuTopBorderColor());
        }
        if (bottomBorder != null) {
            bottomBorder.setBackgroundColor(config.getSideMenuBottomBorderColor());
        }
    }

    private static void styleLabel(TextView label, Typeface typeface, int style, int size, int color,
            ApplicationConfig config, boolean clickable) {
        TitleBarStyler.applyFont(label, typeface, style, size, color);
        if (clickable) {
            label.setDuplicateParentStateEnabled(true);
            label.setTextColor(TitleBarStyler.createColorStateList(color, config.getSideMenuFontColorSelected()));
        }
    }
}
