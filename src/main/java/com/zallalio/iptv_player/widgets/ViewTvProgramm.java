/*
 * Shows a dialog with a channel list beside a program guide for the chosen channel, built from the
 * programs held in the app-wide TvList. setData stores the lists and the current channel. The
 * channel's name and id go into static fields, which detailEpgDialog reads when it builds its
 * view, so a pick here also sets what the detail dialog will show. onCreateView fills the list,
 * then either builds day tabs in its own pager and calls showDetails, or opens detailEpgDialog.
 * Each later channel click updates the statics and calls showDetails again, and the settings
 * button passes guide-source and time-shift changes to the registered listener.
 */
package com.zallalio.iptv_player.widgets;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.adapters.ChannelEPGAdapter;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.model.Channel;
import com.zallalio.iptv_player.ui.fragments.TvItem;
import com.zallalio.iptv_player.utils.Utils;
import com.zallalio.xmltv.ParserService;
import com.zallalio.xmltv.XmlTvParser;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Dialog listing channels next to their program guide. In any orientation other than portrait, the
 * guide is shown as day tabs inside this dialog. In portrait, each channel pick opens a separate
 * detailEpgDialog. setData must be called with non-null lists before the dialog is shown, because
 * onCreateView reads both of them; recreated by the framework without them, the dialog closes.
 */
public class ViewTvProgramm extends DialogFragment {

    /**
     * Bundle key under which each tab receives its list of programs.
     */
    public static final String PROGRAM = "program";

    /**
     * listCh is the list shown normally; listChAll is shown when checkAll is checked, and also
     * when listCh is empty.
     */
    ArrayList<Channel> listCh, listChAll;
    /**
     * Static, so they outlive this instance and are shared with detailEpgDialog, which reads them
     * in its onCreateView; setData and each channel click overwrite them.
     */
    public static String channelId, name;
    /**
     * Used only in portrait: the latest detail dialog opened, closed again in onDismiss.
     */
    private detailEpgDialog detailEpg;
    ViewPager viewPager;
    SmartTabLayout viewPagerTab;
    /**
     * True in any orientation other than portrait; decides whether showDetails fills the pager
     * here or opens detailEpgDialog.
     */
    boolean mDualPane;
    /**
     * Seven buckets of the selected channel's programs, index 0 for Monday through 6 for Sunday,
     * rebuilt on each showDetails call.
     */
    ArrayList<ArrayList<XmlTvParser.XmlTvProgram>> dayChannel;
    ChannelEPGAdapter adapterEpg;
    /**
     * The list the adapter shows; checkAll clears and refills it in place, so the adapter keeps
     * the same list object.
     */
    ArrayList<Channel> listAdapter;
    ListView listView;
    /**
     * Index in listAdapter of the channel matching channelId, or -1 when none matches.
     */
    int mPosition = -1;
    private OnChangeTimeShiftListener itemTimeShift;
    /**
     * Created only in dual pane; showDetails clears and refills this same list, which the adapter
     * holds.
     */
    FragmentPagerItems pages;
    FragmentStatePagerItemAdapter adapter;


    /**
     * The listener is called when the settings dialog reports a time-shift change, or when the
     * guide source is set to position 0.
     */
    public void setOnChangeTimeShiftListener(
            OnChangeTimeShiftListener listener) {
        this.itemTimeShift = listener;
    }

    public interface OnChangeTimeShiftListener {

        public void onSelected();
    }

