/*
 * Contract declaring one inject method for a TariffsActivity instance.
 */
package app.di;

import com.zenrenix.taxophone.ui.tariffs.TariffsActivity;

public interface TariffsMembersInjector {
  void inject(TariffsActivity instance);
}
