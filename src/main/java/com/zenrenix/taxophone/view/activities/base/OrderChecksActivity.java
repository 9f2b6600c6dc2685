/*
 * Runs a fixed sequence of checks on the order being built before it may be created, stopping at
 * the first check that fails. checkOrder walks the checks in order. A failing check usually opens
 * a dialog and reports false through the CheckResultCallback. The dialog's buttons record the
 * user's answer in an acceptance flag and call checkOrder again with the stored callback, so the
 * next pass gets past that check. A second set of "shown" flags keeps a dialog from being built
 * twice; dismiss and cancel listeners clear these a short delay after the dialog closes. Order,
 * payment, crew-type and client state comes from shared singletons, and subclasses supply the
 * navigation hooks.
 */
package com.zenrenix.taxophone.view.activities.base;

import analytics.AnalyticsTracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.client.ClientInfoRepository;
import app.company.TaxiCompanyRepository;
import app.departure.DepartureTimeManager;
import app.dialog.OrderCostChangedDialog;
import app.dialog2.AppDialogFragment;
import app.dialog2.MessageDialog;
import app.log.AppLogger;
import app.map.MapSettings;
import app.order.OrderController;
import app.order2.OrderConfig;
import app.garlavex.GarlaVexManager;

import appstate.PaymentManager;

import auth.AuthProvider;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.activities.FireBaseActivity;

import crewtypes.CrewTypeManager;

import formatting.FormatUtils;

import java.math.BigDecimal;
import java.util.List;

import app.crews.SettingsStore;

/**
 * Активити с проверками перед формированием заказа.
 */
public abstract class OrderChecksActivity extends FireBaseActivity implements OrderCostChangedDialog.Listener
{
	/**
	 * Завершение всех проверок.
	 */
	public interface CheckResultCallback
	{
		/**
		 * Receives false when checkOrder or checkDepartureAddress stops at a check, whether or not
		 * a dialog is now waiting for the user. Receives true only when every check has passed.
		 */
		void onChecksCompleted(boolean success);
	}

	/**
	 * Теги диалогов проверок.
	 */
	private static final String DIALOG_ALERT_ERROR_ADDRESS_TEXT = "da245850-ba53-4de4-8df3-54b275bc720c";
	/**
	 * Each tag is used both as the fragment-manager tag and as the key that setDialogListeners
	 * switches on. The values must therefore stay distinct, or listeners would be attached for the
	 * wrong dialog. dismissCheckDialogs also closes dialogs by these same values.
	 */
	private static final String DIALOG_NON_STRICT_ADDRESS_TAG = "c72a7b28-6939-4abc-b9da-bf556e3b9162";
	private static final String DIALOG_BONUS_IS_ACTIVE_TAG = "f53fbd51-46f5-48f1-b4dd-abe1818262ef";
	private static final String DIALOG_ERROR_ADDRESS_TEXT = "1949a6ab-da3d-42e4-bc65-1184f381105a";
	private static final String DIALOG_ERROR_INCORRECT_ADDRESS_TEXT = "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab";
	private static final String DIALOG_CASHLESS_HAS_PAYMENT_METHODS_TAG = "713e5e82-9a18-4c9a-8f43-044c62e2f752";
	private static final String DIALOG_CREW_NOT_FOUND_TAG = "8f2004e9-31c8-4684-bb5b-f20cf614b8c8";
	private static final String DIALOG_CREW_PHONE_ERROR_TAG = "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae";
	private static final String DIALOG_DEPARTURE_ADDRESS_REQUIRED_TAG = "2cbfb6fb-6776-4290-821a-53aeb4d57a0d";
	private static final String DIALOG_ERROR_DEPARTURE_TIME_TIMEZONE_HAS_CHANGED_TAG = "c37b43e5-01f7-4413-a7f7-df85a317647a";
	private static final String DIALOG_ERROR_NO_PAYMENTS_TAG = "300b2b32-753a-4541-85a4-ebcaa1aaad04";
	private static final String DIALOG_ORDER_COST_CHANGED_TAG = "ORDER_COST_CHANGED_DIALOG_TAG";
	private static final String DIALOG_INFORMATION_PRIOR_ORDER_TAG = "b8227016-a904-49e5-8b03-6c4cea60396e";
	private static final String DIALOG_FAILURE_OFFER_TAG = "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d";

	/**
	 * Флаги.
	 */
	private boolean nonStrictAddressAccepted;
	/**
	 * These acceptance flags, from nonStrictAddressAccepted to costChangeAccepted, hold answers
	 * the user has already given. Once one is set, later checkOrder passes skip that check until
	 * resetCheckFlags clears it.
	 */
	private boolean bonusChoiceMade;
	private boolean paymentChoiceMade;
	private boolean timezoneChangeAccepted;
	private boolean crewsNotFoundSkipped;
	private boolean costChangeAccepted;
	/**
	 * Each of these flags marks that its check's dialog is already up, so a re-run that hits the
	 * same check returns false without building a second dialog. Most are cleared by the listeners
	 * 750 ms after the dialog closes.
	 */
	private boolean addressErrorDialogShown;
	private boolean nonStrictAddressDialogShown;
	private boolean bonusDialogShown;
	private boolean entranceDialogShown;
	private boolean outOfRadiusDialogShown;
	private boolean cashlessDialogShown;
	private boolean crewsNotFoundDialogShown;
	private boolean phoneErrorDialogShown;
	private boolean departureAddressDialogShown;
	private boolean timezoneDialogShown;
	private boolean noPaymentsDialogShown;
	private boolean costChangedDialogShown;
	private boolean priorOrderDialogShown;
	private boolean offerDialogShown;
	/**
	 * Set in onPause and cleared in onResume. While it is true, setDialogListeners attaches
	 * nothing, so the shown flag of a dialog opened then is cleared only by a button handler or by
	 * resetCheckFlags.
	 */
	private boolean isPaused;

	/**
	 * Завершение всех проверок.
	 */
	@Nullable
	private CheckResultCallback checkResultCallback;

	/**
	 * Called from the offer dialog's close button after offerDialogShown has been cleared, so the
	 * offer is shown again on the next pass.
	 */
	protected abstract void onOfferDialogClosed();

	/**
	 * Отказ пользователя продолжить оформление.
	 */
	public void onChecksDeclined()
	{
	}

	/**
	 * Positive button of the entrance-required dialog. It forwards to openEntranceEditing, which
	 * does nothing unless a subclass overrides it.
	 */
	public void onEnterEntranceClicked()
	{
		openEntranceEditing();
	}

	/**
	 * Отказ от ввода подъезда.
	 */
	public void onEntranceSkipped()
	{
	}

	/**
	 * Receives the address to fix from getAddressIndexToCorrect or from getInvalidAddressIndex.
	 * The latter returns null when neither address is empty, so overrides must accept null.
	 */
	public void onAddressCorrectionRequested(@Nullable AddressIndex addressIndex)
	{
	}

	protected void openEntranceEditing()
	{
	}

	/**
	 * Reached only through onOfferPositiveClicked, whose button exists only when the offer URL
	 * starts with "http".
	 */
	protected abstract void openAgreementOffer();

