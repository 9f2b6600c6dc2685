package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import appstate.PaymentManager;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.AppLogger;

import app.client.ClientInfoRepository;

import crewtypes.CrewTypeManager;

import app.order.OrderController;

public class PaymentUtils {
    /**
     * Matches only formats that start with a printf precision, for example "%.2f", which yields 2.
     */
    private static final Pattern precisionPattern = Pattern.compile("^%\\.(\\d+)f");
    /**
     * The greedy ".*" means that in "%.12f" the group captures only "2", so this method never
     * returns more than 9.
     */
    private static final Pattern decimalPattern = Pattern.compile(".*(\\d+)f.*");

    public static String formatTime(double time) {
        // Negative times are clamped to 0 and fractions are truncated. For example, 125.7 minutes
        // becomes 2 hours 5 minutes.
        int iTime = (int) ((time >= 0) ? time : 0); // Время в минутах
        int hours = iTime / 60;
        int minutes = iTime % 60;

        if (hours > 0) {
            return String.format(TaxophoneApplication.instance().getString(R.string.time_format_time_hours_minutes_abbr), hours, minutes);
        } else {
            return String.format(TaxophoneApplication.instance().getString(R.string.time_format_time_minutes_abbr), minutes);
        }
    }

    public static int parsePrecision(String format) {
        // Get decimal places using regex
        if ((format != null) && !format.isEmpty()) {
            Matcher matcher = precisionPattern.matcher(format);
            if (matcher.matches() && matcher.groupCount() == 1) {
                try {
                    String s = matcher.group(1);
                    if ((s != null) && !s.isEmpty()) {
                        return Integer.parseInt(s);
                    }
                } catch (Exception e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return 0;
    }

    /**
     * Получить минимальную сумму, на которую следует округлять значения при оплате бонусами
     * @return минимальная сумма, на которую следует округлять значения при оплате бонусами
     */
    private static double getBonusRounding() {
        @Nullable ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        // Without a current client, the rounding step defaults to 1.0.
        return (info != null) ? info.getBonusSumRounding() : 1.0;
    }

    /**
     * Округление ограничения на потраченный бонус для стоимости заказа с учетом заданного ограничения
     * @param bonus_limit ограничение на потраченный бонус
     * @return Округленная стоимость заказа (с учетом заданного ограничения)
     */
    private static double roundCostLimit(double bonus_limit) {
        // Caps at the order cost, then rounds down to a multiple of the rounding step. For
        // example, min(437, 500) = 437 with step 50 gives 400.
        double retValue = Math.min(getOrderCost(), bonus_limit);
        double rounding = getBonusRounding();
        // A step of 0 or less skips rounding, which also avoids taking a remainder by zero.
        if (rounding > 0) {
            retValue = retValue - retValue % rounding;
        }

        return retValue;
    }

    /**
     * Округление ограничения на потраченный бонус для заданной суммы с учетом ограничения
     * @param amount указанная сумма
     * @return Округленная заданная сумма (с учетом ограничения)
     */
    private static double roundAmountLimit(double bonus_limit, double amount) {
        // The amount counts only while the order controller reports online; offline it becomes 0,
        // so the result rounds to 0.
        double retValue = Math.min(getAmountIfOrdered(amount), bonus_limit);
        double rounding = getBonusRounding();
        if (rounding > 0) {
            retValue = retValue - retValue % rounding;
        }

        return retValue;
    }

    /**
     * Получить стоимость заказа
     */
    private static double getOrderCost() {
        double cost = 0;
        // Offline, the cost is 0 regardless of the preliminary info.
        if (OrderController.getInstance().isOnlineMode()) {
            @Nullable OrderPreliminaryInfo info = OrderController.getInstance().getPreliminaryInfo();
            @Nullable CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();

            if (info != null && type != null) {
                OrderPreliminaryInfo.Cost crewCost = info.getCostForCrewGroup(type);
                cost = crewCost.getCost();
            }
        }
        return cost;
    }

    private static double getAmountIfOrdered(double amount) {
        double retValue = 0;
        if (OrderController.getInstance().isOnlineMode()) {
            retValue = amount;
        }
        return retValue;
    }

    /**
     * Применение ограничения на потраченный на заказ бонус с учетом минимального бонуса, на который надо округлять
     * @param bonus_limit ограничение на потраченный бонус
     * @return обработанное значение ограничения на потраченный бонус
    */
    public static double applyBonusLimit(double bonus_limit, double cost) {
        double retValue = bonus_limit;
        @Nullable ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // Rounding applies only when the step is above 1; otherwise the limit is returned
        // unchanged.
        if (info != null && options != null && info.getBonusSumRounding() > 1) {
            // The cost argument is passed in as the limit, so the result is the minimum of the
            // order cost, the given cost and bonus_limit, rounded down.
            retValue = Math.min(roundCostLimit(cost), bonus_limit);
        }

        return retValue;
    }

    /**
     * Применение ограничения на потраченный на заказ бонус с учетом минимального бонуса, на который надо округлять, для заданной стоимости
     * @param amount заданная стоимость
     * @param bonus_limit ограничение на потраченный бонус
     * @return обработанное значение ограничения
     */
    public static double applyBonusLimitWithCost(double amount, double bonus_limit, double cost) {
        double retValue = amount;
        @Nullable ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (info != null && options != null && info.getBonusSumRounding() > 1) {
            // The arguments go to roundAmountLimit as bonus_limit and amount. The result is
            // min(cost, bonus_limit), rounded, then capped by amount.
            retValue =  Math.min(roundAmountLimit(bonus_limit, cost), amount);
        }

        return retValue;
    }

    public static String getUserAgent(Context context) {
        try {
            // Creating a WebView can throw, for example when no WebView provider is available, so
            // any Throwable falls back to the fixed string below.
            WebView webView = new WebView(context);
            WebSettings webSettings = webView.getSettings();
            return webSettings.getUserAgentString();
        } catch (Throwable e) {
            AppLogger.getInstance().logException(e);
        }

        return "Mozilla/5.0 (Linux; Android 13; sdk_gphone_x86_64 Build/TE1A.220922.031; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/103.0.5060.71 Mobile Safari/537.36";
    }

    /**
     * Получить количество знаков после запятой при указании суммы в дробном виде
     */
    public int getDecimalPlaces() {
        String format = PaymentManager.getInstance().getFloatFormat();
        //Выцепить количество знаков после запятой
        Matcher decimalMatcher = decimalPattern.matcher(format);
        if (decimalMatcher.find() && decimalMatcher.groupCount() > 0) {
            String dec = decimalMatcher.group(1);
            if (dec != null) {
                try {
                    int decimals = Integer.parseInt(dec);
                    // Zero decimals falls through to the shared 0 result.
                    if (decimals > 0) {
                        return decimals;
                    }
                } catch (NumberFormatException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return 0;
    }
}
