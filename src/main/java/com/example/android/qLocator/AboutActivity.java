/*
 * Shows the about text in one TextView built in code, with no layout resource, and sets it as the
 * whole content view.
 */
package com.example.android.qLocator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.hohomobiapp.android.qLocator.free.rel.R;

/**
 * Shows what the app does.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView aboutText = new TextView(this);
        // setPadding takes raw pixels, so the 32-pixel margin looks smaller on denser screens.
        aboutText.setPadding(32, 32, 32, 32);
        aboutText.setText(R.string.about_text);
        setContentView(aboutText);
    }
}
