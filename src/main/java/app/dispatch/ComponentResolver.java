package app.dispatch;

import app.encoding.GeoProviders;

public interface ComponentResolver {
    ComponentResolver resolve(Class clazz, GeoProviders geoProviders);
}
