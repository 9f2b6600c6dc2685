/*
 * Builds placeholder profiles that combine entity type with a negative sentinel id, one for adding
 * and one for editing a family account entry, so they never equal real ClientInfo objects.
 */
package com.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

@Keep
public class FakeClientInfo extends ClientInfo {
    public static FakeClientInfo forAccountAdding() {
        FakeClientInfo clientInfo = new FakeClientInfo();
        clientInfo.setId(ADD_FAMILY_ACC_ID);
        clientInfo.setClientType(ENTITY);
        return clientInfo;
    }

    public static FakeClientInfo forAccountEditing() {
        FakeClientInfo clientInfo = new FakeClientInfo();
        clientInfo.setId(EDIT_FAMILY_ACC_ID);
        clientInfo.setClientType(ENTITY);
        return clientInfo;
    }
}
