package com.flyco.dialog.entity;

/**
 * Stand-in for the Flyco dialog library's menu item (not served by a registry): the label of a
 * row in an action sheet and its optional icon (0 for none).
 */
public class DialogMenuItem {

    public String name;
    public int iconId;

    public DialogMenuItem(String name, int iconId) {
        this.name = name;
        this.iconId = iconId;
    }
}
