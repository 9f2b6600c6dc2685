/*
 * Shows one RecyclerView row per crew in items, each with crew details, reject and accept buttons,
 * a progress arc and a countdown timer. Each row works from the crew's offer time and timeout
 * strings: both are parsed, passed through DepartureTimeManager.addResponseDelay, and compared
 * with the current time passed through shiftByServerOffsetMillis. Button clicks and the end of
 * each arc animation go to the AuctionActionListener with a position. Timer subscriptions go into
 * one shared CompositeDisposable, which resetState clears. setItems only stores the list, so the
 * caller must trigger a refresh itself.
 */
package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.recyclerdecor.BaseListAdapter;

import app.departure.DepartureTimeManager;
import app.util3.DateUtils2;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.select_crew.ArcView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.TimerTextView;

import java.util.Date;
import java.util.List;

public class AuctionDriversAdapter extends BaseListAdapter {
    /**
     * Shared by every row: bindCrewInfo hands it to each crew view and bindTimer adds each started
     * timer, so one resetState call disposes everything added to it.
     */
    private final io.reactivex.disposables.CompositeDisposable auctionState = new io.reactivex.disposables.CompositeDisposable();
    private List<CrewInfo> items;
    /**
     * May stay null; each callback checks it first, so clicks and animation ends are dropped until
     * setListener is called.
     */
    private AuctionActionListener listener;

    /**
     * Accept and reject pass the layout position read at click time; onAnimationFinished passes
     * the position captured when the row was bound.
     */
    public interface AuctionActionListener {
        void onAcceptClicked(int i);

        void onAnimationFinished(int i);

        void onRejectClicked(int i);
    }

