/*
 * Carries a client's family-account settings: which payment sources family members may use,
 * whether members are notified of created or finished orders, a card id, and an availability flag.
 * @Expose only filters fields when Gson is built with expose filtering.
 * ClientInfoHelper.familyRequestToJson uses a plain Gson, which writes every non-transient field,
 * so cardId goes out under its Java name.
 */
package com.zenrenix.taxophone.provider.client_info_provider.internal;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Keep
public class ChangeFamilyAccountRequest {
    @Expose
    @SerializedName("client_id")
    private final int id;

    @Expose
    @SerializedName("family_account_use_cashless")
    private final boolean useCashless;

    @Expose
    @SerializedName("family_account_use_bonus")
    private final boolean useBonus;

    @Expose
    @SerializedName("family_account_use_bank_card")
    private final boolean useBankCard;

    @Expose
    @SerializedName("notify_family_member_create_order")
    private final boolean useCreateOrder;

    @Expose
    @SerializedName("notify_family_member_finish_order")
    private final boolean useFinishOrder;

    private final String cardId;

    /**
     * transient keeps this out of any Gson output; it is read only through isFamilyAvailable.
     */
    private final transient boolean familyAvailable;

    /**
     * All fields are final and set once here, with no checks, so an id of 0 or a null cardId is
     * stored as given.
     */
    public ChangeFamilyAccountRequest(int id, boolean useCashless, boolean useBonus, boolean useBankCard, boolean useCreateOrder, boolean useFinishOrder, String cardId, boolean familyAvailable) {
        this.id = id;
        this.useCashless = useCashless;
        this.useBonus = useBonus;
        this.useBankCard = useBankCard;
        this.useCreateOrder = useCreateOrder;
        this.useFinishOrder = useFinishOrder;
        this.cardId = cardId;
        this.familyAvailable = familyAvailable;
    }

    public String getCardId() {
        return cardId;
    }

    public int getId() {
        return id;
    }

    public boolean isFamilyAvailable() {
        return familyAvailable;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public boolean isUseCreateOrder() {
        return useCreateOrder;
    }

    public boolean isUseFinishOrder() {
        return useFinishOrder;
    }

    @Override
    public String toString() {
        return "ChangeFamilyAccountRequest{" +
                "id=" + id +
                ", useCashless=" + useCashless +
                ", useBonus=" + useBonus +
                ", useBankCard=" + useBankCard +
                ", useCreateOrder=" + useCreateOrder +
                ", useFinishOrder=" + useFinishOrder +
                ", cardId='" + cardId + '\'' +
                ", familyAvailable=" + familyAvailable +
                '}';
    }
}
