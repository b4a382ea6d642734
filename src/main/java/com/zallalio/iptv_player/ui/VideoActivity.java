package com.zallalio.iptv_player.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zallalio.database.DBHelper;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.adapters.ChannelEPGAdapter;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.model.Channel;
import com.zallalio.iptv_player.model.EpgInfo;
import com.zallalio.iptv_player.service.CastService;
import com.zallalio.iptv_player.service.PlaybackService;
import com.zallalio.iptv_player.utils.Utils;
import com.zallalio.iptv_player.widgets.CastDialog;
import com.zallalio.iptv_player.widgets.SettingEPGDialog;
import com.zallalio.iptv_player.widgets.ViewTvProgramm;
import com.zallalio.xmltv.ParserService;
import com.zallalio.xmltv.XmlTvParser;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.videolan.libvlc.IVLCVout;

/**
 * Implements IVLCVout.Callback to receive the decoded video size in onNewLayout, and
 * View.OnClickListener as the single click handler for all eight controls registered in
 * initListeners.
 */
public class VideoActivity extends BaseActivity implements IVLCVout.Callback, View.OnClickListener {

    private final String TAG = "VideoActivity";
    // display surface
    private SurfaceView mSurface;
    /**
     * Holder of mSurface, obtained in onCreate; changeSurfaceSize sets its buffer size and returns
     * early while it is still null.
     */
    private SurfaceHolder holder;

    // size of the video
    private int mVideoHeight;
    /**
     * Video size in pixels from onNewLayout; releasePlayer resets it to zero so changeSurfaceSize
     * does nothing until the next stream reports its layout.
     */
    private int mVideoWidth;
    /**
     * Sample aspect ratio numerator and denominator from onNewLayout; their quotient stretches the
     * stored width in changeSurfaceSize, e.g. 16 and 15 turn a 720-pixel width into 768.
     */
    private int mSarNum;
    private int mSarDen;


    // controller video
    public static final String POSITION = "position";
    /**
     * Bundle keys read in onCreate: CHANNELS_LIST holds the parcelable Channel list and POSITION
     * the index to start playing.
     */
    public static final String CHANNELS_LIST = "channels";
    public static final String TAB = "number";

    /**
     * Overlay views whose alpha is animated together by showOverlayTimeout and the system UI
     * visibility listener.
     */
    private View controlsView, viewEpg;
    private View viewTitle;
    private View mDecorView;
    private View optionFrame;
    private View frame_video;

    private ImageButton bt_next, bt_prev, bt_play, bt_resize, bt_favorite;
    private ProgressBar pb, pbEpg;
    private ListView mDrawerList;
    // toast message to indicate new surface
    private TextView text_surface;
    /**
     * One Toast reused for all short messages; its view is text_surface, so callers set that text
     * first and then call show.
     */
    private Toast toast;

    // media path
    private String mFilePath;
    /**
     * Name of the channel at position, kept in step with mFilePath; it is the title shown and the
     * key used to look up the EPG channel id.
     */
    private String mTitle;

    //Arrays
    private ArrayList<Channel> channels, channelsEPG, channelsEPGAll;

    // Playback Service
    private Intent intentPlaybackService;
    /**
     * Bound service instance, null until onServiceConnected; createPlayer, releasePlayer and the
     * play button all go through it.
     */
    private PlaybackService mService;

    // current channel
    private int position;
    /**
     * Set after the first createPlayer so the drawer scrolls to the current channel once, while
     * later switches only move the checked item.
     */
    private boolean isSelection;

    // current surface size
    private int mCurrentSize = 0;

    // scale of the vlc
    private static final int SURFACE_BEST_FIT = 0;
    /**
     * The scale modes are numbered 0 to 6 in the order nextSize cycles through them, with
     * SURFACE_ORIGINAL as the last before wrapping to SURFACE_BEST_FIT.
     */
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;

    // Touch Events
    private static final int TOUCH_NONE = 0;
    /**
     * Gesture kind locked in by the first volume or brightness change of a touch; ACTION_DOWN
     * resets it to TOUCH_NONE, and a value other than TOUCH_NONE on ACTION_UP means the touch was
     * a swipe, not a tap.
     */
    private static final int TOUCH_VOLUME = 1;
    private static final int TOUCH_BRIGHTNESS = 2;

    // General
    private int mSurfaceAlign;
    /**
     * Volume as a float captured on ACTION_DOWN, so fractional swipe steps accumulate across moves
     * before being truncated to a whole stream level.
     */
    private float mVol;
    private boolean mIsFirstBrightnessGesture = true;
    /**
     * Fraction 0 to 1 of the system brightness saved when a swipe switched automatic brightness
     * off; -1 means there is nothing for onStop to restore.
     */
    private float mRestoreAutoBrightness = -1f;
    private int mTouchAction = TOUCH_NONE;
    /**
     * Raw screen coordinates of the last gesture reference point; -1 marks that no ACTION_DOWN has
     * been seen since the last ACTION_UP, and the deltas are then taken as zero.
     */
    private float mTouchY = -1f, mTouchX = -1f;

    // audio
    private AudioManager mAudioManager;
    /**
     * Highest STREAM_MUSIC index, read once in onCreate; volume deltas and percentages are scaled
     * against it.
     */
    private int mAudioMax;

    // Volume
    private View mVerticalBar;
    private View mVerticalBarProgress;
    /**
     * Pixel length of a full swipe, set on the first touch to the shorter screen side: a swipe
     * over this distance changes volume by mAudioMax or brightness by 1.0.
     */
    private int mSurfaceYDisplayRange;
    private ImageView mIcon_scale;
    private TextView mTextScale;

