/*
 * Helpers for the app's page fragments: setBundle forwards to the hosting BaseActivity, and the
 * show and hide helpers run a 300 ms YoYo animation while switching the view's visibility at the
 * matching end of it.
 */
package com.zallalio.iptv_player.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.zallalio.iptv_player.model.Channel;
import com.zallalio.iptv_player.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Shared by the pages: the channel hand-over of BaseActivity and the animations that show and hide
 * the action buttons. Hidden views end GONE, which the pages test before opening a channel.
 */
public class BaseFragment extends Fragment {

    private static final int DURATION = 300;

    /**
     * The host activity must be a BaseActivity; any other host fails the cast.
     */
    public void setBundle(ArrayList<Channel> channels, int position) {
        ((BaseActivity) getActivity()).setBundle(channels, position);
    }

    public void fadeIn(View view) {
        showButton(view, Techniques.FadeIn);
    }

    public void fadeOut(View view) {
        hideButton(view, Techniques.FadeOut);
    }

    /**
     * The view turns VISIBLE as the animation starts, so the fade-in can be seen.
     */
    public void showButton(final View view, Techniques technique) {
        YoYo.with(technique).duration(DURATION).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        }).playOn(view);
    }

    /**
     * GONE is set only when the animation ends, so for those 300 ms the view is still VISIBLE and
     * can take taps.
     */
    public void hideButton(final View view, Techniques technique) {
        YoYo.with(technique).duration(DURATION).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        }).playOn(view);
    }

    /**
     * GridLayoutManager extends LinearLayoutManager, so both layouts answer here.
     */
    public int findFirstVisibleItemPosition(RecyclerView recyclerView) {
        // A layout manager of another kind, or none, gives 0, the top of the list.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager)
            return ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
        return 0;
    }
}
