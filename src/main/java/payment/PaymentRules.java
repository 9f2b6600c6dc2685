/*
 * Every check looks the client up again on each call, so results follow whoever is current at that
 * moment; canPayWithCashlessFor instead finds a client by id. Amounts come from small getters that
 * return zero without a client. The composite checks join these amounts with client flags and with
 * PaymentManager's payment options and card state. getCashlessText turns the available cashless
 * balance into text using the currency format from PaymentSettings and the system locale.
 */
package payment;

import appstate.PaymentManager;

import app.client.ClientInfoRepository;
import app.language.LanguageManager;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * Static payment checks computed from the current client in ClientInfoRepository and from PaymentManager;
 * a missing client always yields false, zero or no access.
 */
public abstract class PaymentRules {
    /**
     * Bonus counts only when it is enabled for the client and positive; with useBonusLeft the
     * value must also reach bonusLeft, e.g. value 50 with left 20 gives true, while value 10 with
     * left 20 gives false.
     */
    public static boolean canPayWithBonus() {
        boolean canPay = false;
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if(client == null)
            return false;
        boolean useBonusLeft = client.useBonusLeft();
        double bonusValue = getBonusValue();
        double bonusLeft = getBonusLeft();
        // Exits before the flag checks, so past this point bonusValue is positive and the branch
        // without bonus-left reduces to the enabled flag.
        if (bonusValue <= 0) return canPay;
        if (isBonusEnabled() &&
                ((!useBonusLeft && bonusValue > 0) ||
                        (useBonusLeft && bonusValue >= bonusLeft))) {
            canPay = true;
        }
        return canPay;
    }

    /**
     * A family account for a simple user without family cashless rights is refused first;
     * otherwise the result is true for cashless-by-default, or for a cashless account when no
     * payment agreement is required and the client has no available cards.
     */
    public static boolean canPayWithCashless() {

        boolean canPay = false;

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        if (client != null && client.isFamilyAccountForSimpleUser() && !client.isFamilyAccountUseCashless())
        {
            return false;
        }

        PaymentManager appInfo = PaymentManager.getInstance();
        if ( client != null &&
                ( client.useCashlessByDefault() ||
                        (client.isUseCashlessAccount() && !appInfo.isPaymentAgreementRequired() && !appInfo.hasAvailableCards(client))
                )
        ) {
            canPay = true;
        }
        return canPay;
    }

    /**
     * Same rule as canPayWithCashless, applied to the client with this id; PaymentSelectionCache
     * uses it to pick the default payment type.
     */
    public static boolean canPayWithCashlessFor(int clientId){
        boolean canPay = false;
        ClientInfo client = ClientInfoRepository.getInstance().findClientById(clientId);
        if (client != null && client.isFamilyAccountForSimpleUser() && !client.isFamilyAccountUseCashless())
        {
            return false;
        }
        PaymentManager appInfo = PaymentManager.getInstance();
        if (  client != null &&
                ( client.useCashlessByDefault() || (client.isUseCashlessAccount() && !appInfo.isPaymentAgreementRequired() && !appInfo.hasAvailableCards(client))) ) {
            canPay = true;
        }
        return canPay;
    }

    private static double getBonusLeft() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null)
            return client.getBonusLeft();
        return 0d;
    }

    public static double getBonusValue() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null)
            return client.getBonusValue();
        return 0d;
    }
    /**
     * Balance above the minimum limit, clamped at zero, and the limit is subtracted whether or not
     * it is in use: value 300 with limit 100 gives 200; value 80 with limit 100 gives 0.
     */
    public static double getCashlessAvailable() {
        double cashlessValue = getCashlessValue();
        double cashlessMinLimit = getCashlessMinLimit();
        if (cashlessValue < cashlessMinLimit)
            return 0d;

        return cashlessValue - cashlessMinLimit;
    }

    public static String getCashlessText() {
        String cashlessFormat = PaymentSettings.getCurrencyFormat();
        return String.format(LanguageManager.getInstance().getSystemLocale(),
                cashlessFormat,
                getCashlessAvailable());
    }

    private static double getCashlessLeft() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null)
            return client.getCashlessLeft();
        return 0.0d;
    }

    public static double getCashlessMinLimit() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null)
            return client.getCashlessMinLimit();
        return 0.0d;
    }

    private static double getCashlessValue() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null)
            return client.getCashlessValue();
        return 0.0d;
    }

    /**
     * Needs cashless by default, no bonus in use and no card option under card confirmation; each
     * enabled limit must then leave more than the order total, e.g. value 500, left 100, total 300
     * passes since 400 > 300, while total 400 fails because the comparison is strict.
     */
    public static boolean isCashlessPaymentAllowed() {
        boolean toReturn = false;

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null)
            return false;

        double cashlessValue = getCashlessValue();
        boolean useCashlessLeft = ClientInfoRepository.getInstance().getCurrentClient().useCashlessLeft();
        double cashlessLeft = getCashlessLeft();
        boolean cashlessMinLimitUsed = isCashlessMinLimitUsed();
        double cashlessMinLimit = getCashlessMinLimit();
        PaymentManager appInfo = PaymentManager.getInstance();

        // Bonus blocks cashless only when the payment options exist, ask for bonus, and
        // canPayWithBonus agrees.
        boolean useBonus = appInfo.getPaymentOptions() != null && appInfo.getPaymentOptions().useBonus() && canPayWithBonus();
        boolean useCard1 = PaymentSettings.isCardConfirmationRequired() && appInfo.getPaymentOptions() != null && appInfo.getPaymentOptions().useCard();
        boolean useCard2 = PaymentSettings.isCardConfirmationRequired() && appInfo.getPaymentOptions() != null && appInfo.getPaymentOptions().useCard();

        // Without payment options the total is 0, so any positive remainder satisfies the limit
        // checks.
        double totalSum = appInfo.getPaymentOptions() != null ? appInfo.getPaymentOptions().getTotalSum() : 0;

        if (isCashlessByDefault() &&
                !useBonus &&
                !useCard1 &&
                !useCard2 &&
                ((!useCashlessLeft
                        || (cashlessValue >= cashlessLeft && cashlessValue - cashlessLeft > totalSum))
                        && (!cashlessMinLimitUsed
                        || (cashlessValue > cashlessMinLimit && cashlessValue - cashlessMinLimit > totalSum))))
            toReturn = true;

        return toReturn;
    }

    /**
     * For a family account of a simple user, the account flag alone is not enough; family cashless
     * rights must also be on.
     */
    public static boolean isCashlessAccount() {
        boolean toReturn = false;
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null) {
            if (client.isFamilyAccountForSimpleUser()) {
                return client.isFamilyAccountUseCashless() && client.isUseCashlessAccount();
            }
            toReturn = client.isUseCashlessAccount();
        }
        return toReturn;
    }

    public static boolean isBonusEnabled() {
        ClientInfo currentClientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClientInfo != null)
            return currentClientInfo.useBonus();

        return false;
    }

    public static boolean isCashlessByDefault() {
        ClientInfo currentClientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClientInfo != null)
            return currentClientInfo.useCashlessByDefault();

        return false;
    }

    public static boolean isCashlessMinLimitUsed() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null)
            return client.useCashlessMinLimit();

        return false;
    }
}
