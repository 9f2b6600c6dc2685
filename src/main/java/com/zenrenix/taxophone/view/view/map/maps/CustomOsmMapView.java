package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.views.MapView;

import app.map.MapSettings;
import qj.i_2;
import vj.l_2;

public class CustomOsmMapView extends OsmMapView {
	public CustomOsmMapView(Context context) {
		super(context);
	}

	/**
	 * The tile provider is set before the overlay is added, and gestures are enabled last.
	 */
	@Override
	protected void setupTileProvider(MapView map) {

		sj.h_2 tileSource = MapSettings.getInstance().getCustomTileSource();
		i_2 swissProjections = new i_2(getContext(), tileSource);
		l_2 tilesOverlay = new l_2(swissProjections, getContext());
		map.setTileProvider(swissProjections);
		map.getOverlayManager().h0(tilesOverlay);

		enableMapGestures();
	}
}
