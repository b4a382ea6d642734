/*
 * Lists sources in a RecyclerView, each card showing the source's name, its URL and a round icon
 * with the first letter of the name in the source's color. Binding stores the position on the
 * card, and the card's click and long-click handlers pass that position to the Listener given to
 * the constructor. Unlike the channel adapters, the letter icon is not cached and is built anew on
 * every bind.
 */
package com.zallalio.iptv_player.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.model.Sourse;

import java.util.ArrayList;

public class SourseAdapter extends RecyclerView.Adapter<SourseAdapter.VHolder> {
    private LayoutInflater inflater = null;
    private ArrayList<Sourse> sourseList;
    private TextDrawable.IBuilder mDrawableBuilder;
    private Listener listener;

    public SourseAdapter(Context context, ArrayList<Sourse> objects, Listener listener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDrawableBuilder = TextDrawable.builder().round();
        sourseList = objects;
        this.listener = listener;
    }

    @Override
    public SourseAdapter.VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SourseAdapter.VHolder(inflater.inflate(R.layout.item_source, parent, false));
    }

    @Override
    public void onBindViewHolder(SourseAdapter.VHolder holder, int position) {
        Sourse sourse = sourseList.get(position);
        // Read back by the click listeners below, so callbacks carry the position from the latest
        // bind.
        holder.cardView.setTag(position);
        holder.name.setText(sourse.getName());
        holder.uri.setText(sourse.getUrl());
        // A new drawable is built on each bind; the source name must be non-empty, as charAt(0)
        // throws on an empty string.
        holder.img.setImageDrawable(mDrawableBuilder.build(String.valueOf(sourse.getName().charAt(0)), sourse.getColor()));
    }

    @Override
    public int getItemCount() {
        return sourseList.size();
    }


    class VHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView uri;
        CardView cardView;
        ImageView img;

        VHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardView);
            name = (TextView) view.findViewById(R.id.text);
            uri = (TextView) view.findViewById(R.id.text2);
            img = (ImageView) view.findViewById(R.id.img);

            // Listeners are attached once per holder and look up the position at click time, so
            // recycled holders need no new listeners.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick((int) view.getTag());
                    }
                }
            });
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onLongClick((CardView) view, (int) view.getTag());
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

    }

    public interface Listener{
        void onClick(int position);
        void onLongClick(CardView cv,int position);
    }
}
