/*
 * Exposes one native call that downloads the bytes at a URL asynchronously, within an SDK context.
 */
package ru.alneria.sdk.http;

import ru.alneria.sdk.Context;
import ru.alneria.sdk.Future;

public final class HttpGlobal {
    public static final native Future<byte[]> $downloadData(Context sdkContext, String url);
}