    /**
     * Play/pause state shown by bt_play; true means the service was last told to play.
     */
    private boolean isPlaing = true;
    /**
     * True once getChannelsEPG has filled the EPG lists; the guide button refuses to open while it
     * is false.
     */
    private boolean searchEPG = false;
    /**
     * EPG id for the current title, set when the guide opens; onConfigurationChanged reopens the
     * guide only if it is non-null.
     */
    private String channelId = null;

    /**
     * Programme shown in the EPG strip; the ticker thread in setEpgInfo reads its start time and
     * length each second.
     */
    private EpgInfo info;
    private ViewTvProgramm epg;
    /**
     * Stop flag for the EPG ticker thread, checked once per second; onDestroy and the no-programme
     * branches of setEpgInfo set it, and refresh raises it briefly to end an earlier ticker.
     */
    private boolean dismiss = false;
    /**
     * Seconds elapsed in the current programme, written by the ticker thread and posted to pbEpg.
     */
    private int progressStatus = 0;
    /**
     * Created with the activity on the main thread, so runnables posted from the ticker thread
     * update the views there.
     */
    private Handler handler = new Handler();
    private TextView title, titleEpg;

    private AdView mAdView;

    /**
     * Handles raw touches on the video frame: a tap toggles the system bars, while a mostly
     * vertical swipe on the right two fifths of the screen changes volume and one on the left two
     * fifths changes brightness. Any exception is logged and the touch is still reported as
     * unhandled.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Screen metrics are read on every event, so the left and right zones follow the
                // current orientation.
                DisplayMetrics screen = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(screen);

                if (mSurfaceYDisplayRange == 0)
                    mSurfaceYDisplayRange = Math.min(screen.widthPixels, screen.heightPixels);

                float y_changed, x_changed;
                // Deltas are measured from the last reference point only while one is recorded; on
                // the ACTION_DOWN itself both are zero.
                if (mTouchX != -1f && mTouchY != -1f) {
                    y_changed = event.getRawY() - mTouchY;
                    x_changed = event.getRawX() - mTouchX;
                } else {
                    x_changed = 0f;
                    y_changed = 0f;
                }

                // ratio of vertical to horizontal movement
                float coef = Math.abs(y_changed / x_changed);

                // coef compares vertical to horizontal travel: 30 pixels up with 10 sideways gives
                // 3, a purely vertical move divides by zero and yields infinity, which still
                // passes the move check, and zero in both directions gives NaN, which fails every
                // comparison.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new touch resets the reference point, the gesture kind and the
                        // starting volume read from the system.
                        mTouchY = event.getRawY();
                        mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        mTouchAction = TOUCH_NONE;
                        mTouchX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        // No volume or brightness change happened during this touch, so it counts
                        // as a tap.
                        if (mTouchAction == TOUCH_NONE) {
                            // a plain tap toggles the system UI
                            mVerticalBar.setVisibility(View.GONE);
                            // The bars count as shown when SYSTEM_UI_FLAG_HIDE_NAVIGATION is
                            // clear, the same test used by onClick and the visibility listener.
                            boolean visible = (mDecorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                            if (visible)
                                hideSystemUI();
                            else
                                showSystemUI();
                        } else {
                            // After a swipe the info bar fades out over 400 ms and is only set
                            // GONE when the fade ends.
                            YoYo.with(Techniques.FadeOut).duration(400)
                                    .withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) { }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            mVerticalBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) { }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) { }
                                    }).playOn(mVerticalBar);
                        }
                        // Clearing the reference point makes the next ACTION_DOWN start a fresh
                        // measurement.
                        mTouchX = -1f;
                        mTouchY = -1f;
                        break;
                    // Only moves at least twice as vertical as horizontal act; the info bar fades
                    // in on the first such move.
                    case MotionEvent.ACTION_MOVE:
                        // vertical gestures: right side changes volume, left side brightness
                        if (coef > 2) {
                            if (mVerticalBar.getVisibility() == View.GONE) {
                                YoYo.with(Techniques.FadeIn).duration(100)
                                        .withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                mVerticalBar.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) { }

                                            @Override
                                            public void onAnimationCancel(Animator animation) { }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) { }
                                        }).playOn(mVerticalBar);
                            }
                            // Nothing happens until the finger has travelled 5% of
                            // mSurfaceYDisplayRange from the reference point, e.g. 54 pixels for a
                            // 1080-pixel range; only then does the reference move, so small moves
                            // add up rather than being lost.
                            if (!(Math.abs(y_changed / mSurfaceYDisplayRange) < 0.05)) {
                                mTouchY = event.getRawY();
                                mTouchX = event.getRawX();
                                // The integer cut-offs split the width into fifths, e.g. on a
                                // 1920-pixel width x above 1152 is volume, below 768 brightness,
                                // and the middle fifth does nothing.
                                if ((int) mTouchX > (screen.widthPixels * 3 / 5)) {
                                    doVolumeTouch(y_changed);
                                    hideSystemUI();
                                } else if ((int) mTouchX < (screen.widthPixels * 2 / 5)) {
                                    doBrightnessTouch(y_changed);
                                    hideSystemUI();
                                }
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            // Returning false leaves the event to the frame's own handling as well.
            return false;
        }
    };

    /**
     * Sets up views and listeners, then, only when the app holds an argument bundle, loads the
     * channel list and prepares playback; without a bundle channels stays null and onResume
     * finishes the activity. The player itself is not created here but once the service binds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_vlc);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //get arguments
        Bundle extras = iptvApp.get().getBundle();
        //findViews
        findByIds();
        //set listeners
        initListeners();
        if (extras != null) {
            //Initialize Array
            position = extras.getInt(POSITION);
            channelsEPG = new ArrayList<>();
            channelsEPGAll = new ArrayList<>();
            channels = extras.getParcelableArrayList(CHANNELS_LIST);
            // A missing list or a start index past its end closes the activity before any state
            // that depends on the channel is touched.
            if(channels == null || position >= channels.size()) {
                finish();
                return;
            }

            mFilePath = channels.get(position).getUrl();
            mTitle = channels.get(position).getName();

            // surface holder of the video view
            holder = mSurface.getHolder();
            //set color drawables
            pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.SRC_IN);
            pbEpg.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.SRC_IN);
            //set adapter
            mDrawerList.setAdapter(new ChannelEPGAdapter(VideoActivity.this, R.layout.item_drawer, channels));
            //init toast message
            initToast();
            //initGoogleAd
            initAD();

            // mSurfaceAlign is an alignment mask for the surface buffer width, 16 divided by bytes
            // per pixel minus one: 4 bytes give 3, and a reading of 0 is treated as 1, giving 15.
            PixelFormat info = new PixelFormat();
            int pc = info.bytesPerPixel;
            if (pc == 0) pc = 1;
            mSurfaceAlign = (16 / pc) - 1;

            // audio manager and max volume
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            mDecorView = getWindow().getDecorView();

            // Keeps the overlay in step with the system bars: shown bars fade the controls, title
            // and EPG strip in and schedule the next auto-hide, hidden bars fade them out.
            mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int flags) {
                    boolean visible = (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                    controlsView.animate().alpha(visible ? 1.0f : 0.0f);
                    viewTitle.animate().alpha(visible ? 1.0f : 0.0f);
                    viewEpg.animate().alpha(visible ? 1.0f : 0.0f);
                    if (visible) {
                        delayedHide(AUTO_HIDE_DELAY_MILLIS);
                    }
                }
            });

            // A clickable view consumes the touch stream itself, so the listener, which returns
            // false, still receives the MOVE and UP events that follow ACTION_DOWN.
            frame_video.setClickable(true);
            frame_video.setOnTouchListener(onTouchListener);
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos,
                                        long id) {

                    // Drawer picks switch channel only when the service reports that skipping is
                    // allowed; otherwise the tap is ignored.
                    if (mService.isSkipEnable()){

                        position = pos;
                        mFilePath = channels.get(position).getUrl();
                        mTitle = channels.get(position).getName();
                        createPlayer(mFilePath);
                        disableDraverListener(mDrawerList, this);
                    }
                }
            });

            ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(
                    new DrawerLayout.DrawerListener() {
                // Sliding the drawer hides the volume bar and the system bars so they do not cover
                // it.
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    mVerticalBar.setVisibility(View.GONE);
                    hideSystemUI();
                }

                @Override
                public void onDrawerOpened(View drawerView) { }

                @Override
                public void onDrawerClosed(View drawerView) { }

                @Override
                public void onDrawerStateChanged(int newState) { }
            });

            ((DrawerLayout) findViewById(R.id.drawer_layout)).setScrimColor(Color.TRANSPARENT);

            // The option frame is revealed one second after creation.
            optionFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    optionFrame.setVisibility(View.VISIBLE);
                }
            }, 1000);

            // The EPG lists are built off the main thread; getChannelsEPG is synchronized, so this
            // run and a later one from the broadcast receiver cannot overlap.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getChannelsEPG();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // An "epg_view" local broadcast reloads the EPG strip and rebuilds the lists; the
            // receiver is unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateUIReceiver, new IntentFilter("epg_view"));
            intentPlaybackService = new Intent(this, PlaybackService.class);
            // Started as well as bound, so the service is stopped explicitly in onDestroy instead
            // of ending when onStop unbinds.
            startService(intentPlaybackService);
        }
    }

    /**
     * Requests an ad for the banner once at creation; the play button later shows or hides it.
     */
    private void initAD() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Builds the reusable toast around the text_surface view from R.layout.toast; only that
     * TextView becomes the toast view.
     */
    private void initToast(){

        View v = getLayoutInflater().inflate(R.layout.toast, null);
        text_surface = (TextView) v.findViewById(R.id.text_surface);
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(text_surface);
    }

