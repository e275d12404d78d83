/*
 * Dialog click callback whose confirm opens WriteOffOrModifyAssociatePhoneActivity with index 1,
 * using the stored view's context; cancel does nothing.
 */
package com.sellalia.main.activity;

import android.view.View;

import com.sellalia.common.app.IClickCallBack;

class AssociateDialogCallback implements IClickCallBack {
    final View       view;

    AssociateDialogCallback(ShowAssociationPhoneActivity showAssociationPhoneActivity, View view) {
        this.view = view;
    }

    @Override
    public void onClickCancel() {
    }

    @Override
    public void onClickOk() {
        WriteOffOrModifyAssociatePhoneActivity.launch(view.getContext(), 1);
    }
}
