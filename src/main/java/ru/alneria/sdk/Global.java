/*
 * Declares native entry points that build the SDK context from platform services and options, and
 * fetch the memory manager tied to that context.
 */
package ru.alneria.sdk;

import ru.alneria.sdk.map.GlobalMapOptions;
import ru.alneria.sdk.platform.AudioDriver;
import ru.alneria.sdk.platform.HttpClient;
import ru.alneria.sdk.platform.HttpOptions;
import ru.alneria.sdk.platform.KeySource;
import ru.alneria.sdk.platform.LogOptions;
import ru.alneria.sdk.platform.VendorConfig;

public final class Global {
  /**
   * Runs in native code and takes every service, option and consent object in one call; its
   * Context result is what getSystemMemoryManager expects.
   */
  public static final native Context $createContext(
      Object platformContext, VendorAppInfo vendorAppInfo,
      HttpClient httpClient, AudioDriver audioDriver,
      HttpOptions httpOptions, LogOptions logOptions,
      VendorConfig vendorConfig, KeySource keySource,
      PersonalDataCollectionConsent personalDataCollectionConsent,
      GlobalMapOptions globalMapOptions);

  public static final native SystemMemoryManager getSystemMemoryManager(
      Context context);
}
