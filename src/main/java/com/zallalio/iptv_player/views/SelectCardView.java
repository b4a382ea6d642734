/*
 * A card view that repaints its own background from its activated state, so callers only need to
 * toggle setActivated.
 */
package com.zallalio.iptv_player.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.zallalio.iptv_player.R;

public class SelectCardView extends CardView {

    public SelectCardView(Context context) {
        super(context);
    }

    public SelectCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // This runs after the superclass has updated the drawable state, so isActivated is current
        // here. Activated cards get the main background color and all other cards plain white.
        if(isActivated())
            setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_main));
        else
            setCardBackgroundColor(Color.WHITE);
    }
}
