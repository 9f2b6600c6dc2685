/*
 * Model of one order bundle, filled by Gson from the bundle list response or built from a history
 * item. Identity rests on the id alone, since equals and hashCode compare nothing else. The state
 * is mapped from lowercase JSON names to State, and getStateDesc turns it into a localized label
 * taken from STATE_DESC.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.ArrayList;
import java.util.List;

@Keep
public class OrderBundle {

    /**
     * Resolved once, when the class is first loaded, so the application instance must already
     * exist at that point. Entries are in State order because getStateDesc indexes by ordinal; a
     * new State constant needs a string at the matching position.
     */
    private static final String[] STATE_DESC = {
            TaxophoneApplication.instance().getString(R.string.special_transport_list_state_new),
            TaxophoneApplication.instance().getString(R.string.special_transport_list_state_confirmed),
            TaxophoneApplication.instance().getString(R.string.special_transport_list_state_completed)
    };

    @Keep
    public enum State {
        @SerializedName("new") NEW,
        @SerializedName("confirmed") CONFIRMED,
        @SerializedName("completed") COMPLETED
    }

    @SerializedName("id")
    private long id;
    @SerializedName("comment")
    private String comment;
    @SerializedName("state")
    private State state;
    @SerializedName("order_bundle_type_id")
    private int typeId;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("duration")
    private int duration;
    private List<Requirement> requirements;
    private TaxophoneTimeZone departureTimezone;

    public OrderBundle(){}

    /**
     * A null item leaves an empty bundle. Comment and state are not copied, so a bundle built this
     * way has a null state, an empty state label and isNew false. The single address becomes a
     * one-element list. Requirements are copied into a new list, so later changes to this bundle's
     * list do not touch the item's list.
     */
    public OrderBundle(RenviLorItem renviLorItem) {
        if (renviLorItem == null) return;

        this.id = renviLorItem.getId();

        if (renviLorItem.getOrderBundleType() != null) {
            this.typeId = renviLorItem.getOrderBundleType().getId();
        }

        this.startTime = renviLorItem.getStartTimeIso8601Str();
        this.duration = renviLorItem.getDuration();

        if (renviLorItem.getAddress() != null) {
            this.addresses = new ArrayList<>();
            this.addresses.add(renviLorItem.getAddress());
        }
        this.departureTimezone = renviLorItem.getDepartureTimezone();
        if (renviLorItem.getRequirements() != null) {
            this.requirements = new ArrayList<>(renviLorItem.getRequirements());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        OrderBundle item = (OrderBundle)obj;
        // Two bundles with the same id are equal even if every other field differs, which matches
        // hashCode.
        return id == item.id;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public String getStartTime() {
        return startTime;
    }

    public State getState() {
        return state;
    }

    public String getStateDesc() {
        // For example, CONFIRMED has ordinal 1 and yields the second label, while a null state
        // yields an empty string.
        return state != null ? STATE_DESC[state.ordinal()] : "";
    }

    public int getTypeId() {
        return typeId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    public boolean isNew() {
        return state != null && state == State.NEW;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
}
