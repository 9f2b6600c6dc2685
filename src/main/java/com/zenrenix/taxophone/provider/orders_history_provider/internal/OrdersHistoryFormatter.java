/*
 * Turns order-history data into display text and orders history items by finish time. Finish times
 * and parseDate use the compact "yyyyMMddHHmmss" pattern with Locale.US, so parsing does not
 * depend on the device language. Display formatting uses locales from the LanguageManager
 * singleton, and the pattern depends on layout direction. Order numbers are shown with a "№"
 * prefix.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.language.LanguageManager;

import app.log.AppLogger;

import app.util3.SystemUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class OrdersHistoryFormatter {

    /**
     * Returns a fresh instance on each call because SimpleDateFormat keeps mutable parsing state.
     */
    private SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    /**
     * Returns "" when the date or the system locale is null. Exceptions thrown by format are
     * logged, and "" is returned in that case too.
     */
    @NonNull
    public String formatDate(@Nullable Date date, @NonNull String datePattern) {
        Locale systemLocale = LanguageManager.getInstance().getSystemLocale();
        if (systemLocale == null || date == null) {
            return "";
        }

        DateFormat dateFormat = new SimpleDateFormat(datePattern, systemLocale);
        try {
            return dateFormat.format(date);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }

        return "";
    }

    /**
     * The returned comparator casts both arguments to OrdersHistoryItem and reuses one
     * SimpleDateFormat across all its comparisons. For that reason a single comparator instance
     * should serve only one sort at a time.
     */
    public Comparator comparator() {
        SimpleDateFormat simpleDateFormat = createDateFormat();
        return (activeOrder1, activeOrder2) -> compareByFinishTime(simpleDateFormat, (OrdersHistoryItem)activeOrder1, (OrdersHistoryItem)activeOrder2);
    }

    /**
     * On a ParseException the error is logged and the current time is returned, so in practice
     * callers receive a Date rather than null.
     */
    @Nullable
    public Date parseDate(@NonNull String date) {
        DateFormat dateFormat = createDateFormat();
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            AppLogger.getInstance().logException(e);
        }

        return new Date();
    }

    @NonNull
    public String formatDateTime(@Nullable Date dateTime) {
        if (dateTime == null) {
            return "";
        }

        // Dots separate the date parts in left-to-right layouts and slashes in right-to-left
        // layouts. The time comes first in both.
        String pattern = SystemUtils.isLayoutLtr() ? "HH:mm dd.MM.yyyy" : "HH:mm dd/MM/yyyy";
        // Uses the current locale, whereas formatDate uses the system locale.
        Locale systemLocale = LanguageManager.getInstance().getCurrentLocale();
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, systemLocale);

        return dateFormat.format(dateTime);
    }

    @NonNull
    public String formatOrderNumber(@Nullable CreatedOrder order) {
        // An order id of 42 produces "№ 42". A null order gives "".
        return order != null ? String.format("№ %d", order.getOrderId()) : "";
    }

    @NonNull
    public String formatOrderNumber(@Nullable OrdersHistoryItem order) {
        return order != null ? String.format("№ %d", order.getOrderId()) : "";
    }

    // Orders with a later finish time come first.
    private static int compareByFinishTime(SimpleDateFormat simpleDateFormat, OrdersHistoryItem activeOrder1, OrdersHistoryItem activeOrder2) {
        // Null items, and finish times that fail to parse, are placed after all orders with a
        // parsed finish time and compare as equal among themselves.
        Date utcDate1 = parseFinishTime(simpleDateFormat, activeOrder1);
        Date utcDate2 = parseFinishTime(simpleDateFormat, activeOrder2);

        if (utcDate1 == null || utcDate2 == null) {
            return utcDate1 == null ? (utcDate2 == null ? 0 : 1) : -1;
        }

        return utcDate2.compareTo(utcDate1);
    }

    /**
     * Returns null for a null item or an unparseable finish time, and compareByFinishTime sorts
     * both of those cases last.
     */
    @Nullable
    private static Date parseFinishTime(SimpleDateFormat simpleDateFormat, @Nullable OrdersHistoryItem order) {
        if (order == null) {
            return null;
        }
        try {
            return simpleDateFormat.parse(order.getFinishTime());
        } catch (ParseException ignore) {
            return null;
        }
    }
}
