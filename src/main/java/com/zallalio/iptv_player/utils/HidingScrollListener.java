package com.zallalio.iptv_player.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;

import com.zallalio.iptv_player.R;

/**
 * Reports how far a toolbar should move out of the way: scrolling down adds to the distance and
 * scrolling up takes from it, between 0 and the toolbar's height.
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    private final int mToolbarHeight;
    private int mToolbarOffset = 0;

    public HidingScrollListener(Context context) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        mToolbarHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int offset = Math.max(0, Math.min(mToolbarHeight, mToolbarOffset + dy));
        if (offset != mToolbarOffset) {
            mToolbarOffset = offset;
            onMoved(mToolbarOffset);
        }
    }

    public abstract void onMoved(int distance);
}
