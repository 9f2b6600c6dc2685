/*
 * Process-wide holder for a draft UncreatedOrder together with the chosen crew type, requirements,
 * bonus flag, payment type and card id. getInstance creates it lazily, destroy drops the static
 * reference, and the setters return the static instance so calls can be chained.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.List;

@Keep
public class UncreatedOrderTemplate {
    /**
     * Created on first getInstance with a double null check inside a lock on the class.
     */
    private static UncreatedOrderTemplate instance;

    private UncreatedOrder uncreatedOrder;
    private CrewType crewType;
    private List<Requirement> selectedRequirements;
    private boolean useBonus;
    private String paymentType;
    private String selectedCardId;

    public static UncreatedOrderTemplate getInstance() {
        if (instance == null) {
            synchronized (UncreatedOrderTemplate.class) {
                if (instance == null) instance = new UncreatedOrderTemplate();
            }
        }

        return instance;
    }

    /**
     * The next getInstance builds a fresh empty template; the object this was called on keeps its
     * field values.
     */
    public void destroy() {
        instance = null;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public UncreatedOrder getOrder() {
        return uncreatedOrder;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public List<Requirement> getSelectedRequirements() {
        return selectedRequirements;
    }

    /**
     * Setters return the static instance rather than this; after destroy that is null until
     * getInstance runs again.
     */
    public UncreatedOrderTemplate setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return instance;
    }

    public UncreatedOrderTemplate setOrder(UncreatedOrder uncreatedOrder) {
        this.uncreatedOrder = uncreatedOrder;
        return instance;
    }

    public UncreatedOrderTemplate setPaymentType(String paymentType) {
        this.paymentType = paymentType;
        return instance;
    }

    public UncreatedOrderTemplate setSelectedCardId(String selectedCardId) {
        this.selectedCardId = selectedCardId;
        return instance;
    }

    public UncreatedOrderTemplate setSelectedRequirements(List<Requirement> selectedRequirements) {
        this.selectedRequirements = selectedRequirements;
        return instance;
    }

    public UncreatedOrderTemplate setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        return instance;
    }

    /**
     * Returns the flag stored by setUseBonus; false until it is set.
     */
    public boolean useBonus() {
        return useBonus;
    }
}
