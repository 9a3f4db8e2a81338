/*
 * Shows a single-choice list of sizes for an image file and, when a row is tapped, resizes the
 * file in place before closing. The constructor reads the screen orientation and hands this object
 * to ImageUtils.populateSizeOptions. buildView then fills the list from sizeLevels and builds an
 * inner AlertDialog. Row 0 stands for the default width and height, and row n for sizeLevels.get(n
 * - 1). show and dismiss act on that inner dialog rather than on the AlertDialog this class
 * extends.
 */
package mc.bluewave.cmap.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.image.ImageSizes;
import mc.bluewave.cmap.tools.image.ImageUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Dialog letting the user pick the size to which an image file is resized.
 */
public class ImageResizeDialog extends AlertDialog implements AdapterView.OnItemClickListener {

    /**
     * The dialog.
     */
    private AlertDialog dialog;

    /**
     * The adapter.
     */
    private ArrayAdapter<String> adapter;

    /**
     * The list view.
     */
    private ListView listView;

    /**
     * The context.
     */
    private Context context;

    /**
     * The session.
     */
    private AppPrefs session;

    /**
     * The image path.
     */
    public String imagePath;

    /**
     * The width and height.
     */
    public int width = 240, height = 240;

    /**
     * The screen orientation.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * The size levels.
     */
    public ArrayList<Integer> sizeLevels;

    /**
     * The image URI.
     */
    private Uri imageUri;

    /**
     * Instantiates a new image resize dialog.
     *
     * @param context  the context
     * @param session  the app session
     * @param imageUri the image URI
     * @param filePath the file path
     */
    public ImageResizeDialog(Context context, AppPrefs session, Uri imageUri, String filePath) {
        super(context);

        // get() is called at once, so the field holds the passed context itself; show later casts
        // it to Activity.
        this.context = new WeakReference<Context>(context).get();
        this.session = session;
        this.imageUri = imageUri;
        this.imagePath = filePath;
        // Orientation is read once here, and both the row subtitles and the resize dimensions look
        // up presets with this stored value.
        this.orientation = context.getResources().getConfiguration().orientation;

        // Must run before buildView, because populateList and the row adapter read sizeLevels,
        // width and height, and this call is given the dialog whose public fields those are.
        ImageUtils.populateSizeOptions(this, this.orientation);
        buildView();
    }

    /**
     * Builds the view.
     */
    private void buildView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.resize_bmp, null);

        listView = (ListView) view.findViewById(R.id.resizelist);
        // Each row shows its label plus a grey subtitle. Row 0 shows the default size, e.g. "[240
        // x 240]" with the initial field values. Row 2 looks up sizeLevels.get(1) and shows "≤
        // [...]" filled by ImageSizes.describePreset for that level and the stored orientation.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_checked) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String text = getItem(position);
                String preset = width + " x " + height;
                String html = "<i><b><small><font color=\"#000000\">" + text + "</font></small></b></i>";
                String sub = "";
                // When sizeLevels is empty every row gets the default subtitle, so getView never
                // indexes into the list.
                if (position < 1 || AppUtils.isListEmpty(sizeLevels)) {
                    sub = "[" + preset + "]";
                } else {
                    int level = sizeLevels.get(position - 1);
                    sub = "\u2264 [" + ImageSizes.describePreset(level, orientation) + "]";
                }
                if (!AppUtils.isNullOrEmpty(sub)) {
                    html += "<br/><i><small><font color=\"#b8b8b8\">" + sub + "</font></small></i>";
                }
                // The root of simple_list_item_checked is cast to TextView so the HTML label can
                // be set on it directly.
                View view2 = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, parent, false);
                ((TextView) view2).setText(Html.fromHtml(html));
                return view2;
            }
        };
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        populateList();

        // A cancel, by back press or outside touch, shows a toast and calls onResult(null), which
        // only dismisses, so the file is left as it was.
        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(AppUtils.getLocalizedString(context, session, "L_SelectFileSizeMode_Text"))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        AppUtils.showMessageToast(context, AppUtils.getLocalizedString(context, session, "L_MediaCancel_Text"));
                        onResult(null);
                    }
                }).create();
    }

    /**
     * Resize input image.
     *
     * @param wDefault the default width
     * @param hDefault the default height
     */
    private void resizeImage(int wDefault, int hDefault) {
        // The resized bitmap is written back over the file at imagePath as a JPEG. Any failure is
        // logged and swallowed, so onItemClick still goes on to onResult with the URI.
        try {

            //Resize the image to the given size
            Bitmap bmp = ImageUtils.resizeFile(imagePath, wDefault, hDefault);

            //Save the image to the original path
            ImageUtils.saveBitmapAsJpeg(imagePath, bmp);
        } catch (Exception err) {

            AppUtils.logInfo("[Image Resize]", "Error" + err.getMessage());
        }
    }

    /**
     * Populate list.
     */
    private void populateList() {

        //Default size.
        adapter.add(AppUtils.getLocalizedString(context, session, "L_OriginalFile_Text"));
        // After the original-file row, each level adds one labelled row: 1 gives large, 2 medium
        // and 3 small. Any other value adds no row.
        if (!AppUtils.isListEmpty(sizeLevels)) {
            for (Integer sl : sizeLevels) {
                if (sl == 1) {
                    adapter.add(AppUtils.getLocalizedString(context, session, "L_LargeFile_Text"));
                } else if (sl == 2) {
                    adapter.add(AppUtils.getLocalizedString(context, session, "L_MediumFile_Text"));
                } else if (sl == 3) {
                    adapter.add(AppUtils.getLocalizedString(context, session, "L_SmallFile_Text"));
                }
            }
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * On result.
     *
     * @param result the result
     */
    public void onResult(Uri result) {
        // The result is not read here; this only dismisses the inner dialog.
        dismiss();
    }

    /* (non-Javadoc)
     * @see android.app.AlertDialog#dismiss()
     */
    public void dismiss() {
        try {
            // Exceptions are swallowed, so calling this when the inner dialog is missing or its
            // window is already gone does nothing.
            dialog.dismiss();
        } catch (Exception e) {
            // fail silently.
        }
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        CheckedTextView checkedTextView = (CheckedTextView) item;
        checkedTextView.setChecked(!checkedTextView.isChecked());
        checkedTextView.toggle();
        // Position 0 resizes to the width and height fields. Position n ≥ 1 uses sizeLevels.get(n
        // - 1) and the preset width and height for that level in the stored orientation. For
        // example, position 1 reads sizeLevels.get(0).
        if (position == 0) {
            //default/global settings
            resizeImage(width, height);
        } else if (position >= 1 && !AppUtils.isListEmpty(sizeLevels)) {
            int sl = sizeLevels.get(position - 1);
            int wDefault = ImageSizes.getWidthForPreset(sl, orientation);
            int hDefault = ImageSizes.getHeightForPreset(sl, orientation);
            resizeImage(wDefault, hDefault);
        }
        // Runs after any resize attempt, whether it succeeded or not, and closes the dialog.
        onResult(imageUri);
    }

    /* (non-Javadoc)
     * @see android.app.AlertDialog#show()
     */
    public void show() {
        try {
            // The cast assumes an Activity context. A different context, like any other failure
            // here, is caught, and the dialog is simply not shown.
            if (context != null && !((Activity) context).isFinishing()) {
                dialog.show();
                TitleBarStyler.styleDialog(context, dialog, false, false);
            }
        } catch (Exception e) {
            //mitigate null pointer exception.
        }
    }
}
