package com.welvilio.action;

/**
 * Stand-in for the Welvilio monitoring agent (not served by a registry); it records nothing.
 */
public interface ActionListener {

    void onActionEvent(ActionEvent event);
}
