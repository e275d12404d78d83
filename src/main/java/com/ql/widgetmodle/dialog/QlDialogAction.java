/*
 * Marks which dialog button a view stands for, set as the view tag.
 */
package com.ql.widgetmodle.dialog;

public enum QlDialogAction {

  POSITIVE,//确定

  NEUTRAL,

  NEGATIVE//取消
}
