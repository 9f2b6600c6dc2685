/*
 * Builds the request screen for ordering special transport. It inflates a fixed layout and wires
 * rows for work type, attributes, departure date and time, work duration and comment, and it hands
 * navigation to a RequestListener as OrderStep values. State lives in the JaldaToRepository and
 * OrderController singletons. The view reads them in onAttached to refresh every row, and it
 * writes back the chosen departure time and the typed duration. Time zone and cars bundle loads
 * run on the io scheduler, report on the main thread and are held in one CompositeDisposable that
 * is cleared on detach.
 */
package app.jaldato;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.departure.DepartureTimeManager;
import app.dialog.DateTimePickerDialog;
import app.order.OrderController;
import app.log.AppLogger;
import app.util3.DateUtils2;
import app.util3.SystemUtils;
import app.widget.OverScrollContainer;

import address.model.OrderStep;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import settings2.JaldaToRepository;

public class JaldaToRequestView extends OverScrollContainer
	implements SingleDateAndTimePicker.OnDateChangedListener, DateTimePickerDialog.SelectionListener {

	/**
	 * Callbacks to the host: onStepSelected asks it to open the screen for a given step, and
	 * onBackRequested is sent from handleBack.
	 */
	public interface RequestListener {
		void onStepSelected(OrderStep newStep);
		void onBackRequested();
	}

	/**
	 * Holds every pending load. It is cleared in onDetachedFromWindow so callbacks stop once the
	 * view leaves the window, while the container stays usable for the next attach.
	 */
	private final io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();

	private RequestListener listener;

	/**
	 * Set false by showLoading and true by hideLoading, and passed to the picker dialog as its
	 * enabled flag.
	 */
	private boolean loading;
	/**
	 * False only while setDurationText writes a value, so text set from the model is not saved
	 * back and does not clear item times; user edits run with it true.
	 */
	private boolean updatingDuration = true;

	private TextWatcher durationWatcher;

	private TextView titleText;
	private TextView dateTimeLabel;
	private TextView dateTimeText;
	private TextView workTypeHint;
	private TextView attrsHint;
	private TextView commentHint;
	private TextView commentText;
	private TextView durationLabel;
	private EditText durationInput;
	private ProgressBar loadProgress;
	private LinearLayout attrsList;
	private Group attrsGroup;
	private Group durationGroup;

	private View commentHintClickable;
	private ImageView commentHintIcon;
	private View dateTimeClickableArea;
	private ImageView dateTimeHintIcon;
	private View attrsHintClickable;
	private ImageView attrsHintIcon;
	private ImageView workTypeHintIcon;

	/**
	 * All views and listeners are built in the constructor, while the data shown in them is filled
	 * later in onAttached.
	 */
	public JaldaToRequestView(Context context) {
		super(context);

		initViews();
	}

	private void bindViews() {
		titleText = findViewById(R.id.view_title);
		dateTimeLabel = findViewById(R.id.date_time_label);
		dateTimeText = findViewById(R.id.date_time);
		workTypeHint = findViewById(R.id.work_type_hint);
		// The attributes hint is inflated on its own with no parent rather than found in the
		// layout, because fillAttrs adds it into attrsList as a child when no attribute rows are
		// shown.
		attrsHint = inflateAttrHint(LayoutInflater.from(getContext()));
		commentHint = findViewById(R.id.comment_hint);
		commentText = findViewById(R.id.comment);
		durationLabel = findViewById(R.id.duration_label);
		durationInput = findViewById(R.id.duration);
		loadProgress = findViewById(R.id.load_progressbar);
		attrsList = findViewById(R.id.attrs_list);
		durationGroup = findViewById(R.id.duration_group);
		attrsGroup = findViewById(R.id.attrs_group);
		dateTimeClickableArea = findViewById(R.id.date_time_clickable_area);
		commentHintClickable = findViewById(R.id.comment_hint_clickable);
		attrsHintClickable = findViewById(R.id.work_attrs_hint_clickable);
		commentHintIcon = findViewById(R.id.comment_hint_icon);
		workTypeHintIcon = findViewById(R.id.work_type_hint_select_icon);
		attrsHintIcon = findViewById(R.id.work_attrs_hint_select_icon);
		dateTimeHintIcon = findViewById(R.id.date_time_hint_select_icon);
	}

	private TextView inflateAttrHint(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.layout_attr_hint, null);
		// The cast is taken only when the root of layout_attr_hint is a TextView; otherwise null
		// is returned.
		return view instanceof TextView ? (TextView)view : null;
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Attaches the layout to this container so bindViews can resolve its ids with
		// findViewById; every setup step after bindViews depends on the fields it fills.
		inflater.inflate(R.layout.layout_menu_special_transport_request_view, this, true);

		bindViews();
		tintProgress();
		setupWorkTypeHint();
		setupAttrsHint();
		applyTitle();
		updateDateTime();
		setupDateTimeClick();
		setupDuration();
		setupComment();
		setupIcons();
		setupDurationLabel();
	}

	private void applyTitle() {
		titleText.setText(R.string.special_transport_request_title);
	}

	/**
	 * Opens the attributes step only when a work type is selected and it has at least one
	 * requirement; otherwise a click with a listener set only hides the keyboard.
	 */
	private void onAttrsHintClicked(View view) {
		if (listener == null) return;

		hideKeyboard(workTypeHint);

		WorkType selectedWorkType = JaldaToRepository.getInstance().getSelectedWorkType();
		if (selectedWorkType == null || selectedWorkType.getRequirements() == null
				|| selectedWorkType.getRequirements().isEmpty()) {
			return;
		}

		listener.onStepSelected(OrderStep.SELECTING_WORK_ATTRS);
	}

	private void setupAttrsHint() {
		attrsHint.setText(R.string.special_transport_request_attrs_hint);
		attrsHintClickable.setOnClickListener(this::onAttrsHintClicked);
	}

	private void onWorkTypeClicked(View view) {
		if (listener == null) return;

		hideKeyboard(workTypeHint);

		listener.onStepSelected(OrderStep.SELECTING_WORK_TYPE);
	}

	private void setupWorkTypeHint() {
		workTypeHint.setText(R.string.special_transport_request_type_hint);

		View clickableArea = findViewById(R.id.work_type_hint_clickable);
		clickableArea.setOnClickListener(this::onWorkTypeClicked);
	}

	private void setupDuration() {
		durationLabel.setText(R.string.special_transport_request_work_duration);
		durationInput.setOnClickListener(this::onDurationClicked);
		durationInput.setOnFocusChangeListener(this::onDurationFocusChanged);
		// The hint goes through formatHours like real input, so it shows one hour in the same
		// format as typed values.
		durationInput.setHint(formatHours("1"));

		createDurationWatcher();

		durationInput.addTextChangedListener(durationWatcher);
	}

	private void setupDurationLabel() {
		durationLabel.setOnClickListener(this::onDurationLabelClicked);
	}

	private void createDurationWatcher() {
		durationWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				durationInput.removeTextChangedListener(durationWatcher);
				durationInput.setText(formatHours(s));
				durationInput.addTextChangedListener(durationWatcher);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only user edits are stored in the selected work type, and they also clear the
				// repository's item times.
				if (updatingDuration) {
					saveDuration();

					JaldaToRepository.getInstance().clearItemTimes();
				}

				// Moves the cursor to the first space of the formatted text, keeping it next to
				// the digits.
				selectAfterSpace();
			}
		};
	}

	private void onDurationClicked(View view) {
		if (durationInput.getText() != null) {
			// Dropping focus and taking it again fires onDurationFocusChanged, which also selects
			// all the text, so a tap selects the whole value.
			durationInput.clearFocus();
			durationInput.requestFocus();
			durationInput.selectAll();
		}
	}

	private void onDurationFocusChanged(View v, boolean hasFocus) {
		if (hasFocus) {
			if (durationInput.getText() != null) {
				durationInput.selectAll();
			}
		}
	}

	private void onDurationLabelClicked(View view) {
		durationInput.requestFocus();
		toggleKeyboard();
	}

	private void selectAfterSpace() {
		if (durationInput.getText() == null) return;

		String text = durationInput.getText().toString();
		if (TextUtils.isEmpty(text)) return;

		int spacePosition = text.indexOf(" ");

		durationInput.setSelection(spacePosition);
	}

	private void createAndSetupIcons() {
		// One accent-tinted arrow drawable is shared by all four row icons.
		Drawable drawable = BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_arrow_default_v);

		workTypeHintIcon.setImageDrawable(drawable);
		attrsHintIcon.setImageDrawable(drawable);
		commentHintIcon.setImageDrawable(drawable);
		dateTimeHintIcon.setImageDrawable(drawable);
	}

	private void setupIcons() {
		createAndSetupIcons();

		// In right-to-left layouts the arrows are turned 180 degrees to match the mirrored rows.
		if (SystemUtils.isLayoutRtl()) {
			workTypeHintIcon.setRotation(180);
			attrsHintIcon.setRotation(180);
			commentHintIcon.setRotation(180);
			dateTimeHintIcon.setRotation(180);
		}
	}

	private void setupComment() {
		String hint = getResources().getString(R.string.finish_order_comment_hint);
		// Every ellipsis character in the shared comment hint string is removed before it is shown
		// as a row label.
		if (hint.contains("…")) {
			hint = hint.replaceAll("…","");
		}

		commentHint.setText(hint);
		commentHintClickable.setOnClickListener(this::onCommentClicked);
		commentHintIcon.setVisibility(VISIBLE);
		commentHintClickable.setVisibility(VISIBLE);
		commentHint.setVisibility(VISIBLE);
	}

	private void onCommentClicked(View view) {
		if (listener != null) {
			listener.onStepSelected(OrderStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
		}
	}

	private void tintProgress() {
		// Tints the spinner with the accent colour; if the progress bar has no indeterminate
		// drawable, nothing is changed.
		Drawable indeterminateDrawable = loadProgress.getIndeterminateDrawable();
		if (indeterminateDrawable != null) {
			indeterminateDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
		}
	}

	private void showLoading() {
		loading = false;
		loadProgress.setVisibility(VISIBLE);
	}

	private void hideLoading() {
		loading = true;
		loadProgress.setVisibility(GONE);
	}

	private void onTimeZoneLoaded(TaxophoneTimeZone timeZone) {
		hideLoading();
	}

	private void onBundleLoaded(CarsForOrderBundle bundle) {
		hideLoading();
	}

	private void onLoadError(Throwable throwable) {
		hideLoading();

		AppLogger.getInstance().logException(throwable);
	}

	private void loadTimeZone() {
		// A spinner is shown only when an order exists without a departure time zone. The time
		// zone change stream is then observed, and the spinner is hidden on a result or an error.
		// With no order, or with a time zone already set, it is hidden at once.
		UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

		if (uncreatedOrder != null && uncreatedOrder.getDepartureTimezone() == null) {
			showLoading();

			subscriptions.add(DepartureTimeManager.getInstance().observeUncreatedOrderTimeZoneChanges()
				.toFlowable()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(this::onTimeZoneLoaded, this::onLoadError));
		} else {
			hideLoading();
		}
	}

	private void loadBundle() {
		// The bundle is requested only once a work type is selected. A loaded bundle hides the
		// spinner, while errors are only logged.
		if (JaldaToRepository.getInstance().getSelectedWorkType() != null) {
			subscriptions.add(JaldaToRepository.getInstance()
				.loadCarsBundle()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(this::onBundleLoaded, AppLogger.getInstance()::logException));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The bundle is reloaded on every attach and again after each date picked in the dialog.
		loadBundle();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing before the super call stops pending time zone and bundle callbacks from
		// reaching this view once it is gone.
		subscriptions.clear();

		super.onDetachedFromWindow();
	}

	@Override
	public void onDateSelected(Date date) {
		// A date from the dialog is stored in the order, the bundle is reloaded for it, and the
		// repository's item times are cleared.
		setDepartureTime(date);

		loadBundle();

		JaldaToRepository.getInstance().clearItemTimes();
	}

	@Override
	public void onDateChanged(String preOrderTimeString, Date selectedTime) {
		Date minDate = MenuSelectPreOrderView.DateBounds.getMinDate().getTime();
		Date maxDate = MenuSelectPreOrderView.DateBounds.getMaxDate(false).getTime();

		// Wheel changes outside the pre-order bounds are ignored. Both ends are inclusive, so a
		// time equal to the minimum date is accepted.
		if (selectedTime.compareTo(minDate) >= 0 && selectedTime.compareTo(maxDate) <= 0) {
			setDepartureTime(selectedTime);
		}
	}

	@Override
	public void onCancelled() {}

	private Date getBundleTime() {
		Date departureDate = null;

		UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
		// Returns null when there is no order or the order departs now; otherwise the stored time
		// is converted with the order's departure time zone.
		if (uncreatedOrder != null  && !uncreatedOrder.isDepartureTimeNow()) {
			Calendar departureCalendar = DepartureTimeManager.getInstance().toCalendar(
				uncreatedOrder.getDepartureTimeInDateFormat(), uncreatedOrder.getDepartureTimezone()
			);

			departureDate = departureCalendar.getTime();
		}

		return departureDate;
	}

	public void updateDateTime() {
		// Nothing happens when the repository does not use destinations, so the label and text
		// keep their layout values.
		if (!JaldaToRepository.getInstance().isUseDestinations()) return;

		dateTimeLabel.setText(R.string.special_transport_request_time_label);

		Date selectedTime = getBundleTime();
		// Example: an order set to depart now gives null from getBundleTime, so the earliest
		// allowed pre-order time is written into the order and shown.
		if (selectedTime == null) {
			selectedTime = MenuSelectPreOrderView.DateBounds.getMinDate().getTime();
		}

		setDepartureTime(selectedTime);

		dateTimeText.setText(DateUtils2.formatDateTimeSlash(selectedTime));
	}

	private Calendar getPreOrderDate() {
		Calendar selectedDate;

		UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
		// Starts from the manager's departure calendar rounded up to five minutes. It then takes
		// the order's own time when one is set and the order does not depart now, and finally
		// converts the result to the order's departure time zone.
		selectedDate = DepartureTimeManager.getInstance().getDepartureCalendar(false);
		selectedDate = DepartureTimeManager.getInstance().roundUpToFiveMinutes(selectedDate);

		if (uncreatedOrder != null  && !uncreatedOrder.isDepartureTimeNow()) {
			Date date = uncreatedOrder.getDepartureTimeInDateFormat();
			if (date != null) {
				selectedDate.setTime(date);
			}
		}

		TaxophoneTimeZone tz = OrderController.getInstance().getUncreatedOrder().getDepartureTimezone();

		selectedDate = DepartureTimeManager.getInstance().toCalendar(selectedDate.getTime(), tz);

		return selectedDate;
	}

	private void onDateTimeClicked(View view) {
		hideKeyboard(durationInput);

		showDatePicker();
	}

	private void setupDateTimeClick() {
		dateTimeClickableArea.setOnClickListener(this::onDateTimeClicked);
	}

	private void showDatePicker() {
		// The picker is shown only when the context is an AppCompatActivity, whose support
		// fragment manager hosts the dialog; in any other context the click only hides the
		// keyboard.
		if (getContext() instanceof AppCompatActivity) {
			FragmentActivity activity = (AppCompatActivity)getContext();
			DateTimePickerDialog dialogFragment = new DateTimePickerDialog();

			dialogFragment.setInitialDate(getPreOrderDate());
			dialogFragment.setPickerEnabled(loading);
			// The dialog reports back through onDateSelected and onCancelled on this view.
			dialogFragment.setSelectionListener(this);

			dialogFragment.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
		}
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	/**
	 * Parses the duration field into whole hours on the selected work type. Example: text made of
	 * 12 plus unit letters filters to 12 and stores 12. Empty text, or text with no digits, stores
	 * 0. A digit run too long for an int throws NumberFormatException, which is swallowed and
	 * leaves the old duration. With no selected work type, nothing is stored.
	 */
	private void saveDuration() {
		WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();
		JaldaToRepository.getInstance().setSelectedWorkType(workType);

		String durationValue = durationInput.getText().toString();
		if (TextUtils.isEmpty(durationValue)) {
			if (workType == null) return;

			workType.setDuration(0);

			return;
		}

		String filteredValue = durationValue.replaceAll("\\D", "");
		if (TextUtils.isEmpty(filteredValue)) {
			if (workType == null) return;

			workType.setDuration(0);

			return;
		}

		if (workType == null) return;

		try {
			workType.setDuration(Integer.parseInt(filteredValue));
		} catch (NumberFormatException e) {}
	}

	/**
	 * Returns false, leaving back handling to the caller, when no listener is set or the view is
	 * not attached. Otherwise it hides the keyboard and lets the listener handle back.
	 */
	public boolean handleBack() {
		if (listener == null) return false;
		if (!isAttached()) return false;

		hideKeyboard(durationInput);

		listener.onBackRequested();

		return true;
	}

	@Override
	protected void onAttached() {
		loadTimeZone();
		updateWorkType();
		updateAttrsVisibility();
		fillAttrs();
		showEmptyMessage();
		updateDateTime();

		hideKeyboard(this);
	}

	private void updateWorkType() {
		WorkType selectedType = JaldaToRepository.getInstance().getSelectedWorkType();
		CarsForOrderBundle bundle = JaldaToRepository.getInstance().getCarsBundle();

		if (selectedType != null) {
			workTypeHint.setText(selectedType.getName());
			workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.sp_transport_param_value_color));

			int duration = 0;

			// A duration of 0 counts as unset, so the work type's default is written back into it
			// and getErrorMessageRes then sees the default rather than 0.
			if (selectedType.getDuration() != 0) {
				duration = selectedType.getDuration();
			} else {
				selectedType.setDuration(selectedType.getDefaultDuration());

				duration = selectedType.getDefaultDuration();
			}

			setDurationText(duration);

			boolean hasTransportItems = bundle != null && !bundle.getTransportItems().isEmpty();
			boolean canUserChangeCar = bundle != null && bundle.isCanUseManualSelectMode();
			boolean canChangeDuration = selectedType.isCanChangeDuration();

			durationInput.setEnabled(canChangeDuration);

			// The duration row stays visible when the duration is editable, the bundle has
			// transport items or the bundle allows manual car choice; the field itself is enabled
			// only when the duration is editable.
			if (canChangeDuration || hasTransportItems || canUserChangeCar) {
				durationGroup.setVisibility(VISIBLE);
			} else {
				durationGroup.setVisibility(GONE);
			}

			attrsHintClickable.setEnabled(true);
		} else {
			durationGroup.setVisibility(GONE);

			attrsHintClickable.setEnabled(false);

			durationInput.setEnabled(false);
			workTypeHint.setText(R.string.special_transport_request_type_hint);
			workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_marker_color));
			// The field is cleared with the watcher detached, so the empty text is neither saved
			// as a duration nor used to clear item times.
			if (durationWatcher != null) {
				durationInput.removeTextChangedListener(durationWatcher);
			}
			durationInput.setText("");
			if (durationWatcher != null) {
				durationInput.addTextChangedListener(durationWatcher);
			}
		}
	}

	private void updateAttrsVisibility() {
		WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();

		// With no work type the attributes row is still shown but greyed; with one, it is shown
		// only if the type has requirements.
		if (workType == null) {
			attrsHint.setTextColor(ContextCompat.getColor(getContext(), R.color.track_item_disable_text_color));
			attrsGroup.setVisibility(VISIBLE);
		} else {
			// есть требования?
			boolean hasRequirements = workType.getRequirements() != null && !workType.getRequirements().isEmpty();

			attrsGroup.setVisibility(hasRequirements ? VISIBLE : GONE);
			attrsHint.setTextColor(ContextCompat.getColor(getContext(),
				hasRequirements ?
					R.color.secondary_accent_color
				:
					R.color.track_item_disable_text_color
			));
		}
	}

	private String formatHours(CharSequence value) {
		// Keeps only the digits and drops leading zeros before formatting with the hours resource.
		// Example: 007 becomes 7, while 000 or text without digits gives the empty string, which
		// leaves the field empty.
		if (TextUtils.isEmpty(value)) return "";

		String duration = value.toString().replaceAll("\\D", "");
		duration = duration.replaceFirst("^0*","");

		if (TextUtils.isEmpty(duration)) return "";

		return String.format(getContext().getString(R.string.special_transport_request_hours_abbr), duration);
	}

	private void setDurationText(int duration) {
		// The flag is lowered around setText so the watcher still formats the value but does not
		// save it back or clear item times.
		updatingDuration = false;

		durationInput.setText(formatHours(String.valueOf(duration)));

		updatingDuration = true;
	}

	private void fillAttrs() {
		WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();
		List<Requirement> requirements;

		if (workType != null) {
			requirements = workType.getRequirements();
		} else {
			requirements = null;
		}

		// When there is nothing to list, the hint is placed in the list instead. removeAllViews
		// first detaches it from any earlier add, because Android will not add a view that already
		// has a parent.
		if (workType == null || requirements == null || requirements.isEmpty()) {
			attrsList.removeAllViews();
			attrsList.addView(attrsHint);

			attrsHint.setText(R.string.special_transport_request_attrs_hint);

			return;
		}

		attrsList.removeAllViews();
		boolean filled = false;

		for (Requirement requirement : requirements) {
			// No row is added for a requirement that is null, has no value, is not marked to show,
			// or is boolean and false; a requirement of any other value type gets a row.
			if (requirement == null || requirement.getValue() == null) continue;
			if (!requirement.getValue().isNeedToShowAttr()) continue;

			RequirementAttrView view = null;

			if (requirement.getValue().getValueType() == Requirement.ValueType.BOOL) {
				if (!requirement.getValue().getBooleanValue()) continue;

				view = new RequirementAttrView(getContext());
			} else {
				view = new RequirementAttrView(getContext());
			}

			view.setRequirement(requirement);
			attrsList.addView(view);

			filled = true;
		}

		// If every requirement was skipped, the list falls back to the hint, the same as when
		// there are no requirements.
		if (filled) return;

		attrsList.removeAllViews();
		attrsList.addView(this.attrsHint);

		this.attrsHint.setText(R.string.special_transport_request_attrs_hint);
	}

	private void showEmptyMessage() {
		// Shows the order comment, hides it when it is empty, and limits it to two lines once it
		// is laid out.
		String commentText = OrderController.getInstance().getCommentText();

		this.commentText.setText(commentText);
		this.commentText.setVisibility(TextUtils.isEmpty(commentText) ? GONE : VISIBLE);

		if (!TextUtils.isEmpty(commentText)) {
			ellipsizeLines(this.commentText, 2);
		}
	}

	private void setDepartureTime(Date date) {
		// Writing a date also marks the order as not departing now; with no order or a null date,
		// nothing changes, including the shown text.
		UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
		if (uncreatedOrder != null && date != null) {
			uncreatedOrder.setDepartureTime(date);
			uncreatedOrder.setDepartureTimeNow(false);
			dateTimeText.setText(DateUtils2.formatDateTimeSlash(date));
		}
	}

	private void ellipsizeLines(final TextView textView, final int lines) {
		// Line counts are known only after layout, so the check runs in a one-shot global layout
		// listener that removes itself first.
		textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				int linesCount = textView.getLineCount();
				// Text longer than the limit is cut near the end of the last allowed line, and a
				// trailing ... is added.
				if (linesCount > lines) {
					int end = textView.getLayout().getLineEnd(lines-1);

					String displayedText = textView.getText().subSequence(0, end - lines) + "...";

					textView.setText(displayedText);
				}
			}
		});
	}

	/**
	 * Returns a string resource for the first missing value, checking work type before duration,
	 * or -1 when both are set; a duration of 0 counts as missing.
	 */
	public int getErrorMessageRes() {
		WorkType selectedType = JaldaToRepository.getInstance().getSelectedWorkType();
		if (selectedType == null) {
			return R.string.special_transport_request_type_not_selected;
		}

		if (selectedType.getDuration() == 0) {
			return R.string.special_transport_request_duration_not_selected;
		}

		return -1;
	}
}
