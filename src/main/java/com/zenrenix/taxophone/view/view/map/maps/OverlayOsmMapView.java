package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.views.MapView;

import app.map.MapSettings;
import qj.i_2;
import app.util3.SystemUtils;
import vj.l_2;

public class OverlayOsmMapView extends OsmMapView {
	public OverlayOsmMapView(Context context) {
		super(context);
	}

	/**
	 * Same setup as the custom source, but with the overlay source, and an extra filter on the
	 * overlay in dark theme.
	 */
	@Override
	protected void setupTileProvider(MapView map) {

		sj.h_2 tileSource = MapSettings.getInstance().getOverlayTileSource();
		i_2 swissProjections = new i_2(getContext(), tileSource);
		l_2 tilesOverlay = new l_2(swissProjections, getContext());
		map.setTileProvider(swissProjections);
		map.getOverlayManager().h0(tilesOverlay);
		if (SystemUtils.isDarkThemeActive()) {
			map.getOverlayManager().f0().F(l_2.E);
		}

		enableMapGestures();
	}
}