    private void findByIds(){

        pb = (ProgressBar) findViewById(R.id.progressBar);
        pbEpg = (ProgressBar) findViewById(R.id.progressBarEpg);
        mSurface = (SurfaceView) findViewById(R.id.surface);
        bt_play = (ImageButton) findViewById(R.id.bt_play);
        bt_next = (ImageButton) findViewById(R.id.bt_next);
        bt_prev = (ImageButton) findViewById(R.id.bt_prev);
        bt_resize = (ImageButton) findViewById(R.id.bt_resize);
        bt_favorite = (ImageButton) findViewById(R.id.favorite);
        frame_video = findViewById(R.id.frame_video);
        optionFrame = findViewById(R.id.optionFrame);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        controlsView = findViewById(R.id.fullscreen_content_controls);
        viewTitle = findViewById(R.id.toolbar_title);
        viewEpg = findViewById(R.id.view_epg);
        mVerticalBar = findViewById(R.id.verticalbar);
        mVerticalBarProgress = findViewById(R.id.verticalbar_progress);
        mIcon_scale = (ImageView) findViewById(R.id.ic_scale);
        mTextScale = (TextView) findViewById(R.id.scale);
        title = (TextView) findViewById(R.id.title);
        titleEpg  = (TextView) findViewById(R.id.titleEpg);
        mAdView = (AdView) findViewById(R.id.adView);
    }
    private void initListeners(){
        findViewById(R.id.bt_open_list).setOnClickListener(this);
        findViewById(R.id.cast).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        bt_play.setOnClickListener(this);
        bt_next.setOnClickListener(this);
        bt_prev.setOnClickListener(this);
        bt_resize.setOnClickListener(this);
        bt_favorite.setOnClickListener(this);
    }

