/*
 * Forwards user-interface and order events to app.analytics4.AnalyticsEvents, mostly one call per
 * method. Some methods first read current state from the order, crew-type, city, payment and
 * promotion singletons. They flatten that state into plain strings, int flags and sums before
 * forwarding, so the receiving side needs none of these models. Missing models become "" or 0
 * rather than being skipped, except where a method returns early. initYandexMetrica decides
 * whether AnalyticsInit is activated at all, from group options or a build resource.
 */
package app.analytics3;

import app.analytics4.AnalyticsInit;

import appstate.PaymentManager;

import android.app.Activity;
import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.core.models.Translatable;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import app.garlavex.GarlaVexManager;

import app.promotion.PromotionRepository;

import crewtypes.CrewTypeManager;

import requirements.RequirementsRepository;

import app.order.OrderController;

import app.search2.AddressSearchManager;

import java.util.List;

/**
 * Only static forwarding methods; the class is abstract and holds no state of its own.
 */
@SuppressWarnings({"ConstantConditions", "unused", "UnusedParameters"})
public abstract class AnalyticsEvents
{
	public static void logMenuGuideOpen()
	{
		app.analytics4.AnalyticsEvents.logMenuGuideOpen();
	}

	public static void logMenuHistoryOpen()
	{
		app.analytics4.AnalyticsEvents.logMenuHistoryOpen();
	}

	public static void logMenuLanguageSelectionOpen()
	{
		app.analytics4.AnalyticsEvents.logMenuLanguageSelectionOpen();
	}

	public static void logMenuNewsOpen()
	{
		app.analytics4.AnalyticsEvents.logMenuNewsOpen();
	}

	public static void logMenuMyReferralCodeOpen()
	{
		app.analytics4.AnalyticsEvents.logMenuMyReferralCodeOpen();
	}

	public static void logMenuTariffsOpen()
	{
		app.analytics4.AnalyticsEvents.logMenuTariffsOpen();
	}


	public static void logBonusActiveDialog()
	{
		app.analytics4.AnalyticsEvents.logBonusActiveDialog();
	}

	public static void logBonusActiveMain()
	{
		app.analytics4.AnalyticsEvents.logBonusActiveMain();
	}

	public static void logBonusActivePayments()
	{
		app.analytics4.AnalyticsEvents.logBonusActivePayments();
	}

	public static void logOpenBonusMain()
	{
		app.analytics4.AnalyticsEvents.logOpenBonusMain();
	}


	// Статус заказа
	public static void logOrderAborted()
	{
		app.analytics4.AnalyticsEvents.logOrderAborted();
	}

	// Reports the cancellation with the active order's state, or "new" when no order is active.
	public static void logOrderStatus()
	{
		CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();

		app.analytics4.AnalyticsEvents.logOrderCanceled(activeOrder != null ? activeOrder.getState() : "new");
	}

	// Создание заказа
	public static void logOrderDraft()
	{
		UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

		if (uncreatedOrder == null)
		{
			return;
		}


		int routePointCount = uncreatedOrder.getAddressesCount();

		CrewType selectedCrewType = CrewTypeManager.getInstance().getCrewType();

		// Requirements are looked up only when a crew type is selected; with none, the count sent
		// below is 0.
		List selectedRequirements = selectedCrewType != null ?
				RequirementsRepository.getInstance().getRequirementsFor(selectedCrewType, true, false) : null;

		// The first flag is 1 for a non-prior order. The crew flag counts only a real selection,
		// not a FakeCrewType. Example: a non-prior order with 3 addresses, a selected crew with 2
		// requirements and an empty comment sends 1, 3, 2, 1, 0 for the first five values.
		app.analytics4.AnalyticsEvents.logOrderCreate(
				!uncreatedOrder.isPrior() ? 1 : 0,
				routePointCount,
				selectedRequirements != null ? selectedRequirements.size() : 0,
				selectedCrewType != null && !(selectedCrewType instanceof FakeCrewType) ? 1 : 0,
				!TextUtils.isEmpty(uncreatedOrder.getComment()) ? 1 : 0,
				PromotionRepository.getInstance().isPromoAllowed() ? 1 : 0,
				PromotionRepository.getInstance().getSelectedPromoCode(),
				isCashlessAvailable() ? 1 : 0,
				PromotionRepository.getInstance().getReferralRaw());
	}

