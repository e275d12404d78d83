package com.flyco.animation;

import android.view.View;

/**
 * Stand-in for the Flyco dialog library's animator set (not served by a registry): an animation
 * that a dialog plays on its content view when it shows.
 */
public abstract class BaseAnimatorSet {

    public abstract void playOn(View view);
}
