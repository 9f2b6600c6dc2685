/*
 * Contract a sharing screen implements so its presenter can set four text lines, a share image
 * with callback, a copyable phone string, and share click handling and enablement.
 */
package sharing;

import android.widget.ImageView;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface SharingView {

  void setFirstLineValue(String value);

  void setSecondLineValue(String value);

  void setThirdLineValue(String value);

  void setFourLineValue(String value);

  void setShareImage(ImageView imageView, VoidCallback callback);

  void setShareClickHandler(Function0<Unit> shareClick);

  void setSharingEnabled(boolean enable, Function0<Unit> shareClick);

  void setSharePhone(String shareString, Function0<Unit> copyClick);
}
