/*
 * Wraps the orders list that a server response nests under a data object.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Keep
public class JaldaToOrderResponse extends ResponseBase
{
	@SerializedName("data")
	private Data data;

	public List<JaldaToOrder> getOrders()
	{
		// Only a missing data object yields a fresh empty list. A data object without orders
		// passes its null list through.
		if (data != null)
		{
			return data.getOrders();
		}
		else
		{
			return new ArrayList<>();
		}
	}

	@Keep
	private static class Data
	{
		@SerializedName("orders")
		private List<JaldaToOrder> orders;

		List<JaldaToOrder> getOrders()
		{
			return orders;
		}
	}
}
