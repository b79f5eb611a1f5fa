/*
 * A plain data holder for one channel, passed between components as a Parcelable. Fields are set
 * one by one through the setters, and the parcel constructor rebuilds the same values in the same
 * order writeToParcel wrote them.
 */
package com.video.floating.play.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One YouTube channel, as listed in subscriptions and genres and shown on the channel page.
 * Strings start as "" and numbers at 0. Parcelable only; every field goes into the parcel.
 */
public class ChannelObject implements Parcelable {
    /**
     * Each field is written to and read from the parcel, so a field added here needs a line in
     * both writeToParcel and the parcel constructor.
     */
    private String id = "";
    private String name = "";
    private String thumbnailUrl = "";
    private String bannerUrl = "";
    private long subscriberCount = 0;
    private long videoCount = 0;

    public ChannelObject() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: four strings, then two
     * longs. Any mismatch in order or type shifts every later value. A null set through a setter
     * comes back as null.
     */
    private ChannelObject(Parcel in) {
        id = in.readString();
        name = in.readString();
        thumbnailUrl = in.readString();
        bannerUrl = in.readString();
        subscriberCount = in.readLong();
        videoCount = in.readLong();
    }

    /**
     * Channel id (UC... or UU...).
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Avatar URL.
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Banner image URL.
     */
    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public long getSubscriberCount() {
        return subscriberCount;
    }

    public void setSubscriberCount(long subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    public long getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(thumbnailUrl);
        dest.writeString(bannerUrl);
        dest.writeLong(subscriberCount);
        dest.writeLong(videoCount);
    }

    /**
     * Android's parcel machinery uses this to rebuild single channels and arrays of them, for
     * example from a list extra.
     */
    public static final Creator<ChannelObject> CREATOR = new Creator<ChannelObject>() {
        @Override
        public ChannelObject createFromParcel(Parcel in) {
            return new ChannelObject(in);
        }

        @Override
        public ChannelObject[] newArray(int size) {
            return new ChannelObject[size];
        }
    };
}
