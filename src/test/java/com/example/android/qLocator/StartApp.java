/*
 * Runs the earthquake list screen under Robolectric with native graphics, preparing services with
 * a Wi-Fi network type first and waiting for the activity's load before reading it. It prints the
 * settings summary, the empty-view text and one line per list row. It then draws the window into a
 * 480 by 800 bitmap and saves it as a PNG under target/screenshots.
 */
package com.example.android.qLocator;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.hohomobiapp.android.qLocator.free.rel.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -q test -Dtest=StartApp): does the host's part, launches the earthquake list,
 * prints what it shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.startServicesWithNetwork(ConnectivityManager.TYPE_WIFI);
        EarthquakeActivity activity = Robolectric.buildActivity(EarthquakeActivity.class).setup().get();
        AppTestSupport.waitForLoad(activity);

        System.out.println(AppTestSupport.text(activity, R.id.settings_summary_text_view));
        System.out.println(AppTestSupport.text(activity, R.id.empty_view_text));
        ListView list = AppTestSupport.list(activity);
        for (int i = 0; i < list.getCount(); i++) {
            View row = AppTestSupport.row(activity, i);
            // The offset and primary place texts are joined with no separator, so each row prints
            // as magnitude | offset and place | date time.
            System.out.println(AppTestSupport.text(row, R.id.magnitude_textview) + " | "
                    + AppTestSupport.text(row, R.id.place_offset_textview)
                    + AppTestSupport.text(row, R.id.place_primary_textview) + " | "
                    + AppTestSupport.text(row, R.id.date_textview) + " "
                    + AppTestSupport.text(row, R.id.time_textview));
        }

        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at exactly 480 by 800 pixels, the
        // bitmap's size, so the drawing fills the whole bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File screenshot = new File("target/screenshots/earthquake_activity.png");
        // The result of mkdirs is not checked; if the directory is still missing, opening the
        // stream throws.
        screenshot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // compress returns false when the PNG can't be written, which fails the test; PNG is
            // lossless, so the quality of 100 has no effect.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: " + screenshot.getPath());
    }
}
