package app.referral;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import app.client.ClientInfoRepository;

/**
 * Хелпер-методы, специфичные для реферальной системы.
 */
public abstract class ReferralUtils {

    /**
     * Возвращает refCodeForSharing текущего клиента, либо пустую строку.
     */
    public static String getSharingRefCode() {
        // Never returns null. Gives "" when no client is selected or the client's sharing code is
        // null.
        String result = "";
        if (ClientInfoRepository.getInstance().hasSelectedClient()) {
            String sharedRefCode = ClientInfoRepository.getInstance()
                    .getCurrentClient()
                    .getRefCodeForSharing();
            result = sharedRefCode != null ? sharedRefCode : "";
        }
        return result;
    }

    /**
     * Возвращает refCodeFromUsers для текущего клиента, либо пустую строку.
     * Если currentClient == null или семейный аккаунт → "".
     */
    public static String getRefCodeFromUsers() {
        // A family account of a simple user always gets "", even if it holds a code.
        String result = "";
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient != null && !currentClient.isFamilyAccountForSimpleUser()) {
            String refCodeFromUsers = currentClient.getRefCodeFromUsers();
            result = refCodeFromUsers != null ? refCodeFromUsers : "";
        }
        return result;
    }

    /**
     * true, если клиент выбран и refCodeForSharing не пустой.
     */
    public static boolean canShareRefCode() {
        // Requires a selected client and a sharing code that is neither null nor "".
        return ClientInfoRepository.getInstance().hasSelectedClient()
                && !TextUtils.isEmpty(
                        ClientInfoRepository.getInstance()
                                .getCurrentClient()
                                .getRefCodeForSharing());
    }

    /** Проверяет, был ли применён чужой реферальный код текущим пользователем. */
    public static boolean isRefCodeFromUsersUsed() {
        // False when no client is selected.
        return ClientInfoRepository.getInstance().hasSelectedClient()
                && ClientInfoRepository.getInstance()
                        .getCurrentClient()
                        .isRefCodeFromUsersUsed();
    }
}
