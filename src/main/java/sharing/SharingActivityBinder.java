package sharing;

import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.ui.sharing.SharingView;

/**
 * injectAdapter sets the presenter field, not an adapter.
 */
public abstract class SharingActivityBinder {
  public static void injectAdapter(SharingActivity target, SharingView value) {
    target.presenter =  value;
  }

  public static void injectView(SharingActivity target, sharing.SharingView value) {
    target.view =  value;
  }
}
