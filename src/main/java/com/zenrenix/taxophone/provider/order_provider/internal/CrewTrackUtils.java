/*
 * Adjusts crew-track data before it is shown. One helper caps a compact timestamp so that it is
 * never more than one minute old. Another scales key point durations toward a target total. The
 * merge routine appends a source order's track points to the target crew's queue and moves the
 * source crew to the last valid point. It then updates the durations from settings, rescales them,
 * and gives the shared queue to the source crew.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import app.util3.DateUtils2;
import app.departure.DepartureTimeManager;
import app.order.OrderController;
import app.crews.SettingsStore;

public abstract class CrewTrackUtils {

    /**
     * The parsed time is shifted by the departure offset hours before it is compared with now. If
     * the shifted time is more than 60000 ms old, the result is now minus one minute, formatted in
     * compact form. Otherwise the input string is returned unchanged. For example, a point 5
     * minutes old becomes now minus 1 minute, and one 30 seconds old is kept.
     */
    public static String clampToOneMinuteAgo(String timeString) {
        Date parsedDate = DateUtils2.parseCompactDateSafe(timeString);
        Date adjustedDate = DepartureTimeManager.getInstance().
                subtractOffsetHours(parsedDate);
        Date currentTime = new Date();
        if (currentTime.getTime() - adjustedDate.getTime() > 60000L) {
            Date capped = new Date();
            capped.setTime(currentTime.getTime() - 60000L);
            timeString = DateUtils2.formatCompactDateTime(capped);
        }
        return timeString;
    }

    public static void rescaleKeyPointDurations(
            Queue keyPoints, float targetTotalMs, long orderElapsedMs) {
        if (keyPoints == null) {
            return;
        }
        long totalDuration = 0L;
        for (Object obj : keyPoints) {
            KeyPoint kp = (KeyPoint) obj;
            if (kp != null) {
                totalDuration += kp.getDuration();
            }
        }
        // Every point gets the elapsed time split over the gaps between points. With 5 points and
        // orderElapsedMs of 8000, that is 8000 / 4 = 2000 ms each. With two or fewer points the
        // divisor is 1, so each point gets the whole elapsed time.
        long baseIncrement = orderElapsedMs / (keyPoints.size() > 2 ? keyPoints.size() - 1 : 1);
        // A zero or negative total returns before any scaling, which also keeps the divisions
        // below from dividing by zero.
        if (totalDuration <= 0L) {
            return;
        }
        // A track that is too short is stretched by target/total and then by a further 1.5. With a
        // total of 4000 and a target of 10000, the scale is 2.5 × 1.5 = 3.75, so a 1000 ms point
        // becomes 3750 ms plus baseIncrement.
        if ((float) totalDuration < targetTotalMs) {
            float scale = targetTotalMs / (float) totalDuration * 1.5F;
            for (Object obj : keyPoints) {
                KeyPoint kp = (KeyPoint) obj;
                kp.setDuration((long) (kp.getDuration() * scale));
                kp.setDuration(kp.getDuration() + baseIncrement);
            }
        } else if ((double) totalDuration > (double) targetTotalMs * 1.25
                && keyPoints.size() > 2) {
            // A total more than 25% over the target, with more than two points, shrinks by
            // target/total. A total of 20000 against 10000 gives 0.5. Totals between the target
            // and 1.25 × the target, or with two points or fewer, are left untouched.
            float scale = targetTotalMs / (float) totalDuration;
            for (Object obj : keyPoints) {
                KeyPoint kp = (KeyPoint) obj;
                kp.setDuration((long) (kp.getDuration() * scale));
                kp.setDuration(kp.getDuration() + baseIncrement);
            }
        }
    }

    /**
     * Nothing happens unless both orders are non-null and both assigned crews report
     * withCoordinates.
     */
    public static void mergeCrewTracks(CreatedOrder targetOrder, CreatedOrder sourceOrder) {
        if (targetOrder == null) {
            return;
        }
        if (sourceOrder == null) {
            return;
        }
        CrewInfo targetCrew = targetOrder.getAssignedCrew();
        if (targetCrew != null && targetCrew.withCoordinates()) {
            CrewInfo sourceCrewInfo = sourceOrder.getAssignedCrew();
            if (sourceCrewInfo != null && sourceCrewInfo.withCoordinates()) {
                CrewTracksResponse sourceTracks = sourceOrder.getCrewTracks();
                // This is the target crew's own queue, so it is changed in place and later handed
                // to the source crew as well.
                Queue mergedPoints = targetCrew.getCrewKeyPoints();
                if (sourceTracks != null) {
                    List sourcePoints = sourceTracks.getCrewKeyPoints();
                    if (sourcePoints != null) {
                        for (Object obj : sourcePoints) {
                            KeyPoint kp = (KeyPoint) obj;
                            // Duplicates are found with KeyPoint equality, so points already
                            // queued are not appended again. New points keep the source list's
                            // order.
                            if (!mergedPoints.contains(kp)) {
                                mergedPoints.offer(kp);
                            }
                        }
                        if (!sourcePoints.isEmpty()) {
                            KeyPoint lastPoint = (KeyPoint) sourcePoints.get(sourcePoints.size() - 1);
                            // A latitude or longitude of exactly 0.0 is treated as having no
                            // position, so the crew's coordinates are kept.
                            if (lastPoint != null && lastPoint.getLatitude() != 0.0
                                    && lastPoint.getLongitude() != 0.0) {
                                sourceCrewInfo.setLatitude(lastPoint.getLatitude());
                                sourceCrewInfo.setLongitude(lastPoint.getLongitude());
                            }
                        }
                    }
                }
                // This runs even when the source has no tracks. Settings update the durations
                // first, and then the durations are rescaled toward 10000 ms, with the crew track
                // delay used as the elapsed time.
                SettingsStore settings = SettingsStore.getInstance();
                settings.updateKeyPointDurations(mergedPoints);
                rescaleKeyPointDurations(mergedPoints, 10000.0F,
                        SettingsStore.getInstance().getCrewTrackDelay());
                sourceCrewInfo.setCrewKeyPoints(mergedPoints);
            }
        }
    }
}
