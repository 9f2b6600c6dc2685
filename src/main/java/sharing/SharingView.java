package sharing;

import android.widget.ImageView;

import callbacks.Callback;
import handlers.ClickHandler;

/**
 * The four line setters fill text lines top to bottom; the share handlers wire image, click and
 * copy actions.
 */
public interface SharingView {

  void setFirstLineValue(String value);

  void setSecondLineValue(String value);

  void setThirdLineValue(String value);

  void setFourLineValue(String value);

  void setShareImage(ImageView imageView, Callback callback);

  void setShareClickHandler(ClickHandler shareClick);

  void setSharingEnabled(boolean enable, ClickHandler shareClick);

  void setSharePhone(String shareString, ClickHandler copyClick);
}
