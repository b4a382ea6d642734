/*
 * An exit animation for the animation library that runs three animators together: the target fades
 * out and shrinks through 0.8 scale down to nothing.
 */
package com.zallalio.iptv_player.views;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

public class ZoomOutAnimator extends BaseViewAnimator {
    @Override
    protected void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target,"alpha", 1, 0f, 0),
                ObjectAnimator.ofFloat(target,"scaleX", 1.0F, 0.8F, 0),
                ObjectAnimator.ofFloat(target,"scaleY", 1.0F, 0.8F, 0)
        );
    }
}
