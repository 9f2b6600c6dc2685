package sharing;

import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.ui.sharing.SharingScreen;

/**
 * injectAdapter sets the presenter field, not an adapter.
 */
public abstract class SharingActivityBinder {
  public static void injectAdapter(SharingActivity target, SharingScreen value) {
    target.presenter =  value;
  }

  public static void injectView(SharingActivity target, SharingView value) {
    target.view =  value;
  }
}
