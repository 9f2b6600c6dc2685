/*
 * Turns a payment response JSON into a CardPayment. It reads the transaction id from "data" and
 * copies the string fields of "data.attributes" one by one, with a JSON null becoming a Java null.
 * Only when the status is "waiting_confirm" does it also read the confirmation text and path from
 * the top-level "meta" object. It keeps no state between calls, so each deserialize call fills one
 * new object.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;

import java.lang.reflect.Type;

class CardPaymentDeserializer implements JsonDeserializer<CardPayment> {

    @Override
    public CardPayment deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) {
        CardPayment result = new CardPayment();

        JsonObject response = jsonElement.getAsJsonObject();
        // The response nests its fields as data.id and data.attributes.*, so "data" is read first
        // and "attributes" is read from it below.
        JsonObject data = response.getAsJsonObject("data");

        // id транзакции в платежной системе
        JsonElement transactionId = data.get("id");
        // getAsString also returns a numeric id as its text, so 42 becomes "42".
        result.setPaymentId(transactionId.isJsonNull() ? null : transactionId.getAsString());

        JsonObject attributes = data.getAsJsonObject("attributes");

        // сумма пополнения
        JsonElement amount = attributes.get("amount");
        result.setAmount(amount.isJsonNull() ? null : amount.getAsString());

        // номер карты
        JsonElement cardId = attributes.get("card_id");
        result.setCardId(cardId.isJsonNull() ? null : cardId.getAsString());

        // комиссия систем за транзакцию
        JsonElement comission = attributes.get("comission");
        result.setCommission(comission.isJsonNull() ? null : comission.getAsString());

        // валюта пополнения
        JsonElement currency = attributes.get("currency");
        result.setCurrency(currency.isJsonNull() ? null : currency.getAsString());

        // описание транзакции
        JsonElement description = attributes.get("description");
        result.setDescription(description.isJsonNull() ? null : description.getAsString());

        // идентификатор заказа
        JsonElement orderId = attributes.get("order_id");
        result.setOrderId(orderId.isJsonNull() ? null : orderId.getAsString());

        // статус транзакции
        JsonElement status = attributes.get("status");
        // The status is kept in a local because, besides being stored, it decides below whether
        // "meta" is read at all.
        String resultStatus = status.isJsonNull() ? null : status.getAsString();
        result.setStatus(resultStatus);

        // причина ошибки
        JsonElement failedResion = attributes.get("failed_reason");
        result.setFailedReason(failedResion.isJsonNull() ? null : failedResion.getAsString());

        // дата создания транзакции
        JsonElement created = attributes.get("created");
        result.setCreated(created.isJsonNull() ? null : created.getAsString());

        // дата завершения транзакции
        JsonElement finished = attributes.get("finished");
        result.setFinished(finished.isJsonNull() ? null : finished.getAsString());

        // "meta" is read only in the confirmation-pending state. For any other status, including a
        // null one, confirmation and confirmationPath stay unset on the new object.
        if (resultStatus != null && resultStatus.equals("waiting_confirm")) {
            // сообщение о подтверждени
            JsonObject meta = response.getAsJsonObject("meta");
            JsonElement confirmation = meta.get("confirmation");
            result.setConfirmation(confirmation.isJsonNull() ? null : confirmation.getAsString());

            // URL на сообщение о подтверждении
            JsonElement confirmationPath = meta.get("confirmation_path");
            result.setConfirmationPath(confirmationPath.isJsonNull() ? null : confirmationPath.getAsString());
        }

        return  result;
    }
}
