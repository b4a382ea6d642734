/*
 * Shows a list of guide programmes handed in through the fragment's arguments and jumps to the one
 * whose start time equals the Calendar stored under "select". The list is read in onCreateView and
 * shown through an EPGAdapter, and a posted Runnable selects the matching row.
 */
package com.zallalio.iptv_player.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.adapters.EPGAdapter;
import com.zallalio.iptv_player.widgets.ViewTvProgramm;
import com.zallalio.xmltv.XmlTvParser;

import java.util.ArrayList;
import java.util.Calendar;

public class TvItem extends Fragment  {
	private ArrayList<XmlTvParser.XmlTvProgram> list;
	private ListView listView;
    private Context ctx;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tv_item, null);
        ctx = rootView.getContext();
		list = null;
		listView = (ListView) rootView.findViewById(R.id.listView);
		Bundle b = this.getArguments();
        int select = -1;
		if(b != null){
			list = (ArrayList<XmlTvParser.XmlTvProgram>) b.getSerializable(ViewTvProgramm.PROGRAM);
            // Keeps the last index whose start time equals the selected Calendar; select stays -1
            // when nothing matches or the list is null.
            for(int i = 0; list != null && i < list.size(); i++)
                if(((Calendar) b.getSerializable("select")).equals(list.get(i).startTime))
                    select = i;

            if (list != null) {
                listView.setAdapter(new EPGAdapter(ctx, R.layout.item_program, list));
            }
            // Copied into a final local because the anonymous Runnable can only capture
            // effectively final values.
            final int finalSelect = select;
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(finalSelect >= 0)
                        listView.setSelection(finalSelect);
                }
            }, 10);
		}
        return rootView;
	}
}
