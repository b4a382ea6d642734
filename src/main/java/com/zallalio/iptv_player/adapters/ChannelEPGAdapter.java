/*
 * Supplies the rows of a channel list for the program guide, one per channel, each with a logo and
 * a name, recycling row views through a ViewHolder kept in the view's tag. getView reads the list
 * passed to the constructor by position. Logos load through Glide. A cached square letter tile in
 * the channel's color is shown while a logo loads or when it fails.
 */
package com.zallalio.iptv_player.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.model.Channel;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelEPGAdapter extends ArrayAdapter<Channel> {
    private LayoutInflater inflater = null;
    private ArrayList<Channel> sourseList;
    private TextDrawable.IBuilder mDrawableBuilder;
    private HashMap<Channel, Drawable> placeholders;

    public ChannelEPGAdapter(Context context, int resource, ArrayList<Channel> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        placeholders = new HashMap<>();
        sourseList = objects;
        mDrawableBuilder = TextDrawable.builder().rect();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and its views looked up once; recycled rows reuse the holder
        // stored in the view's tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_epg_channel, null);
            holder = new ViewHolder();
            holder.img = (ImageView) view.findViewById(R.id.img);
            holder.name = (TextView) view.findViewById(R.id.text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Placeholders are cached by channel, as in ChannelAdapter.
        Drawable placeholder = getPlaceHolder(sourseList.get(position));
        Glide.with(view.getContext()).load(sourseList.get(position).getImg())
                .apply(new RequestOptions().centerInside().placeholder(placeholder).error(placeholder))
                .into(holder.img);
        // Only the name is shown here, with no channel number.
        holder.name.setText(sourseList.get(position).getName());
        return view;
    }

    private class ViewHolder {
        ImageView img;
        TextView name;
    }
    private Drawable getPlaceHolder(Channel channel) {
        // Keyed by the channel, so a tile follows its channel when a search or a removal moves it.
        Drawable drawable = placeholders.get(channel);
        if (drawable == null) {
            // Channel names must be non-empty, because charAt(0) throws on an empty string.
            drawable = mDrawableBuilder.build(String.valueOf(channel.getName().charAt(0)), channel.getColor());
            placeholders.put(channel, drawable);
        }
        return drawable;
    }
}
