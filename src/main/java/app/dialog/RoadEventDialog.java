/*
 * Shows a single road event: its type name and icon, its finish time and a comment, with a close
 * button. setRoadEvent has to be called before the view is created, because onCreateView looks up
 * the views with bindViews and then fills each one from the event. Any part that is missing leaves
 * its view with the layout's content. onResume sizes the window to 90% of the screen width.
 */
package app.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;

import app.dialog2.AppDialogFragment;
import app.language.LanguageManager;
import app.util3.DisplayUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Диалог для отображения дорожного события
 */
public class RoadEventDialog extends AppDialogFragment {

    //#########################################################################

    private RoadEvent roadEvent;

    private ImageView eventIcon;
    private TextView  titleView;
    private TextView  timeView;
    private TextView  commentView;
    private ImageView closeButton;

    //#########################################################################

    private void setupCloseClick() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void bindComment() {
        if (roadEvent != null &&
                !TextUtils.isEmpty(roadEvent.getComment())) {
            commentView.setText(roadEvent.getComment());
        }
    }

    private void bindTitle() {
        if (roadEvent != null && roadEvent.getType() != null) {
            // The title is the name of the event type, not a text of the event itself.
            titleView.setText(roadEvent.getType().getName());
        }
    }

    private void bindFinishTime() {
        if (roadEvent != null &&
            roadEvent.getFinishTime() != null &&
            getContext() != null)
        {
            // The format string receives the time as HH:mm first and then the date as dd.MM.yyyy,
            // both formatted in the locale from LanguageManager.
            final Date time = roadEvent.getFinishTime();
            final String text = getContext().getString(R.string.road_event_finish_time);
            final Locale locale = LanguageManager.getInstance().getCurrentLocale();
            final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
            final DateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
            timeView.setText(String.format(text, timeFormat.format(time), dateFormat.format(time)));
        }
    }

    private void bindIcon() {
        if (roadEvent != null && roadEvent.getType() != null) {
            // The icon comes from the event type, so events of the same type share an icon.
            eventIcon.setImageResource(roadEvent.getType().getIconResource());
        }
    }

    private void bindViews(View v) {
        closeButton = v.findViewById(R.id.close_dialog);
        eventIcon   = v.findViewById(R.id.event_icon);
        titleView   = v.findViewById(R.id.event_title);
        timeView    = v.findViewById(R.id.event_time);
        commentView = v.findViewById(R.id.event_comment);
    }

    private void onCloseClicked(View view) {
        getDialog().dismiss();
    }

    //#########################################################################


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        final View v = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_road_eventview, container, true);

        // Views are bound only when a dialog exists; without one the inflated view is returned
        // unfilled.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

            // bindViews must run first, since the click setup and every bind method write to the
            // fields it assigns.
            bindViews(v);
            setupCloseClick();

            bindTitle();
            bindIcon();
            bindFinishTime();
            bindComment();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params =
                    getDialog().getWindow().getAttributes();

            // 90% of the screen width with wrapped height, applied again on each resume.
            params.width = (int)(DisplayUtils.getScreenWidth() * 0.9);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    //#########################################################################

    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }
}
