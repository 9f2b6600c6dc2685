/*
 * Reads guide and discount settings from the customization manager, resolves the discount image to
 * an asset URL, and turns the guide screen array into sorted entries through GuideScreenParser.
 */
package app.guides;

import app.config2.CustomizationManager;

import java.util.List;

public abstract class GuideConfig {

    public static boolean isGuideScreensEnabled() {
        return CustomizationManager.getInstance()
                .getBoolean("guide_screens_enabled");
    }

    public static boolean isDiscountEnabled() {
        return CustomizationManager.getInstance()
                .getBoolean("enable_discount");
    }

    public static String getDiscountImageUrl() {
        String baseUrl = CustomizationManager.getInstance()
                .getString("discount_image");
        // "discount_image" is used twice: as the customization key for the base URL, and as the
        // key looked up in the options JSON data for the asset name.
        return AssetUrlHelper.resolveAssetUrl(baseUrl, "discount_image");
    }

    public static int getDiscountDaysCycle() {
        return CustomizationManager.getInstance()
                .getInt("discount_days_cycle");
    }

    /**
     * Returns a raw list of CacheEntry objects in ascending num order, or an empty list when the
     * array is null.
     */
    public static List getGuideScreens() {
        return GuideScreenParser.parseGuideScreens(
                CustomizationManager.getInstance()
                        .getObjectArray("guide_screens"));
    }

}
