/*
 * Shows the crew of a combined order together with a status line. A loading placeholder is
 * replaced by the real crew details once the embedded CrewInfoView signals that its load has
 * ended. setContent stores the order's state and assigned crew and resubscribes to that load
 * signal, and onAttached then pushes the status text and crew into the views. For a non-auction
 * order in state crew_at_place, a WaitingTimePresenter drives both status views; in every other
 * case plain status text from CrewInfoView is shown. showOrderCancelled stops later attach
 * updates, and dispose releases the subscriptions and the presenter.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import app.order.OrderController;

import app.log.AppLogger;

import app.widget.OverScrollContainer;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.rx.schedulers.IoScheduler;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.disposables.Disposable;

import ui.waiting.WaitingTimePresenter;

public class ComboCrewInfoView extends OverScrollContainer {

    private CreatedOrder createdOrder;
    private String state;
    private CrewInfo assignedCrew;
    private CrewInfoView crewInfoView;
    private Disposable loadSubscription;
    /**
     * Created only in crew-at-place mode and disposed as soon as the status leaves that mode, so
     * at most one presenter is bound to the status views.
     */
    private WaitingTimePresenter stateHighlighter;
    private TextView statusMessageView;
    private TextView subStatusMessageView;
    private CrewSelectedViewPlaceholder crewPlaceholder;
    private View stateView;
    /**
     * showOrderCancelled clears this flag, and nothing in this class sets it back. After a
     * cancellation onAttached no longer touches the views.
     */
    private boolean updatesEnabled = true;

    public ComboCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_combo_crew_info_view, this, true);
        bindViews();
    }

    private void bindViews() {
        stateView = findViewById(R.id.status_container);
        crewInfoView = findViewById(R.id.crews_info_view);
        crewInfoView.setSubscribeLoadEnd(true);
        statusMessageView = findViewById(R.id.status_message);
        subStatusMessageView = findViewById(R.id.sub_status_message);
        crewPlaceholder = findViewById(R.id.crew_info_placeholder);
    }

    private void showCrewInfo() {
        // Runs on the main thread after the load signal. It hides the placeholder and shows the
        // crew details and status line.
        crewPlaceholder.setVisibility(GONE);
        statusMessageView.setVisibility(VISIBLE);
        crewInfoView.setVisibility(VISIBLE);
        crewInfoView.setSubscribeLoadEnd(false);
    }

    private boolean isCrewAtPlace() {
        // Auction orders never count as at place, even in state crew_at_place.
        return state != null && createdOrder != null && !createdOrder.isAuction() && state.equals("crew_at_place");
    }

    private String getStateString() {
        // A null state gives null, and updateStatusMessage turns that into a GONE status line.
        return state != null
                ? crewInfoView.getOrderStatusText(state, createdOrder, "%s %s")
                : null;
    }

    private void subscribeToCrewInfoLoad() {
        // The signal is observed on the main thread because showCrewInfo changes view visibility.
        // Errors are only logged, and the placeholder stays visible.
        loadSubscription = crewInfoView.getCrewInfoLoadSubject()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::showCrewInfo,
                        AppLogger.getInstance()::logException
                );
    }

    private void applyAvailableCrew() {
        crewInfoView.setAvailableCrew(assignedCrew);
    }

    private void updateStatusMessage() {
        if (statusMessageView != null) {
            if (isCrewAtPlace()) {
                if (stateHighlighter == null && !TextUtils.isEmpty(state)) {
                    stateHighlighter = new WaitingTimePresenter();
                    stateHighlighter.bindStatus(statusMessageView, subStatusMessageView);
                }
                // Crew-at-place mode gets a micro_margin top padding, and the other branch resets
                // it to 0, so switching modes switches the padding too.
                statusMessageView.setPaddingRelative(
                        statusMessageView.getPaddingStart(),
                        (int) getResources().getDimension(R.dimen.micro_margin),
                        statusMessageView.getPaddingEnd(),
                        statusMessageView.getPaddingBottom());

            } else {
                if (stateHighlighter != null) {
                    // Leaving crew-at-place mode releases the presenter before the plain text
                    // takes over both views.
                    stateHighlighter.dispose();
                    stateHighlighter = null;
                }
                String text = getStateString();
                statusMessageView.setVisibility(text != null ? VISIBLE : GONE);
                subStatusMessageView.setVisibility(GONE);
                statusMessageView.setText(text);
                statusMessageView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
                statusMessageView.setPaddingRelative(
                        statusMessageView.getPaddingStart(),
                        0,
                        statusMessageView.getPaddingEnd(),
                        statusMessageView.getPaddingBottom());
            }
        }
    }

    @Override
    protected void onAttached() {
        // Updates the status first, then the crew, then the child's own attach handling. All three
        // are skipped once the order has been shown as cancelled.
        if (updatesEnabled) {
            updateStatusMessage();
            applyAvailableCrew();
            crewInfoView.onAttached();
        }
    }

    public void setContent(CreatedOrder createdOrder) {
        this.createdOrder = createdOrder;

        if (createdOrder != null) {
            state = createdOrder.getState();
            assignedCrew = createdOrder.getAssignedCrew();
            CrewInfo lastCrew = crewInfoView.getAvailableCrew();
            // Returns before any reload when the assigned crew differs from the one already shown
            // (or none is shown yet) and OrderController's version check fails. state and
            // assignedCrew are already stored at this point, so the next attach still uses them.
            if (assignedCrew != null && ((lastCrew == null || !lastCrew.equals(assignedCrew)) && !OrderController.getInstance().isVersionOk())) {
                return;
            }
            crewInfoView.setSubscribeLoadEnd(true);
            crewInfoView.resetLoadSubjects();
            subscribeToCrewInfoLoad();
        } else {
            // With no order the view goes back to the placeholder. INVISIBLE rather than GONE
            // keeps the space of the hidden views in the layout.
            crewPlaceholder.setVisibility(VISIBLE);
            statusMessageView.setVisibility(INVISIBLE);
            subStatusMessageView.setVisibility(INVISIBLE);
            crewInfoView.setVisibility(INVISIBLE);
        }
    }

    public void setCrewInfoCallback(CompositeDisposable disposables) {
        // Does nothing while either side is null; otherwise the caller's CompositeDisposable is
        // handed to the child's initSubscriptions.
        if (crewInfoView != null && disposables != null) {
            crewInfoView.initSubscriptions(disposables);
        }
    }

    public boolean isAllInfoHidden() {
        return crewInfoView.isAllInfoHidden();
    }

    public void showOrderCancelled() {
        updatesEnabled = false;
        // The text is set directly here because onAttached, which would otherwise replace it, now
        // skips its updates.
        statusMessageView.setText(R.string.finish_order_cancelled_warning_title);
    }

    public void setImagesClickHandler(CrewInfoView.CrewInfoListener listener) {
        crewInfoView.setListener(listener);
    }

    public View getComboStateView() {
        return null;
    }

    public View getStateView() {
        return stateView;
    }

    public void dispose() {
        // The fields are set to null after disposal, so a second dispose call skips the
        // subscription and the presenter.
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        if (crewInfoView != null) {
            crewInfoView.disposeSubscriptions();
        }
        if (stateHighlighter != null) {
            stateHighlighter.dispose();
            stateHighlighter = null;
        }
    }

    public int getInnerHeight() {
        return ViewAnimationUtils.measureHeight(crewInfoView)
                + ViewAnimationUtils.measureHeight(statusMessageView)
                + ViewAnimationUtils.measureHeight(subStatusMessageView)
                + (int) getResources().getDimension(R.dimen.small_margin);
    }

    // Back to the loading state: the placeholder stands in until the crew info has loaded again.
    public void showLoadingProgress() {
        crewPlaceholder.setVisibility(VISIBLE);
        statusMessageView.setVisibility(INVISIBLE);
        subStatusMessageView.setVisibility(INVISIBLE);
        crewInfoView.setVisibility(INVISIBLE);
        // Restores the load mode set in bindViews and setContent, which showCrewInfo had turned
        // off.
        crewInfoView.setSubscribeLoadEnd(true);
    }
}
