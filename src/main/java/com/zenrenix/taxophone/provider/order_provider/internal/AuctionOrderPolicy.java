/*
 * Decides whether auction orders apply to a crew type and which price an auction order shows. Each
 * call reads the current client, preliminary order info, selected crew type and payment settings
 * fresh from shared singletons. The class keeps no state of its own, so results follow whatever
 * those singletons hold at the moment of the call.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import appstate.PaymentManager;

import app.client.ClientInfoRepository;
import crewtypes.CrewTypeManager;
import app.order.OrderController;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

public class AuctionOrderPolicy
{

    /**
     * True only when both the current client and the crew permit auction orders and at least one
     * of three conditions holds: auction is enabled, the crew itself is allowed, or the order
     * isn't a prize one. For example, a permitted client and crew with isPrize false pass even
     * when both auction flags are off.
     */
    public boolean isAuctionAllowed(CrewType currentCrew)
    {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        OrderController orderController = OrderController.getInstance();
        OrderPreliminaryInfo orderPreliminaryInfo = orderController.getPreliminaryInfo();
        if (orderPreliminaryInfo == null)
        {
            // A missing preliminary info is replaced by a fresh object so isPrize can still be
            // read from its default.
            orderPreliminaryInfo = new OrderPreliminaryInfo();
        }
        boolean isPrize = orderPreliminaryInfo.isPrize();
        return currentClient != null && currentClient.canUseAuctionOrders() && currentCrew != null && currentCrew.canUseAuctionOrders()
                && (isAuctionEnabled() || isAuctionAllowedForCrew(currentCrew) || !isPrize);
    }

    /**
     * Tries sources in order. A crew-specific auction cost of zero or more wins, then the
     * preliminary info cost for the crew's group. Only with a null crew or no preliminary info
     * does it fall back to the general auction cost, and only when auction mode is on and that
     * cost is positive; otherwise it returns currentCost.
     */
    public double getAuctionCost(double currentCost, CrewType currentCrew)
    {
        if (currentCrew != null)
        {
            double costForCrew = PaymentManager.getInstance().getAuctionCostForCrew(currentCrew);
            if (costForCrew >= 0)
            {
                return costForCrew;
            }

            OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
            if (preliminaryInfo != null)
            {
                return preliminaryInfo.getCostForCrewGroup(currentCrew).getCost();
            }
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        return paymentManager.isAuction() && paymentManager.getAuctionCostForCrew(currentCrew) > 0
                ? paymentManager.getAuctionCostForCrew(currentCrew)
                : currentCost;
    }

    public boolean isAuctionAvailable(CrewType currentCrew)
    {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentClient != null && currentClient.canUseAuctionOrders() && currentCrew != null
                && currentCrew.canUseAuctionOrders();
    }

    public boolean isAuctionForCrew(CrewType currentCrew)
    {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        boolean isAuction = false;
        if (currentClient != null && currentClient.canUseAuctionOrders() && currentCrew != null)
        {
            int selectedCrewTypeId = CrewTypeManager.getInstance().getSelectedCrewTypeId();
            OrderController orderController = OrderController.getInstance();
            // Any of three cases marks the crew as auction: the payment side flags it directly,
            // auction is enabled and this crew type is the selected one, or auction is enabled and
            // the crew permits auction orders.
            if (PaymentManager.getInstance().isAuctionForCrew(currentCrew)
                    || orderController.isAuctionEnabled() && currentCrew.getCrewTypeId() == selectedCrewTypeId
                    || orderController.isAuctionEnabled() && currentCrew.canUseAuctionOrders())
            {
                isAuction = true;
            }
        }
        return isAuction;
    }

    public boolean isAuctionEnabled()
    {
        // Enabled either by the order flag or by payment auction mode with a positive auction
        // cost; auction mode with a cost of zero doesn't count.
        return OrderController.getInstance().isAuctionEnabled()
                || PaymentManager.getInstance().isAuction() && PaymentManager.getInstance().getAuctionCost() > 0;
    }

    public boolean isAuctionRestricted(CrewType currentCrew)
    {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentCrew != null && currentClient != null && currentClient.canUseAuctionOrders()
                && currentCrew.canUseAuctionOrders() && OrderController.getInstance().isAuctionEnabled();
    }

    public boolean isAuctionAllowedForCrew(CrewType crewType)
    {
        // Checks only the crew and the order flag; the current client isn't consulted here.
        return crewType != null && crewType.canUseAuctionOrders() && OrderController.getInstance().isAuctionEnabled();
    }
}
