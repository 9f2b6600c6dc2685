/*
 * Declares the widget-level operations of the family screen: top bar, invite form, member list,
 * payment options and push toggles. It also holds the member being entered, the display mode and
 * the selected payment items. Handlers are Kotlin function types returning Unit, apart from the
 * top bar's back click. FamilyMode names the four forms that setDisplayMode switches among, and
 * getDisplayMode reads the current one back.
 */
package com.zenrenix.taxophone.ui.family;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.model.FamilyMember;
import app.model.ItemId;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import java.util.ArrayList;
import java.util.List;

public interface FamilyScreen {

    /**
     * The back click comes as BaseActivity's VoidCallback, not as a Kotlin function.
     */
    void setTopBar(TopBarView topBarView, VoidCallback backClickHandler);

    void setTopBarTitle(String title);

    void setInviteMemberButtonState(boolean approved);

    void setInviteMemberSendHandler(Function0<Unit> clickHandler);

    void setInviteMemberSendState(boolean pressing);

    void setSendInviteButtonText(String inviteText);

    void setAddCardEnabled(boolean enable);

    void setCommonLoadProgress(boolean isShown);

    void hideKeyboard();

    /**
     * The invite button of the main form: its title, whether it is enabled, and its click.
     */
    void setInviteMemberButton(String title, boolean enable, Function0<Unit> clickHandler);

    /**
     * Checks the typed member on every change; the phone field uses the mask template.
     */
    void setInputValidator(Function1<? super FamilyMember, Unit> validator, String maskTemplate);

    void setLabels();

    void applyTheme();

    /**
     * Opens the invite form; restorePrevious keeps what was typed before.
     */
    void showInviteForm(boolean restorePrevious);

    void showInviteResult(boolean inviteSuccessResult);

    void showPaymentsAndForm();

    void showUpdatingCards();

    /**
     * Rebuilds the payment rows: cashless, bonus, SberPay, saved cards, then the add-card row.
     */
    void setPaymentOptions(Function1<? super ItemId, Unit> listener, Function0<Unit> addFundsClickHandler, boolean isCashlessAvailable,
            String companyName, String lastAction, String sum, boolean areBankCardsEnabled, boolean canAddSberPay, boolean canAddCard,
            List<CardForStorage> cards, boolean isBonusAvailable, String bonusBalance, String commission);

    /**
     * Each member row comes from a ClientInfo.Employee; the edit and remove listeners each receive
     * an Integer.
     */
    void setFamilyMembers(List<ClientInfo.Employee> members, Function1<? super Integer, Unit> editListener,
            Function1<? super Integer, Unit> removeListener);

    /**
     * Each push toggle pairs a setter, which takes a change callback and the initial state, with a
     * getter that reads the current state.
     */
    void setOrderCreatePushChecked(Function1<? super Boolean, Unit> onChangeState, boolean enabled);

    boolean isOrderCreatePushChecked();

    void setOrderFinishPushChecked(Function1<? super Boolean, Unit> onChangeState, boolean enabled);

    boolean isOrderFinishPushChecked();

    void showSnackbar(String message);

    void dismissSnackbar();

    void setPaymentSubtitle(String subtitle);

    void setFamilyMember(FamilyMember familyMember);

    FamilyMember getFamilyMember();

    void resetFamilyMember();

    String getFamilyMemberName();

    String getFamilyMemberPhone();

    /**
     * Locks the controls while a request runs.
     */
    void setInteractionLocked(boolean locked);

    void setDisplayMode(FamilyMode displayMode);

    FamilyMode getDisplayMode();

    void setSelectedItems(List<ItemId> selectedItems);

    /**
     * The setter accepts any List, but the getter returns an ArrayList.
     */
    ArrayList<ItemId> getSelectedItems();

    /**
     * The forms the screen can show, set and read through setDisplayMode and getDisplayMode.
     */
    enum FamilyMode {
        MAIN, INVITE, EDIT, REQUEST
    }
}
