/*
 * Fetches crew groups from the API and parses them. Any failure, a null body or a non-zero code is
 * reported as an IOException.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.io.IOException;

import retrofit2.Response;

import api.ApiClient;

import app.parser.CrewTypesParser;

public abstract class CrewTypesLoader {

  public static ListCrewTypes loadCrewTypes() throws IOException {
    Response<JsonObject> response = ApiClient.getInstance().fetchCrewGroups();
    if (response != null && response.isSuccessful()) {
      JsonObject body = response.body();
      if (body == null) {
        throw new IOException();
      }
      // Only code 0 leads to parsing; any other code falls through to the IOException below.
      int code = body.get("code").getAsInt();
      if (code == 0) {
        return new CrewTypesParser().parseCrewTypes(body);
      }
    }
    throw new IOException();
  }
}
