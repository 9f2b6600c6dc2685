package address.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Map point carrying a highlighted flag and a stop id.
 */
public class LocationPoint extends MapMarkerDescriptor {
	final private boolean highlighted;
	final private long stopId;

	public LocationPoint(double latitude, double longitude, boolean highlighted, long stopId) {
		setPosition(new LatLng(latitude, longitude));
		this.highlighted = highlighted;
		this.stopId = stopId;
	}

	public long getStopId() {
		return stopId;
	}

	/**
	 * Equality uses only the stop id, so points at different positions can be equal. hashCode is
	 * not overridden here to match.
	 */
	@Override
	public boolean equals(Object otherPoint) {
		if (otherPoint == null) {
			return false;
		}

		if (otherPoint == this) {
			return true;
		}

		if (otherPoint instanceof LocationPoint) {
			LocationPoint other = ((LocationPoint) otherPoint);
			return this.stopId == other.stopId;
		}

		return false;
	}
}
