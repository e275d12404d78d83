/*
 * Inflates, fills and restyles picker item views for one data type.
 */
package com.ql.widgetmodle.scorllpicker;

import android.view.View;

public interface ItemBinder<T> {

  /**Layout*/
  int getLayoutRes();


  void setItemSelected(View selectedView, boolean isSelected);

  void bindItem(View rootView,T data,int pos);
}
