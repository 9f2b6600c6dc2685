/*
 * Holds the current Customization in memory, seeded from the cache provider's stored copy. Every
 * non-null value is published through a BehaviorSubject, so late subscribers receive the latest
 * one. getCustomization reloads from storage whenever the in-memory value is null.
 */
package customization;

import app.storage.CacheProvider;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import io.reactivex.subjects.BehaviorSubject;

public class CustomizationHolder {
	private Customization customization;
	private BehaviorSubject cache = BehaviorSubject.create();

	public CustomizationHolder() {
		customization = CacheProvider.getInstance().currentCustomization();
		if (customization != null) {
			cache.onNext(customization);
		}
	}

	/**
	 * Static: writes storage only, without updating any holder or emitting on its subject.
	 */
	public static void saveToStorage(Customization customization) {
		CacheProvider.getInstance().saveCurrentCustomization(customization);
	}

	public void clear() {
		CacheProvider.getInstance().clearCustomization();
		// Emits nothing, so subscribers of the cache subject keep the last value.
		customization = null;
	}

	public Customization getCustomization() {
		if (customization == null) {
			customization = CacheProvider.getInstance().currentCustomization();
		}

		return customization;
	}

	public BehaviorSubject getCache() {
		return cache;
	}

	public void setCustomization(Customization customization) {
		this.customization = customization;
		if (customization != null) {
			cache.onNext(customization);
		}
	}
}
