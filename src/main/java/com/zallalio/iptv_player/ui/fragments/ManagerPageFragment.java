/*
 * Lists the saved playlist sources and lets the user add one from a typed URL, a picked file or
 * the intent that launched the activity, edit or delete one, and open one by adding a
 * ChannelsFragment in frame2. onCreateView reads the list from the database and wires the buttons.
 * A file picked in FileDialog comes back as a "path_file" local broadcast, which mUpdateUIReceiver
 * handles. A long press records possition_select and view_delete, hides the add menu and opens the
 * delete menu; closing the delete menu undoes this, and open stays true until the fade-in ends,
 * blocking clicks. The started flag, saved across recreation, lets the launch intent or the
 * autoload be handled only while it is false.
 */
package com.zallalio.iptv_player.ui.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.zallalio.filedialog.FileDialog;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.adapters.SourseAdapter;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.model.Sourse;
import com.zallalio.iptv_player.ui.VideoActivity;
import com.zallalio.iptv_player.widgets.CustomDialog;

import java.io.File;
import java.util.ArrayList;

public class ManagerPageFragment extends BaseFragment implements SourseAdapter.Listener {
    private static final String TAG = "managerPage";
    /**
     * Request code for FileDialog. The picker is started through getActivity(), so its result goes
     * to the activity's onActivityResult and not to this fragment.
     */
    public static final int REQUEST_CODE = 6384;
    /**
     * The request code for the storage permission, asked for before a playlist handed over by
     * another app is imported. The activity recreates this page once it is granted.
     */
    public static final int REQUEST_STORAGE = 112;

    private RecyclerView recyclerView;
    private FloatingActionMenu menu;
    private FloatingActionMenu delete;
    private FloatingActionButton edit;

    private SourseAdapter adapter;
    private ArrayList<Sourse> sourseList;

    /**
     * Card highlighted by the last long press; it is reset to white when the delete menu closes.
     */
    private CardView view_delete = null;
    /**
     * Index into sourseList of the long-pressed source, used by the delete and edit buttons.
     */
    private int possition_select;

