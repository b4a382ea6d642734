/*
 * Shows the favorite channels stored in the database as a grid or a list, and lets a long-pressed
 * channel be removed from favorites, opened in an outside player or cast. onCreateView loads the
 * favorites once into the channels list, and the adapter shares that list. onResume and
 * EventAddFavorite later clear and refill that same list in place. A long press records
 * select_position and view_selected, which the three menu buttons then act on; closing the menu
 * undoes the highlight and the hidden ad. EventBus registration in onCreateView is paired with
 * unregistration in onDestroyView.
 */
package com.zallalio.iptv_player.ui.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.zallalio.database.DBHelper;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.adapters.ChannelAdapter;
import com.zallalio.iptv_player.events.EventAddFavorite;
import com.zallalio.iptv_player.events.EventChangeListType;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.model.Channel;
import com.zallalio.iptv_player.service.CastService;
import com.zallalio.iptv_player.ui.VideoActivity;
import com.zallalio.iptv_player.utils.Utils;
import com.zallalio.iptv_player.widgets.CastDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritePageFragment extends BaseFragment implements ChannelAdapter.Listener {
    private static final String TAG = "favoritePage";

    private RecyclerView recyclerView;
    private FloatingActionMenu menu;
    private FloatingActionButton fabDelete;

    private ChannelAdapter channelAdapter;
    private ArrayList<Channel> channels;

    /**
     * Card highlighted by the last long press; it is reset to white when the menu closes or its
     * channel is deleted.
     */
    private CardView view_selected = null;
    /**
     * Index into channels of the long-pressed item, used by the delete, open and cast buttons; it
     * is 0 until the first long press.
     */
    private int select_position;

    /**
     * Kept in a field so a switch back to grid mode in onChangedListType reuses the column count
     * computed for the current screen width.
     */
    private GridLayoutManager gridLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_favorites_page, null);
        // Registered here and unregistered in onDestroyView, so the event handlers below only run
        // while this view exists.
        EventBus.getDefault().register(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_items);
        menu = (FloatingActionMenu) rootView.findViewById(R.id.menu);
        fabDelete = (FloatingActionButton) rootView.findViewById(R.id.fab1);
        fabDelete.setLabelText(getString(R.string.delete_fav));
        fabDelete.setImageResource(R.drawable.ic_star);

        DBHelper db = iptvApp.get().db;
        // The adapter receives this same list object, so the in-place clear and addAll in
        // notifyData reach it; assigning a new list to the field would leave the adapter showing
        // the old one.
        channels = db.getFavorites().getList();

        initChannelList();

        menu.setClosedOnTouchOutside(true);
        menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean open) {
                // Runs only on close: shows the ad again, clears the card highlight and hides the
                // menu, reversing what onLongChannel did.
                if(!open) {
                    iptvApp.get().mAdView.setVisibility(View.VISIBLE);
                    if(view_selected != null) {
                        view_selected.setCardBackgroundColor(Color.WHITE);
                    }
                    fadeOut(menu);
                }
            }
        });
        fabDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips an empty list or a stale index, for example after a reload shrank the list
                // since the long press: with 3 channels and select_position 3, nothing is deleted.
                if(channels != null && channels.size()> 0 && select_position<channels.size()) {
                    // The database row is deleted by URL before the in-memory entry is removed,
                    // because the entry supplies that URL.
                    iptvApp.get().db.getFavorites().delete(channels.get(select_position).getUrl());

                    if(view_selected != null) {
                        view_selected.setCardBackgroundColor(Color.WHITE);
                    }
                    channels.remove(select_position);
                    // notifyItemRemoved animates the removal, and the range change rebinds the
                    // following items, whose positions each moved down by one, so their click
                    // positions match the list again.
                    channelAdapter.notifyItemRemoved(select_position);
                    channelAdapter.notifyItemRangeChanged(select_position, channelAdapter.getItemCount());

                    menu.close(true);
                }
            }
        });
        FloatingActionButton fabOpen = (FloatingActionButton) rootView.findViewById(R.id.fab2);
        fabOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(channels.get(select_position).getUrl()), "video/*");
                    startActivity(intent);
                } catch(Exception e) {
                    Toast.makeText(v.getContext(), getString(R.string.error_open), Toast.LENGTH_LONG).show();
                }
                menu.close(true);
            }
        });
        FloatingActionButton fabCast = (FloatingActionButton) rootView.findViewById(R.id.fab3);
        fabCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a connected cast route the service starts at once. Otherwise a dialog lets
                // the user connect first, and its callback sends a castConnected local broadcast
                // before starting the same service.
                if(iptvApp.get().castRoute.isConnected()) {
                    Intent intent = new Intent(getActivity(), CastService.class);
                    intent.setAction(CastService.STARTFOREGROUND_ACTION);
                    setBundle(channels, select_position);
                    getActivity().startService(intent);//start Service
                } else {
                    CastDialog dl = new CastDialog(getActivity(), true);
                    dl.setOwnerActivity(getActivity());
                    dl.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dl.setOnCastListener(new CastDialog.OnCastListener() {
                        @Override
                        public void onClick() {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("castConnected"));
                            Intent intent = new Intent(getActivity(), CastService.class);
                            intent.setAction(CastService.STARTFOREGROUND_ACTION);
                            setBundle(channels, select_position);
                            getActivity().startService(intent);//start Service
                        }
                    });
                    dl.show();
                }
                // The menu closes in both branches, even while the cast dialog is still showing.
                menu.close(true);
            }
        });

        return rootView;
    }
    public void initChannelList(){
        channelAdapter = new ChannelAdapter(getContext(), channels, true, this);
        channelAdapter.setGrid(iptvApp.get().isAutoFit());
        // The grid manager is built even in list mode, so a later switch to the grid has one
        // ready.
        gridLayoutManager = new GridLayoutManager(getActivity(), Utils.getItemsCount(getActivity(), 4, R.dimen.columnWidth));
        if(iptvApp.get().isAutoFit()) {
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        recyclerView.setAdapter(channelAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded from the database each time the page is shown, so favorites changed
        // on other pages appear here.
        notifyData();
    }
    /**
     * Runs on the main thread because it touches the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddChannel(EventAddFavorite event) {
        if(channels != null){
            // Posted after an add and after a removal, so the list is reloaded from the database,
            // as onResume does.
            notifyData();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedListType(EventChangeListType event) {
        // The first visible position is read before the layout manager is swapped and restored
        // afterwards, so the same item stays at the top when switching between grid and list.
        if(channelAdapter != null) {
            int refPosFav = findFirstVisibleItemPosition(recyclerView); // Get position first item in channels
            if(iptvApp.get().isAutoFit()) {
                recyclerView.setLayoutManager(gridLayoutManager);
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
            channelAdapter.setGrid(iptvApp.get().isAutoFit());

            // Every item is rebound so each one takes the grid or list layout chosen by setGrid.
            channelAdapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(refPosFav);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the grid depends on screen width. The field is replaced in list mode too, so a later
        // switch to the grid uses the new column count.
        gridLayoutManager = new GridLayoutManager(getActivity(), Utils.getItemsCount(getActivity(), 4, R.dimen.columnWidth));
        if(iptvApp.get().isAutoFit()) {
            int refPosFav = findFirstVisibleItemPosition(recyclerView);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.scrollToPosition(refPosFav);
        }
    }

    private void notifyData() {
        try {
            // Clearing and refilling keeps the list object the adapter holds. If channels or
            // channelAdapter is still null, the exception is only logged.
            channels.clear();
            channels.addAll(iptvApp.get().db.getFavorites().getList());
            channelAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onChannel(int position) {
        // A tap plays the channel only while the menu's visibility is GONE, so a tap while a
        // channel is selected opens nothing.
        if(menu.getVisibility()==View.GONE){
            Intent intent = new Intent(getActivity(), VideoActivity.class);
            setBundle(channels, position);
            startActivity(intent);
        }
    }

    @Override
    public void onLongChannel(CardView view, int position) {
        // The ad is hidden while the menu is up; the menu's toggle listener shows it again when
        // the menu closes.
        iptvApp.get().mAdView.setVisibility(View.GONE);
        view_selected = view;
        view_selected.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
        select_position = position;
        fadeIn(menu);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