    @Override
    public AuctionDriverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AuctionDriverViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_auction_drivers, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((AuctionDriverViewHolder) viewHolder, position);
    }

    public void bindItem(AuctionDriverViewHolder viewHolder, int position) {
        // A holder marked not recyclable is not reused for another position, so the arc animation
        // and timer started in bind stay with their own row.
        viewHolder.setIsRecyclable(false);
        viewHolder.bind(position);
    }

    /**
     * CompositeDisposable.clear disposes what was added but keeps the container usable, so rows
     * bound later can still add new timers to it.
     */
    public void resetState() {
        this.auctionState.clear();
    }

    public class AuctionDriverViewHolder extends RecyclerView.ViewHolder {
        private final ArcView arcView;
        private final Button acceptButton;
        private final CrewInfoView crewInfoView;
        private final Button rejectButton;
        private final TimerTextView timerView;

        public AuctionDriverViewHolder(View rootView) {
            super(rootView);
            this.crewInfoView = rootView.findViewById(R.id.auction_crews_info_view);
            this.rejectButton = rootView.findViewById(R.id.auction_crew_rejected);
            this.acceptButton = rootView.findViewById(R.id.auction_crew_accepted);
            this.arcView = rootView.findViewById(R.id.auction_process);
            this.timerView = rootView.findViewById(R.id.auction_process_value);
        }

        /**
         * The result is the time from the server-shifted now to the delayed timeout, clamped to at
         * least 0. A timeout already past gives 0, so the animation finishes at once.
         */
        private long computeAnimationDuration(CrewInfo crew) {
            String timeoutString = crew.getTimeout();
            Date timeoutDate = DateUtils2.parseCompactDateSafe(timeoutString);
            Date start = DepartureTimeManager.getInstance().addResponseDelay(timeoutDate);
            Date end = DepartureTimeManager.getInstance().shiftByServerOffsetMillis(new Date());
            long timeDiff = start.getTime() - end.getTime();
            return Math.max(0, timeDiff);
        }

        /**
         * Sweep equals elapsed over total times 360, clamped to 0..360. For example, elapsed 30 s
         * of a 60 s span gives 180 degrees. If both delayed dates are the same instant, total is 0
         * and the division gives Infinity or NaN. Infinity clamps to 360; NaN passes straight
         * through Math.max and Math.min.
         */
        private float computeArcAngle(CrewInfo crew) {
            String offersTimeString = crew.getOfferTime();
            String timeoutString = crew.getTimeout();
            Date offersTimeDate = DateUtils2.parseCompactDateSafe(offersTimeString);
            Date timeoutDate = DateUtils2.parseCompactDateSafe(timeoutString);
            Date timeout = DepartureTimeManager.getInstance().addResponseDelay(offersTimeDate);
            Date timeoutEnd = DepartureTimeManager.getInstance().addResponseDelay(timeoutDate);
            Date end = DepartureTimeManager.getInstance().shiftByServerOffsetMillis(new Date());
            float timeoutDuration = (float) Math.abs(timeoutEnd.getTime() - timeout.getTime());
            float offersTimeDuration = (float) Math.abs(end.getTime() - timeout.getTime());
            float angle = (offersTimeDuration * 360.0f) / timeoutDuration;
            return Math.max(0.0f, Math.min(angle, 360.0f));
        }

        private void onRejectClicked(View view) {
            if (AuctionDriversAdapter.this.listener != null) {
                AuctionDriversAdapter.this.listener.onRejectClicked(getLayoutPosition());
            }
        }

        private void onAcceptClicked(View view) {
            if (AuctionDriversAdapter.this.listener != null) {
                AuctionDriversAdapter.this.listener.onAcceptClicked(getLayoutPosition());
            }
        }

        /**
         * The arc is first set to the share of the offer window already used, then the animation,
         * built with 360 degrees and the remaining time as its duration, runs. For example, with
         * the shifted offer time at 0 s, the shifted timeout at 60 s and the shifted now at 20 s,
         * the arc starts at 120 degrees and the animation lasts 40 s.
         */
        private void startArcAnimation(final int position, CrewInfo crew) {
            this.arcView.setStartAngle(270.0f);
            this.arcView.setArcAngle(computeArcAngle(crew));
            ArcView.ArcAngleAnimation animation = new ArcView.ArcAngleAnimation(this.arcView, 360.0f);
            animation.setDuration(computeAnimationDuration(crew));
            animation.setAnimationListener(new ArcView.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation2) {
                    super.onAnimationEnd(animation2);
                    if (AuctionDriversAdapter.this.listener != null) {
                        AuctionDriversAdapter.this.listener.onAnimationFinished(position);
                    }
                }
            });
            this.arcView.startAnimation(animation);
        }

        private void bindButtons() {
            this.rejectButton.setText(R.string.auction_drivers_reject_btn);
            this.rejectButton.setOnClickListener(view -> onRejectClicked(view));
            this.acceptButton.setText(R.string.auction_drivers_accept_btn);
            this.acceptButton.setOnClickListener(view -> onAcceptClicked(view));
        }

        private void bindCrewInfo(CrewInfo crew) {
            this.crewInfoView.initSubscriptions(AuctionDriversAdapter.this.auctionState);
            this.crewInfoView.setAvailableCrew(crew);
            this.crewInfoView.setAuctionMode(true);
        }

        /**
         * Seconds left are total whole seconds minus elapsed whole seconds, each truncated on its
         * own. With the shifted offer time at 0 s, the shifted timeout at 60 s and the shifted now
         * at 20.5 s, this gives 60000/1000 − 20500/1000 = 60 − 20 = 40. Math.abs counts a now
         * before the shifted offer time as elapsed too. Elapsed time beyond the total passes a
         * negative value.
         */
        private void bindTimer(CrewInfo crew) {
            String offersTimeString = crew.getOfferTime();
            String timeoutString = crew.getTimeout();
            Date offersTimeDate = DateUtils2.parseCompactDateSafe(offersTimeString);
            Date timeoutDate = DateUtils2.parseCompactDateSafe(timeoutString);
            Date timeout = DepartureTimeManager.getInstance().addResponseDelay(offersTimeDate);
            Date timeoutEnd = DepartureTimeManager.getInstance().addResponseDelay(timeoutDate);
            Date end = DepartureTimeManager.getInstance().shiftByServerOffsetMillis(new Date());
            long timeoutDuration = Math.abs(timeoutEnd.getTime() - timeout.getTime());
            long offersTimeDuration = Math.abs(end.getTime() - timeout.getTime());
            this.timerView.setActualDuration((timeoutDuration / 1000) - (offersTimeDuration / 1000));
            // A null result from startTimer is skipped rather than added to the shared container.
            io.reactivex.disposables.Disposable timerDisposable = this.timerView.startTimer();
            this.timerView.setVisibility(View.VISIBLE);
            if (timerDisposable != null) {
                AuctionDriversAdapter.this.auctionState.add(timerDisposable);
            }
        }

        void bind(int position) {
            CrewInfo crew;
            List list = AuctionDriversAdapter.this.items;
            // A null list, an index outside it or a null crew returns before any view is touched,
            // so the row keeps what it showed before.
            if (list == null || position < 0 || position >= AuctionDriversAdapter.this.items.size() || (crew = (CrewInfo) AuctionDriversAdapter.this.items.get(position)) == null) {
                return;
            }
            bindCrewInfo(crew);
            bindButtons();
            startArcAnimation(position, crew);
            bindTimer(crew);
        }
    }

    @Override
    public int getItemCount() {
        List<CrewInfo> list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    public List<CrewInfo> getItems() {
        return this.items;
    }

    public void setListener(AuctionActionListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the reference without notifying RecyclerView; the caller must signal the change for
     * rows to refresh.
     */
    public void setItems(List<CrewInfo> items) {
        this.items = items;
    }
}