	public static void logOrderRouteClicked()
	{
		app.analytics4.AnalyticsEvents.logOrderRouteClicked();
	}

	// Sends the payment breakdown as the "order starred" event, with distributeSums passed through
	// unchanged. A missing VTM, city or crew becomes "".
	public static void logPaymentSummary(int distributeSums)
	{
		VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
		String selectedVtmName = selectedVtm != null ? selectedVtm.getTitle() : "";

		CityInfo selectedCity = GarlaVexManager.getInstance().findSelectedCity();
		String selectedCityName = selectedCity != null ? selectedCity.getName() : "";

		Translatable selectedCrew = CrewTypeManager.getInstance().getCrewType();
		String selectedCrewName = selectedCrew != null ? selectedCrew.getName() : "";

		boolean useCashless = PaymentManager.getInstance().getPaymentOptions().useCashless();
		boolean useBonus = PaymentManager.getInstance().getPaymentOptions().useBonus();
		boolean useCard = PaymentManager.getInstance().getPaymentOptions().useCard();

		double orderSumWithCardDiscount = PaymentManager.getInstance().getPaymentOptions().getCardSum();
		double orderSumWithBonusDiscount = PaymentManager.getInstance().getPaymentOptions().getBonusSum();

		double orderSumInCash = PaymentManager.getInstance().getPaymentOptions().getCashSum();
		double orderSumInCashless = PaymentManager.getInstance().getPaymentOptions().getCashlessSum();

		app.analytics4.AnalyticsEvents.logOrderStarred(
				selectedVtmName,
				orderSumWithCardDiscount,
				orderSumWithBonusDiscount,
				orderSumInCash,
				useCashless && orderSumInCashless > 0,
				orderSumInCashless,
				selectedCityName,
				useBonus,
				useCard,
				selectedCrewName,
				distributeSums);
	}

	// The "finished" state is dropped here, so it reaches logOrderStateChanged only through
	// logOrderFinished.
	public static void logOrderStateChange()
	{
		CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
		String orderState = activeOrder != null ? activeOrder.getState() : "new";

		if ("finished".equals(orderState))
		{
			return;
		}

		app.analytics4.AnalyticsEvents.logOrderStateChanged(orderState);
	}

	public static void logOrderFinished()
	{
		app.analytics4.AnalyticsEvents.logOrderStateChanged("finished");
	}

	// Reuses the state-change event with a fixed "pay_type_defined" state rather than a separate
	// event.
	public static void logPayTypeDefined()
	{
		app.analytics4.AnalyticsEvents.logOrderStateChanged("pay_type_defined");
	}


	public static void logPartnerFrameOpened(int partnerOrderNumber)
	{
		app.analytics4.AnalyticsEvents.logPartnerFrameOpened(partnerOrderNumber);
	}

	// Logs the partner order completion only for users with a non-empty referral code; the code
	// itself is sent as the last value.
	public static void logPaymentDetails()
	{
		String referralCode = PromotionRepository.getInstance().getReferralCode();
		if (TextUtils.isEmpty(referralCode))
		{
			return;
		}

		VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
		String selectedVtmName = selectedVtm != null ? selectedVtm.getTitle() : "";

		CityInfo selectedCity = GarlaVexManager.getInstance().findSelectedCity();
		String selectedCityName = selectedCity != null ? selectedCity.getName() : "";

		Translatable selectedCrew = CrewTypeManager.getInstance().getCrewType();
		String selectedCrewName = selectedCrew != null ? selectedCrew.getName() : "";

		boolean useCashless = PaymentManager.getInstance().getPaymentOptions().useCashless();
		boolean useBonus = PaymentManager.getInstance().getPaymentOptions().useBonus();
		boolean useCard = PaymentManager.getInstance().getPaymentOptions().useCard();

		double orderSumWithCardDiscount = PaymentManager.getInstance().getPaymentOptions().getCardSum();
		double orderSumWithBonusDiscount = PaymentManager.getInstance().getPaymentOptions().getBonusSum();

		double orderSumInCash = PaymentManager.getInstance().getPaymentOptions().getCashSum();
		double orderSumInCashless = PaymentManager.getInstance().getPaymentOptions().getCashlessSum();

		app.analytics4.AnalyticsEvents.logPartnerOrderFinished(
				selectedVtmName,
				orderSumWithCardDiscount,
				orderSumWithBonusDiscount,
				orderSumInCash,
				useCashless,
				orderSumInCashless,
				selectedCityName,
				useBonus,
				useCard,
				selectedCrewName,
				referralCode);
	}

