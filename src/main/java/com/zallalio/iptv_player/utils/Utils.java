/*
 * Static helpers for the player: a lazily parsed country list whose codes go into the guide
 * download address, lookups in the parsed XMLTV data held by the application, and small view, file
 * and number utilities. The guide helpers read state from iptvApp.get(), such as the stored
 * programme and time-shift positions, TvList, the last load date and timeWork. name_tv_source and
 * urlTvProgram fill the same two cached arrays on first use, so either may run first.
 */
package com.zallalio.iptv_player.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.TypedValue;
import android.view.View;
import android.widget.NumberPicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.model.EpgInfo;
import com.zallalio.xmltv.XmlTvParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Utils {
	/**
	 * JSON array of name/code pairs whose order sets the positions in both cached arrays, with
	 * None and its empty code first.
	 */
	private static String countries = "[{\"name\":\"None\",\"code\":\"\"},{\"name\":\"Albania\",\"code\":\"AL\"},{\"name\":\"Argentina\",\"code\":\"AR\"},{\"name\":\"Australia\",\"code\":\"AU\"},{\"name\":\"Austria\",\"code\":\"AT\"},{\"name\":\"Belgium\",\"code\":\"BE\"},{\"name\":\"Bulgaria\",\"code\":\"BG\"},{\"name\":\"Bosnia and Herz.\",\"code\":\"BA\"},{\"name\":\"Brazil\",\"code\":\"BR\"},{\"name\":\"Canada\",\"code\":\"CA\"},{\"name\":\"China\",\"code\":\"CN\"},{\"name\":\"Croatia\",\"code\":\"HR\"},{\"name\":\"Czech Rep.\",\"code\":\"CZ\"},{\"name\":\"Denmark\",\"code\":\"DK\"},{\"name\":\"Dominican Rep.\",\"code\":\"DO\"},{\"name\":\"Egypt\",\"code\":\"EG\"},{\"name\":\"Finland\",\"code\":\"FI\"},{\"name\":\"France\",\"code\":\"FR\"},{\"name\":\"Germany\",\"code\":\"DE\"},{\"name\":\"Georgia\",\"code\":\"GE\"},{\"name\":\"Greece\",\"code\":\"GR\"},{\"name\":\"Hungary\",\"code\":\"HU\"},{\"name\":\"Iceland\",\"code\":\"IS\"},{\"name\":\"India\",\"code\":\"IN\"},{\"name\":\"Ireland\",\"code\":\"IE\"},{\"name\":\"Israel\",\"code\":\"IL\"},{\"name\":\"Italy\",\"code\":\"IT\"},{\"name\":\"Japan\",\"code\":\"JP\"},{\"name\":\"Kazakhstan\",\"code\":\"KZ\"},{\"name\":\"Kosovo\",\"code\":\"XK\"},{\"name\":\"Latvia\",\"code\":\"LV\"},{\"name\":\"Lithuania\",\"code\":\"LT\"},{\"name\":\"Luxembourg\",\"code\":\"LU\"},{\"name\":\"Macedonia\",\"code\":\"MK\"},{\"name\":\"Mexico\",\"code\":\"MX\"},{\"name\":\"Montenegro\",\"code\":\"ME\"},{\"name\":\"Netherlands\",\"code\":\"NL\"},{\"name\":\"New Zealand\",\"code\":\"NZ\"},{\"name\":\"Norway\",\"code\":\"NO\"},{\"name\":\"Pakistan\",\"code\":\"PK\"},{\"name\":\"Philippines\",\"code\":\"PH\"},{\"name\":\"Portugal\",\"code\":\"PT\"},{\"name\":\"Poland\",\"code\":\"PL\"},{\"name\":\"Puerto Rico\",\"code\":\"PR\"},{\"name\":\"Romania\",\"code\":\"RO\"},{\"name\":\"Russia\",\"code\":\"RU\"},{\"name\":\"Saudi Arabia\",\"code\":\"SA\"},{\"name\":\"Serbia\",\"code\":\"RS\"},{\"name\":\"Slovakia\",\"code\":\"SK\"},{\"name\":\"Slovenia\",\"code\":\"SI\"},{\"name\":\"Spain\",\"code\":\"ES\"},{\"name\":\"Switzerland\",\"code\":\"CH\"},{\"name\":\"Sweden\",\"code\":\"SE\"},{\"name\":\"Taiwan\",\"code\":\"TW\"},{\"name\":\"Thailand\",\"code\":\"TH\"},{\"name\":\"Turkey\",\"code\":\"TR\"},{\"name\":\"United Kingdom\",\"code\":\"GB\"},{\"name\":\"United States\",\"code\":\"US\"},{\"name\":\"United Arab Emirates\",\"code\":\"AE\"},{\"name\":\"Ukraine\",\"code\":\"UA\"},{\"name\":\"Vietnam\",\"code\":\"VN\"}]";
    /**
     * Built together from countries on first use; index i of countryArray and of codeArray
     * describe the same entry.
     */
    private static String[] countryArray = null;
    private static String[] codeArray = null;

    public class Country{
        public String name;
        public String code;
    }

    // get name program`s source
    public static String[] name_tv_source(Context ctx) {
        // Parses countries only once; later calls return the cached names.
        if(countryArray == null) {
            Gson gson = new Gson();
            List<Country> countryList = gson.fromJson(countries, new TypeToken<List<Country>>() {}.getType());
            countryArray = new String[countryList.size()];
            codeArray = new String[countryList.size()];
            for (int i = 0; i < countryList.size(); i++) {
                Country country = countryList.get(i);
                codeArray[i] = country.code;
                countryArray[i] = country.name;
            }
        }
        return countryArray;
	}

    // year of a guide tab titled "day.month": a month more than half a year away from now's lies
    // across New Year, so "3.1" seen in December is next January
    public static int tabYear(String title, Calendar now) {
        // Reads the month after the first dot and makes it zero-based to match Calendar.MONTH;
        // "20.12" in January gives 11 - 0 = 11, above 6, so the previous year is returned, while
        // "15.6" in January gives 5 and keeps the current year.
        int months = Integer.parseInt(title.substring(title.indexOf('.') + 1)) - 1 - now.get(Calendar.MONTH);
        return now.get(Calendar.YEAR) + (months < -6 ? 1 : months > 6 ? -1 : 0);
    }

    // get time shift value at position
    public static String timeShiftPosition(Context ctx, int pos) {
        // pos indexes the time_shift string array; an index outside it throws
        // ArrayIndexOutOfBoundsException.
        return ctx.getResources().getStringArray(R.array.time_shift)[pos];
    }
	
	// get url program`s source
	public static String urlTvProgram(Context ctx){
        // Same lazy fill as name_tv_source, because codeArray is still null if that method has not
        // run yet.
        if(countryArray == null) {
            Gson gson = new Gson();
            List<Country> countryList = gson.fromJson(countries, new TypeToken<List<Country>>() {}.getType());
            countryArray = new String[countryList.size()];
            codeArray = new String[countryList.size()];
            for (int i = 0; i < countryList.size(); i++) {
                Country country = countryList.get(i);
                codeArray[i] = country.code;
                countryArray[i] = country.name;
            }
        }
		// The stored programme position indexes the code array. Position 0 is None, which callers
		// read as "no guide", so position 1 puts "AL" in the path.
		return "http://epg.koditvepg.com/"+codeArray[iptvApp.get().getPositionProgram()]+"/guide.xml.gz";
	}

	//  check version OS
	public static boolean isMarshMallowOrLater() {
	   return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	// convert dp to pixels
	public static int dpToPx(float dp, Resources resources) {
		// applyDimension returns a float that the cast truncates, so 1.5 dp at a density of 1.5
		// (2.25 px) becomes 2.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
		return px;
	}
	
	//  compare tv program`s date (if not new date)
	public static boolean isCheckProgram(String currentDate){
	    // True when the stored last-load string is not exactly equal to currentDate, so any
	    // difference in format also counts.
	    return !iptvApp.get().getLastLoad().equals(currentDate);
	}
	
	//  get channel id by channel name
	public static String getChannelId(String channel){
		String channelId = null;
		if(channel != null){
			for(XmlTvParser.XmlTvChannel c : iptvApp.get().TvList.channels)
				if (channel.length() == c.displayName.length() && c.displayName.toLowerCase().indexOf(channel.toLowerCase()) != -1){
					channelId = c.id;
					break;
				}
		}
		return channelId;
	}
	
	//  get info on current program
	public static EpgInfo getEpgInfo(Context activity, String channel){
		// These stay null or zero unless a programme running now is found, and are what is
		// returned if anything in the try throws.
		String cProg = null,
			   startTime = null;
		long timeStart = 0,
			timeEnd = 0;
		
		try{
			Calendar dateFull = Calendar.getInstance();
			ArrayList<XmlTvParser.XmlTvProgram> listChannel = new ArrayList<XmlTvParser.XmlTvProgram>();

			// Collects this channel's programmes, matched by channel id rather than display name.
			for(XmlTvParser.XmlTvProgram p : iptvApp.get().TvList.programs){
				if(p.channelId.equals(channel)) {
                    listChannel.add(XmlTvParser.XmlTvProgram.copy(p));
                }
            }

            // The selected time_shift entry is parsed as a whole number of hours and added to each
            // start and end time; a non-numeric entry throws and ends in the empty result.
            int timeshift = Integer.parseInt(Utils.timeShiftPosition(activity, iptvApp.get().getPositionTimeShift()));

			for(XmlTvParser.XmlTvProgram p : listChannel){
                p.startTime.add(Calendar.HOUR, timeshift);
                p.endTime.add(Calendar.HOUR, timeshift);
				// Both bounds are strict, so a programme starting exactly now is not chosen; with
				// a shift of 2, one listed 18:00-19:00 matches at 20:30 and reports a start of
				// 20:00.
				if(p.startTime.before(dateFull) && p.endTime.after(dateFull)){
					cProg = p.title;
                    timeStart = p.startTime.getTimeInMillis();
                    timeEnd = p.endTime.getTimeInMillis();
					startTime = String.format("%02d:%02d", p.startTime.get(Calendar.HOUR_OF_DAY), p.startTime.get(Calendar.MINUTE));
					break;
				}
			}
            return new EpgInfo(cProg, startTime, timeStart, timeEnd);
		} catch(Exception e){

		}
		return new EpgInfo(cProg, startTime, timeStart, timeEnd);
	}
	
	// get extension file 
	public static String getFileExtension(String uri){
		String fileExtention = "";
		// Uses the last dot and keeps it, so "live.stream.m3u8" gives ".m3u8"; a string with no
		// dot gives an empty string.
		int index = uri.lastIndexOf(".");
        if(index != -1){
        	fileExtention = uri.substring(index, uri.length());
        }
		return fileExtention;
	}
	
	// copy file
    public static void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        // The nested try/finally closes the input stream even if opening dst fails, and closes the
        // output before the input.
        try {
            FileOutputStream outStream = new FileOutputStream(dst);
            try {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    // check whether the string is an integer
    public static boolean isInteger(String input){
        try{
            // Accepts only values within int range, so "3000000000" returns false, as does null.
            Integer.parseInt( input );
            return true;
        }
        catch( NumberFormatException e ) {
            return false;
        }
    }

	// check whether enough time has passed since last check program guide
	public static boolean isMinuteAgo(){
	    // True once at least 160000 ms have passed since the timeWork value held by the
	    // application.
	    return System.currentTimeMillis() - iptvApp.get().timeWork >= 160000L;
    }

    public static void setDividerColor(NumberPicker picker, int color) {

        // Finds NumberPicker's private divider field by name through reflection and replaces its
        // drawable; if no field has that name, the picker is left as it is.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public static void setColorTextCheckBox(Context ctx, AppCompatCheckedTextView checkBox, int disabledColor, int enabledColor){
        // Any exception while loading or tinting is swallowed and leaves the check box with its
        // current drawable.
        try{
            // Loads the multiple-choice check mark that the app theme defines, so the tint is
            // applied to the drawable the theme would show.
            int[] attrs = new int[] { android.R.attr.listChoiceIndicatorMultiple };
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ctx, R.style.AppTheme);
            TypedArray ta = contextThemeWrapper.getTheme().obtainStyledAttributes(attrs);
            Drawable checkMarkDrawable;
            try {
                int checkMarkDrawableResId = ta.getResourceId(0, 0);
                checkMarkDrawable = ContextCompat.getDrawable(contextThemeWrapper, checkMarkDrawableResId);
            } finally {
                ta.recycle();
            }
            if(checkMarkDrawable != null){
                // mutate gives this drawable its own state, so tinting it does not change other
                // uses of the same resource.
                checkMarkDrawable = checkMarkDrawable.mutate();
                // States are matched in order: the first row (not enabled) gets disabledColor, and
                // every other state falls to the enabled row and enabledColor.
                ColorStateList list = new ColorStateList(new int[][] {
                        new int[] {-android.R.attr.state_enabled},
                        new int[] {android.R.attr.state_enabled}
                }, new int[] {disabledColor, enabledColor});
                checkMarkDrawable = DrawableCompat.wrap(checkMarkDrawable);
                DrawableCompat.setTintList(checkMarkDrawable, list);
                checkBox.setCheckMarkDrawable(checkMarkDrawable);
            }
        }
        catch (Exception e){

        }
    }
    //  show ad
    public static void showAd(boolean isShow, int tab){
        // The banner view is shown or hidden on every call, but isAdShow only records the state
        // when tab is 1.
        if(isShow) {
            iptvApp.get().mAdView.setVisibility(View.VISIBLE);
            if(tab == 1) {
                iptvApp.get().isAdShow = true;
            }
        } else {
            iptvApp.get().mAdView.setVisibility(View.GONE);
            if(tab == 1){
                iptvApp.get().isAdShow = false;
            }
        }
    }
    //  get item`s count for grid
    public static int getItemsCount(Context context, int minElementCount, int width) {
        // width is a dimension resource id read as whole pixels; a 300 px element on a 1080 px
        // wide screen gives floor(3.6) = 3.
        int elementSize = context.getResources().getDimensionPixelSize(width);
        int screenSize = context.getResources().getDisplayMetrics().widthPixels;
        int count = (int)Math.floor((double)screenSize / elementSize);
        // minElementCount acts as a lower bound, so with a minimum of 4 the example above returns
        // 4.
        if(count <= minElementCount){
            count = minElementCount;
        }
        return count;
    }
}
