/*
 * Contract for filling the geocode service's dependencies in one call.
 */
package app.di;

import app.geocode.YandexGeocodeService;

public interface GeocodeMembersInjector {
  void injectMembers(YandexGeocodeService instance);
}