    /**
     * True from a long press until the add menu has faded back in after the delete menu closes;
     * onClick ignores taps while it is set.
     */
    private boolean open = false;
    /**
     * Set once the activity's intent has been imported or autoloaded. It is kept in the saved
     * state, so a recreated view or fragment does not add or open the same playlist again.
     */
    private boolean started = false;
    private ColorGenerator generator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_manager_page, null);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_items);
        menu = (FloatingActionMenu) rootView.findViewById(R.id.menu);
        delete = (FloatingActionMenu) rootView.findViewById(R.id.delete);

        edit = (FloatingActionButton) rootView.findViewById(R.id.edit);
        // Each source gets a random color from the material palette. The insert and update calls
        // take no color, so each add or edit picks a fresh one.
        generator = ColorGenerator.MATERIAL;
        sourseList = iptvApp.get().db.getPlaylist().getList(generator);
        initSourseList();

        FloatingActionButton fabAddUrl = (FloatingActionButton) rootView.findViewById(R.id.fab1);
        fabAddUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomDialog dialog = new CustomDialog(getActivity(), "");
                dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is the current time in milliseconds as text. The list entry and
                        // the database row share it, so a later delete or update finds the row.
                        String id = "" + System.currentTimeMillis();
                        sourseList.add(new Sourse(id, dialog.getName(), dialog.getUrl(), true, generator.getRandomColor()));
                        adapter.notifyDataSetChanged();
                        iptvApp.get().db.getPlaylist().insert(id, dialog.getName(), dialog.getUrl(), true);
                    }
                });
                dialog.addCancelButton(getString(R.string.cancel));
                dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
                menu.close(true);
            }
        });
        FloatingActionButton fabAddFile = (FloatingActionButton) rootView.findViewById(R.id.fab2);
        fabAddFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FileDialog.class);
                // Browsing starts at /sdcard and shows only files with these playlist extensions.
                intent.putExtra(FileDialog.START_PATH, "/sdcard");
                intent.putExtra(FileDialog.FORMAT_FILTER, new String[]{"m3u", "asx", "m3u8", "pls", "xspf"});
                getActivity().startActivityForResult(intent, REQUEST_CODE);
                menu.close(true);
            }
        });

        menu.setClosedOnTouchOutside(true);
        delete.setIconAnimated(false);
        delete.setClosedOnTouchOutside(true);

        delete.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean open) {
                // Runs only on close: clears the highlight, fades the add menu back in and hides
                // edit. open is reset only in onAnimationEnd, after 600 ms, so a tap during the
                // fade is still ignored.
                if(!open) {
                    if(view_delete != null)
                        view_delete.setCardBackgroundColor(Color.WHITE);
                    YoYo.with(Techniques.FadeInUp).duration(600).withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                            menu.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                            ManagerPageFragment.this.open = false;
                        }
                        @Override
                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                        }
                        @Override
                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
                        }
                    }).playOn(menu);
                    if(edit.getVisibility()==View.VISIBLE)
                        hideButton(edit, Techniques.FadeOut);
                }
            }
        });
        delete.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete menu's own button performs the delete; the bounds check skips an
                // empty list or a stale index.
                if(sourseList != null && sourseList.size()> 0 && possition_select<sourseList.size()){
                    iptvApp.get().db.getPlaylist().delete(sourseList.get(possition_select).getId());
                    sourseList.remove(possition_select);
                    adapter.notifyItemRemoved(possition_select);
                    adapter.notifyItemRangeChanged(possition_select, adapter.getItemCount());
                    delete.close(false);
                }
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button appears only for URL sources, as set in onLongClick.
                if(sourseList != null && sourseList.size()> 0 && possition_select<sourseList.size()){
                    final CustomDialog dialog = new CustomDialog(getActivity(), "");
                    dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checked again on accept, because the list can change while the
                            // dialog is open.
                            if(sourseList != null && sourseList.size()> 0 && possition_select<sourseList.size()) {
                                iptvApp.get().db.getPlaylist().update(sourseList.get(possition_select).getId(), dialog.getName(), dialog.getUrl());
                                // The entry is replaced by a new one with the same id. It is
                                // marked as a URL source, which matches the only kind edit is
                                // offered for.
                                sourseList.set(possition_select, new Sourse(sourseList.get(possition_select).getId(), dialog.getName(), dialog.getUrl(), true, generator.getRandomColor()));
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    dialog.addCancelButton(getString(R.string.cancel));
                    dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.show();
                    // The dialog is prefilled with the current name and URL, so the user edits the
                    // existing values.
                    dialog.setName(sourseList.get(possition_select).getName());
                    dialog.setUrl(sourseList.get(possition_select).getUrl());

                    delete.close(false);
                }
            }
        });

        // Paired with the unregistration in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateUIReceiver, new IntentFilter("path_file"));

        if (savedInstanceState != null)
            started = savedInstanceState.getBoolean("started");
        try {
            Intent intent = getActivity().getIntent();
            if(intent!= null && !started) {
                if(intent.getAction().compareTo(Intent.ACTION_VIEW) == 0) { // app opened with a playlist
                    if ("file".equals(intent.getScheme()) && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // While a file may not be read, only the request is made and nothing is
                        // imported on this pass. A web link needs no storage.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                    } else {
                        started = true;
                        String scheme = intent.getScheme();
                        String id = "" + System.currentTimeMillis();
                        // For a web link, the name is the text after the last slash: a URL ending
                        // in /lists/tv.m3u gives tv.m3u, and a URL ending in a slash gives an
                        // empty name.
                        if (scheme.compareTo("http") == 0 || scheme.compareTo("https") == 0) {
                            String url = intent.getData().toString();
                            String name = url.substring(url.lastIndexOf('/') + 1);
                            sourseList.add(new Sourse(id, name, url, true, generator.getRandomColor()));
                            adapter.notifyDataSetChanged();
                            iptvApp.get().db.getPlaylist().insert(id, name, url, true);
                            // The entry just added is last in the list and is opened at once.
                            openListChannel(sourseList.get(sourseList.size() - 1).getUrl(), sourseList.get(sourseList.size() - 1).isURL(), sourseList.get(sourseList.size() - 1).getName());
                        } else if (scheme.compareTo("file") == 0) {

                            // A file link is stored by its path, and it is named after the file.
                            String url = intent.getData().getPath();
                            File file = new File(url);
                            sourseList.add(new Sourse(id, file.getName(), url, false, generator.getRandomColor()));
                            adapter.notifyDataSetChanged();
                            iptvApp.get().db.getPlaylist().insert(id, file.getName(), url, false);
                            openListChannel(sourseList.get(sourseList.size() - 1).getUrl(), sourseList.get(sourseList.size() - 1).isURL(), sourseList.get(sourseList.size() - 1).getName());
                        }
                    }
                } else { // if app was start normal
                    // started is set first, so the autoload runs on this pass only. getAutoload
                    // supplies the name, location and URL flag at indices 0, 1 and 2, and a flag
                    // above 0 means a web source.
                    started = true;
                    String[] uri_autoload = iptvApp.get().db.getFavorites().getAutoload();
                    if(uri_autoload != null) {
                        openListChannel(uri_autoload[1], Integer.parseInt(uri_autoload[2]) > 0, uri_autoload[0]);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here and read back in onCreateView.
        outState.putBoolean("started", started);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, so only the current view's receiver adds
        // a picked file.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateUIReceiver);
    }

    /**
     * Handles the broadcast sent after a file is picked. It reads the path and id extras, adds the
     * file as a non-URL source named after the file, stores it and closes the add menu if it is
     * open. A missing path makes new File throw, and the exception is only logged.
     */
    private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String uri = intent.getStringExtra("path");
                File file = new File(uri);
                sourseList.add(new Sourse(intent.getStringExtra("id"), file.getName(), uri, false, generator.getRandomColor()));
                adapter.notifyDataSetChanged();
                iptvApp.get().db.getPlaylist().insert(intent.getStringExtra("id"), file.getName(), uri, false);
                if(menu.isOpened())
                    menu.close(true);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private void initSourseList(){
        // The page always uses a vertical list; there is no grid mode here.
        adapter = new SourseAdapter(getActivity(), sourseList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    private void openListChannel(String url, boolean isUrl, String name) {
        // opening fragment
        Bundle args = new Bundle();
        args.putInt(VideoActivity.TAB, 1); // only one sourse
        args.putString(ChannelsFragment.TITLE, name);
        args.putString(ChannelsFragment.URI, url); // path to file or URL
        args.putBoolean(ChannelsFragment.ISURL, isUrl); // type of sourse
        ChannelsFragment fr = new ChannelsFragment();
        fr.setArguments(args);
        // add keeps this page underneath the channel list rather than replacing it, and
        // addToBackStack lets Back remove the channel list and return here.
        getFragmentManager().beginTransaction().add(R.id.frame2, fr).addToBackStack(null).commit();
    }

    @Override
    public void onClick(int position) {
        // Ignored while the delete menu is open or the fade-back is still running, and for an
        // empty list or an out-of-range position.
        if(!delete.isOpened() && !open && sourseList != null && sourseList.size()> 0 && position<sourseList.size())
            openListChannel(sourseList.get(position).getUrl(), sourseList.get(position).isURL(), sourseList.get(position).getName());
    }

    @Override
    public void onLongClick(CardView view, int position) {
        // The card is highlighted and the position recorded. open is set before the add menu is
        // hidden, then the delete menu opens; edit is shown only for URL sources.
        view_delete = view;
        view_delete.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
        possition_select = position;
        open = true;
        hideButton(menu, Techniques.FadeOutDown);
        if(sourseList.get(possition_select).isURL())
            showButton(edit, Techniques.FadeIn);
        delete.open(true);
    }
}
