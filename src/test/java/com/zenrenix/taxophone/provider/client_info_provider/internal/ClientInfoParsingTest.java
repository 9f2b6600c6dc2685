/*
 * Maps a two-client array with Gson set up the way ClientInfoLoader does. It then checks the
 * account flags ClientInfo derives: the client type from client_type, whether the account is
 * personal, the bonus and cashless balances, and which histories may be shown.
 */
package com.zenrenix.taxophone.provider.client_info_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * "data.clients" of the client info answer, mapped the way ClientInfoLoader maps it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientInfoParsingTest {

    @Test
    public void theClientsKeepTheirAccountRules() {
        String clients = "[{\"id\":1,\"name\":\"Anna\",\"client_type\":\"individual\",\"employee_id\":0,\"employee_name\":\"\","
                + "\"bonus_balance\":50.5,\"can_use_bonus\":true,\"use_bonus_account_history\":true,"
                + "\"use_cashless_account_history\":true},"
                + "{\"id\":2,\"name\":\"Firm\",\"client_type\":\"entity\",\"employee_id\":7,\"employee_name\":\"Anna\","
                + "\"use_cashless_account\":true,\"use_cashless_account_history\":true,\"balance\":1000}]";
        // Final, transient and static fields are skipped, so only plain instance fields are filled
        // from the JSON.
        List<ClientInfo> list = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(JsonParser.parseString(clients).getAsJsonArray(), new TypeToken<ArrayList<ClientInfo>>() {
                }.getType());

        ClientInfo anna = list.get(0);
        assertEquals(ClientInfo.ClientType.INDIVIDUAL, anna.getClientType());
        // The first client, an individual, is a personal account; the entity below is not.
        assertTrue(anna.isPersonalAccount());
        // bonus_balance of 50.5 is read as the bonus value.
        assertEquals(50.5, anna.getBonusValue(), 0);
        assertTrue(anna.isUseBonusAccountHistory());
        // the cashless history needs the cashless account too
        assertFalse(anna.isUseCashlessAccountHistory());

        ClientInfo firm = list.get(1);
        assertEquals(ClientInfo.ClientType.ENTITY, firm.getClientType());
        assertFalse(firm.isPersonalAccount());
        // The second client has both use_cashless_account and the history flag, so its cashless
        // history is shown.
        assertTrue(firm.isUseCashlessAccountHistory());
        // A balance of 1000 is read as the cashless value.
        assertEquals(1000, firm.getCashlessValue(), 0);
    }
}
