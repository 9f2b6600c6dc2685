/*
 * Native calls that register platform location and magnetic heading sources with an SDK context;
 * both sources are typed only as Object.
 */
package ru.alneria.sdk.positioning;

import ru.alneria.sdk.Context;

public final class PositioningGlobal {
    public static final native void $registerPlatformLocationSource(Context sdkContext, Object source);

    public static final native void $registerPlatformMagneticSource(Context sdkContext, Object source);
}
