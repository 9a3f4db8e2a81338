package mc.bluewave.cmap.ui.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.StyledButton;

/**
 * Wraps a CustomDialog with up to three buttons and an optional input field. The built-in button
 * actions only dismiss, so callers attach real work through setPositiveButton.
 */
public class PromptDialog {

    /** The dialog. */
    private CustomDialog dialog;

    /** The input field. */
    private EditText inputField;

    /** The user session object. */
    private AppPrefs owner;

    /**
     * Instantiates a new prompt dialog.
     *
     * @param context the context
     * @param appPrefs the user session object
     * @param headerTitle the header title
     * @param message the message
     * @param negativeBtn the negative btn
     * @param neutralBtn the neutral btn
     * @param positiveBtn the positive btn
     */
    public PromptDialog(Context context, AppPrefs appPrefs, String headerTitle, String message, String negativeBtn, String neutralBtn, String positiveBtn) {
        // Any exception here is swallowed, so dialog can stay null. show, isShowing and dismiss
        // check for that.
        try {
            this.owner = appPrefs;
            // CustomDialog is responsible for creating and inflating the view
            this.dialog = new CustomDialog() {
                // A back press or outside touch cancels the dialog, which ends in the same
                // cancel() as the negative button.
                @Override
                protected void onCanceled() {
                    cancel();
                }
            }.create(context, R.layout.dialog, AppUtils.removeNonBreakingSpaces(headerTitle), android.R.drawable.ic_dialog_alert, appPrefs); //Custom View

            // The message is rendered as HTML. An empty result leaves the layout's own text in the
            // message view.
            String text = AppUtils.wrapMessageHtml(context, message);
            if (!AppUtils.isNullOrEmpty(text)) {
                TextView tv = (TextView) dialog.getView().findViewById(R.id.dialog_msg);
                tv.setText(Html.fromHtml(text));
            }

            // A null or empty label hides the button with GONE, so the layout gives it no space.
            setupButton(R.id.negative, negativeBtn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            setupButton(R.id.neutral, neutralBtn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNeutral();
                }
            });
            setupButton(R.id.positive, positiveBtn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Setup button.
     *
     * @param id      the id
     * @param btn     the content
     * @param handler the on click function
     */
    private void setupButton(int id, String btn, View.OnClickListener handler) {
        // Button ids missing from the layout are skipped. The listener is attached only when the
        // label is non-empty, so a hidden button keeps any listener it already had.
        StyledButton sb = (StyledButton) dialog.getView().findViewById(id);
        if (sb != null) {
            sb.setVisibility((AppUtils.isNullOrEmpty(btn) ? View.GONE : View.VISIBLE));
            if (!AppUtils.isNullOrEmpty(btn)) {
                sb.setText(AppUtils.removeNonBreakingSpaces(btn));
                sb.setOnClickListener(handler);
            }
        }
    }

    /**
     * Keeps the button hidden while the field is empty. INVISIBLE keeps the button's space, so the
     * button row does not shift as the user types.
     */
    private void bindTextWatcher(EditText editText, final StyledButton button) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                button.setVisibility((AppUtils.isNullOrEmpty(s.toString())) ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * Confirm function
     */
    public void confirm() {
        dialog.dismiss();
    }

    /**
     * Display an editable message.
     *
     * @param message the message.
     * @param type    the type
     * @param buttonId    the buttonId
     */
    public void showInput(String message, int type, int buttonId) {
        // Does nothing if construction failed and left no dialog or view.
        if (dialog != null && dialog.getView() != null) {
            this.inputField = (EditText) dialog.getView().findViewById(R.id.dialog_edit);
            inputField.setInputType(type);
            final StyledButton button = (StyledButton) dialog.getView().findViewById(buttonId);
            // With no preset text the button starts hidden, which matches what the watcher would
            // do for an empty field.
            if (!AppUtils.isNullOrEmpty(message)) {
                inputField.setText(message);
            } else {
                if (button != null) {
                    button.setVisibility(View.INVISIBLE);
                }
            }
            // The phone-number hint is used whatever input type is passed.
            inputField.setHint(AppUtils.getLocalizedString(dialog.getContext(), owner, "L_PhoneNmbrHint_Text"));
            inputField.performClick();
            if (button != null) {
                // The watcher is added after setText, so the preset text does not trigger it.
                bindTextWatcher(inputField, button);
            }
            inputField.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Set text and click event for positive button.
     *
     * @param buttonText the text to be set.
     * @param onClick    the click event
     */
    public void setPositiveButton(String buttonText, View.OnClickListener onClick) {
        setupButton(R.id.positive, buttonText, onClick);
    }

    /**
     * Dismiss the dialog.
     */
    public void cancel() {
        dialog.dismiss();
    }

    /**
     * Dismiss the dialog.
     */
    public void onNeutral() {
        dialog.dismiss();
    }

    /**
     * display the dialog.
     */
    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Check if the dialog if showing.
     *
     * @return True if the dialog is showing, False otherwise.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Dismiss the dialog
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Gets the input value
     *
     * @return the input value
     */
    public String getText() {
        // Returns "" rather than null when showInput was never called. The += turns the Editable
        // into a String.
        String ret = "";
        if (inputField != null) {

            ret += inputField.getText();
        }
        return ret;
    }
}
