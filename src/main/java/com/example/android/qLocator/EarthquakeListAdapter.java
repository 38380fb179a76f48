/*
 * Adapts a list of Earthquake objects into rows of the list_item layout and formats each field for
 * display. getView inflates a row only when no recycled view is given, and it caches the row's
 * TextViews in a ViewHolder stored as the view's tag. It calls bindItem for every row. bindItem
 * fills the texts through the private formatters, and ellipseMode decides the magnitude background
 * and whether the four detail views are shown. The device language read at construction decides
 * whether the epicenter uses the "zh" form with hemisphere labels.
 */
package com.example.android.qLocator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hohomobiapp.android.qLocator.free.rel.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

class EarthquakeListAdapter extends ArrayAdapter<Earthquake> {

    private Context context;
    /**
     * When true, rows get the ellipse background and show their detail views; when false, they get
     * the circle background and hide them. It changes through setEllipseMode.
     */
    private boolean ellipseMode;
    /**
     * Read once in the constructor, so this adapter does not pick up a later locale change.
     */
    private String language;

    /**
     * Returns the formatted earthquake epicenter location in degrees latitude and longitude.
     */
    private String formatEpicenter(Earthquake earthquake) {

        final String longitude = earthquake.getLongitude();
        final String latitude = earthquake.getLatitude();
        String epicenter = null;

        // A coordinate counts as negative when its string contains "-", and trim().substring(1)
        // then drops that sign, so the minus must be the first non-blank character. Example:
        // latitude "-12.5" and longitude "130.2" reach the last branch and give 12.5 S, 130.2 E
        // outside zh. The four branches cover every sign pairing.
        if (longitude.contains("-") && latitude.contains("-")) {
            // For zh, the hemisphere label resource is put before the number and each suffix slot
            // gets a blank instead of a letter.
            epicenter = language.equals("zh") ?
                    context.getResources().getString(R.string.epicenter_details,
                            context.getString(R.string.lat_s) + latitude.trim().substring(1), " ",
                            context.getString(R.string.long_w) + longitude.trim().substring(1), " ") :
                    context.getResources().getString(R.string.epicenter_details,
                            latitude.trim().substring(1), "S", longitude.trim().substring(1), "W");

        } else if (longitude.contains("-") && !latitude.contains("-")) {
            epicenter = language.equals("zh") ?
                    context.getResources().getString(R.string.epicenter_details,
                            context.getString(R.string.lat_n) + latitude.trim(), " ",
                            context.getString(R.string.long_w) + longitude.trim().substring(1), " ") :
                    context.getResources().getString(R.string.epicenter_details,
                            latitude.trim(), "N", longitude.trim().substring(1), "W");

        } else if (!longitude.contains("-") && !latitude.contains("-")) {
            epicenter = language.equals("zh") ?
                    context.getResources().getString(R.string.epicenter_details,
                            context.getString(R.string.lat_n) + latitude.trim(), " ",
                            context.getString(R.string.long_e) + longitude.trim(), " ") :
                    context.getResources().getString(R.string.epicenter_details,
                            latitude.trim(), "N", longitude.trim(), "E");

        } else if (!longitude.contains("-") && latitude.contains("-")) {
            epicenter = language.equals("zh") ?
                    context.getResources().getString(R.string.epicenter_details,
                            context.getString(R.string.lat_s) + latitude.trim().substring(1), " ",
                            context.getString(R.string.long_e) + longitude.trim(), " ") :
                    context.getResources().getString(R.string.epicenter_details,
                            latitude.trim().substring(1), "S", longitude.trim(), "E");
        }

        return epicenter;
    }

    /**
     * Return the formatted date string from a time in milliseconds.
     */
    private String formatDate(String timeInMilliseconds) {
        // SimpleDateFormat uses the default locale and time zone, so the shown date follows the
        // device settings. Long.valueOf throws NumberFormatException for non-numeric text.
        // Example: "0" in a UTC zone gives "Jan 01, 1970".
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        return dateFormat.format(new Date(Long.valueOf(timeInMilliseconds)));
    }

    private void hideDetails(ViewHolder viewHolder) {
        viewHolder.focalDepthView.setVisibility(View.GONE);
        viewHolder.timezoneView.setVisibility(View.GONE);
        viewHolder.utcView.setVisibility(View.GONE);
        viewHolder.epicenterView.setVisibility(View.GONE);
    }

