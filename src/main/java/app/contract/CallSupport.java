/*
 * Checks whether any phone number is on hand for calling: the taxi office phone comes first, and
 * only when it is null or empty is the selected service's company phone looked up.
 */
package app.contract;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import app.company.TaxiCompanyRepository;
import app.garlavex.GarlaVexManager;

/**
 * Whether the taxi office can be called: its phone, or the selected service's phone, is known.
 */
public abstract class CallSupport {
    public static boolean isAvailable() {
        String phone = TaxiCompanyRepository.getInstance().getTaxiOfficePhone();
        if (TextUtils.isEmpty(phone)) {
            VtmInfo selected = GarlaVexManager.getInstance().findSelectedVtm();
            phone = TaxiCompanyRepository.getInstance().getCompanyPhone(selected);
        }
        return !TextUtils.isEmpty(phone);
    }
}
