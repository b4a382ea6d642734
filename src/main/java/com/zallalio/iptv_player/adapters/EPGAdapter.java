/*
 * Builds the rows of a program guide list, one per XmlTvProgram, recycling row views through a
 * ViewHolder kept in the view's tag. Each row shows the start time as hours and minutes, the
 * title, a justified description, a comma-joined category list and a progress bar for the program
 * now airing. An empty description or category list hides its view. Because a recycled row keeps
 * its old visibility, every branch sets visibility explicitly.
 */
package com.zallalio.iptv_player.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.style.TextAlignment;
import com.zallalio.iptv_player.R;
import com.zallalio.xmltv.XmlTvParser;

import java.util.ArrayList;
import java.util.Calendar;

public class EPGAdapter extends ArrayAdapter<XmlTvParser.XmlTvProgram> {
    private LayoutInflater inflater = null;
    private ArrayList<XmlTvParser.XmlTvProgram> sourseList;

    public EPGAdapter(Context context, int resource, ArrayList<XmlTvParser.XmlTvProgram> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sourseList = objects;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_program, null);
            holder = new ViewHolder();
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.description = (DocumentView) view.findViewById(R.id.description);
            holder.category = (TextView) view.findViewById(R.id.category);
            holder.progress = (ProgressBar) view.findViewById(R.id.progressBar);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Uses the 24-hour field, so a 9:05 PM start shows as "21:05".
        holder.time.setText(String.format("%02d:%02d", sourseList.get(position).startTime.get(Calendar.HOUR_OF_DAY), sourseList.get(position).startTime.get(Calendar.MINUTE)));
        holder.name.setText(sourseList.get(position).title);
        // The description must be non-null, since equals is called on it; an empty string hides
        // the view.
        if(sourseList.get(position).description.equals("")){
            holder.description.setVisibility(View.GONE);
        }else{
            holder.description.setVisibility(View.VISIBLE);
            holder.description.getDocumentLayoutParams().setTextAlignment(TextAlignment.JUSTIFIED);
            holder.description.setText(sourseList.get(position).description);
        }
        Calendar calendar = Calendar.getInstance();
        // Both bounds are strict, so the bar shows only after the start instant and before the
        // end.
        if(sourseList.get(position).startTime.before(calendar) && sourseList.get(position).endTime.after(calendar)){
            holder.progress.setVisibility(View.VISIBLE);
            // Max and progress are in seconds: for 20:00 to 21:00 viewed at 20:15, max is
            // 3600000/1000 = 3600 and progress is 900000/1000 = 900.
            holder.progress.setMax((int) (sourseList.get(position).endTime.getTimeInMillis() - sourseList.get(position).startTime.getTimeInMillis())/1000);
            holder.progress.setProgress((int) (calendar.getTimeInMillis() - sourseList.get(position).startTime.getTimeInMillis())/1000);
        }else {
            holder.progress.setVisibility(View.GONE);
        }
        if(sourseList.get(position).category.length != 0){
            holder.category.setVisibility(View.VISIBLE);
            // Categories {"News","Sport"} give "News,Sport", with no space after the comma.
            holder.category.setText(TextUtils.join(",",sourseList.get(position).category));
        }else {
            holder.category.setVisibility(View.GONE);
        }
        return view;
    }

    private class ViewHolder {
        TextView time;
        TextView name;
        DocumentView description;
        TextView category;
        ProgressBar progress;
    }
}
