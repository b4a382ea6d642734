/*
 * Shows a list of channels in a RecyclerView, either as grid tiles or as single lines, each with a
 * logo loaded by Glide and a name. Binding stores the item's position on the card, and the card's
 * click and long-click handlers read it back and pass it to the Listener given to the constructor.
 * When the logo is missing or fails to load, a square tile with the first letter of the name in
 * the channel's color is shown instead. These tiles are built lazily by getPlaceHolder and cached
 * per channel. On the favorites page the name appears without the channel number.
 */
package com.zallalio.iptv_player.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.model.Channel;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VHolder> {
    /**
     * Defaults to true, so a new adapter shows the grid layout until setGrid(false) is called.
     */
    private boolean isGrid = true;
    private LayoutInflater inflater = null;
    private ArrayList<Channel> sourseList;
    private TextDrawable.IBuilder mDrawableBuilder;
    /**
     * Letter placeholders keyed by channel. Each entry is built once and kept for that
     * channel for the adapter's lifetime.
     */
    private HashMap<Channel, Drawable> placeholders;
    private boolean isFavoritesPage;
    private Listener listener;

    public ChannelAdapter(Context context, ArrayList<Channel> objects, boolean isFavoritesPage, Listener listener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sourseList = objects;
        placeholders = new HashMap<>();
        mDrawableBuilder = TextDrawable.builder().rect();
        this.isFavoritesPage = isFavoritesPage;
        this.listener = listener;
    }
    /**
     * Only changes the flag read by getItemViewType; rows already shown keep their layout until
     * the adapter rebinds them, for example after notifyDataSetChanged.
     */
    public void setGrid(boolean isGrid){
        this.isGrid = isGrid;
    }

    @Override
    public ChannelAdapter.VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelAdapter.VHolder(inflater.inflate(viewType == 0 ? R.layout.item_channel : R.layout.item_channel_line, parent, false));
    }
    @Override
    public int getItemViewType(int position) {
        // View type 0 selects item_channel (grid) and 1 selects item_channel_line in
        // onCreateViewHolder.
        return isGrid ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(ChannelAdapter.VHolder holder, int position) {
        Channel channel = sourseList.get(position);
        // The holder's click listeners read this tag, so they report the position from the latest
        // bind.
        holder.cardView.setTag(position);
        Drawable placeholder = getPlaceHolder(channel);
        Glide.with(holder.itemView.getContext()).load(channel.getImg())
                .apply(new RequestOptions().centerInside().placeholder(placeholder).error(placeholder))
                .into(holder.ivCover);
        if(isFavoritesPage) {
            holder.tvName.setText(sourseList.get(position).getName());
        }else{
            // Outside favorites the number prefixes the name: number 7 and name "News" give "7.
            // News".
            holder.tvName.setText(sourseList.get(position).getNumber() + ". " + sourseList.get(position).getName());
        }
    }

    private Drawable getPlaceHolder(Channel channel) {
        // Keyed by the channel, so a tile follows its channel when a search or a removal moves it.
        Drawable drawable = placeholders.get(channel);
        if (drawable == null) {
            // The name must be non-empty, as charAt(0) throws on an empty string.
            drawable = mDrawableBuilder.build(String.valueOf(channel.getName().charAt(0)), channel.getColor());
            placeholders.put(channel, drawable);
        }
        return drawable;
    }

    @Override
    public int getItemCount() {
        return sourseList.size();
    }


    class VHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        ImageView ivCover;
        CardView cardView;

        VHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardView);
            ivCover = (ImageView) view.findViewById(R.id.img);
            tvName = (TextView) view.findViewById(R.id.text);

            // Listeners are attached once per holder and read the position at click time, so
            // recycled holders need no new listeners.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onChannel((int) view.getTag());
                    }
                }
            });
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onLongChannel((CardView) view, (int) view.getTag());
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

    }

    public interface Listener{
        void onChannel(int position);
        void onLongChannel(CardView cv,int position);
    }
}