    /**
     * A channel is preselected only if its getUrl value equals channelId, and programs are looked
     * up by the same id.
     */
    public void setData(String channelName, String channelId, ArrayList<Channel> list, ArrayList<Channel> listAll) {
        name = channelName;
        this.channelId = channelId;
        listCh = list;
        listChAll = listAll;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeTranslucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_programm, container);
        final AppCompatCheckedTextView checkAll = (AppCompatCheckedTextView) view.findViewById(R.id.checkAll);
        Utils.setColorTextCheckBox(getActivity(), checkAll, -1, -1);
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
        ImageButton setting = (ImageButton) view.findViewById(R.id.setting);
        setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The settings dialog opens with the source names and the currently stored guide
                // position.
                SettingEPGDialog select = new SettingEPGDialog(getActivity(), Utils.name_tv_source(getActivity()), iptvApp.get().getPositionProgram());
                select.setOnItemSelectedListener(new SettingEPGDialog.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(int value) {
                        // isAdded skips callbacks that arrive after this dialog is gone, when
                        // getActivity would return null.
                        if (isAdded()) {
                            iptvApp.get().setPositionProgram(value);
                            // None (position 0) starts no download; the player's listener then
                            // hides its EPG bar, as it does for position 0. Any other choice
                            // restarts parsing with its source URL. Either way this dialog closes.
                            if (value == 0) {
                                if (itemTimeShift != null)
                                    itemTimeShift.onSelected();
                            } else
                                getActivity().startService(new Intent(getActivity(), ParserService.class)
                                        .putExtra("url", Utils.urlTvProgram(getActivity())));
                            dismiss();
                        }
                    }
                });
                select.setOnChangeTimeShiftListener(new SettingEPGDialog.OnChangeTimeShiftListener() {

                    @Override
                    public void onSelected() {
                        if (isAdded()) {
                            if (itemTimeShift != null)
                                itemTimeShift.onSelected();
                            dismiss();
                        }
                    }
                });
                select.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                select.show();
            }
        });
        // Recreated by the framework without setData, the dialog has no channels to show: it closes.
        if (listCh == null) {
            dismiss();
            return null;
        }
        listView = (ListView) view.findViewById(R.id.listViewChannels);
        listAdapter = new ArrayList();
        // An empty listCh forces the all-channels list, so the dialog does not open on an empty
        // list while listChAll has entries.
        if (listCh.size() == 0)
            checkAll.setChecked(true);
        if (checkAll.isChecked())
            listAdapter.addAll(listChAll);
        else
            listAdapter.addAll(listCh);
        // Finds the current channel by URL; with duplicates the last match wins, e.g. matches at 2
        // and 5 give mPosition 5.
        int pos = 0;
        for (Channel ch : listAdapter) {
            if (ch.getUrl().equals(channelId))
                mPosition = pos;
            pos++;
        }
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            mDualPane = false;
        else mDualPane = true;
        adapterEpg = new ChannelEPGAdapter(getActivity(), R.layout.item_drawer, listAdapter);
        listView.setAdapter(adapterEpg);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mDualPane) {
                    listView.setItemChecked(position, true);
                }
                // The statics are set before showDetails, which reads channelId here; in portrait
                // the new detail dialog reads both.
                name = listAdapter.get(position).getName();
                channelId = listAdapter.get(position).getUrl();
                showDetails();
            }
        });
        checkAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vv) {
                // The state is flipped here by hand and then read to pick which list fills the
                // adapter.
                checkAll.setChecked(!checkAll.isChecked());
                listAdapter.clear();
                if (checkAll.isChecked()) {
                    listAdapter.addAll(listChAll);
                } else
                    listAdapter.addAll(listCh);
                adapterEpg.notifyDataSetChanged();
                // Row positions change with the list, so the checked row is cleared rather than
                // left on a different channel.
                listView.clearChoices();
            }
        });
        if (mDualPane) {
            title.setText("");
            viewPager = (ViewPager) view.findViewById(R.id.viewpager);
            viewPagerTab = (SmartTabLayout) view.findViewById(R.id.viewpagertab);
            pages = new FragmentPagerItems(getActivity());
            // POSITION_NONE makes the pager drop and recreate every tab fragment on
            // notifyDataSetChanged, so tabs refilled by showDetails show the new channel's
            // programs instead of cached ones.
            adapter = new FragmentStatePagerItemAdapter(
                    getChildFragmentManager(), pages) {
                @Override
                public int getItemPosition(Object object) {
                    return POSITION_NONE;
                }
            };
            viewPager.setAdapter(adapter);
            // Fills the tabs for the channel passed to setData; with a null channelId they stay
            // empty.
            showDetails();
        } else {
            title.setText(getString(R.string.tv_program));
            // With no current channel, portrait opens nothing until a channel is clicked.
            if (channelId != null) {
                detailEpg = new detailEpgDialog();
                detailEpg.show(getActivity().getSupportFragmentManager(), "tv2");
            }
        }
        // Marks and scrolls to the current channel found above.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(mPosition, true);
        listView.setSelection(mPosition);
        return view;
    }


    void showDetails() {
        if (mDualPane) {
            if (channelId != null) {
                try {
                    // select stays at the present time when no program is airing now; every tab
                    // gets it as its "select" value.
                    Calendar select = Calendar.getInstance();
                    Calendar now = Calendar.getInstance();
                    ArrayList<XmlTvParser.XmlTvProgram> listChannel = new ArrayList<>();
                    // Only programs whose channelId equals the selected channel go into the list,
                    // and the hour shift below works on these copies.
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
                    // A non-numeric time-shift string throws here, and the outer catch skips
                    // building the tabs and says the guide could not be loaded.
                    final int timeshift = Integer.parseInt(Utils.timeShiftPosition(getActivity(), iptvApp.get().getPositionTimeShift()));
                    for (XmlTvParser.XmlTvProgram pro : listChannel) {
                        // Times move by whole hours, e.g. a timeshift of 2 turns a 23:00 Monday
                        // start into 01:00 Tuesday, so that program goes into Tuesday's bucket.
                        pro.startTime.add(Calendar.HOUR, timeshift);
                        pro.endTime.add(Calendar.HOUR, timeshift);
                        // The program airing now, after the shift, supplies select; if several
                        // overlap now, the last in sorted order wins.
                        if (pro.startTime.before(now) && pro.endTime.after(now))
                            select = pro.startTime;
                        sortDayWeek(pro, pro.startTime.get(Calendar.DAY_OF_WEEK));
                    }
                    String date_selected = "";
                    int tab_selected = 0;
                    // pages is the list the adapter holds, so it is emptied and refilled rather
                    // than replaced.
                    pages.clear();
                    for (ArrayList<XmlTvParser.XmlTvProgram> day : dayChannel) {
                        // Weekdays without programs get no tab.
                        if (day.size() != 0) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(PROGRAM, day);
                            bundle.putSerializable("select", select);
                            // The title is day.month without padding, e.g. the 5th of March gives
                            // "5.3" and the 12th of November "12.11".
                            String date = String.valueOf(day.get(0).startTime.get(Calendar.DAY_OF_MONTH)) + "." + String.valueOf(day.get(0).startTime.get(Calendar.MONTH) + 1);
                            // Today's tab is matched by day of month only.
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
                                    // "5.3" becomes "5.3." plus its year before parsing, so
                                    // January's tabs follow December's.
                                    Date date1 = sdf.parse(p1.getTitle().toString() + "." + Utils.tabYear(p1.getTitle().toString(), now));
                                    Date date2 = sdf.parse(p2.getTitle().toString() + "." + Utils.tabYear(p2.getTitle().toString(), now));
                                    return date1.compareTo(date2);
                                } catch (Exception e) {
                                    // Titles that do not parse as dates are compared as numbers,
                                    // e.g. "5.3" as 5.3; a non-numeric title throws out of the
                                    // sort into the empty catch, and tab 0 stays selected.
                                    return Double.compare(Double.parseDouble(p1.getTitle().toString()), Double.parseDouble(p2.getTitle().toString()));
                                }
                            }
                        });
                        // With no tab titled as today, tab 0 is selected; with several, the last
                        // one wins.
                        for (int i = 0; i < pages.size(); i++) {
                            if (pages.get(i).getTitle().toString().equals(date_selected))
                                tab_selected = i;
                        }
                    } catch (Exception e) {
                    }
                    // The adapter picks up the refilled pages, and the tab strip is bound again so
                    // its titles follow them.
                    adapter.notifyDataSetChanged();
                    viewPagerTab.setViewPager(viewPager);
                    viewPager.setCurrentItem(tab_selected);
                } catch (Exception e) {
                    // Any exception while building the tabs ends here with a short message.
                    Toast.makeText(getActivity(), R.string.error_load_tvprogram, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Each portrait call opens a new detail dialog under the tag "tv2"; detailEpg holds
            // only the latest.
            detailEpg = new detailEpgDialog();
            detailEpg.show(getActivity().getSupportFragmentManager(), "tv2");
        }
    }

    /**
     * Puts a program into its weekday bucket, Monday at 0 to Sunday at 6; all seven Calendar
     * weekday constants have a case, so no program is dropped.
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

    @Override
    public void onDismiss(DialogInterface dialog) {
        // In dual pane the tabs are child fragments and go away with this dialog. The portrait
        // detail dialog lives in the activity and is closed here, unless the activity's
        // recreation has already taken it away.
        if (!mDualPane && detailEpg != null && detailEpg.isAdded())
            detailEpg.dismiss();
        super.onDismiss(dialog);
    }
}