    /**
     * Back is ignored while the service reports that skipping is not allowed; before binding it
     * works normally.
     */
    @Override
    public void onBackPressed() {
        if (mService == null || mService.isSkipEnable())
        super.onBackPressed();
    }

    /**
     * Clicks act only while skipping is allowed or no service is bound yet, and while the system
     * bars are shown, so taps on controls hidden by immersive mode do nothing; each accepted click
     * shows the overlay and restarts the 4-second hide timer.
     */
    @Override
    public void onClick(View v) {

        if ((mService == null || mService.isSkipEnable())
        && ((mDecorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {

            showOverlayTimeout(true);
            switch (v.getId()) {

                // With xmltv data loaded, the guide opens once the lists are ready; without data,
                // it either reports a failed or pending load or, when no programme source is
                // chosen or the last load failed, offers the source dialog after 200 ms.
                case R.id.bt_open_list: {
                    if(iptvApp.get().TvList != null) {
                        if(searchEPG){
                            channelId = Utils.getChannelId(mTitle);
                            // A title with no EPG match gets a toast, but the guide still opens,
                            // with a null channel id.
                            if(channelId == null){
                                text_surface.setText(getString(R.string.channel_not_found));
                                toast.show();
                            }
                            epg = new ViewTvProgramm();
                            epg.setData(mTitle, channelId, channelsEPG, channelsEPGAll);
                            epg.setOnChangeTimeShiftListener(new ViewTvProgramm.OnChangeTimeShiftListener() {
                                @Override
                                public void onSelected() {
                                    setEpgInfo();
                                }
                            });
                            epg.show(getSupportFragmentManager(), "tv");
                        }else {
                            text_surface.setText(getString(R.string.tv_not_done));
                            toast.show();
                        }
                    }else {
                        if(iptvApp.get().getPositionProgram() != 0 && !iptvApp.get().isErrorLoad()){

                            // When Utils.isMinuteAgo holds and no download is in progress, an
                            // error message is shown and the source dialog follows after 1000 ms;
                            // otherwise the toast says the guide is not ready yet.
                            if(Utils.isMinuteAgo() && !iptvApp.get().isDownloadTVprogram) {
                                text_surface.setText(getString(R.string.error_load_tvprogram));
                                showSelectTvPrDialog(1000);
                            }else
                                text_surface.setText(getString(R.string.tv_not_done));

                            toast.show();
                        }else
                            showSelectTvPrDialog(200);
                    }
                    break;
                }
                // Pausing shows the ad banner and resuming hides it; the icon shows the action the
                // next press takes.
                case R.id.bt_play: {

                    if (isPlaing) {
                        isPlaing = false;
                        mService.pause();
                        bt_play.setImageResource(R.drawable.ic_button_play);
                        showAdBanner(mAdView, true);
                    } else {
                        isPlaing = true;
                        mService.play();
                        bt_play.setImageResource(R.drawable.ic_button_pause);
                        showAdBanner(mAdView, false);
                    }
                    break;
                }
                case R.id.bt_next: {
                    // Bounds keep position inside the list, e.g. with 5 channels next does nothing
                    // at index 4 and previous does nothing at index 0.
                    if (position >= 0 && position < channels.size() - 1) {
                        position++;
                        mFilePath = channels.get(position).getUrl();
                        mTitle = channels.get(position).getName();
                        disableButtonOneSec(bt_next, this);
                        createPlayer(mFilePath);
                    }
                    break;
                }
                case R.id.bt_prev: {
                    if (position > 0 && position <= channels.size() - 1) {
                        position--;
                        mFilePath = channels.get(position).getUrl();
                        mTitle = channels.get(position).getName();
                        disableButtonOneSec(bt_prev, this);
                        createPlayer(mFilePath);
                    }
                    break;
                }
                case R.id.bt_resize: {
                    nextSize();
                    changeSurfaceSize();
                    break;
                }
                // With a connected cast route the current list and index go into the bundle and
                // CastService starts in foreground mode; otherwise a CastDialog is shown, and when
                // its listener fires a "castConnected" local broadcast is sent before the same
                // start.
                case R.id.cast: {
                    if (iptvApp.get().castRoute.isConnected()) {
                        Intent serviceIntent = new Intent(this, CastService.class);
                        serviceIntent.setAction(CastService.STARTFOREGROUND_ACTION);
                        setBundle(channels, position);
                        startService(serviceIntent);
                    }else{
                        CastDialog dl = new CastDialog(this, true);
                        dl.setOwnerActivity(this);
                        dl.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        dl.setOnCastListener(new CastDialog.OnCastListener() {
                            @Override
                            public void onClick() {

                                LocalBroadcastManager.getInstance(VideoActivity.this)
                                        .sendBroadcast(new Intent("castConnected"));
                                Intent serviceIntent = new Intent(VideoActivity.this, CastService.class);
                                serviceIntent.setAction(CastService.STARTFOREGROUND_ACTION);
                                setBundle(channels, position);
                                startService(serviceIntent);
                            }
                        });
                        dl.show();
                    }
                    break;
                }
                // Toggles the favorite state of the current channel in both the icon and the
                // database; the database is keyed by URL on delete and given the whole Channel on
                // insert, and any exception is swallowed.
                case R.id.favorite: {
                    try {
                        if (channels.get(position).isFavorite()) {

                            iptvApp.get().db.getFavorites().delete(channels.get(position).getUrl());
                            setFavoriteIcon(false);
                        }else {
                            setFavoriteIcon(true);
                            iptvApp.get().db.getFavorites().insert(channels.get(position));
                        }
                    } catch (Exception e) {

                    }
                    break;
                }
                case R.id.back: {
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Opens the EPG source dialog after t milliseconds on a fresh main-thread Handler; choosing 0
     * hides the EPG strip, any other choice starts ParserService with the URL for that source.
     */
    private void showSelectTvPrDialog(int t) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final SettingEPGDialog select = new SettingEPGDialog(
                        VideoActivity.this, Utils.name_tv_source(VideoActivity.this),
                        iptvApp.get().getPositionProgram());
                select.setOnItemSelectedListener(new SettingEPGDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position) {
                        iptvApp.get().setPositionProgram(position);
                        if (iptvApp.get().getPositionProgram() == 0) {

                            viewEpg.setVisibility(View.GONE);
                        } else {
                            startService(new Intent(VideoActivity.this, ParserService.class)
                                    .putExtra("url", Utils.urlTvProgram(VideoActivity.this)));
                        }
                    }
                });
                select.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                select.show();
            }
        }, t);
    }

    /**
     * Previous is disabled on the first channel and next on the last; with a single channel both
     * are disabled.
     */
    private void enableButtons(){

        if(channels != null && channels.size() > 0) {
            setEnabledButton(bt_prev, position != 0);
            setEnabledButton(bt_next, position != channels.size() - 1);
        }
    }
    /**
     * Updates both the star icon and the isFavorite flag of the Channel at position, so the
     * favorite button later reads the flag, not the database.
     */
    private void setFavoriteIcon(boolean b){
        if(b){
            bt_favorite.setImageResource(R.drawable.ic_star_select);
            channels.get(position).setFavorite(true);
        }else {
            bt_favorite.setImageResource(R.drawable.ic_star);
            channels.get(position).setFavorite(false);
        }
    }

    /**
     * Advances to the next scale mode and toasts its name; the button icon is set to the mode the
     * following press selects, e.g. entering SURFACE_BEST_FIT shows the horizontal-fit icon.
     * Callers call changeSurfaceSize afterwards to apply it.
     */
    private void nextSize() {
        // cycle to the next surface scale mode
        mCurrentSize++;
        if (mCurrentSize > SURFACE_ORIGINAL)
            mCurrentSize = 0;

        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                text_surface.setText(getString(R.string.best_fit));
                bt_resize.setImageResource(R.drawable.ic_surface_horizontal);
                break;
            case SURFACE_FIT_HORIZONTAL:
                text_surface.setText(getString(R.string.fit_h));
                bt_resize.setImageResource(R.drawable.ic_surface_vertical);
                break;
            case SURFACE_FIT_VERTICAL:
                text_surface.setText(getString(R.string.fit_v));
                bt_resize.setImageResource(R.drawable.ic_surface_fill);
                break;
            case SURFACE_FILL:
                text_surface.setText(getString(R.string.fill));
                bt_resize.setImageResource(R.drawable.ic_surface_16_9);
                break;
            case SURFACE_16_9:
                text_surface.setText(getString(R.string.s_16_9));
                bt_resize.setImageResource(R.drawable.ic_surface_4_3);
                break;
            case SURFACE_4_3:
                text_surface.setText(getString(R.string.s_4_3));
                bt_resize.setImageResource(R.drawable.ic_surface_original);
                break;
            case SURFACE_ORIGINAL:
                text_surface.setText(getString(R.string.original));
                bt_resize.setImageResource(R.drawable.ic_surface_best);
                break;
        }
        toast.show();
    }