	/**
	 * Отмена в диалоге отсутствия способов оплаты.
	 */
	public void onNoPaymentsCancelled()
	{
	}

	/**
	 * Переход к способам оплаты.
	 */
	public void openPaymentMethods()
	{
	}

	/**
	 * Переход к выбору службы такси.
	 */
	public void onSelectTaxiCompanyClicked()
	{
		// The flag is set before the re-run so that the crews-not-found check passes on it. The
		// re-run reuses the callback stored by the last checkOrder call.
		crewsNotFoundSkipped = true;
		checkOrder(checkResultCallback);
	}

	/**
	 * Отмена в диалоге ошибки номера телефона.
	 */
	public void onPhoneErrorCancelled()
	{
	}

	/**
	 * Подтверждение в диалоге ошибки номера телефона.
	 */
	public void onPhoneErrorConfirmed()
	{
	}

	/**
	 * Сброс флагов проверок.
	 */
	private void resetCheckFlags()
	{
		// Clears both the acceptance flags and the shown flags. isPaused and checkResultCallback
		// are left as they are. It is called on full success and on the hard stops, so the next
		// attempt starts from a clean slate.
		nonStrictAddressAccepted = false;
		bonusChoiceMade = false;
		paymentChoiceMade = false;
		timezoneChangeAccepted = false;
		crewsNotFoundSkipped = false;
		costChangeAccepted = false;

		addressErrorDialogShown = false;
		nonStrictAddressDialogShown = false;
		bonusDialogShown = false;
		entranceDialogShown = false;
		outOfRadiusDialogShown = false;
		cashlessDialogShown = false;
		crewsNotFoundDialogShown = false;
		phoneErrorDialogShown = false;
		departureAddressDialogShown = false;
		timezoneDialogShown = false;
		noPaymentsDialogShown = false;
		costChangedDialogShown = false;
		priorOrderDialogShown = false;
		offerDialogShown = false;
	}

	private void clearSelectedCrew()
	{
		// Used on the hard stops (order limit reached, departure in the past) so the rejected
		// attempt does not keep a chosen crew. Nothing happens when there is no uncreated order.
		final UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
		if (uncreatedOrder != null)
		{
			uncreatedOrder.setSelectedCrew(null);
		}
	}

