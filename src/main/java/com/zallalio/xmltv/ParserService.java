/*
 * Downloads an XMLTV guide as a gzip file into the app cache and parses it into the shared
 * application object. onHandleIntent decides whether to download: it does so when
 * Utils.isCheckProgram says so for today's key, when the cache file is missing, or when the URL
 * differs from the last one. The download runs asynchronously through OkHttp. On success the
 * callback records the URL and day, clears the loaded guide and calls parse; on failure it flags
 * an error and posts a toast event. parse reads the cached file only while no guide is loaded,
 * then broadcasts epg_view.
 */
package com.zallalio.xmltv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.events.EventShowToast;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ParserService extends IntentService {


    public ParserService() {
        super(ParserService.class.getName());

    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            iptvApp.get().timeWork=System.currentTimeMillis();
            // Reset at the start of each run; it becomes true only after a download has been fully
            // written, and is set false again on any failure.
            iptvApp.get().isDownloadTVprogram=false;

            Calendar calendar= Calendar.getInstance();

            final String url = intent.getStringExtra("url");
            // Day key made of the date and the zero-based month, e.g. the 5th of the third month
            // gives 5_2; it is stored only after a successful download.
            String dayKey = calendar.get(Calendar.DATE)+"_"+calendar.get(Calendar.MONTH);

            boolean isCheckLoad=Utils.isCheckProgram(dayKey);

            try {

                // The path is fixed, so each download overwrites the single tv.gz that parse later
                // reads.
                final File cacheFile = new File(getCacheDir() + "/tv.gz");
                // Without a cached file there is nothing to parse, so a download is forced
                // whatever the day check said.
                if(!cacheFile.exists())
                    isCheckLoad=true;

                // A different source URL makes the cached file and the guide built from it
                // obsolete, so both are dropped and a download is forced.
                if(!url.equals(iptvApp.get().getLastUrl())){
                    if(cacheFile.exists()){
                        cacheFile.delete();
                        isCheckLoad=true;
                        iptvApp.get().TvList=null;
                    }
                }

            } catch (Exception e) {
                log(e.toString());
            }

            if(isCheckLoad){

                iptvApp.get().setErrorLoad(false);

                log(url);

                OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS);

                OkHttpClient okhttp=okhttpBuilder.build();

                Request okrequest = new Request.Builder().url(url).build();

                // enqueue returns at once and the callback runs on an OkHttp thread, so the
                // stopSelf below can run before the download finishes.
                okhttp.newCall(okrequest).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        log(e.toString());

                        iptvApp.get().isDownloadTVprogram=false;
                        iptvApp.get().setErrorLoad(true);
                        EventBus.getDefault().post(new EventShowToast(ParserService.this.getString(R.string.error_load_tvprogram)));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The body is streamed straight to the cache file in 4 KB chunks; the
                        // nested finally blocks close both the file and the response stream even
                        // when a read or write fails.
                        if(response.isSuccessful() && response.body()!=null){
                            InputStream is = response.body().byteStream();
                            try {
                                FileOutputStream fos = new FileOutputStream(getCacheDir() + "/tv.gz");
                                try {
                                    byte[] buffer = new byte[4096];
                                    int count;
                                    while ((count = is.read(buffer)) != -1) {
                                        fos.write(buffer, 0, count);
                                    }
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            } finally {
                                is.close();
                            }

                            // Recorded only once the whole file is written, so a failed download
                            // keeps the previous URL and day and the next run tries again.
                            iptvApp.get().setLastUrl(url);
                            iptvApp.get().setLastLoad(dayKey);

                            iptvApp.get().isDownloadTVprogram=true;

                            // The new file replaces a guide already loaded from the old one.
                            iptvApp.get().TvList=null;
                            parse();

                        }else{
                            response.close();
                            iptvApp.get().isDownloadTVprogram=false;
                            iptvApp.get().setErrorLoad(true);
                            EventBus.getDefault().post(new EventShowToast(ParserService.this.getString(R.string.error_load_tvprogram)));
                        }
                    }
                });

            }else{
                // No download needed; parse still loads the cached file if no guide is in memory
                // yet, e.g. after the app restarts.
                parse();
            }

            this.stopSelf();
        }
    }


    private void parse(){

        try {

            final File cacheFile = new File(getCacheDir() + "/tv.gz");

            // The null check makes parse do nothing while a guide is loaded, which is why the
            // download path and the URL change both clear TvList first.
            if(cacheFile.exists() && iptvApp.get().TvList==null){
                FileInputStream file = new FileInputStream(cacheFile);
                try {
                    GZIPInputStream ins = new GZIPInputStream(file);

                    // XmlTvParser.parse can return null when reading fails, leaving TvList null so
                    // a later call reads the file again.
                    iptvApp.get().TvList = XmlTvParser.parse(ins);

                    ins.close();
                } finally {
                    // Also closed when the file is corrupt and parsing throws.
                    file.close();
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("epg_view"));
            }

        } catch (OutOfMemoryError e1){
            log(e1.toString());
            iptvApp.get().setErrorLoad(true);
            EventBus.getDefault().post(new EventShowToast("EPG "+e1.toString()));
        }

        catch (Exception e) {
            log(e.toString());
            iptvApp.get().setErrorLoad(true);
            EventBus.getDefault().post(new EventShowToast("EPG "+e.toString()));
        }

    }


    private void log(String msg){
    }


}
