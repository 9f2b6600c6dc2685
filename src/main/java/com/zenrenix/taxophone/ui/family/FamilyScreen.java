package com.zenrenix.taxophone.ui.family;

import callback.BooleanCallback;
import callback.ClickHandler;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.model.FamilyMember;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Display contract for the family screen, switching between the modes in FamilyMode.
 */
public interface FamilyScreen {

    void initTopBar(TopBarView topBarView, VoidCallback onViewInitCallback);

    void setTopBarTitle(String title);

    void setInviteMemberButtonState(boolean approved);

    void setInviteMemberSendHandler(ClickHandler clickHandler);

    void setInviteMemberSendState(boolean pressing);

    void setSendInviteButtonText(String inviteText);

    void setAddButtonEnabled(boolean enable);

    void setPaymentEnabled(boolean enabled);

    void setCommonLoadProgress(boolean isShown);

    void setRefreshing(boolean isRefreshing);

    void hideKeyboard();

    /**
     * The long parameter list fills every field of the invite form in one call; the birthday and
     * gender fields each come with their own visible and read-only flags.
     */
    void showInviteForm(BooleanCallback onFocusChanged, ClickHandler clearName, boolean isNameVisible, String mailString, String title, String phoneValue, boolean birthDay,
            boolean isBirthDayVisible, boolean isBirthDayReadOnly, List dropDownList, boolean isGenderSelectorVisible, String genderValue, String genderString);

    void showPaymentSection();

    /**
     * Takes raw Lists, so element types are not checked at compile time.
     */
    void showFamilyList(List listFamilies, BooleanCallback callbackFamiliesList, BooleanCallback onEditModeConfirm);

    void showTextInput(String text, boolean isTextBelow, ClickHandler onClick);

    void clearInviteForm();

    void showMessage(String message);

    void showMemberList();

    void setPaymentSubtitle(String subtitle);

    void setFamilyMember(FamilyMember familyMember);

    void showMemberDetails();

    void hideMemberDetails();

    String getFamilyMemberName();

    String getFamilyMemberPhone();

    void setEditable(BooleanCallback callback, boolean editable);

    void setConfirmRequired(BooleanCallback callback, boolean confirmReq);

    FamilyMember getFamilyMember();

    void setMemberName(BooleanCallback callback, String familyName);

    void setLoadingState(boolean loadingState);

    boolean isEditMode();

    void setDisplayMode(FamilyMode displayMode);

    FamilyMode getDisplayMode();

    boolean isInviteSent();

    void setSelectedItems(List selectedItems);

    /**
     * Returns a raw ArrayList; callers must cast its elements themselves.
     */
    ArrayList getSelectedItems();

    /**
     * MAIN shows the list, INVITE the invite form, EDIT member editing and REQUEST an incoming
     * request; the mode is read back through getDisplayMode.
     */
    enum FamilyMode {
        MAIN, INVITE, EDIT, REQUEST
    }
}
