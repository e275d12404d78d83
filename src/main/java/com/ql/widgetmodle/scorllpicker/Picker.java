package com.ql.widgetmodle.scorllpicker;

import android.view.View;

public interface Picker {

  /** 头部预留条目数*/
  int getHeadCount();
  /**可视条目数*/
  int getVisibleCount();

  /** solid color int of divider*/
  int getDividerColor();

  /**
   * hasFocus is true for the item in the centre of the picker.
   */
  void setItemSelected(View rootView,boolean hasFocus);

  boolean isLoop();

}
