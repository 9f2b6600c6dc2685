/*
 * Summarises the payment side of a finished trip: the total, cash, cashless, bonus and card
 * amounts, whether bonus was used, the trip time in seconds and the distance. All of these are
 * fixed at construction. During construction a payment-type string is derived once from the sums
 * and the pay system. The text getters turn the time and distance into display strings, and the
 * time text uses the application's string resources. The selected card id is the only field that
 * can change later, and only through a package-private setter.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import app.util3.NumberFormatUtils;

@Keep
public class OrderHistoryPaymentOptions implements Serializable {
    private final double totalSum;
    private final double cashSum;
    private final double cashlessSum;
    private final double bonusSum;
    private final double cardSum;
    private final long tripTime;
    private final double tripDistance;
    private final boolean useBonus;
    /**
     * Not final because a helper method assigns it, and Java allows final fields to be assigned
     * only directly in a constructor or initializer.
     */
    private String paymentType;
    private String selectedCardId;

    public OrderHistoryPaymentOptions(double totalSum,
                               double cashSum,
                               double cashlessSum,
                               double bonusSum,
                               double cardSum,
                               long tripTime,
                               double tripDistance,
                               OrdersHistoryItem.PaySystem paySystem,
                               boolean bonusUsed) {
        this.totalSum = totalSum;
        this.cashSum = cashSum;
        this.cashlessSum = cashlessSum;
        this.bonusSum = bonusSum;
        this.cardSum = cardSum;
        this.tripTime = tripTime;
        this.tripDistance = tripDistance;
        // Must run after the sums are assigned because it reads them. If it ran earlier, every sum
        // would still be 0.0 and the type would always be "cash".
        detectPaymentType(paySystem);
        this.useBonus = bonusUsed;
    }

    /**
     * Checks the cases in a fixed priority. Any positive card sum wins, giving "qr" for the QR pay
     * system and "card" otherwise. Next comes cash and cashless together, then cashless alone, and
     * everything else falls back to "cash". For example, cardSum 0, cashSum 100 and cashlessSum 50
     * gives "cashless_n_cash". The bonus and total sums never affect the result.
     */
    private void detectPaymentType(OrdersHistoryItem.PaySystem paySystem) {
        if (cardSum > 0) {
            if (paySystem == OrdersHistoryItem.PaySystem.QR) {
                paymentType = "qr";
            } else {
                paymentType = "card";
            }
        } else if (cashSum > 0 && cashlessSum > 0) {
            paymentType = "cashless_n_cash";
        } else if (cashlessSum > 0) {
            paymentType = "cashless";
        } else {
            paymentType = "cash";
        }
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public double getTripDistance() {
        return tripDistance;
    }

    public String getTripDistanceText() {
        return NumberFormatUtils.formatDistance(NumberFormatUtils.formatKilometers(tripDistance));
    }

    public long getTripTime() {
        return tripTime;
    }

    public String getTripTimeText() {
        long hours = TimeUnit.SECONDS.toHours(tripTime);
        // Minutes are the remainder after whole hours. For 3725 s, hours is 1 and total minutes is
        // 62, so minutes is 62 − 60 = 2; leftover seconds are dropped.
        long minutes = TimeUnit.SECONDS.toMinutes(tripTime) - TimeUnit.SECONDS.toHours(tripTime) * 60;

        // Trips under an hour use the minutes-only format, so anything shorter than 60 s shows as
        // 0 minutes.
        if (hours == 0) {
            return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, minutes);
        }

        return TaxophoneApplication.instance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    /**
     * Package-private, so only code in this package can set the card id after construction.
     */
    void setSelectedCardId(String selectedCardId) {
        this.selectedCardId = selectedCardId;
    }
}