    private void bindItem(ViewHolder viewHolder, Earthquake earthquake) {

        // Both drawable resources must inflate to a GradientDrawable, or the cast below throws
        // ClassCastException.
        if (!ellipseMode) {
            viewHolder.magnitudeView.setBackgroundResource(R.drawable.magnitude_circle);
        } else {
            viewHolder.magnitudeView.setBackgroundResource(R.drawable.magnitude_ellipse);
        }

        GradientDrawable magnitudeCircle = (GradientDrawable) viewHolder.magnitudeView.getBackground();
        magnitudeCircle.setColor(magnitudeColor(earthquake.getMagnitude()));

        viewHolder.magnitudeView.setText(formatMagnitude(earthquake.getMagnitude()));
        viewHolder.offsetView.setText(getPlaceOffset(earthquake.getPlace()));
        viewHolder.placeView.setText(getPlaceName(earthquake.getPlace()));
        viewHolder.dateView.setText(formatDate(earthquake.getTime()));
        viewHolder.timeView.setText(formatTime(earthquake.getTime()));
        viewHolder.epicenterView.setText(formatEpicenter(earthquake));
        viewHolder.focalDepthView.setText(context.getResources().getString(R.string.focal_depth_details, earthquake.getDepth()));

        String timezoneOffset = earthquake.getTimezoneOffset();

        // parseEarthquakes gives a null offset when the feed has the JSON value null for tz.
        if (timezoneOffset == null) {
            viewHolder.timezoneView.setText(context.getResources().getString(R.string.timezone_offset_details_not_reported,
                    context.getString(R.string.timezone_offset_not_reported)));
        } else {
            viewHolder.timezoneView.setText(context.getResources().getString(R.string.timezone_offset_details, timezoneOffset));
        }

        // Visibility is set on every bind, not only on inflation, because a recycled row may still
        // carry the state of the other mode.
        if (!ellipseMode) {
            hideDetails(viewHolder);
        } else {
            showDetails(viewHolder);
        }
    }

    /**
     * Return the formatted time string from a time in milliseconds.
     */
    private String formatTime(String timeInMilliseconds) {
        // The h and a patterns give a 12-hour clock with an AM/PM marker, e.g. "3:04:05 PM", in
        // the device time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss a");
        return timeFormat.format(new Date(Long.valueOf(timeInMilliseconds)));
    }

    private void showDetails(ViewHolder viewHolder) {
        viewHolder.focalDepthView.setVisibility(View.VISIBLE);
        viewHolder.timezoneView.setVisibility(View.VISIBLE);
        viewHolder.utcView.setVisibility(View.VISIBLE);
        viewHolder.epicenterView.setVisibility(View.VISIBLE);
    }

    /**
     * Return the offset portion of a location string.
     * Eg. Given "66km SSW of Sarangani, Philippines", return "66km SSW of ".
     */
    private String getPlaceOffset(String location) {

        String placeName = getPlaceName(location);
        // placeName is quoted, so split() takes it as plain text even when it holds brackets or
        // other regex characters. Example: splitting "66km SSW of Sarangani, Philippines" on
        // "Sarangani, Philippines" gives ["66km SSW of "]. Without " of ", placeName equals
        // location and split returns an empty array.
        String[] parts = location.split(Pattern.quote(placeName));
        String offset;

        // An empty array means the location had no " of " part, so a generic "near the" text takes
        // the place of the offset.
        if (parts.length == 0) {
            offset = context.getResources().getString(R.string.near_the);
        } else {
            // get the first array item (above) containing the offset string.
            offset = parts[0];
        }

        return offset;
    }

    /**
     * Return the name of the location string.
     * Eg. Given "66km SSW of Sarangani, Philippines", return "Sarangani, Philippines".
     */
    private String getPlaceName(String locationString) {
        // The + 4 skips the length of " of ". indexOf finds the first match, so "10km N of X of Y"
        // gives "X of Y".
        return (locationString.contains(" of ")) ?
                locationString.substring(locationString.indexOf(" of ") + 4) : locationString;
    }

