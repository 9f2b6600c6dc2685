/*
 * Referral and link helpers for activities. checkReferralStatus maps the referral status kept by
 * the promotion repository to a pass or fail result and shows a warning dialog for most failure
 * codes. applyLinkAddresses copies the departure address, destination address and crew type from
 * the repository's comparison link into the order controller and crew-type singletons. It clears
 * each address it applies, so a repeated call does not apply the same address twice.
 */
package com.zenrenix.taxophone.view.activities.base;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.ui.auth.AuthActivity;

import crewtypes.CrewTypeManager;
import app.dialog2.MessageDialog;
import app.order.OrderController;
import app.promotion.PromotionRepository;

public class PromotionActivity extends AppCompatActivity {

    /**
     * The extra button that opens the auth screen is added only when the text exactly equals the
     * need-auth string resource.
     */
    protected void showReferralWarning(String text) {
        MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder(this);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(text);
        builder.setButton1(R.string.app_ok, null);
        if (text.equals(getString(R.string.activity_referral_link_warning_need_auth))) {
            builder.setButton4(R.string.activity_referral_link_warning_need_auth_btn, () -> openAuthScreen());
        }
        builder.setCancelable(true);
        builder.show(null);
    }

    private void openAuthScreen() {
        AuthActivity.start(this);
    }

    protected boolean checkReferralStatus() {
        boolean isValid = true;
        String validStatus = PromotionRepository.getInstance().getReferralStatus();
        // Any status not listed, including unknown codes, leaves the result true.
        // REF_NOT_OPENED_FROM_LINK fails without showing a dialog. REF_ALREADY_USED formats its
        // warning with the raw referral value.
        switch (validStatus) {
            case "REF_WRONG_VTM":
                isValid = false;
                showReferralWarning(PromotionRepository.getInstance().getWrongVtmMessage(this));
                break;
            case "REF_NOT_OPENED_FROM_LINK":
                isValid = false;
                break;
            case "REF_NOT_AUTH":
                isValid = false;
                showReferralWarning(getString(R.string.activity_referral_link_warning_need_auth));
                break;
            case "REF_ALREADY_USED":
                isValid = false;
                showReferralWarning(getString(R.string.activity_referral_link_warning_already_used,
                        PromotionRepository.getInstance().getReferralRaw()));
                break;
        }
        return isValid;
    }

    protected void applyLinkAddresses() {
        CompareTaxiLink linkAddress = PromotionRepository.getInstance().getCompareTaxiLink();

        AddressBeforeCreating startAddress = linkAddress.getAddressFrom();
        // A departure address is applied only when it has coordinates. It is then also stored as
        // the saved destination and removed from the link.
        if (startAddress != null && startAddress.withCoordinates()) {
            OrderController.getInstance().setDepartureAddress(startAddress);
            OrderController.getInstance().setSavedDestination(startAddress);
            linkAddress.setAddressFrom(null);
        }

        AddressBeforeCreating destinationAddress = linkAddress.getAddressTo();
        if (destinationAddress != null && destinationAddress.withCoordinates()) {
            // The destination is stored at address index 1 and then cleared from the link.
            OrderController.getInstance().setAddress(1, destinationAddress);
            linkAddress.setAddressTo(null);
        }

        // The crew type from the link is selected even when neither address was applied.
        CrewTypeManager.getInstance().selectCrewType(linkAddress.getCrewTypeId());
    }
}
