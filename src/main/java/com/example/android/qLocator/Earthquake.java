package com.example.android.qLocator;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One earthquake report as parsed from the USGS GeoJSON feed. All values are kept as the text of
 * the feed. Parcelable for the map intent, Serializable for the file of quakes beyond the intent.
 */
public class Earthquake implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    private String magnitude;
    private String place;
    private String time;
    private String url;
    // null when the feed's "tz" is null
    private String timezoneOffset;
    private String longitude;
    private String latitude;
    private String depth;

    Earthquake(String magnitude, String place, String time, String url) {
        this.magnitude = magnitude;
        this.place = place;
        this.time = time;
        this.url = url;
    }

    private Earthquake(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
        timezoneOffset = in.readString();
        setCoordinates(in.readString(), in.readString(), in.readString());
    }

    public static final Creator<Earthquake> CREATOR = new Creator<Earthquake>() {
        @Override
        public Earthquake createFromParcel(Parcel in) {
            return new Earthquake(in);
        }

        @Override
        public Earthquake[] newArray(int size) {
            return new Earthquake[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(magnitude);
        dest.writeString(place);
        dest.writeString(time);
        dest.writeString(url);
        dest.writeString(timezoneOffset);
        dest.writeString(longitude);
        dest.writeString(latitude);
        dest.writeString(depth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    void setTimezoneOffset(String timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    /**
     * The arguments come in the GeoJSON order: longitude, latitude, depth.
     */
    void setCoordinates(String longitude, String latitude, String depth) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.depth = depth;
    }

    String getMagnitude() {
        return magnitude;
    }

    String getPlace() {
        return place;
    }

    String getTime() {
        return time;
    }

    String getUrl() {
        return url;
    }

    String getTimezoneOffset() {
        return timezoneOffset;
    }

    String getLongitude() {
        return longitude;
    }

    String getLatitude() {
        return latitude;
    }

    String getDepth() {
        return depth;
    }
}
