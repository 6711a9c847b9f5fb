package com.soltenix.ameenstock_taking.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.soltenix.ameenstock_taking.common.SettingsFragment;

/**
 * Shows the settings of SettingsFragment, which keeps AppUtils in step with each change.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
