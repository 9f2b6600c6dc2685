/*
 * Computes the preliminary cost of an order by turning the request model into a JSON tree and
 * adding requirement values under "attribute_values". It sends the tree with the current access
 * token and maps the reply's "data" to OrderPreliminaryInfo. That result is also stored in
 * OrderController before it is returned. A wrong-token reply code is reported through its own
 * exception; every other failure ends in PreliminaryCostException.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import api.ApiClient;

import auth.AuthProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import app.tls.WrongAuthTokenException;

import java.io.IOException;
import java.lang.reflect.Modifier;

import app.log.AppLogger;

import app.order.OrderController;

import retrofit2.Response;

/**
 * Класс для расчета предварительной стоимости заказа
 */
public abstract class OrderPreliminaryCostCalculator {

	/**
	 * Returns the parsed info only for response code 0; a wrong-token code ends in
	 * WrongAuthTokenException, every other outcome in PreliminaryCostException.
	 */
	public static OrderPreliminaryInfo calculatePreliminaryCost(OrderPreliminaryCostRequest preliminaryCostRequest, UpdatedOrder currentOrder) throws PreliminaryCostException, WrongAuthTokenException {
		String authToken = AuthProvider.getInstance().getAccessToken();

		// An estimated source time is asked for only for a new order that has a departure set.
		// This flag must be set before serialization so that it reaches the JSON.
		preliminaryCostRequest.setNeedEstimatedSourceTime(currentOrder == null && preliminaryCostRequest.isDepartureExists());

		JsonObject preliminaryRequest = null;
		try {
			// The model is serialized with Gson and parsed back into a tree so that extra members
			// can be added to it.
			preliminaryRequest = (JsonObject) JsonParser.parseString(new Gson().toJson(preliminaryCostRequest));
			if (preliminaryRequest != null) {
				// An existing order merges its own requirements, and a new order uses the current
				// selection. If this call throws, the tree parsed above is kept and sent without
				// them.
				preliminaryRequest = OrderManager.addRequirements(
						preliminaryRequest,
						currentOrder != null
								? OrderManager.mergeRequirements(currentOrder)
								: OrderManager.getRequirements(),
						"attribute_values",
						null, false, false
				);
			}
		} catch (JsonParseException e) {
			AppLogger.getInstance().logException(e);
		} catch (IllegalStateException e) {
			AppLogger.getInstance().logException(e);
		}

		// Null only when the parse itself failed.
		if (preliminaryRequest == null) {
			AppLogger.getInstance().debugTagged(
					OrderPreliminaryCostCalculator.class,
					"расчет предварительной стоимости",
					"невозможно произвести расчет стоимости, нет необходимых параметров"
			);

			throw new PreliminaryCostException();
		}

		// A null response skips parsing and ends in the final PreliminaryCostException.
		Response response = ApiClient.getInstance().calculateOrderCost(authToken, preliminaryRequest);

		if (response != null) {
			try {
				JsonObject responseJson = (JsonObject) response.body();
				if (responseJson == null) {
					// Caught by the generic catch below, logged, and then turned into the final
					// PreliminaryCostException.
					throw new PreliminaryCostException();
				}
				int responseCode = responseJson.get("code").getAsInt();
				// Код 0 означает успешный ответ
				if (responseCode == 0) {
					JsonObject calculateDelayData = responseJson.get("data").getAsJsonObject();
					// Fields that are final, transient or static are skipped, so those fields of
					// OrderPreliminaryInfo keep their defaults.
					OrderPreliminaryInfo data = new GsonBuilder()
							.excludeFieldsWithModifiers(
									Modifier.FINAL,
									Modifier.TRANSIENT,
									Modifier.STATIC
							)
							.create()
							.fromJson(calculateDelayData, OrderPreliminaryInfo.class);

					OrderController.getInstance().setPreliminaryInfo(data);
					return data;
				} else {
					// Any other non-zero code falls through to the final throw.
					if (WrongAuthTokenException.isWrongAuthToken(responseCode)) {
						throw new WrongAuthTokenException();
					}
				}
			} catch (WrongAuthTokenException e) {
				// Rethrown here so the generic catch does not turn a wrong token into
				// PreliminaryCostException.
				throw e;
			} catch (Exception e) {
				AppLogger.getInstance().logException(e);
			}
		}

		// Reached after a null response, a non-zero code other than a wrong token, or any exception
		// raised while parsing.
		throw new PreliminaryCostException();
	}

	/**
	 * Both types extend IOException, so a caller that catches IOException also catches them.
	 */
	public static class PreliminaryCostException extends IOException {
	}

	public static class PreliminaryCostIoException extends IOException {
	}
}
