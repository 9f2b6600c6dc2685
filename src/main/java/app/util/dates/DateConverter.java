/*
 * Converts between Date and epoch-millisecond Long values in both directions, returning null for
 * null input instead of throwing.
 */
package app.util.dates;

import java.util.Date;

public abstract class DateConverter {

	public static Long toTimestamp(Date date) {
		if (date == null) return null;

		return date.getTime();
	}

	public static Date toDate(Long timestamp) {
		if (timestamp == null) return null;

		return new Date(timestamp);
	}

}
