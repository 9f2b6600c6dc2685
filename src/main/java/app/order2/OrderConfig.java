/*
 * Read-only accessors over the app's customization settings: each static method fetches the
 * CustomizationManager singleton and reads one key, with nothing cached here, so a value changed
 * in the manager shows on the next call. Most return the raw boolean, int or string; a few derive
 * a value by defaulting, clamping, comparing an integer mode against 0, 1 or 2, or inverting a
 * disable flag. The class is abstract and keeps no state, so calls may come in any order.
 */
package app.order2;

import app.config2.CustomizationManager;

public abstract class OrderConfig {

    /**
     * Passed through with no fallback, unlike the day and order limits below, so a 0 or negative
     * setting reaches the caller as is.
     */
    public static int getClientConnectHoursAfterFinish() {
        return CustomizationManager.getInstance().getInt("client_can_connect_to_driver_after_finish_order_hours");
    }

    public static int getPriorOrderDaysLimit() {
        int days = CustomizationManager.getInstance().getInt("prior_order_days_before_limit");
        // 0 is taken as unset and replaced by 30 days; any other value, negatives included, is
        // returned as stored, e.g. 7 gives 7, 0 gives 30, -3 gives -3.
        if (days == 0) {
            return 30;
        }

        return days;
    }

    public static int getMinTimeLimitForPriorOrder() {
        // Clamps at zero: a stored -15 becomes 0, a stored 20 stays 20.
        return Math.max(CustomizationManager.getInstance().getInt("min_time_limit_for_prior_order"), 0);
    }

    public static int getSimultaneousOrders() {
        int simultaneousOrders = CustomizationManager.getInstance().getInt("simultaneous_orders");
        // At least one order is always allowed: 0 or -2 become 1, 3 stays 3; whether simultaneous
        // orders are used at all is the separate use_simultaneous_orders key.
        if (simultaneousOrders < 1) {
            return 1;
        }

        return simultaneousOrders;
    }

    public static String getPresetMinutesForPriorOrder() {
        // No parsing here; the caller gets the string exactly as stored.
        return CustomizationManager.getInstance().getString("preset_minutes_for_prior_order");
    }

    public static boolean isHideAttributesUnlessUseStops() {
        return CustomizationManager.getInstance().getBoolean("hide_attributes_unless_use_stops");
    }

    public static boolean isHideCancelButtonForCrewAtPlace() {
        return CustomizationManager.getInstance().getBoolean("hide_cancel_button_for_crew_at_place");
    }

    public static boolean isAppModeOne() {
        // Only an exact 1 counts; with a stored value other than 0 or 1, both this and
        // isAppModeZero return false.
        return getAppMode() == 1;
    }

    public static boolean isAppModeZero() {
        return getAppMode() == 0;
    }

    public static boolean isDestinationRequired() {
        return CustomizationManager.getInstance().getBoolean("destination_required");
    }

    public static boolean isEntranceFieldTypeTwo() {
        // entrance_field is read as a mode: 0 makes isEntranceFieldEnabled false, while 1 and 2
        // select the two types tested here and just below.
        return CustomizationManager.getInstance().getInt("entrance_field") == 2;
    }

    public static boolean isEntranceFieldTypeOne() {
        return CustomizationManager.getInstance().getInt("entrance_field") == 1;
    }

    public static boolean isEstimateFinal() {
        return CustomizationManager.getInstance().getBoolean("estimate_is_final");
    }

    public static boolean isDisplayTimeOnFeedMarker() {
        return CustomizationManager.getInstance().getBoolean("display_time_on_feed_marker");
    }

    public static boolean isNotifyNoCarsFound() {
        return CustomizationManager.getInstance()
                .getBoolean("notify_no_cars_found_in_current_crew_group");
    }

    public static boolean isPriorOrderNotGuaranteed() {
        // The key text is spelled differently from the method name; editing the string would read
        // a different setting.
        return CustomizationManager.getInstance().getBoolean("prior_order_not_guaranted");
    }

    public static boolean isPrevDisplayEnabled() {
        return CustomizationManager.getInstance().getBoolean("enable_prev_display");
    }

    public static boolean isUseClientFeedbackAttributes() {
        return CustomizationManager.getInstance().getBoolean("use_client_feedback_attributes");
    }

    public static boolean isUseClientFeedbackPhotos() {
        return CustomizationManager.getInstance().getBoolean("use_client_feedback_photos");
    }

    public static boolean isNotifySourceAddressNotRecognized() {
        return CustomizationManager.getInstance()
                .getBoolean("notify_source_address_not_recognized");
    }

    public static boolean isNegativeFeedbackCommentRequired() {
        return CustomizationManager.getInstance()
                .getBoolean("negative_feedback_comment_required");
    }

    public static boolean isTripCostOnCompletionShown() {
        // Inverted: the stored key disables the cost, so true in storage means false here and an
        // unset false means shown.
        return !CustomizationManager.getInstance()
                .getBoolean("disable_trip_cost_on_completion_screen");
    }

    public static boolean isHideTravelTimeForCalcOrderCost() {
        return CustomizationManager.getInstance()
                .getBoolean("hide_travel_time_for_calc_order_cost");
    }

    public static boolean isSyncOrdersFromTm() {
        return CustomizationManager.getInstance()
                .getBoolean("sync_orders_from_tm");
    }

