/*
 * Holds one road event for display on the map. It is built from a RoadEventResponse, with the type
 * resolved, the times parsed into Date and the coordinates wrapped in a MapGeoPosition.
 */
package com.zenrenix.taxophone.provider.road_events_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.util3.DateUtils2;

import java.util.Date;

import velvadex.VelvaDexRepository;

@Keep
public class RoadEvent {

    private RoadEventType type;
    private long id;
    private String comment;
    private MapGeoPosition position;
    private Date startTime;
    private Date finishTime;

    public RoadEvent(RoadEventResponse event) {
        // A null response leaves every field at its default: id 0, and a null type, times,
        // position and comment.
        if (event != null) {
            this.id = event.getId();
            this.type = VelvaDexRepository.getInstance().getEventType(event.getTypeId());
            // A null or empty time string leaves the Date null; otherwise parseCompactDateSafe
            // does the parsing.
            if (!TextUtils.isEmpty(event.getStartTime())) {
                this.startTime = DateUtils2.parseCompactDateSafe(event.getStartTime());
            }
            if (!TextUtils.isEmpty(event.getFinishTime())) {
                this.finishTime = DateUtils2.parseCompactDateSafe(event.getFinishTime());
            }
            this.position = new MapGeoPosition(event.getLatitude(), event.getLongitude());
            this.comment = event.getComment();
        }
    }

    public String getComment() {
        return comment;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public long getId() {
        return id;
    }

    public MapGeoPosition getPosition() {
        return position;
    }

    public Date getStartTime() {
        return startTime;
    }

    public RoadEventType getType() {
        return type;
    }

}
