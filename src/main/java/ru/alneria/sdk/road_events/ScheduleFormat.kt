package ru.alneria.sdk.road_events

import android.content.Context
import android.text.format.DateUtils

import java.util.Calendar
import java.util.GregorianCalendar

import ru.alneria.sdk.R
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.WeekTime
import ru.alneria.sdk.WeekTimeInterval
import ru.alneria.sdk.max
import ru.alneria.sdk.min

/**
 * Both ends are inclusive, so a point equal to the interval's finish still counts as inside.
 */
private operator fun Pair<TimePoint, TimePoint>.contains(point: TimePoint) = point in first..second

/**
 * Returns an interval to show in the card.
 *
 * It contains absolute time points rather than relative time points.
 *
 * The result is undefined if bounds of the schedule are provided in different calendars
 * or if there are intervals in the schedule that start at UNIX epoch or end at +inf.
 * And of course the result depends on the current time which becomes provided by [now].
 *
 * The returned interval is always non-empty.
 */
fun Schedule.getIntervalToShowInCard(now: TimePoint): Pair<TimePoint, TimePoint>? {
    // With neither bound set there is nothing to show, even if week intervals are present.
    if (startTime == null && finishTime == null) return null

    val inputInterval = Pair(
        startTime ?: TimePoint.EPOCH,
        finishTime ?: TimePoint.INFINITY
    )

    // Without weekly intervals the whole bounded span is shown, with open ends turned into EPOCH
    // or INFINITY.
    if (weekTimeIntervals.isEmpty()) return inputInterval

    val intersections = weekTimeIntervals.toTimeIntervals(now).mapNotNull { absolute ->
        // takes `max` or `min` => never yields empty interval
        absolute intersection inputInterval
    }

    // returns an interval that contains the current time point, if possible
    intersections.firstOrNull { now in it }?.let { return it }

    // otherwise returns the earliest interval in the future
    return intersections.filter { it.first >= now }.minByOrNull { it.first }
}

/**
 * Strict comparisons make intervals that only touch at an endpoint count as disjoint, so the
 * result always has first < second.
 */
private infix fun Pair<TimePoint, TimePoint>.intersection(that: Pair<TimePoint, TimePoint>): Pair<TimePoint, TimePoint>? =
    if (second > that.first && first < that.second) Pair(
        max(first, that.first),
        min(second, that.second)
    ) else null

private fun Calendar.toTimePoint() =
    TimePoint.ofEpochMilliseconds(timeInMillis)

/**
 * Calendar days run SUNDAY=1 to SATURDAY=7, so weekDay ordinal 0 must be Sunday for the +1 to line
 * up.
 */
private fun WeekTime.toTimePoint(now: TimePoint): TimePoint {
    val time = time
    return now.toCalendar().apply {
        set(Calendar.DAY_OF_WEEK, weekDay.ordinal + 1)
        set(Calendar.HOUR_OF_DAY, time.hours.toInt())
        set(Calendar.MINUTE, time.minutes.toInt())
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.toTimePoint()
}

/**
 * Adding WEEK_OF_YEAR keeps the local wall-clock time across a daylight-saving change, so the step
 * is not always exactly 7 * 24 hours.
 */
private fun TimePoint.addWeeks(weeks: Int): TimePoint {
    val calendar = toCalendar()
    calendar.add(Calendar.WEEK_OF_YEAR, weeks)
    return calendar.toTimePoint()
}

private fun TimePoint.toCalendar(): Calendar = GregorianCalendar().also {
    it.timeInMillis = this.timeFromEpoch.inMilliseconds
}

/**
 * Transforms week time into absolute time.
 * It can resolve absolute time points up to [now] - 1 week as the starting point
 * for the past and up to [now] + 1 week as the ending point for the future.
 */
fun List<WeekTimeInterval>.toTimeIntervals(now: TimePoint): List<Pair<TimePoint, TimePoint>> {
    // Capacity size + 1 only fits one wrapping interval; each extra one makes the list grow.
    val result = ArrayList<Pair<TimePoint, TimePoint>>(size + 1)
    for (weekTimeInterval in this) {
        val startTimePoint = weekTimeInterval.startTime.toTimePoint(now)
        val finishTimePoint = weekTimeInterval.finishTime.toTimePoint(now)
        // Equal start and finish give an empty interval, which the intersection in
        // getIntervalToShowInCard later drops.
        val interval = if (startTimePoint <= finishTimePoint) {
            Pair(startTimePoint, finishTimePoint)
        } else {
            // The interval goes beyond week boundary.
            // Split the interval into two parts - one that goes to the past
            // and the other to the future relative to the [now] moment.
            result.add(Pair(startTimePoint.addWeeks(-1), finishTimePoint))
            // Future part covers two weeks: the current week and the next one.
            Pair(startTimePoint, finishTimePoint.addWeeks(1))
        }
        // A wrapping interval adds two entries, the past part first, so the output is not sorted
        // by start.
        result.add(interval)
    }
    return result
}

/**
 * Returns a string that renders the given schedule.
 */
fun Schedule.toUiString(context: Context): String? {
    fun formatTimePoint(point: TimePoint): String = DateUtils.formatDateTime(
        context, point.timeFromEpoch.inMilliseconds,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
    )

    // Only start and end are checked for open bounds; the sentinels come from the null bounds of
    // the schedule.
    return getIntervalToShowInCard(TimePoint.now())?.let { (start, end) ->
        when {
            // INFINITY is checked first, so an interval from EPOCH to INFINITY renders as "from"
            // the epoch date.
            end == TimePoint.INFINITY ->
                context.getString(R.string.dgis_road_event_from, formatTimePoint(start))
            start == TimePoint.EPOCH ->
                context.getString(R.string.dgis_road_event_until, formatTimePoint(end))
            else -> DateUtils.formatDateRange(
                context,
                start.timeFromEpoch.inMilliseconds,
                end.timeFromEpoch.inMilliseconds,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
            )
        }
    }
}
