/*
 * Checks PromotionRepository.handleDeepLink on view intents whose query parameter t picks the kind
 * of link. A referral link fills ReferralStorage, a partner link fills PartnerLink, and a compare
 * link fills the CompareTaxiLink singleton with a route and a crew type. CompareTaxiLink is
 * destroyed after each test so that isInitialized starts false.
 */
package com.zenrenix.taxophone.provider.promotion_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.provider.promotion_provider.models.PartnerLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.promotion.PromotionRepository;
import app.referral.ReferralStorage;

/**
 * Referral, partner and compare-taxi links the start screen hands to PromotionRepository.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralLinkHandlerTest {

    /**
     * Wraps the text in an ACTION_VIEW intent, the only action the repository acts on here.
     */
    private static void open(String link) {
        PromotionRepository.getInstance().handleDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @After
    public void forgetLinks() {
        // Only CompareTaxiLink is reset; the referral and partner state are left as they are.
        CompareTaxiLink.destroy();
    }

    @Test
    public void referralLinkForAnotherCompanyIsDroppedWhenChecked() {
        // rc gives the referral code and vk the company that ReferralStorage reports.
        open("https://taxi.example/app?t=r&rc=FRIEND10&vk=other_company");

        assertTrue(ReferralStorage.hasOpenedRefLink());
        assertEquals("FRIEND10", ReferralStorage.getRefLinkCodeFromIntent());
        assertEquals("other_company", ReferralStorage.getRefLinkVtmFromIntent());

        // The first status read reports the company mismatch and consumes the opened link, so the
        // second read finds none.
        assertEquals("REF_WRONG_VTM", PromotionRepository.getInstance().getReferralStatus());
        assertEquals("REF_NOT_OPENED_FROM_LINK", PromotionRepository.getInstance().getReferralStatus());
    }

    @Test
    public void compareTaxiLinkCarriesTheRouteAndCrewType() {
        // to_coord holds a single number, not a pair.
        open("https://taxi.example/app?t=2gis&pid=P1&pic=C1&from_str=Home&from_coord=55.75,37.61"
                + "&to_str=Work&to_coord=55.80&gid=4");

        CompareTaxiLink link = CompareTaxiLink.getInstance();
        assertEquals("P1", link.getPartnerId());
        AddressBeforeCreating from = link.getAddressFrom();
        assertEquals("Home", from.getTitle());
        assertEquals(55.75, from.getLatitude(), 0);
        assertEquals(37.61, from.getLongitude(), 0);
        // An address taken from the link is marked as obtained from the map.
        assertEquals("map", from.getObtainedFrom());
        // a coordinate that is not "lat,lon" leaves the address without a point
        assertEquals("Work", link.getAddressTo().getTitle());
        assertFalse(link.getAddressTo().withCoordinates());
        // gid becomes the crew type id, 4.
        assertEquals(4, link.getCrewTypeId());
    }

    @Test
    public void untypedAndNonViewLinksChangeNothingButTheOpenedFlag() {
        // The first link opens a referral; the second has no t and must not build a compare link.
        open("https://taxi.example/app?t=r&rc=FRIEND10&vk=k");
        open("https://taxi.example/app?pid=P2&from_str=Home");
        assertFalse(CompareTaxiLink.isInitialized());
        // a link without a type still ends the referral opened before it
        assertFalse(ReferralStorage.hasOpenedRefLink());

        // Type p fills PartnerLink and leaves CompareTaxiLink untouched.
        open("https://taxi.example/app?t=p&pid=P3&pic=C3");
        assertEquals("P3", PartnerLink.getInstance().getPartnerId());
        assertFalse(CompareTaxiLink.isInitialized());

        // An ACTION_SEND intent is ignored even with a type in its query.
        PromotionRepository.getInstance().handleDeepLink(new Intent(Intent.ACTION_SEND, Uri.parse("https://taxi.example/app?t=ct")));
        assertFalse(CompareTaxiLink.isInitialized());
    }
}