	public static void logPartnerScreenOpened(int screenId)
	{
		app.analytics4.AnalyticsEvents.logPartnerScreenOpened(screenId);
	}

	public static void logPartnerSiteOpened(int linkId/*номер ссылки*/)
	{
		app.analytics4.AnalyticsEvents.logPartnerSiteOpened(linkId);
	}

	// Same data as logPaymentSummary, without the distribute value and with the unfiltered
	// cashless flag.
	public static void logPaymentSummaryShort()
	{
		VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
		String selectedVtmName = selectedVtm != null ? selectedVtm.getTitle() : "";

		CityInfo selectedCity = GarlaVexManager.getInstance().findSelectedCity();
		String selectedCityName = selectedCity != null ? selectedCity.getName() : "";

		Translatable selectedCrew = CrewTypeManager.getInstance().getCrewType();
		String selectedCrewName = selectedCrew != null ? selectedCrew.getName() : "";

		boolean useCashless = PaymentManager.getInstance().getPaymentOptions().useCashless();
		boolean useBonus = PaymentManager.getInstance().getPaymentOptions().useBonus();
		boolean useCard = PaymentManager.getInstance().getPaymentOptions().useCard();

		double orderSumWithCardDiscount = PaymentManager.getInstance().getPaymentOptions().getCardSum();
		double orderSumWithBonusDiscount = PaymentManager.getInstance().getPaymentOptions().getBonusSum();

		double orderSumInCash = PaymentManager.getInstance().getPaymentOptions().getCashSum();
		double orderSumInCashless = PaymentManager.getInstance().getPaymentOptions().getCashlessSum();

		app.analytics4.AnalyticsEvents.logPaymentCompletion(
				selectedVtmName,
				orderSumWithCardDiscount,
				orderSumWithBonusDiscount,
				orderSumInCash,
				useCashless,
				orderSumInCashless,
				selectedCityName,
				useBonus,
				useCard,
				selectedCrewName);
	}

	public static void logPaymentConfirmationClicked()
	{
		app.analytics4.AnalyticsEvents.logPaymentConfirmationClicked();
	}

	public static void logPaymentDistributeShow()
	{
		app.analytics4.AnalyticsEvents.logPaymentDistributeShow();
	}

	// The second value is true when the order list holds at least one order; a null list counts as
	// empty.
	public static void logCrewListAvailability(boolean orderAvailableInCash)
	{
		List orders = OrderController.getInstance().getOrders();
		app.analytics4.AnalyticsEvents.logPaymentMethodChanged(
				orderAvailableInCash,
				orders != null && !orders.isEmpty());
	}

	public static void logAccelerateOrderClicked()
	{
		app.analytics4.AnalyticsEvents.logAccelerateOrderClicked();
	}

	public static void logPaymentMethodShow()
	{
		app.analytics4.AnalyticsEvents.logPaymentMethodShow();
	}

	// Activation happens when either the group options enable it or the build resource flag is
	// true. It is skipped only when both are false.
	public static void initYandexMetrica()
	{
		boolean activeInBuild = TaxophoneApplication.instance().getResources().getBoolean(R.bool.yandex_metrica_active);
		if (isYandexMetricaEnabled() || activeInBuild)
		{
			AnalyticsInit.activate();
		}
	}

	public static void logPreScreenFavoriteClicked()
	{
		app.analytics4.AnalyticsEvents.logPreScreenFavoriteClicked();
	}

	public static void logAddDriverToBlackList()
	{
		app.analytics4.AnalyticsEvents.logAddDriverToBlackList();
	}

	public static void logPreScreenWhereClicked()
	{
		app.analytics4.AnalyticsEvents.logPreScreenWhereClicked();
	}

