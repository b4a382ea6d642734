/*
 * A toolbar that switches between a title bar, which holds cast, favorite, layout-change and
 * search buttons, and a floating search field. Button clicks update their own icons and forward to
 * listeners set by the owner. Query edits are split into clear events and change events. Search
 * and home slide the two views across each other, and hide and show slide the whole toolbar off
 * and on screen while isVisible records which way it went. Cast and layout icons read their state
 * from the application object, so that state must change before the icons are refreshed.
 */
package com.zallalio.iptv_player.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.iptvApp;
import com.nineoldandroids.animation.Animator;

public class ToolbarSearch extends FrameLayout {
    private FloatingSearchView mSearchView;
    private ImageButton mCast, mFavorite, mSearch, mChange;
    private TextView mTitle;
    private View mMain_view;
    /**
     * The last text reported by the search field. An empty value means no query, and it decides
     * whether the default hint or the query is shown.
     */
    private String query = "";
    /**
     * isFavorite mirrors the star icon. isVisible changes only through hide and show.
     */
    private boolean isFavorite = false,isVisible = true;

    private OnQueryChangeListener mQueryListener;
    private OnClearQueryListener mClearQueryListener;
    private OnFavoriteClickListener favoriteClickListener;
    private OnCastClickListener mCastClickListener;
    /**
     * A plain click listener for the layout toggle; the toolbar refreshes the toggle's icon after
     * calling it.
     */
    private View.OnClickListener mChangeViewChannels;

    public ToolbarSearch(Context context) {
        super(context);
        init();
    }

    public ToolbarSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolbarSearch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setFavoriteClickListener(OnFavoriteClickListener listener){
        this.favoriteClickListener = listener;
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener){
        this.mQueryListener = listener;
    }

    public void setOnClearQueryListener(OnClearQueryListener listener){
        this.mClearQueryListener = listener;
    }

    public void setCastClickListener(OnCastClickListener listener){
        this.mCastClickListener = listener;
    }

    public void setChangeClickListener(View.OnClickListener listener){
        this.mChangeViewChannels = listener;
    }

    /**
     * Sets the state and the icon without calling the favorite listener, so owners can sync it
     * without triggering their own callback.
     */
    public void setFavorite(boolean b){
        isFavorite = b;
        mFavorite.setImageResource(isFavorite ? R.drawable.ic_star_select : R.drawable.ic_star);
    }

    /**
     * The icon is taken from castRoute's connection state on the application, so call this after
     * that state has changed.
     */
    public void setCastConneted(boolean b){
        mCast.setImageResource(iptvApp.get().castRoute.isConnected() ? R.drawable.ic_android_cast_connected : R.drawable.ic_android_cast);
    }

    public void setTitle(String title){
        mTitle.setText(title);
    }