    /**
     * Return the formatted magnitude string showing 1 decimal place (i.e. 0.0)
     * from a decimal value.
     * Eg. Given "7.20899994", return "7.2".
     */
    private String formatMagnitude(String magnitude) {
        // DecimalFormat uses the default locale's decimal separator, so some locales show "7,2".
        // Float.valueOf throws on non-numeric text.
        DecimalFormat formatter = new DecimalFormat("0.0");
        return formatter.format(Float.valueOf(magnitude));
    }

    /**
     * Maps the integer part of a magnitude to a color: "4.7" floors to 4 and picks magnitude4a,
     * and floors 0 and 1 share magnitude1a. A negative value or a floor above 10 matches no case
     * and returns 0.
     */
    private int magnitudeColor(String strMagnitudeValue) {

        // Parse the magnitude value from the string
        double magnitude = Double.parseDouble(strMagnitudeValue);

        // Extract the integer part of the magnitude value
        int magnitudeFloor = (int) Math.floor(magnitude);

        int magnitudeColor = 0;

        // Pick the color resource for the integer part of the magnitude
        switch (magnitudeFloor) {

            case 0:
            case 1:
                magnitudeColor = ContextCompat.getColor(context, R.color.magnitude1a);
                break;

            case 2:
                magnitudeColor = ContextCompat.getColor(context, R.color.magnitude2a);
                break;

            case 3:
                magnitudeColor = ContextCompat.getColor(context, R.color.magnitude3a);
                break;

            case 4:
                magnitudeColor = ContextCompat.getColor(context, R.color.magnitude4a);
                break;

            case 5:
                magnitudeColor = ContextCompat.getColor(context, R.color.magnitude5a);
                break;

            case 6:
                magnitudeColor = ContextCompat.getColor(context, R.color.magnitude6a);
                break;

            case 7:
                magnitudeColor = ContextCompat.getColor(context, R.color.magnitude7a);
                break;

            case 8:
                magnitudeColor = ContextCompat.getColor(context, R.color.magnitude8a);
                break;

            case 9:
                magnitudeColor = ContextCompat.getColor(context, R.color.magnitude9a);
                break;

            case 10:
                magnitudeColor = ContextCompat.getColor(context, R.color.magnitude10plusa );
        }

        return magnitudeColor;
    }


    /**
     * getView inflates list_item itself, so the layout id passed to the superclass is 0.
     */
    EarthquakeListAdapter(Context context, ArrayList<Earthquake> earthquakeList, boolean ellipseMode) {
        super(context, 0, earthquakeList);
        this.context = context;
        this.ellipseMode = ellipseMode;
        this.language = Locale.getDefault().getLanguage();
    }

    /**
     * Affects only rows bound afterwards; rows already on screen keep their look until they are
     * bound again.
     */
    void setEllipseMode(boolean ellipseMode) {
        this.ellipseMode = ellipseMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Earthquake currentEarthquake = getItem(position);

        if (convertView == null) {

            // attachToRoot is false because the list attaches the returned row itself.
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.magnitudeView = (TextView) convertView.findViewById(R.id.magnitude_textview);
            viewHolder.placeView = (TextView) convertView.findViewById(R.id.place_primary_textview);
            viewHolder.offsetView = (TextView) convertView.findViewById(R.id.place_offset_textview);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.date_textview);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.time_textview);
            viewHolder.epicenterView = (TextView) convertView.findViewById(R.id.epicenter_textview);
            viewHolder.focalDepthView = (TextView) convertView.findViewById(R.id.focal_depth_textview);
            viewHolder.timezoneView = (TextView) convertView.findViewById(R.id.timezone_offset_textview);
            viewHolder.utcView = (TextView) convertView.findViewById(R.id.utc_textview);

            bindItem(viewHolder, currentEarthquake);

            // The tag keeps the holder with the view, so a recycled row skips the findViewById
            // calls in the else branch.
            convertView.setTag(viewHolder);

        } else {

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            bindItem(viewHolder, currentEarthquake);
        }

        return convertView;
    }

    /**
     * Caches one row's TextViews. bindItem uses every field, so getView must set all of them
     * before the first bind.
     */
    private static class ViewHolder {
        TextView magnitudeView;
        TextView placeView;
        TextView offsetView;
        TextView dateView;
        TextView timeView;
        TextView epicenterView;
        TextView focalDepthView;
        TextView timezoneView;
        TextView utcView;
    }
}
