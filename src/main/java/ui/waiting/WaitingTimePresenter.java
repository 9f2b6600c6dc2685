/*
 * Shows a crew's waiting status in two TextViews, refreshed every second. bindStatus subscribes to
 * a Flowable.interval that fires at once and then each second. On each tick statusFor reads the
 * active order, and buildStatus turns free or paid waiting time into text. Results reach the views
 * on the Android main thread through applyStatus, and dispose stops the ticks.
 */
package ui.waiting;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.log.AppLogger;
import app.order.OrderController;
import io.reactivex.Flowable;
import app.util3.StringUtils;
import appstate.PaymentManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.rx.schedulers.IoScheduler;

public class WaitingTimePresenter {

	/**
	 * Null until bindStatus subscribes and again after dispose.
	 */
	private Disposable timerDisposable;

	/**
	 * Adds freeWaitingTime minutes to the start time to find when free waiting ends. It then shows
	 * the time left before that moment or the time past it, as minutes:seconds via padTwoDigits;
	 * minutes are not wrapped at 60.
	 */
	private static StatusModel buildStatus(int freeWaitingTime,
										   double waitingMinuteCost,
										   Date waitingStartTime) {

		Context context = TaxophoneApplication.getApplication();

		// end of the free waiting period
		Calendar c = Calendar.getInstance();
		c.setTime(waitingStartTime);
		c.add(Calendar.MINUTE, freeWaitingTime);

		Date endWaitingTime = c.getTime();
		Date now = new Date();

		if (now.before(endWaitingTime)) {
			// free waiting: time left until the end of the free period
			String templateString = context.getString(R.string.free_waiting_msg);
			String status = context.getString(R.string.available_crews_status_crew_arrived_to_departure_address);

			// Example: 150000 ms left → 150 s → 2 min and 150 − 120 = 30 s.
			long timeLeftInSec = (endWaitingTime.getTime() - now.getTime()) / 1000;
			int TimeLeftInMin = (int) (timeLeftInSec / 60);
			int TimeLeftInSec = (int) (timeLeftInSec - TimeLeftInMin * 60L);

			String time = String.format("%1$s:%2$s", StringUtils.padTwoDigits(TimeLeftInMin), StringUtils.padTwoDigits(TimeLeftInSec));
			String subtitle = String.format(templateString, time);

			return new StatusModel(status, subtitle, R.color.order_history_text_color);
		} else {
			// paid waiting: time elapsed since the end of the free period
			String templateString = context.getString(R.string.paid_waiting_without_cost_msg);
			String status = context.getString(R.string.available_crews_status_crew_arrived_to_departure_address);

			// Both instants are cut to whole seconds before subtracting; e.g. 3725 s past → 62 min
			// and 5 s.
			long timeLeftInSec = (now.getTime() / 1000) - (endWaitingTime.getTime() / 1000);
			int TimeLeftInMin = (int) (timeLeftInSec / 60);
			int TimeLeftInSec =  (int) (timeLeftInSec - TimeLeftInMin * 60L);

			String time = String.format("%1$s:%2$s", StringUtils.padTwoDigits(TimeLeftInMin), StringUtils.padTwoDigits(TimeLeftInSec));
			String arrivedIn = String.format(templateString, time);

			// With zero cost per minute only the elapsed time is shown; otherwise the text also
			// carries the cost in the PaymentManager currency format.
			if (waitingMinuteCost == 0) {
				return new StatusModel(status, arrivedIn, R.color.favorite_heart_color);
			}

			templateString = context.getString(R.string.paid_waiting_msg);
			templateString = String.format(templateString, time, String.format(PaymentManager.getInstance().getCurrencyFormat(), waitingMinuteCost));
			return new StatusModel(status, templateString, R.color.favorite_heart_color);
		}
	}

	private void bindStatusModel(TextView status,
								 TextView subtitle,
								 StatusModel model) {

		applyStatus(model, status, subtitle);

	}

	/**
	 * The tick count is ignored, and each tick re-reads the order so changes show within a second.
	 * A subtitle appears only for state "crew_at_place" with a start time and a non-zero free time
	 * or minute cost. Every other case returns the arrived title with no subtitle.
	 */
	private StatusModel statusFor(Long value) {

		Context context = TaxophoneApplication.getApplication();
		CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();

		if (activeOrder != null &&
				activeOrder.getState() != null &&
				activeOrder.getState()
						.equals("crew_at_place")) {

			int freeWaitingTime = activeOrder.getFreeWaitingTime();
			double waitingMinuteCost = activeOrder.getWaitingMinuteCost();
			Date waitingStartTimeInDateFormat = activeOrder.getWaitingStartTimeInDateFormat();

			if (waitingStartTimeInDateFormat == null) {
				return new StatusModel(context.getString(R.string.available_crews_status_crew_arrived_to_departure_address), null, R.color.favorite_heart_color);
			}

			// When both are zero there is nothing to count, so the plain arrived status is shown.
			if (freeWaitingTime != 0 || waitingMinuteCost != 0) {
				return buildStatus(freeWaitingTime, waitingMinuteCost, waitingStartTimeInDateFormat);
			}
			else {
				// arrived at place
				return new StatusModel(context.getString(R.string.available_crews_status_crew_arrived_to_departure_address), null, R.color.order_history_text_color);
			}
		}

		return new StatusModel(context.getString(R.string.available_crews_status_crew_arrived_to_departure_address), null, R.color.favorite_heart_color);
	}

	private void applyStatus(StatusModel model, TextView status, TextView subtitle) {

		status.setText(model.title);

		subtitle.setText(model.subtitle);
		// A null or empty subtitle hides the view with GONE so it takes no space.
		subtitle.setVisibility(model.subtitle != null && !model.subtitle.isEmpty() ? View.VISIBLE : View.GONE);
		// colorRes is a resource id that is resolved to a color here.
		subtitle.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(), model.colorRes));

	}

	private Flowable<StatusModel> statusStream() {

		return Flowable.interval(0L, 1L, TimeUnit.SECONDS)
				.map(this::statusFor);

	}

	/**
	 * Stops the ticker and clears the handle, so a second call does nothing.
	 */
	public void dispose() {

		if (timerDisposable != null) {
			timerDisposable.dispose();
			timerDisposable = null;
		}
	}

	/**
	 * A null status view means no subscription starts; subtitle is not checked. Errors go to
	 * AppLogger.logException, and in Rx an error ends the stream, so updates stop after the first
	 * failure.
	 */
	public void bindStatus(TextView status, TextView subtitle) {

		if (status == null) {
			return;
		}

		timerDisposable =
				statusStream()
						.subscribeOn(IoScheduler.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(statusModel ->
										bindStatusModel(status,
														subtitle,
														(StatusModel) statusModel),
								AppLogger.getInstance()::logException
						);

	}

	/**
	 * Immutable result of one tick: a title, an optional subtitle and the subtitle's color
	 * resource.
	 */
	private static class StatusModel {

		final String title;
		final String subtitle;
		final int colorRes;

		public StatusModel(String title, String subtitle, int colorRes) {
			this.title = title;
			this.subtitle = subtitle;
			this.colorRes = colorRes;
		}
	}

}
