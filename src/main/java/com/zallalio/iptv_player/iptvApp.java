package com.zallalio.iptv_player;

import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.zallalio.database.DBHelper;
import com.zallalio.iptv_player.events.EventShowToast;
import com.zallalio.iptv_player.model.CastConnected;
import com.zallalio.xmltv.XmlTvParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.VLCUtil;

/**
 * Process-wide state reached through get(). instance is set in onCreate, so get() returns null
 * before the Application is created.
 */
public class iptvApp extends Application {

    private SharedPreferences preferences;
    private static iptvApp instance;
    private static LibVLC sLibVLC = null;
    public CastConnected castRoute;
    public DBHelper db;
    public boolean isDownloadTVprogram;
    public XmlTvParser.TvListing TvList;
    private Bundle bundle;
    public ServiceConnection serviceConnection;
    private static final String DATE_KEY = "date";
    private static final String DATE_KEY2 = "date2";
    private static final String DATE_URL = "url";
    private static final String PROGRAM_KEY = "program";
    private static final String OFFERT_KEY = "offerkey";
    private static final String TIMESHIFT_KEY = "timeshift";
    private static final String ERROR_LOAD_KEY ="errorload";
    private static final String TYPE ="type";
    public AdView mAdView;
    public Boolean isAdShow=false;
    public long timeWork;
    public static iptvApp get() {
        return instance;
    }
    //método para iniciar MultiDex
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext so classes in secondary dex files can load before onCreate
        // builds DBHelper and the rest.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Constructing DBHelper here sets its static instance, which DBHelper.get() and its table
        // shortcuts rely on.
        db = new DBHelper(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        castRoute = new CastConnected(null, null, false);
        EventBus.getDefault().register(this);
    }

    /** Toasts that background work posts, shown whether or not one of the activities is in front. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowToast(EventShowToast event) {
        Toast.makeText(this, event.getMessage(), Toast.LENGTH_LONG).show();
    }
    /**
     * One LibVLC per process, created on first use. synchronized so that concurrent first calls
     * cannot create two.
     */
    public static synchronized LibVLC getLibVLC() throws IllegalStateException {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC();
        }
        return sLibVLC;
    }

    private static String getResampler() {
        final VLCUtil.MachineSpecs m = VLCUtil.getMachineSpecs();
        return (m == null || m.processors > 2) ? "soxr" : "ugly";
    }
    public Bundle getBundle() {
        return this.bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    //guarda la url introducida por el ultimo usuario
    public void setLastUrl(String data) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DATE_URL, data);
        // commit writes to disk synchronously on the calling thread and returns only when done;
        // the same holds for the other setters.
        editor.commit();
    }

    //recupera la ultima url
    public String getLastUrl() {
        // Returns an empty string when no URL was ever saved.
        return preferences.getString(DATE_URL, "");
    }

    public void setLastLoad(String data) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DATE_KEY2, data);
        editor.commit();
    }
    //recupera la ultima fecha de actualización de los datos
    public String getLastLoad() {
        return preferences.getString(DATE_KEY2, "");
    }

    //guarda la ultima posicion en la lista de programa
    public void setPositionProgram(int p) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PROGRAM_KEY, p);
        editor.commit();
    }

    //recupera la ultima posicion en la lista de programa
    public int getPositionProgram() {
        return preferences.getInt(PROGRAM_KEY, 0);
    }

    //desactiva el anuncio de la actualizacion a PRO
    public void noShowProOffert() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(OFFERT_KEY, false);
        editor.commit();
    }
    //devuelve si se lanza un anuncio de la actualizacion
    public boolean isShowProOffert() {
        // The offer is shown by default until noShowProOffert stores false.
        return preferences.getBoolean(OFFERT_KEY,true);
    }
    //guarda la ultima posicion en la lista de shiftime
    public void setPositionTimeShift(int p) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(TIMESHIFT_KEY, p);
        editor.commit();
    }

    //recupera la ultima posicion en la lista de shiftime
    public int getPositionTimeShift() {
        // The time-shift position defaults to 12 when never saved.
        return preferences.getInt(TIMESHIFT_KEY, 12);
    }
    //guarda si hubo error en la carga
    public void setErrorLoad(boolean p) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(ERROR_LOAD_KEY, p);
        editor.commit();
    }
    //recupera si hubo error en la carga
    public boolean isErrorLoad() {
        return preferences.getBoolean(ERROR_LOAD_KEY, false);
    }
    //guarda el tipo de scala
    public void setAutoFit(boolean p) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(TYPE, p);
        editor.commit();
    }
    //recupera el tipo de scala
    public boolean isAutoFit() {
        // Auto-fit is on by default.
        return preferences.getBoolean(TYPE,true);
    }
}