	public static void logAddDriverToFavoriteList()
	{
		app.analytics4.AnalyticsEvents.logAddDriverToFavoriteList();
	}

	public static void logRateAppDialog(final String crewType)
	{
		app.analytics4.AnalyticsEvents.logRateAppDialog(crewType);
	}

	public static void logAddFavoriteAddress()
	{
		app.analytics4.AnalyticsEvents.logAddFavoriteAddress();
	}

	public static void logMyReferralCodeShow()
	{
		app.analytics4.AnalyticsEvents.logMyReferralCodeShow();
	}

	public static void logAddStopClicked()
	{
		app.analytics4.AnalyticsEvents.logAddStopClicked();
	}

	public static void logShareReferralCode(final String code)
	{
		app.analytics4.AnalyticsEvents.logShareReferralCode(code);
	}

	public static void logAddressSearchMapOpen()
	{
		app.analytics4.AnalyticsEvents.logAddressSearchMapOpen();
	}

	public static void reportAppOpen(Activity activity)
	{
		app.analytics4.AnalyticsEvents.reportAppOpen(activity);
	}

	public static void logArrivalMarkerClicked()
	{
		app.analytics4.AnalyticsEvents.logArrivalMarkerClicked();
	}

	public static void logRequirementsChanged()
	{
		app.analytics4.AnalyticsEvents.logRequirementsChanged();
	}

	// With no group info at all this returns true, so activation then proceeds whatever the build
	// flag says. Missing options give false.
	private static boolean isYandexMetricaEnabled()
	{
		GarlaVexInfo garlaVexInfo = GarlaVexManager.getInstance().getGroupInfo();

		if (garlaVexInfo == null)
		{
			return true;
		}

		GarlaVexInfo.Options options = garlaVexInfo.getOptions();

		return options != null && options.isUseYandexMetric();
	}

	// Expects an uncreated order to be present, since it is used without a null check. Returns
	// without logging when there is no destination address.
	public static void logDestinationAddress()
	{
		UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();

		AddressBeforeCreating address = order.getDestinationAddress();
		if (address == null)
		{
			return;
		}

		String obtainedFrom = address.getObtainedFrom();

		// The geo provider name is used only for addresses that carry coordinates; otherwise the
		// source is "unrecognized".
		app.analytics4.AnalyticsEvents.logAddressDestination(address.withCoordinates() ?
						getGeoSourceName() :
						"unrecognized",
				obtainedFrom);
	}

	public static void logClientIsComingClicked()
	{
		app.analytics4.AnalyticsEvents.logClientIsComingClicked();
	}

	// Same rule as the destination address, plus whether an entrance number was filled in.
	public static void logDepartureAddress()
	{
		UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();

		AddressBeforeCreating departureAddress = order.getDepartureAddress();
		if (departureAddress == null)
		{
			return;
		}

		String obtainedFrom = departureAddress.getObtainedFrom();
		boolean entranceSet = !TextUtils.isEmpty(departureAddress.getEntranceNumber());

		app.analytics4.AnalyticsEvents.logAddressSource(departureAddress.withCoordinates() ?
						getGeoSourceName()
						:
						"unrecognized",
				obtainedFrom,
				entranceSet);
	}

	public static void logCrewAutoselect()
	{
		app.analytics4.AnalyticsEvents.logCrewAutoselect();
	}

	public static void logSetCrewClicked(final String autoSelectMode)
	{
		app.analytics4.AnalyticsEvents.logSetCrewClicked(autoSelectMode);
	}

	public static void logCrewGroupOpened()
	{
		app.analytics4.AnalyticsEvents.logCrewGroupOpened();
	}

	// Sets a user attribute through AnalyticsInit instead of logging an event.
	public static void logYandexEvent(String key, String value)
	{
		AnalyticsInit.setUserAttribute(key, value);
	}

	// Nothing is logged when no crew type is selected.
	public static void logCrewType(boolean providerCrewSelected)
	{
		Translatable selectedCrew = CrewTypeManager.getInstance().getCrewType();
		if (selectedCrew != null)
		{
			app.analytics4.AnalyticsEvents.logCrewGroupSelected(providerCrewSelected, selectedCrew.getName());
		}
	}

