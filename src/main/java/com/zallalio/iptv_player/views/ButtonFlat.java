package com.zallalio.iptv_player.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.zallalio.iptv_player.R;

/**
 * A flat text button, as dialogs show them: no raised background, text in the primary colour.
 */
public class ButtonFlat extends AppCompatButton {

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.borderlessButtonStyle);
        setTextColor(getResources().getColor(R.color.primary));
    }
}
