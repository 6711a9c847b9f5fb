/*
 * Builds the about screen entirely in code, with no layout file: one centred TextView holds the
 * app name and, below it, the version label with the installed version.
 */
package com.soltenix.ameenstock_taking.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.common.AppUtils;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView aboutText = new TextView(this);
        aboutText.setGravity(Gravity.CENTER);
        // Two lines: the name, then the label and the version joined by one space.
        aboutText.setText(getString(R.string.app_name) + "\n" + getString(R.string.version) + " " + AppUtils.getAppVersion(this));
        setContentView(aboutText);
    }
}
