/*
 * Displays the channels of one playlist, loaded from a URL or a local file, and acts on them.
 * onCreateView reads the arguments and starts loading. The Parse task reads entries into
 * sourseListChannel in the background, then copies them into listChannel, the list the adapter
 * shows. Search narrows listChannel again from sourseListChannel. A long press records
 * select_position and isFavorite and opens a floating menu whose favorite, open and cast buttons
 * act on that channel. A plain tap starts VideoActivity for the tapped channel.
 */
package com.zallalio.iptv_player.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.zallalio.database.DBHelper;
import com.zallalio.iptv_player.NetworkClient;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.adapters.ChannelAdapter;
import com.zallalio.iptv_player.events.EventAddFavorite;
import com.zallalio.iptv_player.events.EventChangeListType;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.model.Channel;
import com.zallalio.iptv_player.service.CastService;
import com.zallalio.iptv_player.ui.VideoActivity;
import com.zallalio.iptv_player.utils.HidingScrollListener;
import com.zallalio.iptv_player.utils.Utils;
import com.zallalio.iptv_player.widgets.CastDialog;
import com.zallalio.iptv_player.widgets.ToolbarSearch;
import com.zallalio.playlistparser.parser.AutoDetectParser;
import com.zallalio.playlistparser.playlist.Playlist;
import com.zallalio.playlistparser.playlist.PlaylistEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ChannelsFragment extends BaseFragment implements ChannelAdapter.Listener {

    private static final String TAG = "ChannelTV";

    /**
     * Argument keys read in onCreateView: the playlist title, its location, and whether that
     * location is a URL or a file path.
     */
    public static final String TITLE = "title";
    public static final String URI = "uri";
    public static final String ISURL = "isUrl";

    /**
     * Playlist location, sent to OkHttp when isUrl is true and opened as a File otherwise.
     */
    private String uri;
    private String name;
    private boolean isUrl;
    /**
     * Set on each long press and read by fabFavorite to choose between delete and insert.
     */
    private boolean isFavorite;
    /**
     * Passed to Utils.showAd with true in onCreateView and with false in onDestroyView.
     */
    private int tab;

    /**
     * sourseListChannel is the full parsed list. listChannel holds the same Channel objects after
     * search filtering and is the list the adapter displays.
     */
    private ArrayList<Channel> sourseListChannel;
    private ArrayList<Channel> listChannel;

    private ToolbarSearch toolbarSearch;
    private RecyclerView recyclerView;
    private ProgressBar pb;
    private ChannelAdapter newChannelAdapter;

    private FloatingActionMenu menu;
    private FloatingActionButton fabFavorite;
    /**
     * Index into listChannel, not sourseListChannel, so it follows the current search result.
     */
    private int select_position;

    private ColorGenerator generator;

    private GridLayoutManager gridLayoutManager;

    /**
     * Card highlighted by the last long press, set back to white when the menu closes.
     */
    private CardView view_selected = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channels, null);

        toolbarSearch = (ToolbarSearch) view.findViewById(R.id.toolbar);
        menu = (FloatingActionMenu) view.findViewById(R.id.menu);
        fabFavorite = (FloatingActionButton) view.findViewById(R.id.fab1);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_items);
        pb = (ProgressBar) view.findViewById(R.id.progressBar);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.primary_dark), PorterDuff.Mode.SRC_IN);


        generator = ColorGenerator.MATERIAL;

        // Everything below runs only when arguments are present. Without them the bare view is
        // returned and no receiver is registered.
        Bundle bundle = getArguments();
        if (bundle != null) {
            tab = bundle.getInt(VideoActivity.TAB);
            Utils.showAd(true, tab);
            name = bundle.getString(TITLE);
            uri = bundle.getString(URI);
            isUrl = bundle.getBoolean(ISURL);
            // Both lists must exist before downloadFile and initChannelList, since both of those
            // use them.
            sourseListChannel = new ArrayList<>();
            listChannel = new ArrayList<>();

            // Loading finishes in Parse.onPostExecute, which runs on the main thread after this
            // method returns, so initChannelList has built the adapter by then.
            downloadFile();
            toolbarSearch.setTitle(name);
            try {
                // If this lookup throws, the favorite toggle keeps its default state.
                toolbarSearch.setFavorite(iptvApp.get().db.getFavorites().isAutoload(uri));
            } catch (Exception e) {
                e.printStackTrace();
            }

            initChannelList();

            menu.setClosedOnTouchOutside(true);
            menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
                @Override
                public void onMenuToggle(boolean b) {
                    // A false flag means the menu has just closed, so the ad comes back, the
                    // highlighted card is cleared and the menu goes to fadeOut.
                    if (!b) {
                        iptvApp.get().mAdView.setVisibility(View.VISIBLE);
                        if (view_selected != null) {
                            view_selected.setCardBackgroundColor(Color.WHITE);
                        }
                        fadeOut(menu);
                    }
                }
            });

            fabFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The choice uses isFavorite from the last long press. Removal is keyed by
                        // channel URL. The event is posted after either branch, and any exception
                        // is swallowed so the menu still closes.
                        if (isFavorite) {
                            iptvApp.get().db.getFavorites().delete(listChannel.get(select_position).getUrl());
                        } else {
                            listChannel.get(select_position).setFavorite(true);
                            iptvApp.get().db.getFavorites().insert(listChannel.get(select_position));
                        }
                        EventBus.getDefault().post(new EventAddFavorite(listChannel.get(select_position)));
                    } catch (Exception e) {
                    }

                    menu.close(true);
                }
            });

            FloatingActionButton fabOpen = (FloatingActionButton) view.findViewById(R.id.fab2);
            fabOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Any installed player that accepts a video MIME type may open the URL. If
                        // none can, startActivity throws and the catch shows a toast.
                        i.setDataAndType(Uri.parse(listChannel.get(select_position).getUrl()), "video/*");
                        startActivity(i);
                    }catch (Exception e){
                        Toast.makeText(v.getContext(), getString(R.string.error_open), Toast.LENGTH_LONG).show();
                    }

                    menu.close(true);
                }
            });

            FloatingActionButton fabCast = (FloatingActionButton) view.findViewById(R.id.fab3);
            fabCast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a connected cast route, CastService starts at once. Otherwise the
                    // dialog opens with start_playback set to true so the user can connect first.
                    if (iptvApp.get().castRoute.isConnected()) {

                        Intent intent = new Intent(getActivity(), CastService.class);
                        intent.setAction(CastService.STARTFOREGROUND_ACTION);
                        setBundle(listChannel, select_position);
                        getActivity().startService(intent);
                    } else {
                        castConnectedDialog(true);
                    }
                    menu.close(true);
                }
            });

            toolbarSearch.setOnQueryChangeListener(new ToolbarSearch.OnQueryChangeListener() {
                @Override
                public void onSearchTextChanged(String old_text, String new_text) {
                    // A number picks a channel by its 1-based number in the full list: "3" shows
                    // sourseListChannel.get(2), and "0" or a number above the size shows nothing.
                    // Other text is a case-insensitive substring match on names, so "24" never
                    // matches a channel named "News 24".
                    listChannel.clear();
                    if (Utils.isInteger(new_text)) {
                        int position = Integer.parseInt(new_text);
                        if (position > 0 && position <= sourseListChannel.size())
                            listChannel.add(sourseListChannel.get(position - 1));
                    } else {
                        for (Channel c : sourseListChannel) {
                            int this_index = c.getName().toLowerCase().indexOf(new_text.toLowerCase());
                            if (this_index != -1) {
                                listChannel.add(c);
                            }
                        }
                    }
                    newChannelAdapter.notifyDataSetChanged();
                }
            });

            toolbarSearch.setOnClearQueryListener(new ToolbarSearch.OnClearQueryListener() {
                @Override
                public void onClearQueryListener() {
                    // The full list is restored only if the filter actually shrank it, which
                    // avoids a needless refresh.
                    if (listChannel.size() != sourseListChannel.size()) {
                        listChannel.clear();
                        listChannel.addAll(sourseListChannel);
                        newChannelAdapter.notifyDataSetChanged();
                    }
                }
            });

            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the list takes focus from the search field. Returning false lets
                    // the RecyclerView still handle the scroll or click.
                    toolbarSearch.clearFocus();
                    recyclerView.setFocusable(true);
                    return false;
                }
            });


            toolbarSearch.setFavoriteClickListener(new ToolbarSearch.OnFavoriteClickListener() {
                @Override
                public void onClick(boolean isChecked) {
                    // Checking the star stores this playlist for autoload. Unchecking clears the
                    // autoload setting as a whole, not only this uri.
                    if (isChecked) {
                        iptvApp.get().db.getFavorites().setAutoload(name, uri, isUrl);
                    } else {
                        iptvApp.get().db.getFavorites().clearAutoload();
                    }
                }
            });

            toolbarSearch.setCastClickListener(new ToolbarSearch.OnCastClickListener() {
                @Override
                public void onCastClickListener() {
                    castConnectedDialog(false);
                }
            });

            toolbarSearch.setChangeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first visible position is saved before the layout manager is swapped, so
                    // the list can scroll back to the same item afterwards.
                    int position = findFirstVisibleItemPosition(recyclerView);
                    // Flips the shared auto-fit flag, which means grid when true and linear when
                    // false. The event lets other listeners react to the new layout.
                    iptvApp.get().setAutoFit(!iptvApp.get().isAutoFit());

                    if (iptvApp.get().isAutoFit()) {
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else {
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    }
                    newChannelAdapter.setGrid(iptvApp.get().isAutoFit());
                    newChannelAdapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(position);

                    EventBus.getDefault().post(new EventChangeListType());
                }
            });

            // A local "castConnected" broadcast marks the toolbar cast button as connected.
            // onDestroyView unregisters the receiver.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateUIReceiver, new IntentFilter("castConnected"));
        }

        return view;
    }

    public void initChannelList() {

        // The adapter keeps the listChannel instance, so clearing and refilling that list and then
        // calling notifyDataSetChanged updates the screen without a new adapter.
        newChannelAdapter = new ChannelAdapter(getContext(), listChannel, false, this);
        newChannelAdapter.setGrid(iptvApp.get().isAutoFit());
        gridLayoutManager = new GridLayoutManager(getActivity(), Utils.getItemsCount(getActivity(), 4, R.dimen.columnWidth));
        if (iptvApp.get().isAutoFit())
            recyclerView.setLayoutManager(gridLayoutManager);
        else
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(newChannelAdapter);
        // The toolbar moves up by the distance HidingScrollListener reports as the list scrolls.
        recyclerView.addOnScrollListener(new HidingScrollListener(getActivity()) {
            @Override
            public void onMoved(int distance) {
                toolbarSearch.setTranslationY(-distance);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the grid depends on screen width for its column count. It is rebuilt in both modes,
        // so a later switch to the grid has the new count; the linear layout is left as is.
        gridLayoutManager = new GridLayoutManager(getActivity(), Utils.getItemsCount(getActivity(), 4, R.dimen.columnWidth));
        if (iptvApp.get().isAutoFit()) {
            int position = findFirstVisibleItemPosition(recyclerView);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.scrollToPosition(position);
        }
    }

    private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            toolbarSearch.setCastConneted(true);
        }
    };

    /**
     * start_playback is true from fabCast, where no route is connected yet, and false from the
     * toolbar cast button. The cast callback starts CastService for the channel at the current
     * select_position.
     */
    private void castConnectedDialog(boolean start_playback) {
        CastDialog dl = new CastDialog(getActivity(), start_playback);
        dl.setOwnerActivity(getActivity());
        // Color value 0 gives the dialog a transparent window background.
        dl.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dl.setOnCheckListener(new CastDialog.OnCheckListener() {
            @Override
            public void onCheck() {
                toolbarSearch.setCastConneted(true);
            }
        });

        dl.setOnCastListener(new CastDialog.OnCastListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getActivity(), CastService.class);
                intent.setAction(CastService.STARTFOREGROUND_ACTION);
                setBundle(listChannel, select_position);
                getActivity().startService(intent);
            }
        });
        dl.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.showAd(false, tab);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateUIReceiver);

    }

    /**
     * The progress bar appears first. Each failure path below hides it again, and on success Parse
     * hides it.
     */
    private void downloadFile() {
        showPbBar(true);
        if (isUrl)
            try {
                Request request = new Request.Builder()
                        .url(uri.replaceAll(" ", "").replaceAll("\\s+", "")).build();

                // enqueue runs the callbacks on an OkHttp thread, which is why showToast and
                // showPbBar post to the UI thread. Each callback checks isAdded to drop the result
                // if the fragment was detached.
                NetworkClient.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (isAdded()) {
                            showToast("" + e.getMessage());
                            showPbBar(false);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (isAdded()) {
                            if (response.isSuccessful()) {
                                try {
                                    // The response stream goes to Parse, which closes it. If the
                                    // response has no content type, toString throws, and the catch
                                    // closes the response itself.
                                    new Parse(response.body().byteStream(), response.body().contentType().toString()).execute();
                                } catch (Exception e) {
                                    response.close();
                                    showToast("" + e.getMessage());
                                    showPbBar(false);
                                }
                            } else {
                                try {
                                    // For a non-2xx reply the toast shows the status code followed
                                    // by the body text, for example 404 and the server's message.
                                    showToast("" + response.code() + " " + response.body().string());
                                } catch (Exception e) {
                                    showToast("" + e.getMessage());
                                }
                                showPbBar(false);
                            }
                        } else
                            response.close();
                    }
                });

            } catch (Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                showPbBar(false);
            }
        else {

            try {
                File myFile = new File(uri);
                InputStream stream = new FileInputStream(myFile);
                // Content type is guessed from the file extension and may be null when the
                // extension is not recognised.
                String contentType = URLConnection.guessContentTypeFromName(myFile.getName());

                new Parse(stream, contentType).execute();

            } catch (Exception e) {
                e.printStackTrace();

                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                showPbBar(false);
            }
        }
    }

    @Override
    public void onChannel(int position) {

        // Taps start playback only while the long-press menu's visibility is GONE.
        if (menu.getVisibility() == View.GONE) {
            Intent in = new Intent(getActivity(), VideoActivity.class);
            setBundle(listChannel, position);
            startActivity(in);
        }
    }

    @Override
    public void onLongChannel(CardView v, int position) {

        // The ad stays hidden while the menu is open, and the menu's toggle listener shows it
        // again.
        iptvApp.get().mAdView.setVisibility(View.GONE);
        view_selected = v;
        view_selected.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));

        // select_position and isFavorite are what the fabFavorite, fabOpen and fabCast handlers act
        // on, so they must be set on every long press.
        select_position = position;
        fadeIn(menu);
        // Favorites are looked up by channel URL. The result decides whether fabFavorite removes or
        // adds.
        isFavorite = iptvApp.get().db.getFavorites().isFavorite(listChannel.get(position).getUrl());
        if (isFavorite) {
            fabFavorite.setImageResource(R.drawable.ic_star);
            fabFavorite.setLabelText(getString(R.string.delete_fav));
        } else {
            fabFavorite.setImageResource(R.drawable.ic_star_select);
            fabFavorite.setLabelText(getString(R.string.add_fav));
        }
    }

    /**
     * Posted to the UI thread because it is also called from OkHttp callbacks. The isAdded check
     * comes first because getActivity is null once the fragment is detached.
     */
    private void showPbBar(final boolean show) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        toolbarSearch.setVisibility(View.GONE);
                        pb.setVisibility(View.VISIBLE);
                    } else {
                        toolbarSearch.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * isAdded is checked before posting and again when the runnable runs, since the fragment can
     * detach in between.
     */
    private void showToast(final String message) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Parses the stream on a background thread into sourseListChannel, then publishes the result
     * to listChannel on the main thread.
     */
    private class Parse extends AsyncTask<Void, Void, Void> {

        InputStream stream = null;
        String contentType = null;

        private Parse(InputStream stream, String contentType) {
            this.stream = stream;
            this.contentType = contentType;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cleared first so that a repeated parse replaces the list instead of appending to it.
            sourseListChannel.clear();
            try {
                AutoDetectParser parser = new AutoDetectParser();
                Playlist playlist = new Playlist();

                // The parser is given the uri and content type along with the stream and fills
                // playlist with the entries.
                parser.parse(uri, contentType, stream, playlist);

                for (int i = 0; i < playlist.getPlaylistEntries().size(); i++) {
                    PlaylistEntry pe = playlist.getPlaylistEntries().get(i);

                    try {
                        // The display name has non-breaking spaces (char 160) turned into normal
                        // spaces and is then trimmed. If an entry throws here, the empty catch
                        // skips it and the rest still load.
                        String name = pe.get(PlaylistEntry.PLAYLIST_METADATA).replace(String.valueOf((char) 160), " ").trim();

                        // Numbers are 1-based and count only the kept entries, so if the second
                        // entry is skipped, the third becomes channel 2. This matches the numeric
                        // search. The logo is looked up by name, and each channel gets a random
                        // material color.
                        sourseListChannel.add(new Channel(name, sourseListChannel.size() + 1, pe.get(PlaylistEntry.URI), iptvApp.get().db.getLogo().findImg(name), false, generator.getRandomColor()));

                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // A failure partway through keeps the channels added so far.
                e.printStackTrace();
            } finally {
                // The stream is closed on every path, whether parsing succeeded or failed.
                try {
                    if (stream != null)
                        stream.close();
                } catch (IOException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                showPbBar(false);
                // Replaces whatever listChannel held, including a search result, with the full
                // parsed list. Errors here are only logged.
                listChannel.clear();
                listChannel.addAll(sourseListChannel);
                newChannelAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

        }
    }
}
