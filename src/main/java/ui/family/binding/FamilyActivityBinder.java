/*
 * Assigns the view and presenter fields of a FamilyActivity, one value per static method, with no
 * checks.
 */
package ui.family.binding;

import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.family.FamilyScreen;
import com.zenrenix.taxophone.ui.family.FamilyView;

public abstract class FamilyActivityBinder {
  public static void injectView(FamilyActivity target, FamilyScreen value) {
    target.view = value;
  }

  public static void injectPresenter(FamilyActivity target, FamilyView value) {
    target.presenter = value;
  }
}