	// Sent as the app start event with the selected VTM title and city name, each "" when missing.
	public static void logOrderLocation()
	{
		VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
		String selectedVtmName = selectedVtm != null ? selectedVtm.getTitle() : "";

		CityInfo selectedCity = GarlaVexManager.getInstance().findSelectedCity();
		String selectedCityName = selectedCity != null ? selectedCity.getName() : "";

		app.analytics4.AnalyticsEvents.logAppStart(selectedVtmName, selectedCityName);
	}

	public static void logCrewSelect()
	{
		app.analytics4.AnalyticsEvents.logCrewSelect();
	}

	public static void logStopMarkerClicked()
	{
		app.analytics4.AnalyticsEvents.logStopMarkerClicked();
	}

	public static void logCrewSelectInList()
	{
		app.analytics4.AnalyticsEvents.logCrewSelectInList();
	}

	public static void logStopAddAddressClicked()
	{
		app.analytics4.AnalyticsEvents.logStopAddAddressClicked();
	}

	public static void logDeleteStopClicked()
	{
		app.analytics4.AnalyticsEvents.logDeleteStopClicked();
	}

	public static void logStopDoneClicked()
	{
		app.analytics4.AnalyticsEvents.logStopDoneClicked();
	}

	public static void logDepartureMarkerClicked()
	{
		app.analytics4.AnalyticsEvents.logDepartureMarkerClicked();
	}

	public static void logStopScreenEntered()
	{
		app.analytics4.AnalyticsEvents.logStopScreenEntered();
	}

	public static void logDiscountShow()
	{
		app.analytics4.AnalyticsEvents.logDiscountShow();
	}

	public static void logStopAddressMoved()
	{
		app.analytics4.AnalyticsEvents.logStopAddressMoved();
	}

	public static void logException(Throwable th)
	{
		app.analytics4.AnalyticsEvents.logAppError(th);
	}

	public static void logStopRemoveClicked()
	{
		app.analytics4.AnalyticsEvents.logStopRemoveClicked();
	}

	public static void logFavoriteAddressClicked()
	{
		app.analytics4.AnalyticsEvents.logFavoriteAddressClicked();
	}

	// Logs only when the uncreated order has more than two addresses. For example, 3 addresses log
	// the event and 2 do not.
	public static void logMultiStopOrder()
	{
		UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();

		if (order == null)
		{
			return;
		}

		if (order.getAddressesCount() > 2)
		{
			app.analytics4.AnalyticsEvents.logStopsChanged();
		}
	}


	// Maps the current geo provider to the label used in address events; providers not listed here
	// get "unrecognized".
	private static String getGeoSourceName()
	{
		String sourceName;
		switch (AddressSearchManager.getInstance().getGeoProvider())
		{
			case LOCAL:
				sourceName = "local_db";
				break;
			case YANDEX:
				sourceName = "yandex";
				break;
			case TM_GEO_SERVICE:
				sourceName = "tmgeoservice";
				break;
			case GOOGLE:
				sourceName = "google";
				break;
			case DOUBLE_GIS:
				sourceName = "2gis";
				break;
			case TAXI_MASTER:
				sourceName = "tm";
				break;

			default:
				sourceName = "unrecognized";
				break;
		}


		return sourceName;
	}

	public static void logTimeChanged()
	{
		app.analytics4.AnalyticsEvents.logTimeChanged();
	}

	// Derived from promotion settings, with referral allowed and promotion enabled, not from
	// payment options.
	private static boolean isCashlessAvailable()
	{
		PromotionRepository promotionRepository = PromotionRepository.getInstance();

		return promotionRepository.isReferralAllowed() && promotionRepository.isEnabled();
	}

	public static void logMenuAboutCompanyOpen()
	{
		app.analytics4.AnalyticsEvents.logMenuAboutCompanyOpen();
	}

	public static void logMenuBalanceInfoOpen()
	{
		app.analytics4.AnalyticsEvents.logMenuBalanceInfoOpen();
	}

	public static void logMenuCityVtmSelectionOpen()
	{
		app.analytics4.AnalyticsEvents.logMenuCityVtmSelectionOpen();
	}

	public static void logMenuFavoriteOpen()
	{
		app.analytics4.AnalyticsEvents.logMenuFavoriteOpen();
	}
}
