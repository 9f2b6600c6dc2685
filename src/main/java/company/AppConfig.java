/*
 * Reads app customization values from CustomizationManager by key on each call: the about text,
 * the client–dispatcher connect flag and the chats links object.
 */
package company;

import com.google.gson.JsonObject;

import app.config2.CustomizationManager;

public abstract class AppConfig {
    public static String getAboutApp() {
        return CustomizationManager.getInstance().getString("about_app");
    }

    public static boolean isConnectClientAndDispatcherEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_connect_client_and_dispatcher");
    }

    public static JsonObject getChatsLinks() {
        return CustomizationManager.getInstance().getObject("chats_links");
    }
}
