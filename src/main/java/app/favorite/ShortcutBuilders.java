/*
 * Static factory returning a new Android ShortcutInfo.Builder for the given context and shortcut
 * id.
 */
package app.favorite;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilders {
    public static ShortcutInfo.Builder createShortcutBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