    /**
     * Refits the surface for the new screen shape, and if the guide is showing, dismisses it and,
     * when a channel id is known, opens a fresh one with the same data.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // refit the surface and reopen a visible EPG dialog
        changeSurfaceSize();
        if(epg != null && epg.isVisible()){
            epg.dismiss();
            if(channelId != null) {

                epg = new ViewTvProgramm();
                epg.setData(mTitle, channelId, channelsEPG, channelsEPGAll);
                epg.setOnChangeTimeShiftListener(new ViewTvProgramm.OnChangeTimeShiftListener() {
                    @Override
                    public void onSelected() {
                        setEpgInfo();
                    }
                });
                epg.show(getSupportFragmentManager(), "tv");
            }
        }
    }

    /**
     * Binds only when onCreate got far enough to build the service intent; the connection callback
     * then creates the player.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (intentPlaybackService != null) {
            bindService(intentPlaybackService, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinding here means onServiceConnected, and with it createPlayer, runs again after the next
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            if(mConnection != null)
                unbindService(mConnection);

            mBound = false;
        }
        // Automatic brightness, switched to manual by the first brightness swipe, comes back with
        // its saved level; the next swipe after a restart switches it again.
        if (mRestoreAutoBrightness != -1f) {
            // The saved fraction goes back as a 0 to 255 level, e.g. 0.5 becomes 128 after
            // rounding.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Math.round(mRestoreAutoBrightness * 255));
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            mRestoreAutoBrightness = -1f;
            mIsFirstBrightnessGesture = true;
        }
    }

    /**
     * A list that is missing or empty ends the activity, covering the case where onCreate had no
     * bundle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (channels == null || channels.size() == 0)
            finish();
    }

    /**
     * Each pause stops playback and detaches the surface from the VLC output.
     */
    @Override
    protected void onPause() {
        super.onPause();
        releasePlayer();
    }

