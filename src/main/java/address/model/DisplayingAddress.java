/*
 * Builds one display model of an address from three sources: a geocoding suggestion, an address
 * prepared before order creation, or a saved history address. Each constructor copies title,
 * subtitle, name, coordinates, city and POI flag. Each returns early on null input, which leaves
 * strings null, coordinates at zero and flags false. Only the title can change after construction,
 * and getFullAddress joins title and subtitle for display.
 */
package address.model;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.utils.ITitled;

public class DisplayingAddress implements ITitled {
	private Integer id;
	private String title;
	private String subtitle;
	private String name;
	private AddressType addressType;
	private String entranceNumber;
	private double latitude = 0;
	private double longitude = 0;
	private boolean byCoordinate;
	private boolean favorite;

	private String cleanCity;
	private boolean cleanPoi;
	private String placeId;

	public String getCleanCity() {
		return cleanCity;
	}

	public Integer getId() {
		return id;
	}

	public String getEntranceNumber() {
		return entranceNumber;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public AddressType getAddressType() {
		return addressType;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getFullAddress() {
		// Commas are removed from the title only, so title "Main St, 5" with subtitle "Riverside"
		// gives "Main St 5, Riverside". A null title, as a null source leaves it, makes replaceAll
		// throw.
		return String.format("%1$s, %2$s", title.replaceAll(",", ""), subtitle);
	}

	public boolean isCleanPoi() {
		return cleanPoi;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public boolean isByCoordinate() {
		return byCoordinate;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public DisplayingAddress(SuggestedAddress address) {
		if (address == null) {
			return;
		}
		this.title = address.getTitle();
		this.subtitle = address.getSubtitle();
		// Drops one trailing comma after trimming: " Riverside, " trims to "Riverside," and then
		// becomes "Riverside". A subtitle with no trailing comma keeps its original spacing.
		if (subtitle != null && subtitle.trim().endsWith(",")) {
			subtitle = subtitle.trim();
			subtitle = subtitle.substring(0, subtitle.length() - 1);
		}
		this.entranceNumber = null;

		// valueOf throws IllegalArgumentException if the suggestion carries a name absent from
		// AddressType; a null type leaves addressType null.
		if (address.getAddressType() != null) {
			// Maps by name: the two enums list their constants in different orders.
			this.addressType = AddressType.valueOf(address.getAddressType().name());
		}
		this.favorite = address.isFavorite();
		this.name = address.getName();
		this.latitude = address.getLatitude();
		this.longitude = address.getLongitude();

		this.cleanCity = address.getCleanCity();
		this.cleanPoi = address.isCleanPoi();
		this.placeId = address.getPlaceId();
	}

	@Override
	public String toString() {
		return "DisplayingAddress{" +
				"title='" + title + '\'' +
				", subtitle='" + subtitle + '\'' +
				", name='" + name + '\'' +
				", longitude=" + longitude +
				", latitude=" + latitude +
				'}';
	}

	public DisplayingAddress(AddressBeforeCreating addr) {
		if (addr == null) {
			return;
		}
		this.title = addr.getTitle();
		this.subtitle = addr.getSubtitle();
		this.entranceNumber = addr.getEntranceNumber();
		// byCoordinate is true only for the coordinate subtype; this constructor leaves id and
		// addressType null and never sets placeId.
		this.byCoordinate = addr instanceof AddressBeforeCreatingByCoordinate;
		this.favorite = addr.isFavorite();
		this.name = addr.getName();

		this.latitude = addr.getLatitude();
		this.longitude = addr.getLongitude();

		this.cleanCity = addr.getCleanCity();
		this.cleanPoi = addr.isCleanPoi();
	}

	public DisplayingAddress(HistoryAddress addr) {
		if (addr == null) {
			return;
		}

		this.title = addr.getTitle();
		this.subtitle = addr.getSubtitle();
		this.entranceNumber = addr.getEntranceNumber();
		// A history entry counts as favorite exactly when its name is non-empty; an empty name
		// leaves name null rather than "".
		this.favorite = !TextUtils.isEmpty(addr.getName());
		if (!TextUtils.isEmpty(addr.getName())) {
			this.name = addr.getName();
		}
		this.latitude = addr.getLatitude();
		this.longitude = addr.getLongitude();
		this.id = addr.getId();

		this.cleanCity = addr.getCleanCity();
		// The POI flag is stored as an int here; only 1 maps to true, and 0 or any other value
		// reads as false.
		this.cleanPoi = addr.getIsCleanPoi() == 1;
	}

	/**
	 * Same constants as the suggestion's address type, matched by name.
	 */
	public enum AddressType {
		UNKNOWN,
		HOUSE,
		STREET,
		POINT,
	}
}
