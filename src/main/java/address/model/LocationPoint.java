package address.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Map point carrying a partner flag and a timestamp.
 */
public class LocationPoint extends MapMarkerDescriptor {
	final private boolean partner;
	final private long timestamp2;

	public LocationPoint(double latitude, double longitude, boolean partner, long timestamp2) {
		setPosition(new LatLng(latitude, longitude));
		this.partner = partner;
		this.timestamp2 = timestamp2;
	}

	public long getTimestamp2() {
		return timestamp2;
	}

	/**
	 * Equality uses only the timestamp, so points at different positions can be equal. hashCode is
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
			return this.timestamp2 == other.timestamp2;
		}

		return false;
	}
}
