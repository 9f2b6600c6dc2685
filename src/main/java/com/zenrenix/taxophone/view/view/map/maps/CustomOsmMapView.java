/*
 * Sets up an osmdroid map that draws tiles from the custom tile source in MapSettings. The same
 * tile provider is set as the map's provider and wrapped in a TilesOverlay added on top.
 * configureTileProvider runs last, after both are in place.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.views.MapView;

import app.map.MapSettings;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.overlay.TilesOverlay;

public class CustomOsmMapView extends OsmMapView {
	public CustomOsmMapView(Context context) {
		super(context);
	}

	@Override
	protected void setupTileSource(MapView map) {

		org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase tileSource = MapSettings.getInstance().getCustomTileSource();
		MapTileProviderBasic swissProjections = new MapTileProviderBasic(getContext(), tileSource);
		TilesOverlay tilesOverlay = new TilesOverlay(swissProjections, getContext());
		map.setTileProvider(swissProjections);
		map.getOverlayManager().add(tilesOverlay);

		configureTileProvider();
	}
}
