/*
 * Reads referral settings from CustomizationManager by fixed keys and builds the localized texts
 * used for sharing. Both getShareMessage and getShareText fetch a template from
 * PromotionRepository by the current locale's language tag. They replace placeholders in it with
 * the bonus, formatted by formatBonus, and with the referral code for the share text.
 * buildShareText can also append a promo link. Notice counts are clamped to a fixed range before
 * they are returned.
 */
package app.referral;

import app.language.LanguageManager;

import app.analytics2.PromoAnalytics;

import app.config2.CustomizationManager;

import app.promotion.PromotionRepository;

import app.log.AppLogger;

import java.text.NumberFormat;
import java.util.IllegalFormatConversionException;
import java.util.Locale;

/**
 * Фасад конфигурации реферальной системы.
 */
public abstract class ReferralConfig {

    // —— Система ——————————————————————————————————————————————————————————

    public static boolean isReferralSystemEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_referral_system");
    }

    // —— Ссылки ——————————————————————————————————————————————————————————

    public static String getTermsLink() {
        return CustomizationManager.getInstance().getString("link_to_referral_system_terms");
    }

    public static String getShareText(String refCode) {
        return buildShareText(refCode);
    }

    public static String getDriverFrameLink() {
        return CustomizationManager.getInstance().getString("link_to_driver_frame");
    }

    // —— Сообщения ——————————————————————————————————————————————————————

    public static String getShareMessage() {
        // Stays empty if formatting the bonus throws IllegalFormatConversionException; other
        // exceptions are not caught here.
        String message = "";
        try {
            Locale currentLocale = LanguageManager.getInstance().getCurrentLocale();
            String referralValue =
                    PromotionRepository.getInstance().lookupReferralValue(currentLocale.toLanguageTag());
            String bonusSum = formatBonus(getBonusSum());
            // String.replace substitutes every occurrence of %bonus, not just the first.
            message = referralValue.replace("%bonus", bonusSum);
        } catch (IllegalFormatConversionException e) {
            AppLogger.getInstance().logException(e);
        }
        return message;
    }

    public static String getInstructions() {
        return CustomizationManager.getInstance().getString("referal_code_instuctions");
    }

    public static Object getInstructionTranslations() {
        return CustomizationManager.getInstance().getObject("referral_code_instruction_translations");
    }

    public static String getCodeFormat() {
        return CustomizationManager.getInstance().getString("referral_code_format");
    }

    public static Object getCodeFormatTranslations() {
        return CustomizationManager.getInstance().getObject("referral_code_format_translations");
    }

    // —— Бонусы —————————————————————————————————————————————————————————

    public static double getBonusSum() {
        return CustomizationManager.getInstance().getDouble("referral_bonus_sum");
    }

    public static String getFormattedBonusSum() {
        return formatBonus(getBonusSum());
    }

    // —— Уровни рефереров ————————————————————————————————————————————

    public static double getLevel1BonusSum() {
        return CustomizationManager.getInstance().getDouble("referrer_level1_bonus_sum");
    }

    public static double getLevel1BonusPercent() {
        return CustomizationManager.getInstance().getDouble("referrer_level1_bonus_percent");
    }

    public static double getLevel2BonusSum() {
        return CustomizationManager.getInstance().getDouble("referrer_level2_bonus_sum");
    }

    public static double getLevel2BonusPercent() {
        return CustomizationManager.getInstance().getDouble("referrer_level2_bonus_percent");
    }

    public static double getLevel3BonusSum() {
        return CustomizationManager.getInstance().getDouble("referrer_level3_bonus_sum");
    }

    public static double getLevel3BonusPercent() {
        return CustomizationManager.getInstance().getDouble("referrer_level3_bonus_percent");
    }

    // —— Уведомления —————————————————————————————————————————————————————

    public static long getNoticeDays() {
        // All three notice getters pass through clampNoticeCount. Example: a configured -3 becomes
        // 0 and 1500 becomes 1000.
        long days = CustomizationManager.getInstance().getLong("notice_referral_code_of_day");
        return clampNoticeCount(days);
    }

    public static long getOrderNoticeCount() {
        long orders = CustomizationManager.getInstance().getLong("notice_referral_code_of_order");
        return clampNoticeCount(orders);
    }

    public static long getShareNoticeDays() {
        long days = CustomizationManager.getInstance().getLong("notice_referral_code_after_share_of_day");
        return clampNoticeCount(days);
    }

    public static boolean shouldShowAppRating() {
        return !CustomizationManager.getInstance().getBoolean("disable_app_rating_in_markets");
    }

    // —— Флаги ————————————————————————————————————————————————————————————

    public static boolean isDriverFrameLinkShown() {
        return CustomizationManager.getInstance().getBoolean("show_link_to_driver_frame");
    }

    public static boolean isLinksSharingEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_links_sharing");
    }

    // —— Внутренние —————————————————————————————————————————————————————

    // Ограничивает значение диапазоном [0, 1000]
    private static long clampNoticeCount(long value) {
        // Example: 500 is returned unchanged, and exactly 1000 also stays 1000.
        long result = value;
        if (result < 0) {
            result = 0;
        }
        if (result >= 1000) {
            result = 1000;
        }
        return result;
    }

    private static String formatBonus(double bonusSum) {
        // When a float_format pattern is configured, it is applied with the current app locale. A
        // pattern that does not accept a double, such as %d, makes String.format throw
        // IllegalFormatConversionException, which the message builders catch.
        String floatFormat = CustomizationManager.getInstance().getString("float_format");
        if (floatFormat != null && !floatFormat.isEmpty()) {
            Locale currentLocale = LanguageManager.getInstance().getCurrentLocale();
            return String.format(currentLocale, floatFormat, bonusSum);
        }
        // Without a pattern, the bonus is truncated toward zero and formatted with the device
        // default locale. Example: 1500.75 becomes 1500, shown as "1,500" under an English locale.
        int intBonus = Double.valueOf(bonusSum).intValue();
        return NumberFormat.getInstance().format(intBonus);
    }

    private static String buildShareText(String refCode) {
        String promoText = buildLocalizedShareText(refCode);
        if (isLinksSharingEnabled()) {
            // Each ###*### placeholder in the promo link is replaced with the code. The link is
            // appended after a space even when the localized text came back empty.
            promoText = promoText + " " + PromoAnalytics.promoLink.replace("###*###", refCode);
        }
        return promoText;
    }

    private static String buildLocalizedShareText(String refCode) {
        String message = "";
        try {
            Locale currentLocale = LanguageManager.getInstance().getCurrentLocale();
            String promoValue =
                    PromotionRepository.getInstance().lookupPromoValue(currentLocale.toLanguageTag());
            String bonusSum = formatBonus(getBonusSum());
            // %code is replaced before %bonus, so a referral code that itself contains %bonus
            // would also be substituted.
            message = promoValue
                    .replace("%code", refCode)
                    .replace("%bonus", bonusSum);
        } catch (IllegalFormatConversionException e) {
            AppLogger.getInstance().logException(e);
        }
        return message;
    }
}
