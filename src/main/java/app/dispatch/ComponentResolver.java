/*
 * Contract for producing a ComponentResolver from a class and GeoProviders.
 */
package app.dispatch;

import com.zenrenix.taxophone.ui.auth.GeoProviders;

public interface ComponentResolver {
    ComponentResolver resolve(Class clazz, GeoProviders geoProviders);
}