    public static int getAuctionTariffChoiceType() {
        // Raw int with no default or range check applied.
        return CustomizationManager.getInstance()
                .getInt("auction_tariff_choice_type");
    }

    public static boolean isUseFlightNumber() {
        return CustomizationManager.getInstance()
                .getBoolean("use_flight_number");
    }

    public static boolean isDisplayChooseCrewOnMainScreen() {
        return CustomizationManager.getInstance()
                .getBoolean("display_choose_crew_on_main_screen");
    }

    public static boolean isUseForcedCostRequestBeforeCreatingOrder() {
        return CustomizationManager.getInstance()
                .getBoolean("use_forced_cost_request_before_creating_order");
    }

    public static boolean isUseClientFinishedOrderState() {
        return CustomizationManager.getInstance()
                .getBoolean("use_client_finished_order_state");
    }

    public static boolean isUseHourMinuteFormatForCashless() {
        return CustomizationManager.getInstance()
                .getBoolean("use_hourminute_format_for_cashless");
    }

    public static boolean isCanDisableCallback() {
        return CustomizationManager.getInstance().getBoolean("can_disable_callback");
    }

    public static boolean isUseMilesAndFeet() {
        // Read independently of getDistanceFormat; neither key overrides the other in this class.
        return CustomizationManager.getInstance().getBoolean("use_miles_and_feet");
    }

    public static boolean isCanDisableSms() {
        return CustomizationManager.getInstance().getBoolean("can_disable_sms");
    }

    public static boolean isShareOrderButtonEnabled() {
        return CustomizationManager.getInstance().getBoolean("enable_share_order_button");
    }

    public static boolean isUseFlat() {
        return CustomizationManager.getInstance().getBoolean("use_flat");
    }

    public static boolean isUseCarSearchAccelerationDialog() {
        return CustomizationManager.getInstance().getBoolean("use_car_search_acceleration_dialog");
    }

    public static boolean isUseOrderComment() {
        return CustomizationManager.getInstance().getBoolean("use_order_comment");
    }

    public static boolean isUseConnectClientAndDriver() {
        return CustomizationManager.getInstance().getBoolean("use_connect_client_and_driver");
    }

    public static boolean isUseDestination() {
        return CustomizationManager.getInstance().getBoolean("use_destination");
    }

    public static boolean isEntranceFieldEnabled() {
        // Any non-zero mode enables the field: a stored 3 makes this true while both
        // isEntranceFieldTypeOne and isEntranceFieldTypeTwo return false.
        return CustomizationManager.getInstance().getInt("entrance_field") != 0;
    }

    public static boolean isUseSimultaneousOrders() {
        return CustomizationManager.getInstance().getBoolean("use_simultaneous_orders");
    }

    public static boolean isUsePriorOrders() {
        return CustomizationManager.getInstance().getBoolean("use_prior_orders");
    }

    public static boolean isUseCalcOrderCost() {
        return CustomizationManager.getInstance().getBoolean("use_calc_order_cost");
    }

    public static boolean isUseStops() {
        return CustomizationManager.getInstance().getBoolean("use_stops");
    }

    public static boolean isDisplayRoundTripButton() {
        return CustomizationManager.getInstance().getBoolean("display_round_trip_button");
    }

    public static boolean isUseUpdateOrder() {
        return CustomizationManager.getInstance().getBoolean("use_update_order");
    }

    public static boolean isOrderFriendDisabled() {
        return CustomizationManager.getInstance().getBoolean("disable_order_friend");
    }

    public static boolean isDisplayMinCostFromTm() {
        return CustomizationManager.getInstance().getBoolean("display_min_cost_from_tm");
    }

    public static boolean isAllowEmptyRequiredAddresses() {
        // The three allow checks here read separate keys, so empty required, unrecognized optional
        // and unrecognized required addresses are each switched on their own.
        return CustomizationManager.getInstance().getBoolean("allow_empty_required_addresses");
    }

    public static boolean isAllowUnrecognizedOptionalAddresses() {
        return CustomizationManager.getInstance().getBoolean("allow_unrecognized_optional_addresses");
    }

    public static boolean isAllowUnrecognizedRequiredAddresses() {
        return CustomizationManager.getInstance().getBoolean("allow_unrecognized_required_addresses");
    }

    /**
     * Возвращает таймаут отображения диалогового окна об ускорении поиска машины.
     */
    public static int getCarSearchAccelerationDialogTimeout() {
        // Passed through with no default or clamping, unlike the prior order limits above.
        return CustomizationManager.getInstance().getInt("car_search_acceleration_dialog_timeout");
    }

    /**
     * Возвращает режим работы приложения (0 или 1).
     */
    private static int getAppMode() {
        // Shared by isAppModeOne and isAppModeZero so both compare against the same key.
        return CustomizationManager.getInstance().getInt("app_mode");
    }

    public static int getClientFeedbackTimeLimit() {
        // Raw int without fallback, so 0 or a negative reaches the caller unchanged.
        return CustomizationManager.getInstance().getInt("client_feedback_time_limit");
    }

    public static String getAttributesIds() {
        // Returned as one unparsed string; no splitting into ids is done here.
        return CustomizationManager.getInstance().getString("attributes_ids");
    }

    public static String getDistanceFormat() {
        return CustomizationManager.getInstance().getString("distance_format");
    }
}