    /**
     * Setting dismiss ends the EPG ticker at its next check; stopService ends the service started
     * in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        dismiss = true;
        if (mUpdateUIReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateUIReceiver);
        if(intentPlaybackService != null)
            stopService(intentPlaybackService);
    }

    /**
     * Sizes the surface for the current scale mode. Example: a 720x576 stream with sample ratio
     * 16:15 is 768 wide at 4:3; on a 1920x1080 screen (1.78) best fit keeps the height 1080 and
     * sets the width to 1440. The buffer is then fixed at the aligned pixel width and the view
     * widened by the same proportion.
     */
    private void changeSurfaceSize() {
        // Runs only after onNewLayout has reported a size and the surface and holder exist.
        if (mVideoWidth * mVideoHeight <= 1 || holder == null || mSurface == null)
            return;

        // get screen size
        int dw = getWindow().getDecorView().getWidth();
        int dh = getWindow().getDecorView().getHeight();

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swapping makes the longer side match the current orientation, e.g. 1080x1920 reported in
        // landscape becomes 1920x1080.
        if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
            int d = dw;
            dw = dh;
            dh = d;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0)
            return;

        // Non-square pixels stretch the width by num/den, so the aspect ratio is taken from the
        // displayed width, not the stored pixel width.
        double sarDensity = (double) mSarNum / mSarDen;
        double videoWidth;
        double sarAspectRatio;
        if (sarDensity == 1.0) {
            /* Square pixels, use video aspect ratio */
            videoWidth = mVideoWidth;
            sarAspectRatio = (double) mVideoWidth / mVideoHeight;
        } else {
            /* Use the native aspect ratio to view native pixels */
            videoWidth = mVideoWidth * sarDensity;
            sarAspectRatio = videoWidth / mVideoHeight;
        }

        double screenAR = (double) dw / dh;

