/*
 * A lazily created, process-wide singleton with three plain fields that its setters overwrite
 * without checks. Nothing is persisted, so the values last only as long as the process.
 */
package settings;

import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;

/**
 * App-wide values shared between screens: the requirement list last loaded, and the main menu's
 * measured height and bottom padding.
 */
public class AppSettings {

    private static AppSettings instance;

    private ListRequirements requirements;
    private int menuHeight;
    private int bottomPadding;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public void setRequirements(ListRequirements requirements) {
        this.requirements = requirements;
    }

    public void setMenuHeight(int menuHeight) {
        this.menuHeight = menuHeight;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    /**
     * Forgets the main menu's measured state once an order is finished, so the next main screen
     * starts from scratch.
     */
    public void resetOrderScreen() {
        // Returns the fields to the values a new instance starts with: null, 0 and 0.
        requirements = null;
        menuHeight = 0;
        bottomPadding = 0;
    }
}
