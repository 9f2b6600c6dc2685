/*
 * Holds three lists of photo strings and converts them to and from JSON, with a new Gson each
 * time. fromJsonString is the way back that cannot fail. isEmpty lets a caller skip restoring when
 * nothing was kept.
 */
package com.zenrenix.taxophone.provider.media_content_provider.models;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

/**
 * The feedback photos of the finish screen (selected, already sent, added), kept as JSON so the
 * screen can restore them when it is built again.
 */
@Keep
public class PhotoListKeeper {
    /**
     * Any of the three lists may be null after reading JSON that lacks it; isEmpty treats null as
     * empty.
     */
    private List<String> selected;

    private List<String> send;

    private List<String> added;

    public PhotoListKeeper(List<String> selected, List<String> send, List<String> added) {
        this.selected = selected;
        this.send = send;
        this.added = added;
    }

    public static String toJsonString(PhotoListKeeper keeper) {
        return new Gson().toJson(keeper);
    }

    /**
     * Never null: no or unreadable text gives an empty keeper.
     */
    public static PhotoListKeeper fromJsonString(String json) {
        PhotoListKeeper keeper = null;
        try {
            keeper = new Gson().fromJson(json, PhotoListKeeper.class);
        } catch (JsonParseException e) {
            // an empty keeper below
        }
        // The getters of this fallback keeper return null lists, so callers still need null
        // checks.
        return keeper != null ? keeper : new PhotoListKeeper(null, null, null);
    }

    public boolean isEmpty() {
        // True only when all three lists are null or empty.
        return (selected == null || selected.isEmpty()) && (send == null || send.isEmpty())
                && (added == null || added.isEmpty());
    }

    public List<String> getSelected() {
        return selected;
    }

    public List<String> getSend() {
        return send;
    }

    public List<String> getAdded() {
        return added;
    }
}
