/*
 * Fetches requirements through ApiClient and, when the body's code is 0, parses that body with
 * CrewTypesParser. A null or unsuccessful response, a null body or a nonzero code all end in a
 * bare IOException, so callers learn only that loading failed.
 */
package com.zenrenix.taxophone.provider.requirements_provider.internal;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;

import java.io.IOException;

import api.ApiClient;
import app.parser.CrewTypesParser;
import retrofit2.Response;

public abstract class RequirementsLoader
{
  public static ListRequirements fetchRequirements() throws IOException
  {
    Response<JsonObject> response = ApiClient.getInstance().fetchRequirements();
    if (response != null && response.isSuccessful())
    {
      JsonObject body = response.body();

      if (body == null)
        throw new IOException();

      // The body must contain a numeric "code" field.
      if (body.get("code").getAsInt() == 0)
      {
        CrewTypesParser crewTypesParser = new CrewTypesParser();
        return crewTypesParser.parseRequirements(body);
      }
    }
    throw new IOException();
  }
}
