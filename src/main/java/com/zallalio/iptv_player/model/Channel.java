/*
 * Describes one playable channel (name, number, stream URL, image, favorite flag, color) so it can
 * be passed between Android components as a Parcelable and ordered by stream URL. Only the
 * favorite flag can change after construction.
 */
package com.zallalio.iptv_player.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Channel implements Parcelable , Comparable<Channel>{

    private String name;
    private int number;
    private String url;
    private String img;
    private boolean favorite;
    private int color;

    public Channel(String name, int number, String url, String img,boolean favorite,int color) {
        this.name = name;
        this.number = number;
        this.url = url;
        this.img = img;
        this.favorite = favorite;
        this.color = color;
    }

    /**
     * Returns a single space instead of null or empty, so a caller that shows the name always gets
     * a non-empty string.
     */
    public String getName() {
        return (TextUtils.isEmpty(name)? " " : name);
    }

    public int getNumber() {
        return number;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        // Falls back to a fixed placeholder string when img is null or empty.
        return (TextUtils.isEmpty(img)? "http//" : img);
    }

    public int getColor() {
        return color;
    }

    public boolean isFavorite() {
        return favorite;
    }

    //-------------------------------Методы----------------------------------------------

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int compareTo(Channel channel) {
       // Orders by the URL string alone, so two channels with the same URL compare as equal
       // whatever their names or numbers.
       return this.url.compareTo(channel.getUrl());
    }

    //.............Parcelable реаизация................................

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that Channel(Parcel) reads back in the same order,
        // so adding or moving a field means changing both. The boolean travels as one byte, 1 or
        // 0.
        dest.writeString(this.name);
        dest.writeInt(this.number);
        dest.writeString(this.url);
        dest.writeString(this.img);
        dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
        dest.writeInt(this.color);
    }

    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    protected Channel(Parcel in) {
        this.name = in.readString();
        this.number = in.readInt();
        this.url = in.readString();
        this.img = in.readString();
        this.favorite = in.readByte() != 0;
        this.color = in.readInt();
    }

}
