/*
 * Stores deep-link query parameters in shared singletons and ReferralStorage, then later decides
 * what to do with a stored referral code. handleIntent branches on the "t" parameter: "r" saves
 * the rc code and vk key and marks the app as opened from a link, "p" fills PartnerLink, and any
 * other non-empty value fills CompareTaxiLink. getReferralStatus then checks, in order, whether a
 * referral link was opened, whether the vtm matches, login, and prior use. Only when all of these
 * pass does applyPendingReferral move the code into the invite promo code.
 */
package com.zenrenix.taxophone.provider.promotion_provider.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.provider.promotion_provider.models.PartnerLink;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import java.util.List;

import app.referral.ReferralStorage;

import app.referral.ReferralUtils;

public class ReferralLinkHandler {

    private boolean isSameVtm() {
        String refLinkVtmKey = ReferralStorage.getRefLinkVtmFromIntent();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        // An exact, case-sensitive match between the link's vtm key and the currently selected
        // one.
        return refLinkVtmKey.equals(vtmKey);
    }

    private void applyCompareTaxiLink(Uri uri) {
        String partnerId = uri.getQueryParameter("pid");
        CompareTaxiLink.getInstance().setPartnerId(partnerId);
        String partnerCode = uri.getQueryParameter("pic");
        CompareTaxiLink.getInstance().setPartnerCode(partnerCode);

        AddressBeforeCreating addr = new AddressBeforeCreating();
        String addressTitle = uri.getQueryParameter("from_str");
        addr.setTitle(addressTitle);
        String coordinates = uri.getQueryParameter("from_coord");
        if (coordinates != null) {
            // Coordinates come as "lat,lon". For example, "55.7,37.6" sets latitude 55.7 and
            // longitude 37.6, while any other number of parts leaves both unset. A non-numeric
            // part makes Double.valueOf throw NumberFormatException.
            String[] coordinatesArr = coordinates.split(",");
            if (coordinatesArr.length == 2) {
                addr.setLatitude(Double.valueOf(coordinatesArr[0]));
                addr.setLongitude(Double.valueOf(coordinatesArr[1]));
            }
        }
        addr.setObtainedFrom("map");
        CompareTaxiLink.getInstance().setAddressFrom(addr);

        // A fresh object is built for the destination, so the origin already given to
        // CompareTaxiLink is not overwritten.
        addr = new AddressBeforeCreating();
        addressTitle = uri.getQueryParameter("to_str");
        coordinates = uri.getQueryParameter("to_coord");
        addr.setTitle(addressTitle);
        if (coordinates != null) {
            String[] coordinatesArr = coordinates.split(",");
            if (coordinatesArr.length == 2) {
                addr.setLatitude(Double.valueOf(coordinatesArr[0]));
                addr.setLongitude(Double.valueOf(coordinatesArr[1]));
            }
        }
        addr.setObtainedFrom("map");
        CompareTaxiLink.getInstance().setAddressTo(addr);

        String crewTypeId = uri.getQueryParameter("gid");
        if (crewTypeId != null) {
            // A missing gid leaves the crew type unset. A non-numeric gid makes Integer.valueOf
            // throw NumberFormatException.
            CompareTaxiLink.getInstance().setCrewTypeId(Integer.valueOf(crewTypeId));
        }
    }

    private void applyPartnerLink(Uri uri) {
        String partnerId = uri.getQueryParameter("pid");
        PartnerLink.getInstance().setPartnerId(partnerId);
        String partnerCode = uri.getQueryParameter("pic");
        PartnerLink.getInstance().setPartnerCode(partnerCode);

    }

    private void applyReferralParams(Uri uri) {
        ReferralStorage.setRefLinkCodeFromIntent(uri.getQueryParameter("rc"));
        ReferralStorage.setRefLinkVtmFromIntent(uri.getQueryParameter("vk"));
    }

    public String getWrongVtmMessage(Context ctx) {

        String vtmKey = ReferralStorage.getRefLinkVtmFromIntent();

        // The company name for the link's vtm key fills the base message. The key's cities, if
        // any, are appended as a comma-separated list.
        String message = String.format(ctx.getString(R.string.provider_referral_wrong_vtm),
                GarlaVexManager.getInstance().getCompanyNameByKey(vtmKey));

        List<String> vtmCities =
                GarlaVexManager.getInstance().getCitiesByVtmKey(vtmKey);

        if (vtmCities != null && !vtmCities.isEmpty()) {
            message += String.format(ctx.getString(R.string.provider_referral_wrong_vtm_append),
                    TextUtils.join(", ", vtmCities));
        }
        return message;
    }

    public void handleIntent(Intent intent) {
        Uri uri = intent.getData();

        if (uri != null) {
            String type = uri.getQueryParameter("t");

            // A link with no "t" value is ignored and nothing is stored.
            if (TextUtils.isEmpty(type)) return;

            switch (type) {
                case "r":
                    applyReferralParams(uri);
                    ReferralStorage.setRefAppOpenedFromLink(true);
                    break;
                case "p":
                    applyPartnerLink(uri);
                    break;
                // The listed types and any unknown type share one branch, which stores the raw
                // type string.
                case "ct":
                case "2gis":
                case "OpenAPI":
                default:
                    applyCompareTaxiLink(uri);
                    ReferralStorage.setLinkType(type);
                    break;
            }
        }
    }

    public void applyPendingReferral() {
        String refCodeAfterLinkOpen = ReferralStorage.getRefLinkCodeFromIntent();
        // The code is applied only when it is non-empty and ReferralUtils reports no referral code
        // already used. Otherwise the link data stays stored.
        if (!TextUtils.isEmpty(refCodeAfterLinkOpen)
                && !ReferralUtils.isRefCodeFromUsersUsed()) {
            ReferralStorage.setInvitePromoCode(refCodeAfterLinkOpen);
            ReferralStorage.clearRefLinkFromIntent();
        }
    }

    public String getReferralStatus() {
        if (!ReferralStorage.hasOpenedRefLink()) {
            return "REF_NOT_OPENED_FROM_LINK";
        }
        if (!isSameVtm()) {
            // A wrong vtm or an already used code clears the stored link. A missing login keeps
            // it, so a later call after sign-in can still apply it.
            ReferralStorage.clearRefLinkFromIntent();
            return "REF_WRONG_VTM";
        }
        if (!AuthProvider.getInstance().isLoggedIn()) {
            return "REF_NOT_AUTH";
        }
        if (ReferralUtils.isRefCodeFromUsersUsed()) {
            ReferralStorage.clearRefLinkFromIntent();
            return "REF_ALREADY_USED";
        }
        applyPendingReferral();
        return "REF_OKAY";
    }
}
