/*
 * Decides whether the referral notice is shown for an order, from ReferralConfig settings and
 * state kept in ReferralStorage. shouldShow runs its checks in a fixed order: system enabled and
 * sharing possible, order not already checked, a one-time skip after a push, first-ever showing,
 * cycle reset, and then the repeat interval. Each yes goes through markShown, which stamps the
 * time that the day-based interval later counts from.
 */
package com.zenrenix.taxophone.provider.promotion_provider.internal;

import java.util.Date;

import app.referral.ReferralConfig;

import app.referral.ReferralStorage;

import app.referral.ReferralUtils;

public class PromoDisplayPolicy {

    private boolean isPeriodExpired() {
        long noticeDays = ReferralConfig.getNoticeDays();
        long lastShownMillis = ReferralStorage.getLastShownDate();
        // A non-zero day setting takes priority over the order-count rule. For example, 3 days
        // shows again once more than 259,200,000 ms have passed since the last showing.
        if (noticeDays != 0) {
            Date lastShown = new Date(lastShownMillis + noticeDays * 24L * 60L * 60L * 1000L);
            Date now = new Date();
            return lastShown.before(now);
        } else {
            long orderNoticeCount = ReferralConfig.getOrderNoticeCount();
            int ordersCount = ReferralStorage.getOrdersCounter();
            // With a count N, the notice shows on every order when N is 1. Otherwise it shows when
            // the counter is one more than a multiple of N, so N=3 matches counters 1, 4 and 7.
            return orderNoticeCount != 0 &&
                    (orderNoticeCount == 1 || ordersCount % orderNoticeCount == 1);
        }
    }

    private boolean resetCycle() {
        long refShareNoticeDays = ReferralConfig.getShareNoticeDays();
        long lastSharedDate = ReferralStorage.getLastSharedDate();
        if (refShareNoticeDays != 0 && lastSharedDate != 0) {
            // One extra day is added, so with 7 share days the reset happens only after 8 days
            // since the last share. A reset sets the counter to 1 and zeroes both dates.
            Date validDate = new Date(lastSharedDate + (refShareNoticeDays + 1) * 24L * 60L * 60L * 1000L);
            Date now = new Date();
            if (validDate.before(now)) {
                ReferralStorage.setOrdersCounter(1);
                ReferralStorage.setLastShownDate(0);
                ReferralStorage.setLastSharedDate(0);
                return true;
            }
        }
        return false;
    }

    private boolean markShown() {
        ReferralStorage.setRefWasShown(true);
        ReferralStorage.setLastShownDate(new Date().getTime());
        return true;
    }

    public boolean shouldShow(String orderId) {
        if (!ReferralConfig.isReferralSystemEnabled() || !ReferralUtils.canShareRefCode()) {
            return false;
        }
        if (ReferralStorage.getCheckedOrderRef().equals(orderId)) {
            return false;
        }
        if (ReferralStorage.isLastShownByPush()) {
            ReferralStorage.setRefLastShownByPush(false);
            return false;
        }
        if (!ReferralStorage.isRefWasShown()) {
            return markShown();
        }
        if (resetCycle()) {
            return markShown();
        }
        if (isPeriodExpired()) {
            return markShown();
        }
        return false;
    }

    public void saveLastCode(String orderId) {
        ReferralStorage.setRefWasCheckedForOrder(orderId);
    }
}
