/*
 * Holds the server's answer to a preliminary cost request: per-crew-group costs, per-crew-group
 * routes and a prize flag, all filled by Gson. Callers look up data by CrewType. Costs are matched
 * on crew_group_id, and routes are matched when the crew type id is among a route's crew group
 * ids. getCostForSelectedCrewGroup does the same lookup for the crew type currently selected in
 * the CrewTypeManager singleton. Equality between two answers depends only on their cost lists,
 * compared in order.
 */
package com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

import app.util3.ArrayUtils;

import crewtypes.CrewTypeManager;

@Keep
public class OrderPreliminaryInfo {

    @SerializedName("costs")
    private List<Cost> costItem;

    @SerializedName("routes")
    private List<Route> routeItem;

    @SerializedName("is_prize")
    private boolean isPrize;

    /**
     * Compares element by element in list order, so the same costs in a different order count as
     * different. If either list is null the result is false, which means two answers that both
     * lack costs are unequal.
     */
    private boolean compareTariffsList(List<Cost> tariffsList1, List<Cost> tariffsList2) {
        if (tariffsList1 == null || tariffsList2 == null) return false;

        if (tariffsList1.size() != tariffsList2.size()) {
            return false;
        }
        int size = tariffsList1.size();
        for (int i = 0; i < size; i++) {
            if (!tariffsList1.get(i).equals(tariffsList2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first route, in list order, whose crew group ids ArrayUtils.containsElement
     * reports as holding the crew type's id. Returns null when the route list is empty, crewType
     * is null or nothing matches.
     */
    @Nullable
    private Route getRouteObjectByCrewGroupId(CrewType crewType) {
        Route route = null;
        if (!ArrayUtils.isListEmpty(routeItem) && crewType != null) {
            for (Route routeElement : routeItem) {
                if ((routeElement != null) && (ArrayUtils.containsElement(Route.getCrewGroupIds(routeElement),
                        crewType.getCrewTypeId()))) {

                    route = routeElement;
                    break;
                }
            }

        }

        return route;
    }

    /**
     * Drops only the routes. Costs stay, and equals is unaffected because it ignores routes.
     */
    public void clearRoute() {
       this.routeItem = null;
    }

    /**
     * Ignores routeItem and isPrize, so answers that differ only in routes or the prize flag are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if ((obj == null) || (getClass() != obj.getClass())) return false;

        OrderPreliminaryInfo tariffs = (OrderPreliminaryInfo) obj;
        return (compareTariffsList(this.costItem, tariffs.costItem));
    }

    /**
     * Never returns null. With costs for ids 5 and 7, a crew type with id 7 gets the second entry.
     * A FakeCrewType with id 9 falls back to the first entry (id 5). An ordinary crew type with id
     * 9 gets a new Cost with zero amounts and kind NORMAL.
     */
    @NonNull public Cost getCostForCrewGroup(@Nullable CrewType crewType) {
        if (crewType == null) return new Cost();
        if (costItem != null) {
            for (Cost costElement : costItem) {
                if ((costElement != null) && (Cost.crewGroupIdOf(costElement) == crewType.getCrewTypeId())) {
                    return costElement;
                }
            }

            if ((crewType instanceof FakeCrewType) && !costItem.isEmpty()) {
                Cost cost = costItem.get(0);
                if (cost != null) return cost;
            }
        }
        return new Cost();
    }

    public Cost getCostForSelectedCrewGroup() {
        return getCostForCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType());
    }

    public List<Cost> getCostItem() {
        return costItem;
    }

    /**
     * Returns -1 when no route matches the crew type, so callers can tell "unknown" apart from a
     * zero-minute route.
     */
    public int getDurationMinByCrewGroup(CrewType crewType) {
        int durationMin = -1;
        Route route = getRouteObjectByCrewGroupId(crewType);
        if (route != null) {
            durationMin = Route.getDurationMinutes(route);
        }

        return durationMin;
    }
    /**
     * Returns null when no route matches, including after clearRoute.
     */
    public MapGeoPosition[] getRouteByCrewGroup(CrewType crewType) {
        MapGeoPosition[] routeItem = null;
        Route route = getRouteObjectByCrewGroupId(crewType);
        if (route != null) {
            routeItem = Route.getRoutePositions(route);
        }

        return routeItem;
    }

    public boolean isPrize() {
        return isPrize;
    }

    @Keep
    public static class Cost {

        @SerializedName("combined_order_cost")
        private double combinedOrderCost;

        @SerializedName("crew_group_id")
        private int crewGroupId;

        @SerializedName("cost")
        private double cost;

        @SerializedName("tariff_comment")
        private String tariffComment;

        /**
         * Keeps NORMAL when the response omits "tariff_kind", because Cost has a no-argument
         * constructor that Gson can run, so the field initializer takes effect.
         */
        @SerializedName("tariff_kind")
        private TariffKind tariffKind = TariffKind.NORMAL;

        @SerializedName("estimated_source_time")
        private String estimatedSourceTime;

        /**
         * Static accessor that the outer class uses while scanning the cost list.
         */
        static int crewGroupIdOf(Cost cost) {
            return cost.crewGroupId;
        }

        /**
         * Creates the empty fallback Cost returned by getCostForCrewGroup: zero amounts, crew
         * group 0 and kind NORMAL.
         */
        Cost() {}

        public double getCombinedOrderCost() {
            return combinedOrderCost;
        }

        public double getCost() {
            return cost;
        }

        public int getCrewGroupId() {
            return crewGroupId;
        }

        public String getEstimatedSourceTime() {
            return estimatedSourceTime;
        }

        public String getTariffComment() {
            return tariffComment;
        }

        public TariffKind getTariffKind() {
            return tariffKind;
        }

        /**
         * Equality uses only the crew group id, the cost and the tariff kind. The combined cost,
         * the comment and the estimated source time are ignored. Double.compare makes NaN equal
         * NaN but treats 0.0 and -0.0 as different.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if ((obj == null) || (getClass() != obj.getClass())) return false;

            Cost tariff = (Cost) obj;
            return ((this.crewGroupId == tariff.crewGroupId)
                    && (Double.compare(tariff.cost, this.cost)) == 0
                    && (this.tariffKind == tariff.tariffKind));
        }
    }

    /**
     * JSON values map to constants through the lower-case names in the annotations.
     */
    @Keep
    public enum TariffKind {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("increased")
        INCREASED,
        @SerializedName("reduced")
        REDUCED
    }

    /**
     * Accessed through static helpers, since the outer class reads these private fields only
     * through them.
     */
    @Keep
    public static class Route {

        @SerializedName("crew_groups_ids")
        private Integer [] crewGroupIds;

        @SerializedName("duration_minutes")
        private int durationMinutes;

        @SerializedName("route")
        private MapGeoPosition[] route;

        static Integer[] getCrewGroupIds(Route route) {
            return route.crewGroupIds;
        }

        static int getDurationMinutes(Route route) {
            return route.durationMinutes;
        }

        static MapGeoPosition[] getRoutePositions(Route route) {return route.route;}
    }
}
