/*
 * Shows one channel's guide as day tabs in a full dialog, the portrait counterpart of the tabs
 * ViewTvProgramm builds in dual pane. It takes the channel's name and id from ViewTvProgramm's
 * static fields when its view is created, so they must be set before it is shown. The programs
 * come from the app-wide TvList and are shifted by the chosen number of hours, then grouped by
 * weekday. They become one tab per non-empty day, sorted by date, with today's tab opened.
 */
package com.zallalio.iptv_player.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.ui.fragments.TvItem;
import com.zallalio.iptv_player.utils.Utils;
import com.zallalio.xmltv.XmlTvParser;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Keeps no state between shows: each view creation rebuilds the tabs from the current statics and
 * programs.
 */
public class detailEpgDialog extends DialogFragment {

    /**
     * Bundle key for each tab's list of programs, the same string as ViewTvProgramm.PROGRAM.
     */
    public static final String PROGRAM = "program";
    /**
     * Seven weekday buckets, index 0 for Monday through 6 for Sunday, filled during onCreateView.
     */
    ArrayList<ArrayList<XmlTvParser.XmlTvProgram>> dayChannel;
    String channelId, name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeTranslucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_epg, container);
        // Read at view creation, so a dialog recreated by the framework shows whichever channel
        // ViewTvProgramm last set.
        name = ViewTvProgramm.name;
        channelId = ViewTvProgramm.channelId;
        TextView title = (TextView) view.findViewById(R.id.title);
        ImageButton back = (ImageButton) view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 200);
            }
        });
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        SmartTabLayout viewPagerTab = (SmartTabLayout) view.findViewById(R.id.viewpagertab);
        // With no channel id, the title stays as inflated and the pager gets no adapter.
        if (channelId != null) {
            try {
                title.setText(name);
                // select stays at the present time when nothing is airing, and every tab receives
                // it as its "select" value.
                Calendar select = Calendar.getInstance();
                Calendar now = Calendar.getInstance();
                ArrayList<XmlTvParser.XmlTvProgram> listChannel = new ArrayList<>();
                // Programs are matched on channelId, and the hour shift below works on these
                // copies.
                for (XmlTvParser.XmlTvProgram programm : iptvApp.get().TvList.programs) {
                    if (programm.channelId.equals(channelId))
                        listChannel.add(XmlTvParser.XmlTvProgram.copy(programm));
                }
                Collections.sort(listChannel);
                dayChannel = new ArrayList<>();
                dayChannel.add(new ArrayList<XmlTvParser.XmlTvProgram>());
                dayChannel.add(new ArrayList<XmlTvParser.XmlTvProgram>());
                dayChannel.add(new ArrayList<XmlTvParser.XmlTvProgram>());
                dayChannel.add(new ArrayList<XmlTvParser.XmlTvProgram>());
                dayChannel.add(new ArrayList<XmlTvParser.XmlTvProgram>());
                dayChannel.add(new ArrayList<XmlTvParser.XmlTvProgram>());
                dayChannel.add(new ArrayList<XmlTvParser.XmlTvProgram>());
                // A non-numeric time-shift string throws here, and the outer catch leaves the
                // pager without an adapter and says the guide could not be loaded.
                final int timeshift = Integer.parseInt(Utils.timeShiftPosition(getActivity(), iptvApp.get().getPositionTimeShift()));
                for (XmlTvParser.XmlTvProgram pro : listChannel) {
                    // Shifting can move a program across midnight, e.g. a 2-hour shift turns a
                    // 23:00 Sunday start into 01:00 Monday, bucket 0.
                    pro.startTime.add(Calendar.HOUR, timeshift);
                    pro.endTime.add(Calendar.HOUR, timeshift);
                    // If several programs overlap the present moment, the last one in sorted order
                    // supplies select.
                    if (pro.startTime.before(now) && pro.endTime.after(now))
                        select = pro.startTime;
                    sortDayWeek(pro, pro.startTime.get(Calendar.DAY_OF_WEEK));
                }
                String date_selected = "";
                FragmentPagerItems pages = new FragmentPagerItems(getActivity());
                int tab_selected = 0;
                for (ArrayList<XmlTvParser.XmlTvProgram> day : dayChannel) {
                    // Days without programs get no tab; a title such as "5.3" is the day and month
                    // of the bucket's first program.
                    if (day.size() != 0) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(PROGRAM, day);
                        bundle.putSerializable("select", select);
                        String date = String.valueOf(day.get(0).startTime.get(Calendar.DAY_OF_MONTH)) + "." + String.valueOf(day.get(0).startTime.get(Calendar.MONTH) + 1);
                        // Today is matched by day of month only, and the matching title is kept to
                        // find its index after sorting.
                        if (now.get(Calendar.DAY_OF_MONTH) == day.get(0).startTime.get(Calendar.DAY_OF_MONTH))
                            date_selected = date;
                        pages.add(FragmentPagerItem.of(date, TvItem.class, bundle));
                    }
                }
                try {
                    final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    Collections.sort(pages, new Comparator<FragmentPagerItem>() {
                        @Override
                        public int compare(FragmentPagerItem p1, FragmentPagerItem p2) {
                            try {
                                // Each title gets its year, so a title such as "5.3" parses as the
                                // 5th of March, and January's tabs follow December's.
                                Date date1 = sdf.parse(p1.getTitle().toString() + "." + Utils.tabYear(p1.getTitle().toString(), now));
                                Date date2 = sdf.parse(p2.getTitle().toString() + "." + Utils.tabYear(p2.getTitle().toString(), now));
                                return date1.compareTo(date2);
                            } catch (Exception e) {
                                // Titles that are not dates are compared as numbers; a non-numeric
                                // title throws out of the sort, and tab 0 is opened.
                                return Double.compare(Double.parseDouble(p1.getTitle().toString()), Double.parseDouble(p2.getTitle().toString()));
                            }
                        }
                    });
                    // With no tab titled as today, tab 0 is opened; with several, the last one
                    // wins.
                    for (int i = 0; i < pages.size(); i++) {
                        if (pages.get(i).getTitle().toString().equals(date_selected))
                            tab_selected = i;
                    }
                } catch (Exception e) {
                }
                // The adapter is built once, and nothing in this dialog refreshes the tabs after
                // the view exists.
                FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), pages);
                viewPager.setAdapter(adapter);
                viewPagerTab.setViewPager(viewPager);
                viewPager.setCurrentItem(tab_selected);
            } catch (Exception e) {
                // An exception before the adapter is set leaves the pager empty, and only this
                // message is shown.
                Toast.makeText(getActivity(), R.string.error_load_tvprogram, Toast.LENGTH_SHORT).show();
            }
        }
        return view;
    }

    /**
     * Puts a program into its weekday bucket; every Calendar weekday constant has a case, so no
     * program is dropped.
     */
    private void sortDayWeek(XmlTvParser.XmlTvProgram programm, int day) {
        switch (day) {
            case Calendar.MONDAY:
                dayChannel.get(0).add(programm);
                break;
            case Calendar.TUESDAY:
                dayChannel.get(1).add(programm);
                break;
            case Calendar.WEDNESDAY:
                dayChannel.get(2).add(programm);
                break;
            case Calendar.THURSDAY:
                dayChannel.get(3).add(programm);
                break;
            case Calendar.FRIDAY:
                dayChannel.get(4).add(programm);
                break;
            case Calendar.SATURDAY:
                dayChannel.get(5).add(programm);
                break;
            case Calendar.SUNDAY:
                dayChannel.get(6).add(programm);
                break;
        }
    }
}