    /**
     * Every constructor calls this. It inflates the layout into this frame and finds all the views
     * before the listeners below use them.
     */
    private void init() {
        inflate(getContext(), R.layout.toolbar_search, this);
        mSearchView = (FloatingSearchView) findViewById(R.id.floating_search_view);
        mMain_view = findViewById(R.id.main_view);
        mSearch = (ImageButton) findViewById(R.id.search);
        mFavorite = (ImageButton) findViewById(R.id.favorite);
        mCast = (ImageButton) findViewById(R.id.cast);
        mChange = (ImageButton) findViewById(R.id.change);
        mTitle = (TextView) findViewById(R.id.title);

        // setQueryTextSize takes scaled pixels, so the resource's pixel size is divided by the
        // scaled density rather than scaled a second time.
        mSearchView.setQueryTextSize(Math.round(getResources().getDimension(R.dimen.search_text)
                / getResources().getDisplayMetrics().scaledDensity));

        // The starting cast icon comes from the application's castRoute, the same source
        // setCastConneted reads.
        mCast.setImageResource(iptvApp.get().castRoute.isConnected() ? R.drawable.ic_android_cast_connected : R.drawable.ic_android_cast);
        mCast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCastClickListener != null)
                    mCastClickListener.onCastClickListener();
            }
        });

        // The starting layout icon reflects the application's auto-fit setting.
        mChange.setImageResource(iptvApp.get().isAutoFit() ? R.drawable.ic_grid : R.drawable.ic_line);
        mChange.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mChangeViewChannels != null)
                    mChangeViewChannels.onClick(v);
                // Read again after the listener has run, so the icon follows any change the
                // listener made to the auto-fit setting.
                mChange.setImageResource(iptvApp.get().isAutoFit() ? R.drawable.ic_grid : R.drawable.ic_line);
            }
        });

        mFavorite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggled before the listener runs, so the listener receives the new state. For
                // example, clicking a plain star passes true and shows the selected star.
                isFavorite = !isFavorite;
                if(favoriteClickListener != null)
                    favoriteClickListener.onClick(isFavorite);
                mFavorite.setImageResource(isFavorite ? R.drawable.ic_star_select : R.drawable.ic_star);
            }
        });

        mSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                query = newQuery;
                // Only a change from some text to empty counts as clearing. For example, "ab" to
                // "" fires the clear listener, while "" to "a" or "a" to "ab" goes to the change
                // listener.
                if(!oldQuery.equals("") && newQuery.equals("")){
                    if(mClearQueryListener!=null)
                        mClearQueryListener.onClearQueryListener();
                } else {
                    if(mQueryListener!=null)
                        mQueryListener.onSearchTextChanged(oldQuery, newQuery);
                }
                // Once the query is empty, the default hint is shown again.
                if(query.equals("")){
                    mSearchView.setSearchHint(getResources().getString(R.string.search_hint));
                }
            }
        });

        mSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the title bar out to the left. From the first frame of that slide, the
                // search field is made visible and slides in from the right. The title bar is
                // hidden only when its own slide ends.
                YoYo.with(Techniques.SlideOutLeft).duration(600).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        YoYo.with(Techniques.SlideInRight).duration(600).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                mSearchView.setVisibility(VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).playOn(mSearchView);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mMain_view.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(mMain_view);
            }
        });

        // On focus, a stored query is put back as editable text. On losing focus, it is shown as
        // the hint so the field keeps displaying it. An empty query shows the default hint in both
        // cases.
        mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                if(query.equals("")){
                    mSearchView.setSearchHint(getResources().getString(R.string.search_hint));
                } else {
                    mSearchView.setSearchText(query);
                }
            }

            @Override
            public void onFocusCleared() {
                if(query.equals("")){
                    mSearchView.setSearchHint(getResources().getString(R.string.search_hint));
                } else {
                    mSearchView.setSearchHint(query);
                }
            }
        });

        mSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                // Closes the search and resets the stored query and hint, then calls the clear
                // listener even if the query was already empty.
                hideSearchView();
                query = "";
                mSearchView.setSearchHint(getResources().getString(R.string.search_hint));
                if(mClearQueryListener != null)
                    mClearQueryListener.onClearQueryListener();
            }
        });
    }

    /**
     * The reverse of the search-button animation: the title bar is made visible and slides back in
     * from the left while the search field slides out to the right. The field is hidden when its
     * slide ends.
     */
    private void hideSearchView(){
        YoYo.with(Techniques.SlideInLeft).duration(600).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mMain_view.setVisibility(VISIBLE);
                YoYo.with(Techniques.SlideOutRight).duration(600).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSearchView.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(mSearchView);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(mMain_view);
    }

    /**
     * Reports the direction of the last hide or show call, not the view's actual visibility or how
     * far its slide has got.
     */
    public boolean isToolsVisible(){
        return isVisible;
    }

    /**
     * Only clears the search field's focus, and only when the field has it; the superclass
     * clearFocus is not called.
     */
    @Override
    public void clearFocus() {
        if(mSearchView.isSearchBarFocused())
            mSearchView.clearSearchFocus();
    }

    /**
     * Receives the favorite state after it has been toggled.
     */
    public interface OnFavoriteClickListener{
        void onClick(boolean isFavorite);
    }

    public interface OnCastClickListener{
        void onCastClickListener();
    }

    public interface OnQueryChangeListener{
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    public interface OnClearQueryListener{
        void onClearQueryListener();
    }

    /**
     * Slides the toolbar up over 200 ms. isVisible turns false at once, before the slide finishes.
     */
    public void hide(){
        isVisible = false;
        YoYo.with(Techniques.SlideOutUp).duration(200).interpolate(new AccelerateDecelerateInterpolator()).playOn(this);
    }

    /**
     * The reverse of hide: slides the toolbar down over 200 ms and marks it visible at once.
     */
    public void show(){
        isVisible = true;
        YoYo.with(Techniques.SlideInDown).duration(200).interpolate(new AccelerateDecelerateInterpolator()).playOn(this);
    }
}
