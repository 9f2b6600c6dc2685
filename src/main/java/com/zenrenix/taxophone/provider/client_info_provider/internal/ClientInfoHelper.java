/*
 * Static helpers over a user's ClientInfo accounts: finding family accounts, choosing which
 * accounts to show and in what order, converting favourites to and from history addresses, and
 * turning request objects into JsonObject bodies. applyPaymentMethodRules reads the selected
 * GarlaVex key and the PaymentManager singleton, then rewrites each account's stored payment type
 * and cards to fit its family settings. Most methods accept a null or empty list and skip null
 * entries, answering with false, null or an empty list.
 */
package com.zenrenix.taxophone.provider.client_info_provider.internal;

import appstate.PaymentManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import app.garlavex.GarlaVexManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class ClientInfoHelper {

    public static boolean hasFamilyAccounts(List<ClientInfo> list) {
        if (list == null) {
            return false;
        }
        if (list.isEmpty()) {
            return false;
        }
        boolean hasFamilies = false;
        for(ClientInfo clientInfo : list) {
            // && binds tighter than ||, so a simple-user family account counts alone, while a
            // super-user family account counts only if it has employees.
            if (clientInfo != null && (clientInfo.isFamilyAccountForSimpleUser() || clientInfo.isFamilyAccountForSuperUser() && clientInfo.hasEmployees())) {
                hasFamilies = true;
                break;
            }
        }
        return hasFamilies;
    }

    /**
     * Ищет среди учетных записей ту, что может использоваться как семейная
     * @param list - список всех учетных записей
     * @return Учетная запись либо null если ничего не найдено
     */
    public static ClientInfo findUsableFamilyAccount(List<ClientInfo> list) {
        if (list == null) return null;
        if (list.isEmpty()) return null;
        ClientInfo foundClient = null;
        for(ClientInfo clientInfo : list) {
            if (clientInfo == null) continue;
            if (!clientInfo.isCanUseFamilyAccount()) continue;
            foundClient = clientInfo;
            break;
        }
        return foundClient;
    }

    /**
     * Matches only simple-user family accounts, by payment gate owner id; entries with a null
     * owner id are skipped, and the first match in list order is returned.
     */
    public static ClientInfo findFamilyAccountByOwnerId(List<ClientInfo> list, String ownerId) {
        if (list == null) return null;
        if (list.isEmpty()) return null;
        ClientInfo foundClient = null;
        for(ClientInfo clientInfo : list) {
            if (clientInfo == null) continue;
            if (!clientInfo.isFamilyAccountForSimpleUser()) continue;
            if (clientInfo.getPaymentGateOwnerId() == null) continue;
            if (!clientInfo.getPaymentGateOwnerId().equals(ownerId)) continue;
            foundClient = clientInfo;
            break;
        }
        return foundClient;
    }

    public static List<HistoryAddress> favouritesToHistoryAddresses(ClientInfo clientInfo) {
        if (clientInfo == null) return null;
        final List<ClientInfo.Favourite> favourites = clientInfo.getFavourites();
        final List<HistoryAddress> historyAddresses = new ArrayList<>();
        // A null clientInfo gives null, but an account with no favourites gives an empty list, so
        // callers see two different empty results.
        if (favourites == null || favourites.isEmpty()) return historyAddresses;
        for(ClientInfo.Favourite favourite : favourites) {
            if (favourite == null) continue;
            if (favourite.isEmptyAddress()) continue;
            historyAddresses.add(new HistoryAddress(favourite));
        }
        return historyAddresses;
    }

    public static List<ClientInfo> filterVisibleClientInfos(List<ClientInfo> clientInfoList) {
        // The input is copied first so the loop runs over a snapshot; any Throwable raised while
        // checking entries yields an empty list instead of propagating.
        try {
            final List<ClientInfo> infos;
            if (clientInfoList != null) {
                infos = new ArrayList<ClientInfo>(clientInfoList);
            } else {
                infos = new ArrayList<>();
            }
            List<ClientInfo> filtered = new ArrayList<>();
            if (!infos.isEmpty()) {
                for(ClientInfo clientInfo : infos) {
                    if (clientInfo == null) continue;
                    // Entity and super-user family accounts are always kept, and so is any account
                    // that is not a simple-user family account; a simple-user family account is
                    // kept only when it is not marked useless.
                    if (clientInfo.isEntityClientType() || clientInfo.isFamilyAccountForSuperUser()) {
                        filtered.add(clientInfo);
                    } else if (!clientInfo.isFamilyAccountForSimpleUser()) {
                        filtered.add(clientInfo);
                    } else if (!clientInfo.isFamilyAccountUseless()) {
                        filtered.add(clientInfo);
                    }
                }
            }
            return filtered;
        } catch (Throwable e) {
            return new ArrayList<ClientInfo>();
        }
    }

    /**
     * Orders entity accounts first. Among personal accounts, simple-user family accounts come
     * before super-user ones. Otherwise, accounts with an employee id above 0 come before those
     * with 0.
     */
    public static Comparator<ClientInfo> getClientInfoComparator() {
        return (f, s) -> compareClientInfos(f, s);
    }

    /**
     * Entries must be non-null. Example: entity against personal gives -1; two personal non-family
     * accounts with employee ids 7 and 0 give -1; two entity accounts give 0, so a stable sort
     * keeps their input order.
     */
    private static int compareClientInfos(ClientInfo firstInfo, ClientInfo secondInfo) {
        if (firstInfo.isEntityClientType() && !secondInfo.isEntityClientType()) {
            return -1;
        } else if (!firstInfo.isEntityClientType() && secondInfo.isEntityClientType()) {
            return 1;
        } else if (firstInfo.isEntityClientType() && secondInfo.isEntityClientType()) {
            return 0;
        } else if (secondInfo.isPersonalAccount() && firstInfo.isPersonalAccount()) {
            if (firstInfo.isFamilyAccountForSimpleUser() && secondInfo.isFamilyAccountForSuperUser()) {
                return -1;
            } else if (firstInfo.isFamilyAccountForSuperUser() && secondInfo.isFamilyAccountForSimpleUser()) {
                return 1;
            } else {
                if (firstInfo.getEmployeeId() > 0 && secondInfo.getEmployeeId() == 0) {
                    return -1;
                } else if (firstInfo.getEmployeeId() == 0 && secondInfo.getEmployeeId() > 0) {
                    return 1;
                } else return 0;
            }
        } else if (firstInfo.getEmployeeId() > 0 && secondInfo.getEmployeeId() == 0) {
            return -1;
        } else if (firstInfo.getEmployeeId() == 0 && secondInfo.getEmployeeId() > 0) {
            return 1;
        } else return 0;
   }

    public static void applyPaymentMethodRules(List<ClientInfo> clientInfoList, ClientInfo selectedClientInfo) {
        // Приводит сохраненный способ оплаты каждой учетной записи к тому, что разрешают настройки семейного аккаунта
        if (clientInfoList == null) return;
        if (clientInfoList.isEmpty()) return;
        final String selectedVtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if (selectedVtmKey == null) return;
        if (selectedVtmKey.isEmpty()) return;
        final appstate.PaymentManager paymentManager = appstate.PaymentManager.getInstance();
        for(ClientInfo clientInfo: clientInfoList) {
            if(clientInfo == null) continue;

            // Read once before any change below, so later checks in the same pass still see the
            // type stored at the start, even after a branch overwrites it.
            final String paymentMethod = paymentManager.getStoredPaymentTypeForClient(clientInfo.getId());
            // For a simple-user family account whose owner has no family cards, the stored type is
            // set to cashless; a stored card type also has its cards cleared when the family
            // allows cashless.
            if (clientInfo.isFamilyAccountForSimpleUser() && PaymentManager.getInstance().getCardsForFamily(clientInfo.getPaymentGateOwnerId()).isEmpty()) {
                // getStoredPaymentTypeForClient is assumed non-null here; a null return would throw.
                if (paymentMethod.equals("card") && clientInfo.isFamilyAccountUseCashless()) {
                    paymentManager.clearClientCards(clientInfo.getId());
                    paymentManager.saveSelectedPaymentTypeForClient("cashless", clientInfo.getId());
                }
                paymentManager.saveSelectedPaymentTypeForClient("cashless", clientInfo.getId());
            }
            if (paymentMethod.equals("qr") && !paymentManager.isQrPaymentAllowedFor(clientInfo)) {
                paymentManager.clearClientPayment(clientInfo.getId());
            }
            if (clientInfo.useCashlessByDefault() && !clientInfo.isFamilyAccountForSimpleUser()) { // для простого пользователя cashless_by_default остается
                paymentManager.clearClientPayment(clientInfo.getId());
                paymentManager.clearClientCards(clientInfo.getId());
            }
            // For simple-user family accounts without bank-card use: if cashless is allowed, the
            // type becomes cashless and the cards are cleared; if neither is allowed, both cards
            // and type are cleared.
            if (clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBankCard() && clientInfo.isFamilyAccountUseCashless()) {
                paymentManager.saveSelectedPaymentTypeForClient("cashless", clientInfo.getId());
                paymentManager.clearClientCards(clientInfo.getId());
            } else if (clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBankCard() && !clientInfo.isFamilyAccountUseCashless()) {
                paymentManager.clearClientCards(clientInfo.getId());
                paymentManager.clearClientPayment(clientInfo.getId());
            } else if (clientInfo.isPersonalAccount() && selectedClientInfo != null && selectedClientInfo.isFamilyAccountForSimpleUser() && !selectedClientInfo.isFamilyAccountUseBankCard() && !selectedClientInfo.isFamilyAccountUseCashless()) {
                if (paymentMethod.equals("card")) {
                    final String clientCardId = paymentManager.getClientCardId(clientInfo.getId());
                    if (clientCardId != null && !clientCardId.isEmpty()) {
                        paymentManager.getPaymentOptions().setSelectedCardId(clientCardId);
                    }
                }
            }
        }
    }

    /**
     * Each history address goes through AddressBeforeCreating and AddressAfterCreating to build a
     * Favourite that keeps the entry's name; null entries are skipped, and null or empty input
     * gives an empty list.
     */
    public static List<ClientInfo.Favourite> convertHistoryToFavourites(List<HistoryAddress> historyAddresses) {
        final List<ClientInfo.Favourite> outputList = new ArrayList<>();
        if (historyAddresses == null) return outputList;
        if (historyAddresses.isEmpty()) return outputList;
        for(HistoryAddress historyAddress: historyAddresses) {
            if (historyAddress == null) continue;
            final AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(historyAddress);
            final AddressAfterCreating addressAfterCreating = new AddressAfterCreating(addressBeforeCreating, true);
            final ClientInfo.Favourite favourite = new ClientInfo.Favourite(addressAfterCreating, historyAddress.getName());
            outputList.add(favourite);
        }
        return outputList;
    }

    /**
     * Returns a new list with the same entries in the same order; a null input gives an empty
     * list.
     */
    public static List<ClientInfo> prepareClientInfos(List<ClientInfo> clientInfoList) {
        final List<ClientInfo> list = new ArrayList<>();
        if (clientInfoList == null) return list;
        for(ClientInfo clientInfo: clientInfoList) {
            if (clientInfo.isFamilyAccountForSimpleUser() && clientInfo.isFamilyAccountUseless()) {
                // no adjustment is applied here
            }
            list.add(clientInfo);
        }
        return new ArrayList<>(list);
    }


    /**
     * A fresh default Gson serializes the request, and the text is parsed back into a JsonObject.
     * Static constants and null name or phone are left out, so a delete body holds client_id,
     * action and employee_id only.
     */
    public static JsonObject employeeRequestToJson(ChangeEmployeeRequest request) {
        final Gson gson = new Gson();
        final String generalJson = gson.toJson(request);
        return JsonParser.parseString(generalJson).getAsJsonObject();
    }

    public static JsonObject familyRequestToJson(ChangeFamilyAccountRequest request) {
        final Gson gson = new Gson();
        final String generalJson = gson.toJson(request);
        return JsonParser.parseString(generalJson).getAsJsonObject();
    }
}