        // BEST_FIT and the fixed ratios shrink whichever side would overflow; the FIT modes pin
        // one side and may exceed the screen on the other; FILL keeps the full screen; ORIGINAL
        // uses the video's own pixel height and displayed width.
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (screenAR < sarAspectRatio)
                    dh = (int) (dw / sarAspectRatio);
                else
                    dw = (int) (dh * sarAspectRatio);
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = (int) (dw / sarAspectRatio);
                break;
            case SURFACE_FIT_VERTICAL:
                dw = (int) (dh * sarAspectRatio);
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                sarAspectRatio = 16d / 9d;
                if (screenAR < sarAspectRatio)
                    dh = (int) (dw / sarAspectRatio);
                else
                    dw = (int) (dh * sarAspectRatio);
                break;
            case SURFACE_4_3:
                sarAspectRatio = 4d / 3d;
                if (screenAR < sarAspectRatio)
                    dh = (int) (dw / sarAspectRatio);
                else
                    dw = (int) (dh * sarAspectRatio);
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoHeight;
                dw = (int) videoWidth;
                break;
        }

        // buffer width rounded up to a multiple of (mSurfaceAlign + 1)
        int alignedWidth = (mVideoWidth + mSurfaceAlign) & ~mSurfaceAlign;
        // The decoded buffer keeps its own pixel size, rounded up in width, e.g. with a mask of 15
        // a 1366 width becomes 1376 while 720 stays 720.
        holder.setFixedSize(alignedWidth, mVideoHeight);

        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        // The view width is scaled by the same rounding factor so the visible picture still spans
        // dw, e.g. dw 1440 with 1376/1366 gives 1450.
        lp.width = dw * alignedWidth / mVideoWidth;
        lp.height = dh;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }

    // binding state of the playback service
    private boolean mBound = false;

    /**
     * Switches playback to media for the channel at position: the old output is released first,
     * the favorite star is read from the database, the drawer item checked, the VLC output
     * attached to mSurface, then the stream started and the title, EPG strip and arrow buttons
     * refreshed. Any exception is logged and the remaining steps are skipped.
     */
    private void createPlayer(String media) {

        try {
            releasePlayer();
            setFavoriteIcon(iptvApp.get().db.getFavorites().isFavorite(channels.get(position).getUrl()));
            mDrawerList.setItemChecked(position, true);

            if (!isSelection){
                mDrawerList.setSelection(position);
                isSelection = true;
            }

            // The surface and layout callback are attached before playMedia so the first frames
            // and onNewLayout reach this activity.
            final IVLCVout vout = mService.getVLCVout();
            vout.setVideoView(mSurface);
            vout.addCallback(this);
            vout.attachViews();

            mService.playMedia(media);

            title.setText(mTitle);
            setEpgInfo();
            enableButtons();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Binding completes asynchronously, so the first createPlayer runs here, once the service
     * instance exists.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // bound to PlaybackService, cast the IBinder and get the service instance
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            mService = binder.getService();
            // The service reports spinner and pause-button changes back through this Messenger.
            mService.setMesseger(messageHandler);
            mBound = true;

            createPlayer(mFilePath);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    // destroy vlc player
    private void releasePlayer() {
        // Detaches the VLC output and stops the service's playback; the size reset makes
        // changeSurfaceSize a no-op until the next onNewLayout. Exceptions are only logged.
        try {

            final IVLCVout vout = mService.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mService.stop();
            mVideoWidth = 0;
            mVideoHeight = 0;

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Callback for set Width and Height player
     */
    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // A zero dimension keeps the previous size.
        if (width * height == 0)
            return;

        mVideoWidth = width;
        mVideoHeight = height;
        mSarNum = sarNum;
        mSarDen = sarDen;
        changeSurfaceSize();
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * Volume swipe: with a 1080-pixel range and 15 levels, moving up 108 pixels gives y_changed
     * -108 and a delta of +1.5, so mVol grows by 1.5 and the level set is its whole part, clamped
     * to 0..mAudioMax. Ignored once the touch has become a brightness gesture.
     */
    private void doVolumeTouch(float y_changed) {

        if (mTouchAction == TOUCH_NONE || mTouchAction == TOUCH_VOLUME) {
            float delta = -y_changed / mSurfaceYDisplayRange * mAudioMax;
            mVol += delta;
            int vol = (int) Math.min(Math.max(mVol, 0), mAudioMax);
            if (delta != 0f) {
                setAudioVolume(vol);
            }
        }
    }

    /**
     * If the silent change did not stick, it is repeated with the system volume UI shown; the
     * level is then turned into a percentage, e.g. 7 of 15 becomes 46%.
     */
    private void setAudioVolume(int vol) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        int newVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (vol != newVol) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
        }
        mTouchAction = TOUCH_VOLUME;
        vol  = vol * 100 / mAudioMax;

        showInfoWithVerticalBar(Integer.toString(vol) + '%', 1000, vol, true);
    }

    /**
     * Prepares the first brightness swipe: the start value is the window's own override or,
     * without one, 0.6, which in manual mode is replaced by the system level.
     */
    @TargetApi(23)
    private void initBrightnessTouch() {
        try {
            // Initialize the layoutParams screen brightness
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            float brightnesstemp;
            if (lp.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                brightnesstemp = lp.screenBrightness;
            }else
                brightnesstemp = 0.6f;

            try {
                // In automatic mode the system setting is switched to manual, and its level is
                // stored in mRestoreAutoBrightness for onStop to restore. The start value then
                // stays at the window value or 0.6. System brightness runs from 0 to 255, so 153
                // maps to 0.6.
                if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    mRestoreAutoBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
                } else {
                    if (brightnesstemp == 0.6f)
                        brightnesstemp = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            lp.screenBrightness = brightnesstemp;
            getWindow().setAttributes(lp);
            mIsFirstBrightnessGesture = false;
        } catch (Exception e) {

            Log.e(TAG, e.toString());
        }
    }

    /**
     * Brightness swipe: the first one initializes the window value; when
     * Utils.isMarshMallowOrLater holds, both steps need write-settings permission, and without it
     * the permission screen is opened and no change is made. A 54-pixel upward move over a
     * 1080-pixel range adds 0.05.
     */
    @TargetApi(23)
    private void doBrightnessTouch(float y_changed) {

        if (mTouchAction == TOUCH_NONE || mTouchAction == TOUCH_BRIGHTNESS) {
            if (mIsFirstBrightnessGesture) {

                if (Utils.isMarshMallowOrLater ()) {

                    if (Settings.System.canWrite(this))
                        initBrightnessTouch();
                    else {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "error starting permission intent", e);
                        }
                    }
                }else {
                    initBrightnessTouch();
                }
            }

            if (Utils.isMarshMallowOrLater ()) {

                 if (Settings.System.canWrite(this)) {

                     mTouchAction = TOUCH_BRIGHTNESS;
                     float delta = -y_changed / mSurfaceYDisplayRange;
                     changeBrightness(delta);
                 }
            }else{
                mTouchAction = TOUCH_BRIGHTNESS;
                float delta = -y_changed / mSurfaceYDisplayRange;
                changeBrightness(delta);

            }
        }
    }

    //Change brightness
    private void changeBrightness(float delta) {
        // Estimate and adjust Brightness
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clamped to 0.01..1.0, e.g. 0.98 plus 0.05 gives 1.0.
        float brightness =  Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1.0f);
        setWindowBrightness(brightness);

        // e.g. 0.456 becomes 46.
        brightness = (float) Math.round(100f * brightness) ;  // percentage for the info bar
        showInfoWithVerticalBar(((int)brightness) + "%", 1000, (int) brightness, false);

    }

    //Set Brightness value
    private void setWindowBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    //Set text and image for info window
    private void showInfoWithVerticalBar(String text, int duration, int barNewValue, boolean isVol) {

        // Volume and brightness share one bar, told apart by icon and fill colour.
        if (isVol) {
            mIcon_scale.setImageResource(R.drawable.ic_volume);
            mVerticalBarProgress.setBackgroundResource(R.color.primary);
        }else {
            mIcon_scale.setImageResource(R.drawable.ic_brightness);
            mVerticalBarProgress.setBackgroundResource(R.color.brightness);
        }
        mTextScale.setText(text);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVerticalBarProgress.getLayoutParams();
        // The fill view's weight is set to the percentage, so its share of the bar grows with the
        // value.
        layoutParams.weight = barNewValue;
        mVerticalBarProgress.setLayoutParams(layoutParams);

        mVerticalBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the current programme of this channel in the EPG strip and starts a thread that
     * advances pbEpg each second; when the programme ends the thread calls setEpgInfo again on the
     * main thread for the next one. The strip is hidden when no xmltv data, channel id or
     * programme name is found. Example: a programme with max 3600 started 3590 seconds ago ends
     * its loop about ten ticks later.
     */
    private void setEpgInfo() {
        if(iptvApp.get().TvList != null) {

            String channelId = Utils.getChannelId(mTitle);
            if(channelId != null) {
                viewEpg.setVisibility(View.VISIBLE);

                Calendar now = Calendar.getInstance();
                info = Utils.getEpgInfo(this, channelId);
                if(info.getName() != null) {

                    pbEpg.setMax(info.getMax());
                    // Progress is the seconds elapsed since the programme's start time in
                    // milliseconds, compared against info.getMax().
                    pbEpg.setProgress((int)(now.getTimeInMillis() - info.getStart()) / 1000);
                    titleEpg.setText(info.getTime() + "  " + info.getName());

                    new Thread(new Runnable() {
                        public void run() {
                            // refresh runs first, so a ticker from an earlier call ends before
                            // this one starts counting.
                            refresh();
                            while (progressStatus < info.getMax() && !dismiss) {

                                progressStatus = progressAfterOneSecond();
                                // Update the progress bar
                                handler.post(new Runnable() {
                                    public void run() {
                                        pbEpg.setProgress(progressStatus);
                                    }
                                });
                            }

                            // Only a loop that ended because the programme ran out moves on; a
                            // dismissed one stops quietly.
                            if (!dismiss) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        progressStatus = 0;
                                        setEpgInfo();
                                    }
                                });
                            }

                        }

                        // stop a running progress loop, then hide the EPG view if no program source is set
                        private void refresh() {
                            dismiss = true;
                            try {
                                // 1300 ms outlasts the 1000 ms sleep in progressAfterOneSecond, so
                                // a running loop sees dismiss set at least once before it is
                                // cleared.
                                Thread.sleep(1300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            dismiss = false;

                            if(iptvApp.get().getPositionProgram() == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewEpg.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }

                        // Recomputes from the clock after each one-second sleep, so progress does
                        // not drift with scheduling delays.
                        private int progressAfterOneSecond() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Calendar now = Calendar.getInstance();
                            return (int) (now.getTimeInMillis() - info.getStart()) / 1000;
                        }

                    }).start();
                }else {
                    // Raising dismiss stops any ticker still running for an earlier programme.
                    dismiss = true;
                    viewEpg.setVisibility(View.GONE);
                }
            }else {
                dismiss = true;
                viewEpg.setVisibility(View.GONE);
            }
        }else {
            viewEpg.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds two lists from the xmltv data: channelsEPGAll gets every xmltv channel, sorted,
     * with a logo and random colour, and channelsEPG gets one entry for each playlist channel
     * found in it by name. A playlist name that is a case-insensitive substring of a name already
     * in channelsEPG is skipped, e.g. "BBC One" after "BBC One HD".
     */
    private synchronized void getChannelsEPG(){

        // build the EPG channel lists from the loaded xmltv data
        if(iptvApp.get().TvList != null){

            // searchEPG stays false while the lists are rebuilt on a background thread, one
            // rebuild at a time. bt_open_list refuses to show the guide until it is true again.
            searchEPG = false;
            channelsEPG.clear();
            channelsEPGAll.clear();
            // The in-place sort gives the binarySearch below the ordering it relies on; the search
            // key is an XmlTvChannel built with an empty first argument and the playlist name.
            Collections.sort(iptvApp.get().TvList.channels);
            for(XmlTvParser.XmlTvChannel c : iptvApp.get().TvList.channels)
                channelsEPGAll.add(new Channel(c.displayName, 0, c.id,
                        iptvApp.get().db.getLogo().findImg(c.displayName.trim()),
                        false, ColorGenerator.MATERIAL.getRandomColor()));

            for (Channel c : channels) {

                boolean exts = false;
                for(Channel cc : channelsEPG){

                    if(cc.getName().toLowerCase().indexOf(c.getName().toLowerCase()) != -1) {
                        exts = true;
                        break;
                    }
                }

                if (!exts) {

                    int index = Collections.binarySearch(iptvApp.get().TvList.channels, new XmlTvParser.XmlTvChannel("", c.getName()));
                    // A non-negative index is a match; the new entry keeps the playlist name and
                    // image with the xmltv id.
                    if (index > -1)
                        channelsEPG.add(new Channel(c.getName(), 0, iptvApp.get().TvList.channels.get(index).id,
                                c.getImg(), false, ColorGenerator.MATERIAL.getRandomColor()));

                }
            }
            searchEPG = true;
        }
    }

    /**
     * Same fade as the system UI listener, applied directly when a control is clicked.
     */
    private void showOverlayTimeout(boolean visible) {

        controlsView.animate().alpha(visible ? 1.0f : 0.0f);
        viewTitle.animate().alpha(visible ? 1.0f : 0.0f);
        viewEpg.animate().alpha(visible ? 1.0f : 0.0f);
        if (visible) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
        }
    }

    /**
     * Regaining focus hides the bars after 300 ms; losing it cancels a pending hide.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            delayedHide(INITIAL_HIDE_DELAY);
        } else {
            mHideHandler.removeMessages(0);
        }
    }

    /**
     * Every message, whatever its content, hides the system UI; delayedHide posts what 0.
     */
    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }
    };

    private static final int AUTO_HIDE_DELAY_MILLIS = 4000;

    private static final int INITIAL_HIDE_DELAY = 300;

    /**
     * Any earlier pending hide is dropped, so only the latest delay counts.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * SYSTEM_UI_FLAG_HIDE_NAVIGATION here is the flag the tap handler, onClick and the visibility
     * listener test to decide whether the bars are shown.
     */
    private void hideSystemUI() {
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        mDecorView.setSystemUiVisibility(flags);
    }

    /**
     * Keeps the layout flags from hideSystemUI so the content does not resize when the bars come
     * back.
     */
    private void showSystemUI() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        mDecorView.setSystemUiVisibility(flags);
    }

    /**
     * Reloads the EPG strip on the main thread and rebuilds the EPG lists on a new background
     * thread.
     */
    private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            setEpgInfo();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getChannelsEPG();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    };

    /**
     * Passed to the service in onServiceConnected.
     */
    final Messenger messageHandler = new Messenger(new IncomingHandler());

    /**
     * Applies service status codes carried in msg.arg1: the loading spinner's visibility and
     * whether the play button is enabled. Other codes go to the default Handler.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.arg1) {
                case PlaybackService.ACTION_PB_HIDE:
                    pb.setVisibility(View.GONE);
                    break;
                case PlaybackService.ACTION_PB_SHOW:
                    pb.setVisibility(View.VISIBLE);
                    break;
                case PlaybackService.ACTION_PAUSE_E:
                    setEnabledButton(bt_play, true);
                    break;
                case PlaybackService.ACTION_PAUSE_D:
                    setEnabledButton(bt_play, false);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

}
