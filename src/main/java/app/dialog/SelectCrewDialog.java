/*
 * Shows one chosen crew with its group name and car details, and lets the user create an order or
 * close the selection. setCrew must run before the view is built: it stores the crew and mirrors
 * it into OrderController. The header, the CarInfoView and whether the create button works all
 * depend on that crew. Closing clears the selection in OrderController. Creating generates a new
 * order GUID, turns on custom validation, shows progress and hands off to the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.core.models.Translatable;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.CarInfoView;
import com.zenrenix.taxophone.view.view.FooterButtonView;

import analytics.AnalyticsTracker;
import crewtypes.CrewTypeManager;
import app.dialog2.AppDialogFragment;
import app.order.OrderController;
import app.util3.DisplayUtils;

public class SelectCrewDialog extends AppDialogFragment {
    private ImageView closeButton;
    private FooterButtonView createOrderButton;
    private TextView crewHeaderView;

    private CrewInfo crew;
    private Listener listener;
    /**
     * True from the dialog's show callback until onDismiss, and read through isShown.
     */
    private boolean shown;
    private CarInfoView carInfoView;

    private void bindViews() {
        fillCrewHeader();
        bindCloseButton();
        bindCreateButton();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void findViews(View rootView) {
        crewHeaderView = rootView.findViewById(R.id.crew_info_header);
        closeButton = rootView.findViewById(R.id.close_dialog);
        createOrderButton = rootView.findViewById(R.id.create_order);
    }

    private void bindCreateButton() {
        createOrderButton.setText(R.string.create_order_btn_text);
        // Without a crew, the button is disabled and no click handler is attached.
        createOrderButton.setEnabled(crew != null);
        createOrderButton.setInProgress(false);
        createOrderButton.setTextColor(R.color.accent_button_text_color);

        if (crew != null) {
            createOrderButton.setClickListener(this::onCreateOrderClick);
        }
    }

    private void bindCloseButton() {
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void fillCrewHeader() {
        if (crew != null) {
            // The header keeps the layout's text when the group is unknown or has no name.
            Translatable crewType = CrewTypeManager.getInstance().getCrewGroup(crew.getCrewGroupId());
            if (crewType != null && crewType.getName() != null) {
                crewHeaderView.setText(crewType.getName());
            }
        }
    }

    private void onCloseClick(View view) {
        // The selection is cleared before dismissing, so OrderController holds no crew once the
        // dialog goes away.
        OrderController.getInstance().setSelectedCrew(null);
        dismiss();
        AnalyticsTracker.getInstance().logEventWithBundle("on_main_crew_select_close", new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when there is no Dialog or no Window, and then nothing is bound.
        Dialog dialog = getDialog();

        if (dialog == null) {
            return null;
        }

        Window window = dialog.getWindow();

        if (window == null) {
            return null;
        }

        // Registered before the dialog is shown, so shown becomes true once the window appears.
        dialog.setOnShowListener(this::onDialogShown);
        // requestFeature has to be called before the window's content is set, which is why it runs
        // here, before the view is returned.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // This inflates with attachToRoot false and lets the DialogFragment attach the returned
        // view.
        View rootView = inflater.inflate(R.layout.layout_select_crew_dialog, container, false);

        carInfoView = rootView.findViewById(R.id.car_info_view);
        carInfoView.setDisplayType(CarInfoView.DisplayType.SELECT);
        // Passes the crew stored by setCrew, which is null if setCrew was never called.
        carInfoView.setSelectedCrew(this.crew);
        findViews(rootView);
        bindViews();

        return rootView;
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        shown = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The car view's subscriptions are disposed before the listener hears of the dismissal.
        shown = false;
        if (carInfoView != null) {
            carInfoView.disposeSubscriptions();
        }
        if (listener != null) {
            listener.onDismissed();
        }

        super.onDismiss(dialog);
    }


    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();

                params.width = (int) (DisplayUtils.getScreenWidth() * 0.80);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                // Turned off on every resume, so back presses and outside taps do not close the
                // dialog.
                getDialog().setCancelable(false);

                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        if (listener != null) {
            // Runs on every resume, including returns from the background, not only the first
            // show.
            listener.onResumed();
        }
    }


    private void onCreateOrderClick(View view) {

        if (crew != null) {
            OrderController.getInstance().generateGuid();

            // Removing the click handler and showing progress stops a second tap from generating
            // another GUID. bindCreateButton resets the button only when the view is built again.
            createOrderButton.setClickListener(null);
            createOrderButton.setInProgress(true);


            OrderController.getInstance().setNeedCustomValidate(true);

            if (listener != null) {
                listener.onDialogClosed();
            }
            AnalyticsTracker.getInstance().logEventWithBundle("on_main_crew_select_confirm", new Bundle());

        } else {
            if (listener != null) {
                // Reached only when crew is null at the time of the click.
                listener.showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
            }

        }
    }

    public boolean isShown() {
        return shown;
    }

    public void setCrew(CrewInfo crew) {
        this.crew = crew;
        // The crew is written into OrderController at once, even before the dialog is shown.
        OrderController.getInstance().setSelectedCrew(crew);
    }

    public interface Listener {
        void onDismissed();
        void onResumed();
        void onDialogClosed();
        void showErrorMessage(int resId);
    }

}
