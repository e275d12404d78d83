/*
 * Abstract package-private base for dialog button listeners, declaring no members.
 */
package com.sellalia.ui.anxin.login;

import com.sellalia.common.view.SdxDialogFragment;

abstract class AnXinLoginListener implements SdxDialogFragment.OnButtonClickListener {
}
