/*
 * Builds and shows a dialog with a title, a message whose links respond to taps, and up to four
 * buttons, each hidden when its text is null or empty. DialogBuilder collects texts, color
 * resource ids and ClickListener callbacks, trims the texts and wraps the callbacks into one
 * DialogActions. It then passes everything to the constructor, and either shows the dialog through
 * showInTransaction or returns it unshown. When the view is created, bindViews fills the views and
 * wires each button to a handler that calls its callback, dismisses the dialog and removes the
 * fragment by tag. It then picks a horizontal or vertical button row from the measured label
 * widths, and onResume sizes the window to widthRatio of the screen width.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util3.DisplayUtils;

import com.zenrenix.taxophone.R;

import java.util.UUID;

public class MessageDialog extends AppDialogFragment {

    /**
     * Callbacks the dialog invokes. Because every button click dismisses the dialog,
     * onDialogDismissed fires after each button callback as well.
     */
    public interface DialogActions {
        void onButton1Click();

        void onButton4Click();

        void onDialogDismissed();

        void onButton2Click();

        void onButton3Click();
    }

    public interface ClickListener {
        void onClick();
    }

    /**
     * Used to remove this fragment after a button click and returned by getDialogTag. It is null
     * in a default-constructed instance, and removeByTag then returns without doing anything.
     */
    private final String tag;

    /**
     * Shared by onResume for the window width and by updateButtonOrientation for the button row
     * limit, so both work from the same dialog width.
     */
    private final float widthRatio = 0.90f;

    /**
     * Color resource ids passed to ContextCompat.getColor; zero or below leaves the layout's
     * color. The constructor takes them in the order 1, 4, 2, 3.
     */
    private final int button1Color;
    private final int button4Color;
    private final int button2Color;
    private final int button3Color;

    /**
     * Runs the callback before dismissing, so onButton2Click comes ahead of onDialogDismissed. The
     * dialog argument is null when the fragment has no dialog, and then only the tag removal
     * happens.
     */
    private void onButton2Click(Dialog dialog, View v) {
        if (listener != null) {
            listener.onButton2Click();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        removeByTag(tag);
    }

    /**
     * Same order as the other button handlers: callback, then dismiss, then removal by tag.
     */
    private void onButton4Click(Dialog dialog, View v) {
        if (listener != null) {
            listener.onButton4Click();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        removeByTag(tag);
    }

    /**
     * Null when the builder received no listeners at all; every use checks for null first.
     */
    protected final DialogActions listener;

    /**
     * Applied to the dialog in bindViews; it defaults to true in both the builder and the
     * no-argument constructor.
     */
    private final boolean cancelable;

    protected TextView button1;

    protected TextView button2;

    protected TextView button3;

    protected TextView button4;

    private final String message;

    protected TextView messageView;


    private final String title;

    protected TextView titleView;

    private final String button1Text;

    private final String button2Text;

    private final String button3Text;

    private final String button4Text;

    protected LinearLayout buttonLayout;

    /**
     * Order matters here. Texts are set before updateButtonOrientation, which measures each
     * button's current text, and the same dialog reference used for setCancelable is captured by
     * the button handlers.
     */
    protected void bindViews(View parent) {
        titleView = parent.findViewById(R.id.app_dialog_title);

        messageView = parent.findViewById(R.id.app_dialog_msg);

        buttonLayout = parent.findViewById(R.id.app_btn_layout);
        button1 = parent.findViewById(R.id.app_dialog_0);
        button2 = parent.findViewById(R.id.app_dialog_1);
        button3 = parent.findViewById(R.id.app_dialog_2);
        button4 = parent.findViewById(R.id.app_dialog_3);

        titleView.setText(title);
        messageView.setText(message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // A button is shown only for non-empty text. The builder trims texts first, so a label of
        // only spaces becomes "" and hides its button.
        boolean isButton1Shown = !TextUtils.isEmpty(button1Text);
        boolean isButton2Shown = !TextUtils.isEmpty(button2Text);
        boolean isButton3Shown = !TextUtils.isEmpty(button3Text);
        boolean isButton4Shown = !TextUtils.isEmpty(button4Text);

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }

        setupButton1(isButton1Shown, dialog);
        setupButton2(isButton2Shown, dialog);
        setupButton3(isButton3Shown, dialog);
        setupButton4(isButton4Shown, dialog);

        applyButtonColors();

        limitMessageHeight();
        updateButtonOrientation(isButton1Shown, isButton2Shown, isButton3Shown, isButton4Shown);
    }

    /**
     * Returns early when the fragment has no context; the button views keep their layout colors
     * then.
     */
    private void applyButtonColors() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (button1Color > 0) {
            button1.setTextColor(androidx.core.content.ContextCompat.getColor(context, button1Color));
        }
        if (button4Color > 0) {
            button4.setTextColor(androidx.core.content.ContextCompat.getColor(context, button4Color));
        }
        if (button2Color > 0) {
            button2.setTextColor(androidx.core.content.ContextCompat.getColor(context, button2Color));
        }
        if (button3Color > 0) {
            button3.setTextColor(androidx.core.content.ContextCompat.getColor(context, button3Color));
        }
    }

    /**
     * The dialog is the one captured in setupButton1, so a dialog recreated later is not the one
     * dismissed here.
     */
    private void onButton1Click(Dialog dialog, View v) {
        if (listener != null) {
            listener.onButton1Click();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        removeByTag(tag);
    }

    private void onButton3Click(Dialog dialog, View v) {
        if (listener != null) {
            listener.onButton3Click();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        removeByTag(tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the fragment's context rather than the inflater passed in.
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // With attachToRoot true, inflate returns the container when it is non-null, and returns
        // the layout root when the container is null.
        View view = layoutInflater.inflate(R.layout.dialog_taxophone_base, container, true);

        // A window feature has to be requested before the dialog's content is set; this removes
        // the platform title bar, since the layout has its own title view.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(view);

        return view;
    }

    /**
     * Runs for every dismissal: a button click, a cancel when cancelable, or a programmatic
     * dismiss. The listener is told before the superclass handles the dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onDialogDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both the dialog and its window are needed before any attribute can be changed.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // For example, a 1080 px wide screen gives a 972 px wide window, while the height follows
        // the content.
        params.width = (int) (DisplayUtils.getScreenWidth() * widthRatio);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        // Replaces the default window background so only the layout's own background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Returns the dialog's tag.
     */
    public String getDialogTag() {
        return tag;
    }

    /**
     * Adds each shown button's measured width plus two small margins in the order 1, 2, 3, 4, and
     * switches to vertical as soon as the running sum reaches maxWidth. maxWidth is the dialog
     * width minus two octa_2_margin. For example, with maxWidth 900 and buttons costing 300, 350
     * and 300, the sum reaches 950 at the third button and the row becomes vertical; if all of
     * them fit, the row stays horizontal.
     */
    private void updateButtonOrientation(boolean isButton1Shown, boolean isButton2Shown, boolean isButton3Shown, boolean isButton4Shown) {
        int maxWidth = (int) (DisplayUtils.getScreenWidth() * widthRatio) - (int) (getResources().getDimension(R.dimen.octa_2_margin) * 2);

        // Running total in pixels; hidden buttons add nothing to it.
        int result = 0;
        if (isButton1Shown) {
            result += measureTextWidth(button1.getText().toString()) + (int) (getResources().getDimension(R.dimen.small_margin) * 2);
            if (result >= maxWidth) {
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }
        if (isButton2Shown) {
            result += measureTextWidth(button2.getText().toString()) + (int) (getResources().getDimension(R.dimen.small_margin) * 2);
            if (result >= maxWidth) {
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }
        if (isButton3Shown) {
            result += measureTextWidth(button3.getText().toString()) + (int) (getResources().getDimension(R.dimen.small_margin) * 2);
            if (result >= maxWidth) {
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }
        if (isButton4Shown) {
            result += measureTextWidth(button4.getText().toString()) + (int) (getResources().getDimension(R.dimen.small_margin) * 2);
            if (result >= maxWidth) {
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
    }

    private void limitMessageHeight() {
        // Caps the message at 65 percent of the screen height, for example 1300 px on a 2000 px
        // tall screen.
        int maxHeight = (int) (DisplayUtils.getScreenHeight() * 0.65f);
        messageView.setMaxHeight(maxHeight);
    }

    /**
     * Measures the text bounds with a fresh Paint at extra_text_size, but never returns less than
     * extra_extra_extra_extra_large_margin. For example, a label measuring 40 px against a 120 px
     * minimum counts as 120.
     */
    private int measureTextWidth(String text) {
        Paint paint = new Paint();
        paint.setTextSize(getResources().getDimension(R.dimen.extra_text_size));
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return Math.max(bounds.width(), (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin));
    }

    /**
     * When shown, the click handler captures the dialog from bindViews. When hidden, the text and
     * listener are cleared and GONE makes the view take no space.
     */
    private void setupButton1(boolean show, Dialog dialog) {
        if (show) {
            button1.setText(button1Text);
            button1.setVisibility(View.VISIBLE);
            button1.setOnClickListener((v) -> onButton1Click(dialog, v));
        } else {
            button1.setText(null);
            button1.setOnClickListener(null);
            button1.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as setupButton1, applied to button2 and onButton2Click.
     */
    private void setupButton2(boolean show, Dialog dialog) {
        if (show) {
            button2.setText(button2Text);
            button2.setVisibility(View.VISIBLE);
            button2.setOnClickListener((v) -> onButton2Click(dialog, v));
        } else {
            button2.setText(null);
            button2.setOnClickListener(null);
            button2.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as setupButton1, applied to button3 and onButton3Click.
     */
    private void setupButton3(boolean show, Dialog dialog) {
        if (show) {
            button3.setText(button3Text);
            button3.setVisibility(View.VISIBLE);
            button3.setOnClickListener((v) -> onButton3Click(dialog, v));
        } else {
            button3.setText(null);
            button3.setOnClickListener(null);
            button3.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as setupButton1, applied to button4 and onButton4Click.
     */
    private void setupButton4(boolean show, Dialog dialog) {
        if (show) {
            button4.setText(button4Text);
            button4.setVisibility(View.VISIBLE);
            button4.setOnClickListener((v) -> onButton4Click(dialog, v));
        } else {
            button4.setText(null);
            button4.setOnClickListener(null);
            button4.setVisibility(View.GONE);
        }
    }

    /**
     * Callers must pass the colors in the order 1, 4, 2, 3. Null button texts hide those buttons,
     * and a null title or message shows empty text.
     */
    public MessageDialog(String title,
                         String message,
                         String button1Text,
                         String button2Text,
                         String button3Text,
                         String button4Text,
                         String tag,
                         boolean cancelable,
                         int button1Color,
                         int button4Color,
                         int button2Color,
                         int button3Color,
                         DialogActions listener) {

        this.title = title;
        this.message = message;

        this.button1Text = button1Text;
        this.button2Text = button2Text;
        this.button3Text = button3Text;
        this.button4Text = button4Text;

        this.tag = tag;
        this.listener = listener;

        this.cancelable = cancelable;
        this.button1Color = button1Color;
        this.button4Color = button4Color;
        this.button2Color = button2Color;
        this.button3Color = button3Color;
    }

    /**
     * Fragment recreation by the framework calls this public no-argument constructor. Such an
     * instance has null texts, tag and listener, so it shows no text and no buttons and sends no
     * callbacks.
     */
    public MessageDialog() {
        title = null;
        message = null;

        button1Text = null;
        button2Text = null;
        button3Text = null;
        button4Text = null;

        tag = null;
        listener = null;
        cancelable = true;
        button1Color = 0;
        button4Color = 0;
        button2Color = 0;
        button3Color = 0;
    }

    /**
     * Collects values through chained setters. show and create each build a new MessageDialog from
     * the current values, so one builder can produce several dialogs.
     */
    public static class DialogBuilder {
        private final AppCompatActivity activity;

        private boolean cancelable = true;

        private String title;

        private String message;

        private String button1Text;

        private String button2Text;

        private String button3Text;

        private String button4Text;

        private ClickListener button1Listener;

        private ClickListener button2Listener;

        private ClickListener button3Listener;

        private ClickListener button4Listener;

        private ClickListener dismissListener;

        private int button1Color;

        private int button2Color;

        private int button3Color;

        private int button4Color;

        /**
         * Returns null when no callback is set, so the dialog skips all callbacks. Otherwise the
         * adapter reads the builder's fields each time an event fires, so a later setter call
         * changes what an existing dialog invokes.
         */
        private DialogActions createListener() {
            if (button1Listener != null
                    || button4Listener != null
                    || button2Listener != null
                    || button3Listener != null
                    || dismissListener != null) {
                return new DialogActions() {

                    @Override
                    public void onButton1Click() {
                        if (button1Listener != null) {
                            button1Listener.onClick();
                        }
                    }

                    @Override
                    public void onButton4Click() {
                        if (button4Listener != null) {
                            button4Listener.onClick();
                        }
                    }

                    @Override
                    public void onDialogDismissed() {
                        if (dismissListener != null) {
                            dismissListener.onClick();
                        }
                    }

                    @Override
                    public void onButton2Click() {
                        if (button2Listener != null) {
                            button2Listener.onClick();
                        }
                    }

                    @Override
                    public void onButton3Click() {
                        if (button3Listener != null) {
                            button3Listener.onClick();
                        }
                    }

                };
            }
            return null;
        }

        public DialogBuilder(final AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Used for generate tag
         */
        public static String generateUniqueTag() {
            // A fresh random UUID string in upper case.
            return UUID.randomUUID().toString().toUpperCase();
        }

        /**
         * Shows dialog inside activity
         */
        public MessageDialog show(String tag) {
            // A null tag is replaced with a generated one, but an empty tag is kept.
            // showInTransaction then returns without showing the dialog, and this method still
            // returns it.
            tag = (tag != null) ? tag : generateUniqueTag();
            // Title and message must be set beforehand, because they are trimmed without a null
            // check and a null throws NullPointerException. Button texts may be null.
            MessageDialog dialog = new MessageDialog(
                    title.trim(),
                    message.trim(),
                    button1Text != null ? button1Text.trim() : null,
                    button2Text != null ? button2Text.trim() : null,
                    button3Text != null ? button3Text.trim() : null,
                    button4Text != null ? button4Text.trim() : null,
                    tag,
                    cancelable,
                    button1Color,
                    button4Color,
                    button2Color,
                    button3Color,
                    createListener()
            );
            // Adds the dialog to the back stack; showInTransaction logs an IllegalStateException
            // instead of throwing it.
            dialog.showInTransaction(activity.getSupportFragmentManager(), tag);
            return dialog;
        }

        /**
         * Create dialog but not shown
         */
        public MessageDialog create(String tag) {
            // Same construction as show, without a transaction; the caller decides how to show the
            // dialog, for example with showSafely and the same tag.
            tag = (tag != null) ? tag : generateUniqueTag();
            return new MessageDialog(
                    title.trim(),
                    message.trim(),
                    button1Text != null ? button1Text.trim() : null,
                    button2Text != null ? button2Text.trim() : null,
                    button3Text != null ? button3Text.trim() : null,
                    button4Text != null ? button4Text.trim() : null,
                    tag,
                    cancelable,
                    button1Color,
                    button4Color,
                    button2Color,
                    button3Color,
                    createListener()
            );
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setDismissListener(ClickListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public DialogBuilder setMessage(int messageRes) {
            // Resolved at once through the activity, so the builder needs a non-null activity for
            // every resource-id setter.
            this.message = activity.getString(messageRes);
            return this;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Stores both the text and the callback. A null callback still shows the button, which
         * then only dismisses the dialog and removes the fragment.
         */
        public DialogBuilder setButton1(int textRes, ClickListener listener) {
            this.button1Text = activity.getString(textRes);
            this.button1Listener = listener;
            return this;
        }

        public DialogBuilder setButton1(String text, ClickListener listener) {
            this.button1Text = text;
            this.button1Listener = listener;
            return this;
        }

        /**
         * Expects a color resource id; zero leaves the layout's color.
         */
        public DialogBuilder setButton1Color(int button1Color) {
            this.button1Color = button1Color;
            return this;
        }

        public DialogBuilder setButton2(int textRes, ClickListener listener) {
            this.button2Text = activity.getString(textRes);
            this.button2Listener = listener;
            return this;
        }

        public DialogBuilder setButton3(int textRes, ClickListener listener) {
            this.button3Text = activity.getString(textRes);
            this.button3Listener = listener;
            return this;
        }

        public DialogBuilder setButton2Color(int button2Color) {
            this.button2Color = button2Color;
            return this;
        }

        public DialogBuilder setButton4Color(int button4Color) {
            this.button4Color = button4Color;
            return this;
        }

        public DialogBuilder setButton4(int textRes, ClickListener listener) {
            this.button4Text = activity.getString(textRes);
            this.button4Listener = listener;
            return this;
        }

        public DialogBuilder setTitle(int titleRes) {
            // Like setMessage, this is resolved immediately; a title must be set by one of these
            // setters before show or create.
            this.title = activity.getString(titleRes);
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

}
