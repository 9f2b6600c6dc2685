/*
 * Reads payment settings from CustomizationManager by key on every call and keeps nothing itself.
 * Most methods hand a flag or string straight through, while the commission texts and the currency
 * and float formats add defaults and formatting. getCommissionText joins the percent text and the
 * fixed-fee text, each of which is empty when its value isn't positive.
 */
package payment;


import android.text.TextUtils;

import app.config2.CustomizationManager;

import java.text.DecimalFormat;

public abstract class PaymentSettings {

    public static boolean isShowBonusBalanceHint() {
        return CustomizationManager.getInstance().getBoolean("show_bonus_balance_hint");
    }

    public static boolean isPaymentMethodHidden() {
        return CustomizationManager.getInstance().getBoolean("hide_payment_method");
    }

    public static boolean isSberpayConfirmationRequired() {
        return CustomizationManager.getInstance().getBoolean("sberpay_payment_requires_confirmation");
    }

    /**
     * Read straight from customization; PaymentRules and PaymentSelectionCache ask PaymentManager
     * for this flag instead.
     */
    public static boolean isPaymentAgreementRequired() {
        return CustomizationManager.getInstance().getBoolean("payment_use_agreement");
    }

    /**
     * True when payment_system holds any non-empty string; getPaymentSystem returns the value
     * itself.
     */
    public static boolean hasPaymentSystem() {
        return !TextUtils.isEmpty(CustomizationManager.getInstance().getString("payment_system"));
    }

    public static boolean isQrPaymentUsed() {
        return CustomizationManager.getInstance().getBoolean("use_qr_payment");
    }

    public static boolean isGpayEnabled() {
        return CustomizationManager.getInstance().getBoolean("gpay_enable");
    }

    public static boolean isSberpayEnabled() {
        return CustomizationManager.getInstance().getBoolean("sberpay_enable");
    }

    public static boolean canChangeBonusSumAtFinishOrder() {
        return CustomizationManager.getInstance().getBoolean("can_change_bonus_sum_at_finish_order");
    }

    public static boolean canChangePaymentType() {
        return CustomizationManager.getInstance().getBoolean("can_change_payment_type");
    }

    public static boolean canChangePersonalAccount() {
        return CustomizationManager.getInstance().getBoolean("change_personal_account");
    }

    /**
     * PaymentRules.isCashlessPaymentAllowed reads this flag to decide whether a chosen card option
     * blocks cashless.
     */
    public static boolean isCardConfirmationRequired() {
        return CustomizationManager.getInstance().getBoolean("payment_card_requires_confirmation");
    }

    public static String getPaymentAgreementName() {
        return CustomizationManager.getInstance().getString("payment_agreement_name");
    }

    private static double getAdditionalCommission() {
        return CustomizationManager.getInstance().getDouble("payment_additional_comission");
    }

    /**
     * Formats with getCurrencyFormat in the default locale, so with the "%.2f" fallback a fee of
     * 15 reads "15.00"; zero or negative gives an empty string, which getCommissionText treats as
     * absent.
     */
    public static String getAdditionalCommissionText() {
        double additionalCommission = getAdditionalCommission();
        if (additionalCommission > 0d) {
            return String.format(getCurrencyFormat(), additionalCommission);
        } else {
            return "";
        }
    }

    private static double getCommissionPercent() {
        return CustomizationManager.getInstance().getDouble("payment_comission_percent");
    }

    /**
     * DecimalFormat "#.##" keeps at most two decimals and drops trailing zeros: 2.5 gives "2.5",
     * 3.0 gives "3", and 1.234 gives "1.23".
     */
    public static String getCommissionPercentText() {
        if (getCommissionPercent() > 0d) {
            return new DecimalFormat("#.##").format(getCommissionPercent());
        } else {
            return "";
        }
    }

    public static int getCardLimit() {
        return CustomizationManager.getInstance().getInt("card_limit");
    }

    /**
     * Percent 2.5 and fee 15 give "2.5% + 15.00"; only the percent gives "2.5%"; only the fee
     * gives "15.00"; neither gives an empty string. The doubled percent sign prints one literal
     * percent.
     */
    public static String getCommissionText() {
        String percent = getCommissionPercentText();
        String farther = getAdditionalCommissionText();

        if (!TextUtils.isEmpty(percent) && !TextUtils.isEmpty(farther)) {
            return String.format("%1$s%% + %2$s", percent, farther);
        } else if (!TextUtils.isEmpty(percent)) {
            return String.format("%1$s%%", percent);
        } else if (!TextUtils.isEmpty(farther)) {
            return farther;
        } else {
            return "";
        }
    }

    public static String getCountryCode() {
        return CustomizationManager.getInstance().getString("country_code");
    }

    public static String getPaymentCurrency() {
        return CustomizationManager.getInstance().getString("payment_currency");
    }

    /**
     * Falls back to "%.2f" when the setting is missing or empty; PaymentRules.getCashlessText and
     * getAdditionalCommissionText both format one double with it, so the setting must consume a
     * single floating-point argument.
     */
    public static String getCurrencyFormat() {
        String format = CustomizationManager.getInstance().getString("currency_format");
        return TextUtils.isEmpty(format) ? "%.2f" : format;
    }

    /**
     * Same "%.2f" fallback as getCurrencyFormat, but read from its own setting.
     */
    public static String getFloatFormat() {
        String format = CustomizationManager.getInstance().getString("float_format");
        return TextUtils.isEmpty(format) ? "%.2f" : format;
    }

    public static String getGatewayMerchantId() {
        return CustomizationManager.getInstance().getString("gateway_merchant_id");
    }

    public static String getGateway() {
        return CustomizationManager.getInstance().getString("gateway");
    }

    public static String getPaymentSystem() {
        return CustomizationManager.getInstance().getString("payment_system");
    }

    public static String getRegisterCardType() {
        return CustomizationManager.getInstance().getString("register_card_type");
    }

    public static String getSberpayAuthorizationMethod() {
        return CustomizationManager.getInstance().getString("sberpay_authorization_method");
    }

    public static boolean isGpayConfirmationRequired() {
        return CustomizationManager.getInstance().getBoolean("gpay_payment_requires_confirmation");
    }

    public static boolean isCashHiddenForIndividual() {
        return CustomizationManager.getInstance().getBoolean("hide_cash_individual");
    }

    public static boolean isSbpEnabled() {
        return CustomizationManager.getInstance().getBoolean("sbp_enable");
    }

    public static boolean isSbpConfirmationRequired() {
        return CustomizationManager.getInstance().getBoolean("sbp_payment_requires_confirmation");
    }
}
