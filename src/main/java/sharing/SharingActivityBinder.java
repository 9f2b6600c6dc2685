/*
 * Assigns the presenter and view fields of a SharingActivity directly, one value per static
 * method, with no checks.
 */
package sharing;

import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.ui.sharing.SharingView;

public abstract class SharingActivityBinder {
  public static void injectPresenter(SharingActivity target, SharingView value) {
    target.presenter =  value;
  }

  public static void injectView(SharingActivity target, sharing.SharingView value) {
    target.view =  value;
  }
}