	/**
	 * Назначение обработчиков закрытия диалога по его тегу.
	 */
	private void setDialogListeners(@Nullable final Dialog dialog, @Nullable final String dialogTag, @Nullable final Runnable runnable)
	{
		if (!isPaused) // Если приложение не в фоне.
		{
			// A dialog that was never created, or a missing tag, gives nothing to attach listeners
			// to.
			if (dialog == null || dialogTag == null || dialogTag.isEmpty())
			{
				return;
			}

			// An IllegalStateException while attaching listeners is logged rather than rethrown.
			// The dialog stays up, but its shown flag will not be cleared by a listener.
			try
			{
				// Each case sends both dismiss and cancel to a handler pair for that dialog. The
				// handler runs the runnable, which callers pass as the fragment's dismiss, and
				// then schedules clearing that dialog's shown flag.
				switch (dialogTag)
				{
					case DIALOG_ALERT_ERROR_ADDRESS_TEXT:
						dialog.setOnDismissListener(dialog1 -> onAddressErrorDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onAddressErrorDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_NON_STRICT_ADDRESS_TAG:
						dialog.setOnDismissListener(dialog1 -> onNonStrictAddressDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onNonStrictAddressDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_BONUS_IS_ACTIVE_TAG:
						dialog.setOnDismissListener(dialog1 -> onBonusDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onBonusDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_ERROR_ADDRESS_TEXT:
						dialog.setOnDismissListener(dialog1 -> onEntranceDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onEntranceDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_ERROR_INCORRECT_ADDRESS_TEXT:
						dialog.setOnDismissListener(dialog1 -> onOutOfRadiusDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onOutOfRadiusDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_CASHLESS_HAS_PAYMENT_METHODS_TAG:
						dialog.setOnDismissListener(dialog1 -> onCashlessDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onCashlessDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_CREW_NOT_FOUND_TAG:
						dialog.setOnDismissListener(dialog1 -> onCrewsNotFoundDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onCrewsNotFoundDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_CREW_PHONE_ERROR_TAG:
						dialog.setOnDismissListener(dialog1 -> onPhoneErrorDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onPhoneErrorDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_DEPARTURE_ADDRESS_REQUIRED_TAG:
						dialog.setOnDismissListener(dialog1 -> onDepartureAddressDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onDepartureAddressDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_ERROR_DEPARTURE_TIME_TIMEZONE_HAS_CHANGED_TAG:
						dialog.setOnDismissListener(dialog1 -> onTimezoneDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onTimezoneDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_ERROR_NO_PAYMENTS_TAG:
						dialog.setOnDismissListener(dialog1 -> onNoPaymentsDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onNoPaymentsDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_ORDER_COST_CHANGED_TAG:
						dialog.setOnDismissListener(dialog1 -> onCostChangedDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onCostChangedDialogCancelled(runnable, dialog1));
						break;
					case DIALOG_INFORMATION_PRIOR_ORDER_TAG:
						dialog.setOnDismissListener(dialog1 -> onPriorOrderDialogDismissed(runnable, dialog1));
						dialog.setOnCancelListener(dialog1 -> onPriorOrderDialogCancelled(runnable, dialog1));
						break;
					// The offer dialog gets only a cancel listener. When it is closed with its
					// buttons, onOfferPositiveClicked and onOfferCloseClicked clear
					// offerDialogShown themselves.
					case DIALOG_FAILURE_OFFER_TAG:
						dialog.setOnCancelListener(dialog1 -> onOfferDialogCancelled(runnable, dialog1));
						break;
				}
			}
			catch (IllegalStateException exception)
			{
				AppLogger.getInstance().logException(exception);
			}
		}
	}

	/**
	 * Отображаем текущий диалог в транзакции.
	 */
	private void showCheckDialog(@Nullable AppDialogFragment dialog, boolean cancelable, @Nullable String tag)
	{
		// With no dialog or an empty tag nothing is shown, and the caller still reports its
		// result.
		if (dialog == null || TextUtils.isEmpty(tag))
		{
			return;
		}

		dialog.setCancelable(cancelable);
		dialog.showInTransaction(getSupportFragmentManager(), tag);
		// Runs the show transaction right away, so the dialog exists when callers pass
		// dialog.getDialog() to setDialogListeners on the next line.
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Последовательная проверка заказа перед созданием.
	 */
	protected void checkOrder(@NonNull CheckResultCallback resultCallback)
	{
		// When the activity is not resumed, checkOrder returns without calling the callback at
		// all, so the caller gets no answer for that attempt.
		if (!isActivityResumed())
		{
			return;
		}

		// Stored so that dialog buttons, which arrive later, can re-run checkOrder with the same
		// receiver.
		checkResultCallback = resultCallback;

		OrderController orderController = OrderController.getInstance();
		UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();
		GarlaVexManager garlaVexManager = GarlaVexManager.getInstance();
		MapSettings mapSettings = MapSettings.getInstance();

		// A locked or restricted crew type ends the run with false at once, without a dialog and
		// without resetting any flags.
		if (CrewTypeManager.getInstance().isCrewTypeLocked())
		{
			resultCallback.onChecksCompleted(false);
			return;
		}

		if (CrewTypeManager.getInstance().isCrewTypeRestricted())
		{
			resultCallback.onChecksCompleted(false);
			return;
		}

		// A prior (pre-booked) order while an auction is on, either in the order or in payment,
		// gets an informational dialog and fails. The shown flag keeps a quick re-run from opening
		// the dialog again until the listener clears it.
		if (!priorOrderDialogShown)
		{
			if (uncreatedOrder != null && uncreatedOrder.isPrior() && (orderController.isAuctionEnabled() || PaymentManager.getInstance().isAuction()))
			{
				priorOrderDialogShown = true;
				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_alert_title)
						.setMessage(R.string.auction_pre_order_error)
						.setButton4(R.string.app_error_dialog_btn, null)
						.setCancelable(true)
						.create(DIALOG_INFORMATION_PRIOR_ORDER_TAG);
				showCheckDialog(dialog, false, DIALOG_INFORMATION_PRIOR_ORDER_TAG);
				setDialogListeners(dialog.getDialog(), DIALOG_INFORMATION_PRIOR_ORDER_TAG, dialog::dismiss);

				resultCallback.onChecksCompleted(false);
				return;
			}
		}

		// Проверка стоимости заказа на аукционе.
		CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

		// The range check needs an auction, a selected crew type that allows auctions, and a
		// client that allows them. A bound of zero or less is ignored. For example, with min 100,
		// max 0 and cost 80, the test 80 < 100 fails the check; with cost 5000 the zero max is
		// skipped and the check passes.
		if ((PaymentManager.getInstance().isAuction() || orderController.isAuctionEnabled()) && crewType != null
				&& crewType.canUseAuctionOrders() && clientInfo != null && clientInfo.canUseAuctionOrders())
		{
			double maxCost = crewType.getMaxAuctionCost();
			double minCost = crewType.getMinAuctionCost();
			double preliminaryCost = calculateAuctionCost();

			if ((preliminaryCost < minCost && minCost > 0) || (preliminaryCost > maxCost && maxCost > 0))
			{
				resultCallback.onChecksCompleted(false);
				// The out-of-range handler runs 250 ms after false has already been reported.
				new Handler().postDelayed(this::onAuctionCostOutOfRange, 250);
				return;
			}
		}

		// Проверка на максимальное число заказов.
		if (orderController.getOrderCountFromList() >= orderController.getMaxAddressesCount())
		{
			orderController.setOrderChecksPassed(false);
			new MessageDialog.DialogBuilder(this)
					.setTitle(R.string.dialog_alert_title)
					.setMessage(R.string.orders_max_limit_warning)
					.setButton4(R.string.app_error_dialog_btn, null)
					.setCancelable(true)
					.show(null);

			resetCheckFlags();
			resultCallback.onChecksCompleted(false);

			clearSelectedCrew();
			return;
		}

		// Проверка, находится ли время отправления в прошлом
		if (DepartureTimeManager.getInstance().isDepartureInPast())
		{
			orderController.setOrderChecksPassed(false);
			new MessageDialog.DialogBuilder(this)
					.setTitle(R.string.dialog_alert_title)
					.setMessage(R.string.activity_main_order_in_past_warning)
					.setButton4(R.string.app_error_dialog_btn, null)
					.setCancelable(true)
					.show(null);

			resetCheckFlags();
			clearSelectedCrew();
			resultCallback.onChecksCompleted(false);
			return;
		}

		// Проверка адреса подачи.
		if (!orderController.validateAddresses())
		{
			if (!addressErrorDialogShown)
			{
				addressErrorDialogShown = true;
				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_alert_title)
						.setMessage(getStrictAddressMessage())
						.setButton4(R.string.enter_entrance_msg, () -> correctOrderAddress(orderController))
						.setButton1(R.string.app_error_dialog_btn, this::onChecksDeclined)
						.setCancelable(false)
						.create(DIALOG_ALERT_ERROR_ADDRESS_TEXT);
				showCheckDialog(dialog, false, DIALOG_ALERT_ERROR_ADDRESS_TEXT);
				setDialogListeners(dialog.getDialog(), DIALOG_ALERT_ERROR_ADDRESS_TEXT, dialog::dismiss);
			}

			resultCallback.onChecksCompleted(false);
			return;
		}
		else if (hasAuctionAddressErrors())
		{
			if (!addressErrorDialogShown)
			{
				addressErrorDialogShown = true;
				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_alert_title)
						.setMessage(getAddressesErrorMessage())
						.setButton4(R.string.enter_entrance_msg, this::correctAuctionAddress)
						.setButton1(R.string.app_error_dialog_btn, this::onChecksDeclined)
						.setCancelable(false)
						.create(DIALOG_ALERT_ERROR_ADDRESS_TEXT);
				showCheckDialog(dialog, false, DIALOG_ALERT_ERROR_ADDRESS_TEXT);
				setDialogListeners(dialog.getDialog(), DIALOG_ALERT_ERROR_ADDRESS_TEXT, dialog::dismiss);
			}

			resultCallback.onChecksCompleted(false);
			return;
		}
		else if (hasRequiredAddressErrors())
		{
			if (!addressErrorDialogShown)
			{
				addressErrorDialogShown = true;
				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_alert_title)
						.setMessage(getAddressesErrorMessage())
						.setButton4(R.string.enter_entrance_msg, this::correctRequiredAddress)
						.setButton1(R.string.app_error_dialog_btn, this::onChecksDeclined)
						.setCancelable(false)
						.create(DIALOG_ALERT_ERROR_ADDRESS_TEXT);
				showCheckDialog(dialog, false, DIALOG_ALERT_ERROR_ADDRESS_TEXT);
				setDialogListeners(dialog.getDialog(), DIALOG_ALERT_ERROR_ADDRESS_TEXT, dialog::dismiss);
			}

			resultCallback.onChecksCompleted(false);
			return;
		}
		else if (!orderController.checkAddressCoordinates() && !nonStrictAddressAccepted)
		{
			if (!nonStrictAddressDialogShown)
			{
				nonStrictAddressDialogShown = true;
				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_alert_title)
						.setMessage(getNonStrictAddressMessage())
						.setButton4(R.string.app_ok, this::acceptNonStrictAddress)
						.setCancelable(true)
						.create(DIALOG_ALERT_ERROR_ADDRESS_TEXT);
				showCheckDialog(dialog, true, DIALOG_NON_STRICT_ADDRESS_TAG);
				setDialogListeners(dialog.getDialog(), DIALOG_NON_STRICT_ADDRESS_TAG, dialog::dismiss);
			}

			resultCallback.onChecksCompleted(false);
			return;
		}
		else if (orderController.isEntranceFieldTypeTwo() && orderController.isEntranceEmpty())
		{
			if (!entranceDialogShown)
			{
				entranceDialogShown = true;

				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_alert_title)
						.setMessage(R.string.address_editable_entrance_required_dialog_msg)
						.setButton4(R.string.enter_entrance_msg, this::onEnterEntranceClicked)
						.setButton1(R.string.app_error_dialog_btn, this::onEntranceSkipped)
						.setCancelable(false)
						.create(DIALOG_ERROR_ADDRESS_TEXT);
				showCheckDialog(dialog, false, DIALOG_ERROR_ADDRESS_TEXT);
				setDialogListeners(dialog.getDialog(), DIALOG_ERROR_ADDRESS_TEXT, dialog::dismiss);
			}

			resultCallback.onChecksCompleted(false);
			return;
		}
		else if (!TaxiCompanyRepository.getInstance()
		                               .isAddressInCity(orderController.getDepartureAddressFromState(),
		                                             garlaVexManager.findSelectedCity(),
		                                             mapSettings.getPosition(),
		                                             mapSettings.getServiceAreaRadius() * 1000))
		{
			if (!outOfRadiusDialogShown)
			{
				outOfRadiusDialogShown = true;
				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_alert_title)
						.setMessage(R.string.not_in_radius_of_taxi)
						.setButton4(R.string.app_ok, this::onChecksDeclined)
						.setCancelable(false)
						.create(DIALOG_ERROR_INCORRECT_ADDRESS_TEXT);
				showCheckDialog(dialog, false, DIALOG_ERROR_INCORRECT_ADDRESS_TEXT);
				setDialogListeners(dialog.getDialog(), DIALOG_ERROR_INCORRECT_ADDRESS_TEXT, dialog::dismiss);
			}

			resultCallback.onChecksCompleted(false);
			return;
		}

		// Проверка на подтверждение безналичного расчета.
		PaymentManager paymentManager = PaymentManager.getInstance();
		// Asks for confirmation only in cashless mode while cash is also allowed now. After the
		// user answers, paymentChoiceMade lets later passes through.
		if (paymentManager.isCashlessMode() && paymentManager.isCashAllowedNow() && !paymentChoiceMade)
		{
			if (!cashlessDialogShown)
			{
				cashlessDialogShown = true;
				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_confirmation_title)
						.setMessage(getCashlessOfferMessage(ClientInfoRepository.getInstance().getCurrentClient()))
						.setButton4(R.string.app_yes, this::chooseCashless)
						.setButton1(R.string.app_no, this::chooseCash)
						.setCancelable(false)
						.create(DIALOG_CASHLESS_HAS_PAYMENT_METHODS_TAG);
				showCheckDialog(dialog, false, DIALOG_CASHLESS_HAS_PAYMENT_METHODS_TAG);
				setDialogListeners(dialog.getDialog(), DIALOG_CASHLESS_HAS_PAYMENT_METHODS_TAG, dialog::dismiss);
			}

			resultCallback.onChecksCompleted(false);
			return;
		}

		// Проверка на подтверждение списания бонусов.
		else if (PaymentManager.getInstance().isBonusAvailable() && !bonusChoiceMade)
		{
			if (!bonusDialogShown)
			{
				bonusDialogShown = true;
				BigDecimal amount = BigDecimal.valueOf(FormatUtils.getBonusAmount());
				String message = FormatUtils.formatAmountMessage(R.string.dialog_bonus_hint_msg, amount.doubleValue());
				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_confirmation_title)
						.setMessage(String.format(message, amount))
						.setButton4(R.string.app_yes, this::acceptBonus)
						.setButton2(R.string.app_no, this::declineBonus)
						.setButton1(R.string.app_cancel, () -> cancelBonusChoice(orderController))
						.setCancelable(false)
						.create(DIALOG_BONUS_IS_ACTIVE_TAG);
				showCheckDialog(dialog, false, DIALOG_BONUS_IS_ACTIVE_TAG);
				setDialogListeners(dialog.getDialog(), DIALOG_BONUS_IS_ACTIVE_TAG, dialog::dismiss);
			}

			resultCallback.onChecksCompleted(false);
			return;
		}

		// Проверка на отсутствие бригад.
		List<?> crewGroups = SettingsStore.getInstance().getCrews();
		// Warns only for orders that are not pre-booked, and only when the notify setting is on
		// and the crews list is non-null but empty. A null list passes this check.
		if (uncreatedOrder != null && !uncreatedOrder.isPrior() && OrderConfig.isNotifyNoCarsFound() && crewGroups != null && crewGroups.isEmpty() && !crewsNotFoundSkipped)
		{
			if (!crewsNotFoundDialogShown)
			{
				crewsNotFoundDialogShown = true;
				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_alert_title)
						.setMessage(R.string.crews_not_found_warning_text_2)
						.setButton4(R.string.activity_taxi_company_select_button, this::onSelectTaxiCompanyClicked)
						.setButton1(R.string.app_cancel, this::onChecksDeclined)
						.setCancelable(false)
						.create(DIALOG_CREW_NOT_FOUND_TAG);
				showCheckDialog(dialog, false, DIALOG_CREW_NOT_FOUND_TAG);
				setDialogListeners(dialog.getDialog(), DIALOG_CREW_NOT_FOUND_TAG, dialog::dismiss);
			}

			resultCallback.onChecksCompleted(false);
			return;
		}

		// Проверка номера телефона для звонка.
		String phoneNumber = orderController.getPhoneToDial();
		// An empty phone number passes. Only a non-empty number that fails the auth regexp blocks.
		// The order is marked as failed only on the pass that first opens the dialog.
		if (!TextUtils.isEmpty(phoneNumber) && !AuthProvider.getInstance().isPhoneRegexpValid(phoneNumber))
		{
			if (!phoneErrorDialogShown)
			{
				phoneErrorDialogShown = true;
				orderController.setOrderChecksPassed(false);
				MessageDialog dialog = new MessageDialog.DialogBuilder(this)
						.setTitle(R.string.dialog_about_unable_to_cancel_order_title)
						.setMessage(R.string.phone_to_dial_dialog_error)
						.setButton4(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneErrorConfirmed)
						.setButton1(R.string.app_cancel, this::onPhoneErrorCancelled)
						.setCancelable(false)
						.create(DIALOG_CREW_PHONE_ERROR_TAG);
				showCheckDialog(dialog, false, DIALOG_CREW_PHONE_ERROR_TAG);
				setDialogListeners(dialog.getDialog(), DIALOG_CREW_PHONE_ERROR_TAG, dialog::dismiss);
			}

			resultCallback.onChecksCompleted(false);
			return;
		}

		// Проверка на изменение временной зоны при формировании предварительного заказа.
		if (uncreatedOrder != null && !timezoneChangeAccepted && uncreatedOrder.isPrior())
		{
			if (!DepartureTimeManager.getInstance().getOffsetTimeZone().equals(uncreatedOrder.getDepartureTimezone()))
			{
				if (!timezoneDialogShown)
				{
					timezoneDialogShown = true;
					MessageDialog dialog = new MessageDialog.DialogBuilder(this)
							.setTitle(R.string.dialog_confirmation_title)
							.setMessage(getTimezoneWarningMessage())
							.setButton4(R.string.app_yes, this::acceptTimezoneChange)
							.setButton1(R.string.app_no, this::onChecksDeclined)
							.setCancelable(false)
							.create(DIALOG_ERROR_DEPARTURE_TIME_TIMEZONE_HAS_CHANGED_TAG);
					showCheckDialog(dialog, false, DIALOG_ERROR_DEPARTURE_TIME_TIMEZONE_HAS_CHANGED_TAG);
					setDialogListeners(dialog.getDialog(), DIALOG_ERROR_DEPARTURE_TIME_TIMEZONE_HAS_CHANGED_TAG, dialog::dismiss);
				}

				resultCallback.onChecksCompleted(false);
				return;
			}
		}

		// Blocks only when payment is not allowed and QR payment is not used. With QR the check
		// passes even though isPaymentAllowed returned false.
		if (!PaymentManager.getInstance().isPaymentAllowed(clientInfo))
		{
			if (!PaymentManager.getInstance().getPaymentOptions().useQR())
			{
				if (!noPaymentsDialogShown)
				{
					noPaymentsDialogShown = true;
					MessageDialog dialog = new MessageDialog.DialogBuilder(this)
							.setTitle(R.string.dialog_about_unable_to_cancel_order_title)
							.setMessage(R.string.no_payments_available_dialog_msg)
							.setButton4(R.string.nav_item_payments_methods, this::openPaymentMethods)
							.setButton1(R.string.app_cancel, this::onNoPaymentsCancelled)
							.setCancelable(false)
							.create(DIALOG_ERROR_NO_PAYMENTS_TAG);
					showCheckDialog(dialog, false, DIALOG_ERROR_NO_PAYMENTS_TAG);
					setDialogListeners(dialog.getDialog(), DIALOG_ERROR_NO_PAYMENTS_TAG, dialog::dismiss);
					resultCallback.onChecksCompleted(false);
				}
				return;
			}
		}

		// The offer step returns without calling the callback, so the result comes from the
		// buttons. The negative button re-runs checkOrder with offerDialogShown still true, so
		// that pass goes beyond the offer. The positive and close buttons clear the flag instead.
		if (!offerDialogShown)
		{
			if (crewType != null && crewType.isUseClientAgreement())
			{
				offerDialogShown = true;
				String offerUrl = crewType.getAgreementOfferUrl();

				MessageDialog.DialogBuilder offerDialog = new MessageDialog.DialogBuilder(this);
				offerDialog.setTitle(R.string.offer_dialog_title);
				offerDialog.setMessage(crewType.getOfferText());
				offerDialog.setButton1(R.string.offer_dialog_negative, () -> onOfferNegativeClicked(resultCallback));

				// The link button is added only for a URL starting with "http". A missing or other
				// URL leaves just the negative and close buttons.
				if (offerUrl != null && offerUrl.startsWith("http"))
				{
					offerDialog.setButton2(R.string.offer_dialog_positive, this::onOfferPositiveClicked);
					offerDialog.setButton2Color(R.color.dialog_offer_button_text_color);
				}

				offerDialog.setButton4(R.string.app_error_dialog_btn, this::onOfferCloseClicked);
				offerDialog.setButton4Color(R.color.dialog_offer_button_text_color);

				offerDialog.setCancelable(false);

				MessageDialog dialog = offerDialog.create(DIALOG_FAILURE_OFFER_TAG);
				showCheckDialog(dialog, false, DIALOG_FAILURE_OFFER_TAG);
				setDialogListeners(dialog.getDialog(), DIALOG_FAILURE_OFFER_TAG, dialog::dismiss);
				return;
			}
		}

		// The cost-changed dialog is reached only when the change was not yet accepted, the
		// settings hold no crews, pre-ordering is enabled and the cost difference is positive. In
		// any other case this step passes.
		if (!costChangeAccepted && !hasAvailableCrews())
		{
			if (orderController.isPreOrderEnabled())
			{
				if (getCostDifference() > 0 && !costChangedDialogShown)
				{
					costChangedDialogShown = true;

					OrderCostChangedDialog dialog = new OrderCostChangedDialog(getSelectedCrewCost(), this);
					showCheckDialog(dialog, false, DIALOG_ORDER_COST_CHANGED_TAG);
					setDialogListeners(dialog.getDialog(), DIALOG_ORDER_COST_CHANGED_TAG, dialog::dismiss);
					// When the countdown ends, onCostCountdownFinished clears the shown flag, so a
					// later pass may open the dialog again.
					startCountdown(dialog, this::onCostCountdownFinished);

					resultCallback.onChecksCompleted(false);
					return;
				}
			}
		}

		// Every check has passed. The flags are cleared first so the next order is checked from
		// scratch.
		resetCheckFlags();
		resultCallback.onChecksCompleted(true);
	}

	/**
	 * Отключаем все запущенные диалоги.
	 */
	protected void dismissCheckDialogs()
	{
		// Closes each listed check dialog by tag. The shown flags are cleared afterwards by the
		// attached dismiss listeners, not here.
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_ALERT_ERROR_ADDRESS_TEXT);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_NON_STRICT_ADDRESS_TAG);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_BONUS_IS_ACTIVE_TAG);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_ERROR_ADDRESS_TEXT);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_ERROR_INCORRECT_ADDRESS_TEXT);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_CASHLESS_HAS_PAYMENT_METHODS_TAG);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_CREW_NOT_FOUND_TAG);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_CREW_PHONE_ERROR_TAG);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_DEPARTURE_ADDRESS_REQUIRED_TAG);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_ERROR_DEPARTURE_TIME_TIMEZONE_HAS_CHANGED_TAG);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_ERROR_NO_PAYMENTS_TAG);
		AppDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_ORDER_COST_CHANGED_TAG);
	}

	@Override
	protected void onPause()
	{
		// Set before super.onPause and cleared after super.onResume, so the flag covers the whole
		// time the activity is between the two calls.
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isPaused = false;
	}

	/**
	 * The cancel from the cost-changed dialog needs no action here. The dismiss listener still
	 * clears its shown flag.
	 */
	@Override
	public void onCancel()
	{

	}

	@Override
	public void onCostChangeConfirmed()
	{
		// Marks the new cost as accepted and sets the order's pre-cost flag before re-running the
		// checks. The countdown is then disposed, because the dialog's purpose is already served.
		costChangeAccepted = true;
		final OrderController orderController = OrderController.getInstance();
		orderController.setPreCostFlag(true);
		checkOrder(checkResultCallback);

		if (countdownSubscription != null)
		{
			countdownSubscription.dispose();
			countdownSubscription = null;
		}
	}

	/**
	 * Подтверждение адреса подачи.
	 */
	public void acceptNonStrictAddress()
	{
		// Lets the coordinates check pass on the re-run that follows.
		nonStrictAddressAccepted = true;
		checkOrder(checkResultCallback);
	}

	/**
	 * Подтверждение смены часового пояса.
	 */
	public void acceptTimezoneChange()
	{
		// Lets the time-zone comparison be skipped on the re-run, even though the zones still
		// differ.
		timezoneChangeAccepted = true;
		checkOrder(checkResultCallback);
	}


	/**
	 * Отказ от списания бонусов для заказа.
	 */
	public void declineBonus()
	{
		// Turns bonus spending off in the payment options, then re-runs the checks past the bonus
		// step.
		bonusChoiceMade = true;
		PaymentManager.getInstance().getPaymentOptions().setUseBonus(false);
		checkOrder(checkResultCallback);
	}

	/**
	 * Принятие предложения списания бонусов для заказа.
	 */
	public void acceptBonus()
	{
		// Without a current client nothing happens. bonusChoiceMade stays false, so the bonus
		// dialog appears again on a later pass once its shown flag is cleared.
		final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo != null)
		{
			bonusChoiceMade = true;
			PaymentManager.getInstance().getPaymentOptions().setUseBonus(true);
			if (clientInfo.useBonusMax())
			{
				// With the client's use-max setting, the bonus sum is set to the client's maximum.
				// Otherwise the sum already in the payment options is kept.
				PaymentManager.getInstance().getPaymentOptions().setBonusSum(clientInfo.getBonusMax());
			}

			checkOrder(checkResultCallback);

			// The analytics events are sent after the re-run has started, whatever that run's
			// result.
			final AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
			analyticsTracker.logEventWithBundle("on_bonus_active_dialog", new Bundle());
			AnalyticsTracker.getInstance().logBonusDialogAccepted();
		}
	}

	/**
	 * Наличие бригад в настройке в принципе.
	 */
	protected boolean hasAvailableCrews()
	{
		// True only when the settings are ready and hold a non-null, non-empty crews list. The
		// cost-changed check runs only when this is false.
		return SettingsStore.getInstance().isReady() && SettingsStore.getInstance().getCrews() != null && !SettingsStore.getInstance().getCrews().isEmpty();
	}

	/**
	 * Разрешить заказ по наличке.
	 */
	public void chooseCash()
	{
		if (!PaymentManager.getInstance().isCashAllowedNow())
		{
			paymentChoiceMade = true;
			PaymentManager.getInstance().getPaymentOptions().setUseCash();
			checkOrder(checkResultCallback);
		}
		else
		{
			resetCheckFlags();
		}
	}

	/**
	 * Разрешить только безналичный расчет.
	 */
	public void chooseCashless()
	{
		// Switches the order to cashless payment and marks the choice as made, so the cashless
		// dialog does not return on the re-run.
		paymentChoiceMade = true;
		PaymentManager.getInstance().getPaymentOptions().setUseCashless();
		checkOrder(checkResultCallback);
	}

	/**
	 * A separate check of only the departure address. It is not guarded by the resumed state, and
	 * it stores the callback just as checkOrder does.
	 */
	protected void checkDepartureAddress(@NonNull CheckResultCallback resultCallback)
	{
		checkResultCallback = resultCallback;
		boolean isSuccess = true;

		AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddressFromState();

		if ((departureAddress == null || departureAddress.isEmptyAddress()) && !departureAddressDialogShown)
		{
			isSuccess = false;
		}

		// On success every flag is cleared. On failure a dialog with a plain OK button opens, and
		// its listeners clear departureAddressDialogShown after only 100 ms.
		if (isSuccess)
		{
			resetCheckFlags();
		}
		else
		{
			departureAddressDialogShown = true;
			MessageDialog dialog = new MessageDialog.DialogBuilder(this)
					.setTitle(R.string.dialog_alert_title)
					.setMessage(getDepartureRequiredMessage())
					.setButton4(R.string.app_ok, null)
					.setCancelable(false)
					.create(DIALOG_DEPARTURE_ADDRESS_REQUIRED_TAG);
			showCheckDialog(dialog, false, DIALOG_DEPARTURE_ADDRESS_REQUIRED_TAG);
			setDialogListeners(dialog.getDialog(), DIALOG_DEPARTURE_ADDRESS_REQUIRED_TAG, dialog::dismiss);
		}

		resultCallback.onChecksCompleted(isSuccess);
	}

	/**
	 * Departure is checked before destination, so when both are empty the message names the
	 * departure. Newlines are removed from the label before it is inserted. When both addresses
	 * are set, the result is an empty string.
	 */
	@NonNull()
	private String getAddressesErrorMessage()
	{
		final OrderController orderController = OrderController.getInstance();
		AddressBeforeCreating destinationAddress = orderController.getDestinationAddress();
		AddressBeforeCreating departureAddress = orderController.getDepartureAddressFromState();

		String alertTitle = getString(R.string.dialog_auction_addresses_check_error);

		if ((departureAddress == null || departureAddress.isEmptyAddress())) // если отправление задано неправильно
		{
			alertTitle =
					String.format(alertTitle, getString(R.string.departure_address_lable).replaceAll("\n", ""));
		}
		else if (destinationAddress == null || destinationAddress.isEmptyAddress())   // если прибытие задано неправильно
		{
			alertTitle =
					String.format(alertTitle, getString(R.string.arrival_address_lable).replaceAll("\n", ""));
		}
		else
		{
			alertTitle = "";
		}

		return alertTitle;
	}

	/**
	 * Uses the same order as getAddressesErrorMessage, so the address offered for correction
	 * matches the one the message names.
	 */
	@Nullable
	private AddressIndex getInvalidAddressIndex()
	{
		final OrderController orderController = OrderController.getInstance();
		AddressBeforeCreating destinationAddress = orderController.getDestinationAddress();
		AddressBeforeCreating departureAddress = orderController.getDepartureAddressFromState();

		if (departureAddress == null || departureAddress.isEmptyAddress()) // если отправление задано неправильно
		{
			return AddressIndex.DEPARTURE;
		}
		else if (destinationAddress == null || destinationAddress.isEmptyAddress())   // если прибытие задано неправильно
		{
			return AddressIndex.ARRIVAL;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Есть ли ошибки в адресах.
	 */
	private boolean hasRequiredAddressErrors()
	{
		final OrderController orderController = OrderController.getInstance();
		AddressBeforeCreating destinationAddress = orderController.getDestinationAddress();
		AddressBeforeCreating departureAddress = orderController.getDepartureAddressFromState();
		// The address check applies only when the crew type is available. Any missing or empty
		// address then counts as an error.
		return (CrewTypeManager.getInstance().isCrewTypeAvailable() &&
				(destinationAddress == null || destinationAddress.isEmptyAddress() || departureAddress == null || departureAddress.isEmptyAddress()));
	}

	/**
	 * Ошибки в адресе для заказа на аукционе.
	 */
	private boolean hasAuctionAddressErrors()
	{
		final OrderController orderController = OrderController.getInstance();
		AddressBeforeCreating destinationAddress = orderController.getDestinationAddress();
		AddressBeforeCreating departureAddress = orderController.getDepartureAddressFromState();
		// Applies when either form of auction is on. The address rule is the same as in
		// hasRequiredAddressErrors.
		return (isAuctionWithCost() || isAuctionCrewSearch()) &&
				(destinationAddress == null || destinationAddress.isEmptyAddress() || departureAddress == null || departureAddress.isEmptyAddress());
	}

	private void correctOrderAddress(@NonNull OrderController ordercontroller)
	{
		// The index comes from the order controller, unlike the auction and required cases, which
		// use getInvalidAddressIndex.
		AddressIndex index = ordercontroller.getAddressIndexToCorrect();
		onAddressCorrectionRequested(index);
	}

	private void correctAuctionAddress()
	{
		final AddressIndex index = getInvalidAddressIndex();
		onAddressCorrectionRequested(index);
	}

	private void correctRequiredAddress()
	{
		final AddressIndex index = getInvalidAddressIndex();
		onAddressCorrectionRequested(index);
	}

	private void cancelBonusChoice(@NonNull OrderController ordercontroller)
	{
		// The order's guid is cleared before the decline is reported.
		ordercontroller.clearGuid();
		onChecksDeclined();
	}

	private void onOfferNegativeClicked(@NonNull CheckResultCallback resultCallback)
	{
		// Re-runs the checks with the callback captured when the dialog was built.
		// offerDialogShown is still true, so that run goes past the offer step.
		checkOrder(resultCallback);
	}

	/**
	 * Нажатие кнопки оферты, доступной при наличии ссылки.
	 */
	private void onOfferPositiveClicked()
	{
		// The flag is cleared so the offer appears again on the next pass, after the user has
		// viewed the agreement.
		offerDialogShown = false;
		openAgreementOffer();
	}

	/**
	 * Закрытие диалога оферты.
	 */
	private void onOfferCloseClicked()
	{
		offerDialogShown = false;
		onOfferDialogClosed();
	}

	/**
	 * Runs when the cost countdown ends. It clears only the shown flag; the costChangeAccepted
	 * flag stays as it was.
	 */
	private void onCostCountdownFinished()
	{
		costChangedDialogShown = false;
	}

	private void resetAddressErrorFlagOnCancel()
	{
		addressErrorDialogShown = false;
	}

	private void onAddressErrorDialogCancelled(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		// The runnable, the fragment's dismiss, runs at once, but the flag is cleared only 750 ms
		// later. Until then, any checkOrder pass that reaches this check reports false without
		// opening the dialog again.
		new Handler().postDelayed(this::resetAddressErrorFlagOnCancel, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void onAddressErrorDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetAddressErrorFlagOnDismiss, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetAddressErrorFlagOnDismiss()
	{
		addressErrorDialogShown = false;
	}

	private void resetNonStrictAddressFlagOnDismiss()
	{
		nonStrictAddressDialogShown = false;
	}

	private void onNonStrictAddressDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetNonStrictAddressFlagOnDismiss, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetNonStrictAddressFlagOnCancel()
	{
		nonStrictAddressDialogShown = false;
	}

	private void onNonStrictAddressDialogCancelled(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetNonStrictAddressFlagOnCancel, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetBonusFlagOnDismiss()
	{
		bonusDialogShown = false;
	}

	private void onBonusDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetBonusFlagOnDismiss, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetBonusFlagOnCancel()
	{
		bonusDialogShown = false;
	}

	private void onBonusDialogCancelled(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetBonusFlagOnCancel, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetEntranceFlagOnDismiss()
	{
		entranceDialogShown = false;
	}

	private void onEntranceDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetEntranceFlagOnDismiss, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetEntranceFlagOnCancel()
	{
		entranceDialogShown = false;
	}

	private void onEntranceDialogCancelled(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetEntranceFlagOnCancel, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetOutOfRadiusFlagOnDismiss()
	{
		outOfRadiusDialogShown = false;
	}

	private void onOutOfRadiusDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetOutOfRadiusFlagOnDismiss, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetOutOfRadiusFlagOnCancel()
	{
		outOfRadiusDialogShown = false;
	}

	private void onOutOfRadiusDialogCancelled(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetOutOfRadiusFlagOnCancel, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetCashlessFlagOnDismiss()
	{
		cashlessDialogShown = false;
	}

	private void onCashlessDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetCashlessFlagOnDismiss, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetCashlessFlagOnCancel()
	{
		cashlessDialogShown = false;
	}

	private void onCashlessDialogCancelled(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		new Handler().postDelayed(this::resetCashlessFlagOnCancel, 750);
		if (runnable != null)
		{
			runnable.run();
		}
	}

	private void resetCrewsNotFoundFlagOnDismiss()
	{
		crewsNotFoundDialogShown = false;
	}

	/**
	 * Here the runnable runs before the flag reset is scheduled. The same 750 ms window applies.
	 */
	private void onCrewsNotFoundDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}
		new Handler().postDelayed(this::resetCrewsNotFoundFlagOnDismiss, 750);
	}

	private void resetCrewsNotFoundFlagOnCancel()
	{
		crewsNotFoundDialogShown = false;
	}

	private void onCrewsNotFoundDialogCancelled(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}
		new Handler().postDelayed(this::resetCrewsNotFoundFlagOnCancel, 750);
	}

	private void resetPhoneErrorFlagOnDismiss()
	{
		phoneErrorDialogShown = false;
	}

	private void onPhoneErrorDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}
		new Handler().postDelayed(this::resetPhoneErrorFlagOnDismiss, 750);
	}

	private void resetPhoneErrorFlagOnCancel()
	{
		phoneErrorDialogShown = false;
	}

	private void onPhoneErrorDialogCancelled(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}
		new Handler().postDelayed(this::resetPhoneErrorFlagOnCancel, 750);
	}

	private void resetDepartureAddressFlagOnDismiss()
	{
		departureAddressDialogShown = false;
	}

	private void onDepartureAddressDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}
		// The departure-address dialog's flag is cleared after 100 ms instead of the 750 ms used
		// by the other dialogs.
		new Handler().postDelayed(this::resetDepartureAddressFlagOnDismiss, 100);
	}

	private void resetDepartureAddressFlagOnCancel()
	{
		departureAddressDialogShown = false;
	}

	private void onDepartureAddressDialogCancelled(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}
		new Handler().postDelayed(this::resetDepartureAddressFlagOnCancel, 100);
	}

	@Nullable
	private String getCashlessOfferMessage(@Nullable ClientInfo clientInfo)
	{
		// Returns null when there is no client. A legal-entity client gets the entity text. A
		// simple family user, or a family super user with employees, gets the family text.
		// Everyone else gets the individual text. The client name is inserted in each case.
		String alertTitle = null;

		if (clientInfo != null)
		{
			String clientName = clientInfo.getName();

			if (clientInfo.getClientType().equals(ClientInfo.ClientType.ENTITY))
			{
				alertTitle = String.format(getString(R.string.dialog_cashless_offer_entity_msg), clientName);
			}
			else if (clientInfo.isFamilyAccountForSimpleUser() || (clientInfo.isFamilyAccountForSuperUser() && clientInfo.hasEmployees()))
			{
				alertTitle = String.format(getString(R.string.dialog_cashless_offer_family_msg), clientName);
			}
			else
			{
				alertTitle = String.format(getString(R.string.dialog_cashless_offer_individual_msg), clientName);
			}
		}

		return alertTitle;
	}

	@NonNull()
	private String getDepartureRequiredMessage()
	{
		// The departure label is inserted into the strict-address text on a new line.
		return String.format(getString(R.string.dialog_strict_addresses_check_alert),
		                     "\n" + TaxophoneApplication.instance().getString(R.string.departure_address));
	}

	@NonNull()
	private String getNonStrictAddressMessage()
	{
		final OrderController ordercontroller = OrderController.getInstance();
		// The controller's address error text is passed as the format argument of the non-strict
		// message.
		return getString(R.string.dialog_non_strict_addresses_check_alert,
		                 ordercontroller.getAddressError());
	}

	@NonNull()
	private String getStrictAddressMessage()
	{
		final OrderController ordercontroller = OrderController.getInstance();
		// Inserts the order's phone number, on a new line, into the strict-address text.
		return String.format(getString(
				R.string.dialog_strict_addresses_check_alert),
		                     "\n" +
		                     ordercontroller.getPhoneNumber()
		);
	}

	@NonNull()
	private String getTimezoneWarningMessage()
	{
		final OrderController orderController = OrderController.getInstance();
		final UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();

		// With no uncreated order or no stored departure time zone, the warning text is empty and
		// the dialog still opens.
		final String EMPTY_TIMEZONE_DIALOG_WARNING_MESSAGE = "";

		if (uncreatedOrder == null)
		{
			return EMPTY_TIMEZONE_DIALOG_WARNING_MESSAGE;
		}

		final TaxophoneTimeZone departureTimeTimeZone = uncreatedOrder.getDepartureTimezone();

		if (departureTimeTimeZone == null)
		{
			return EMPTY_TIMEZONE_DIALOG_WARNING_MESSAGE;
		}

		final DepartureTimeManager departureTimeManager = DepartureTimeManager.getInstance();

		String timezoneDialogWarningMessage = getString(R.string.timezone_dialog_warning_mgs);
		// Fills in the formatted departure time first and the formatted stored time zone second.
		return String.format(timezoneDialogWarningMessage,
		                     departureTimeManager.formatDepartureText(uncreatedOrder.getDepartureTimeInDateFormat(), true),
		                     departureTimeManager.formatTimeZone(departureTimeTimeZone));
	}

	private void resetCostChangedFlagOnDismiss()
	{
		// Besides the shown flag, a dismiss also ends any running countdown subscription. The
		// cancel path clears only the flag.
		costChangedDialogShown = false;

		if (countdownSubscription != null)
		{
			countdownSubscription.dispose();
			countdownSubscription = null;
		}
	}

	private void onCostChangedDialogDismissed(@Nullable Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}

		new Handler().postDelayed(this::resetCostChangedFlagOnDismiss, 750);
	}

	private void resetCostChangedFlagOnCancel()
	{
		costChangedDialogShown = false;
	}

	private void onCostChangedDialogCancelled(@Nullable Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}

		new Handler().postDelayed(this::resetCostChangedFlagOnCancel, 750);
	}

	private void resetPriorOrderFlagOnDismiss()
	{
		priorOrderDialogShown = false;
	}

	private void onPriorOrderDialogDismissed(@Nullable Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}

		new Handler().postDelayed(this::resetPriorOrderFlagOnDismiss, 750);
	}

	private void resetPriorOrderFlagOnCancel()
	{
		priorOrderDialogShown = false;
	}

	private void onPriorOrderDialogCancelled(@Nullable Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}

		new Handler().postDelayed(this::resetPriorOrderFlagOnCancel, 750);
	}

	private void resetOfferFlagOnCancel()
	{
		offerDialogShown = false;
	}

	private void onOfferDialogCancelled(@Nullable Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}

		new Handler().postDelayed(this::resetOfferFlagOnCancel, 750);
	}

	private void resetNoPaymentsFlagOnDismiss()
	{
		noPaymentsDialogShown = false;
	}

	private void onNoPaymentsDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}

		new Handler().postDelayed(this::resetNoPaymentsFlagOnDismiss, 750);
	}

	private void resetNoPaymentsFlagOnCancel()
	{
		noPaymentsDialogShown = false;
	}

	private void onNoPaymentsDialogCancelled(@Nullable Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}

		new Handler().postDelayed(this::resetNoPaymentsFlagOnCancel, 750);
	}

	private void onTimezoneDialogDismissed(@Nullable final Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}

		new Handler().postDelayed(this::resetTimezoneFlagOnDismiss, 750);
	}

	private void resetTimezoneFlagOnDismiss()
	{
		timezoneDialogShown = false;
	}

	private void onTimezoneDialogCancelled(@Nullable Runnable runnable, DialogInterface dialog)
	{
		if (runnable != null)
		{
			runnable.run();
		}

		new Handler().postDelayed(this::resetTimezoneFlagOnCancel, 750);
	}

	private void resetTimezoneFlagOnCancel()
	{
		timezoneDialogShown = false;
	}

	/**
	 * Может ли заказ быть оформлен через аукцион.
	 */
	private boolean canUseAuction()
	{
		// Because && binds tighter than ||, the client must always allow auctions, and then either
		// the order's auction flag or a crew type that allows auctions is enough. For example, a
		// client that allows auctions, auction off and a null crew type gives false.
		boolean auctionActive = OrderController.getInstance().isAuctionEnabled();
		CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		return clientInfo != null && clientInfo.canUseAuctionOrders() && (auctionActive || crewType != null && crewType.canUseAuctionOrders());
	}

	/**
	 * Заказ на аукционе с заданной стоимостью.
	 */
	protected boolean isAuctionWithCost()
	{
		// Requires the payment-side auction with a positive cost, plus canUseAuction. A cost of 0
		// makes this false.
		boolean orderUseAuction = (PaymentManager.getInstance().isAuction() && PaymentManager.getInstance().getAuctionCost() > 0);

		return orderUseAuction && canUseAuction();
	}

	/**
	 * Unlike canUseAuction, all three must hold: the client allows auctions, the order's auction
	 * is enabled, and the selected crew type allows auctions.
	 */
	protected boolean isAuctionCrewSearch()
	{
		final OrderController orderController = OrderController.getInstance();

		boolean clientUseAuction = false;
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

		if (clientInfo != null && clientInfo.canUseAuctionOrders())
		{
			clientUseAuction = true;
		}

		boolean orderUseAuction = orderController.isAuctionEnabled();

		boolean crewCanUseAuction = false;
		CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
		if (crewType != null && crewType.canUseAuctionOrders())
		{
			crewCanUseAuction = true;
		}

		return clientUseAuction && orderUseAuction && crewCanUseAuction;
	}

	private double calculateAuctionCost()
	{
		// A positive payment auction cost wins. Otherwise, when the order's auction is on, the
		// preliminary cost for the selected crew group is used. In every other case the result is
		// 0, which fails the range check whenever the minimum is positive; for example, a minimum
		// of 50 and a result of 0 give 0 < 50.
		double cost = PaymentManager.getInstance().getAuctionCost();
		if (cost > 0)
		{
			return cost;
		}

		OrderController orderController = OrderController.getInstance();
		if (orderController.isAuctionEnabled())
		{
			OrderPreliminaryInfo preliminaryInfo = orderController.getPreliminaryInfo();
			CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
			if (preliminaryInfo != null && selectedCrewType != null)
			{
				return preliminaryInfo.getCostForCrewGroup(selectedCrewType).getCost();
			}
		}

		return 0;
	}

	/**
	 * Runs 250 ms after checkOrder has reported false for an auction cost outside the crew type's
	 * limits.
	 */
	protected abstract void onAuctionCostOutOfRange();
}
