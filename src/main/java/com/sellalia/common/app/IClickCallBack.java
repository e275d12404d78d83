package com.sellalia.common.app;

/**
 * Told which button of a dialog was pressed.
 */
public interface IClickCallBack {
    /**
     * Called when the confirm button is pressed.
     */
    void onClickOk();

    /**
     * Called when the cancel button is pressed.
     */
    void onClickCancel();
}
