package com.zenrenix.taxophone.provider.auth_provider.internal;

import android.text.TextUtils;

import auth.AuthProvider;

/**
 * Форматирование телефонного номера и применение страны согласно маске.
 */
public class PhoneNumberFormatter {
    /**
     * Mask placeholder characters; '#' marks one digit position in the phone mask.
     */
    public static final CharSequence UNDERSCORE = "_";
    public static final CharSequence HASH = "#";


    private int countHashes(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }

        // Counts '#' by the drop in length after removing them: "+7 (###) ###" gives 6.
        return text.length() - text.replace(HASH, "").length();
    }

    //Применение префикса страны к телефонному номеру, если нужно
    public String applyCountryPrefix(String phone) {
        // Null and empty input are returned unchanged.
        if(phone == null || phone.isEmpty()) {
            return phone;
        }

        AuthProvider authProvider = AuthProvider.getInstance();
        String countryPrefix = authProvider.getPhonePrefix();
        String inputPhoneMask = authProvider.getPhoneMask();

        // Applies the prefix only when a prefix and a mask exist, the number lacks the prefix, and
        // the phone format is 0.
        if (countryPrefix != null &&
                !countryPrefix.isEmpty() &&
                inputPhoneMask != null &&
                !inputPhoneMask.isEmpty() &&
                !phone.startsWith(countryPrefix) &&
                authProvider.countMissingDigits(phone) == 0) {
            //применяем префикс к номеру без первого символа.
            phone = String.format("%1$s%2$s", countryPrefix, phone.substring(1));
        }

        return phone;
    }

    /**
     * @param phoneNumber - номер телефона
     * @param phoneMask маска ввода номера
     * @return количество символов номера телефона, необходимое для полного ввода.
     */
    public int countMissingDigits(String phoneNumber, String phoneMask) {
        String hash = HASH.toString();
        if (phoneMask == null || phoneMask.isEmpty() || hash.isEmpty()) {
            return 0;
        }
        // Keeps the digits and '#' of the mask, so fixed digits in the mask count toward the
        // required length.
        String maskRegex = "[^0-9" + hash + "]";
        String maskPureDigits = phoneMask.replaceAll(maskRegex, "");
        // phoneNumber must not be null, or this throws a NullPointerException.
        String numberPureDigits = phoneNumber.replaceAll("[^0-9]", "");
        // Example: mask "+7 (###) ###-##-##" needs 11; input "+7 900" has 4, so 7 are missing.
        if (maskPureDigits.length() > numberPureDigits.length()) {
            return maskPureDigits.length() - numberPureDigits.length();
        } else {
            return 0;
        }
    }

    /**
     * Оставляет только цифры и + в номере телефона
     * @param phone - исходный номер телефона
     * @return нормализованный номер телефона
     */
    public String normalizePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }
        // Keeps '+' wherever it stands, not only at the start.
        return phone.replaceAll("[^0-9+]", "");
    }

    public String takeLastDigits(String phone) {
        // Throws a NullPointerException on null input.
        phone = phone.replaceAll("[\\D]+", "");

        if (TextUtils.isEmpty(phone)) {
            return "";
        }

        String inputMask = AuthProvider.getInstance().getPhoneMask();
        int maskHashes = countHashes(inputMask);
        int inputLength = phone.length();
        // Keeps only as many trailing digits as the mask has '#': "79001234567" with 10 hashes
        // gives "9001234567"; a mask with no '#' gives "".
        if (inputLength > maskHashes) {
            return phone.substring(inputLength - maskHashes);
        } else {
            return phone;
        }
    }

    /**
     * Обрезает текст после первого символа "(" до конца.
     */
    public String stripAfterParenthesis(String text) {
        // Null or empty text gives "" rather than null.
        if (!TextUtils.isEmpty(text)) {
            // Регулярное выражение ".*" говорит о том, что после символа "(" удалить всё до конца.
            return text.replaceAll("\\(.*", "\\(");
        }
        return "";
    }

}
