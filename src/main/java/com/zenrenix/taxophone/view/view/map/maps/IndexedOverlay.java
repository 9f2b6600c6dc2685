/*
 * An osmdroid Marker that carries an integer index, which callers set and read; the index is 0
 * until set.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class IndexedOverlay extends Marker {

	private int index;

	public IndexedOverlay(MapView mapView) {
		super(mapView);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
