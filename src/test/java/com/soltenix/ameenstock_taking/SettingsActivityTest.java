/*
 * Opens Settings from the home screen's menu and works on the PreferenceFragment that
 * SettingsActivity places in the content view. Tests set preference values in code and check that
 * AppUtils changes at once, that lowering the saved limit asks before deleting records, and that
 * backup and restore go through the storage permission and the app folder.
 */
package com.soltenix.ameenstock_taking;

import static com.soltenix.ameenstock_taking.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.soltenix.ameenstock_taking.activities.MainActivity;
import com.soltenix.ameenstock_taking.activities.SettingsActivity;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.model.StockDatabase;
import com.soltenix.ameenstock_taking.model.StockTakingRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;
    PreferenceFragment settings;

    @Before
    public void setUp() {
        main = start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity activity = next(main);
        // SettingsActivity puts its fragment in android.R.id.content, so it is found by that id.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    void tap(String key) {
        Preference preference = settings.findPreference(key);
        // Calls the click listener directly, as a tap would, then runs posted work so any dialog
        // or toast shows.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    @Test
    public void everyChangeReachesTheAppAtOnce() {
        ((ListPreference) settings.findPreference("scan_method")).setValue("1");
        // Each setter fires the change listener, so the AppUtils field already holds the mapped
        // value; the summary shows the chosen entry's label.
        assertEquals(AppUtils.ScanMethod.DIALOG, AppUtils.scanMethod);
        assertEquals("Quantity dialog", settings.findPreference("scan_method").getSummary());
        ((ListPreference) settings.findPreference("numbers_format")).setValue("1");
        assertEquals(AppUtils.NumberLanguage.HINDI, AppUtils.numberLanguage);
        ((ListPreference) settings.findPreference("decimal_places_count")).setValue("3");
        assertEquals(3, AppUtils.decimalPlaces);
        ((CheckBoxPreference) settings.findPreference("rescan")).setChecked(false);
        assertFalse(AppUtils.rescanEnabled);
        ((MultiSelectListPreference) settings.findPreference("confirmation_messages")).setValues(new HashSet<>(Arrays.asList("1", "4")));
        // The set {"1","4"} turns on flags 1 and 4 and turns off the other three.
        assertTrue(AppUtils.confirmMessage1 && AppUtils.confirmMessage4);
        assertFalse(AppUtils.confirmMessage0 || AppUtils.confirmMessage2 || AppUtils.confirmMessage3);
        ((CheckBoxPreference) settings.findPreference("show_zero_value")).setChecked(false);
        assertFalse(AppUtils.showZeroValue);
        ((CheckBoxPreference) settings.findPreference("use_bold_font_style")).setChecked(true);
        assertTrue(AppUtils.useBoldFont);
        // Bold font also switches the font file path.
        assertEquals("fonts/seguisb.ttf", AppUtils.fontPath);
    }

    @Test
    public void loweringTheSavedLimitAsksBeforePruningTheOldest() {
        // Three records, so a limit of 1 means 2 to delete, as the warning says.
        for (String title : new String[]{"A", "B", "C"})
            new StockTakingRecord(title, new Date(), false, null).insert(context);
        ((EditTextPreference) settings.findPreference("saved_stocks_count")).setText("1");
        idle();
        assertEquals("There are 3 of stock-takes already saved. Thus, 2 of stock-take will be deleted. Are you sure?",
                shadowOf(alert()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Declining resets the limit to 0 both in AppUtils and in the preference text, and keeps
        // all three records.
        assertEquals(0, AppUtils.savedStocksCount);
        assertEquals("0", ((EditTextPreference) settings.findPreference("saved_stocks_count")).getText());
        assertEquals(3, StockTakingRecord.count(context));

        ((EditTextPreference) settings.findPreference("saved_stocks_count")).setText("2");
        idle();
        // Accepting a limit of 2 deletes 3 − 2 = 1 record, the oldest, so B is now first.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, AppUtils.savedStocksCount);
        assertEquals(2, StockTakingRecord.count(context));
        assertEquals("B", StockTakingRecord.getFirst(context).title);
    }

    @Test
    public void backupCopiesTheDatabaseAndRestorePutsThePickedCopyBack() {
        new StockTakingRecord("Kept", new Date(), false, null).insert(context);
        File backup = new File(AppUtils.appFolderPath, StockDatabase.backupDbName());
        // a denied storage permission makes no backup
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With write access denied at app level, tapping backup has to ask first.
        tap("backup");
        // the fragment's request reaches Android as the permission screen started for a result
        int requestCode = shadowOf(settings.getActivity()).getNextStartedActivityForResult().requestCode;
        // Robolectric records the fragment's permission request as an activity started for a
        // result, whose request code is handed back here as denied.
        settings.onRequestPermissionsResult(requestCode, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(backup.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the tap backs up at once with no request.
        tap("backup");
        assertEquals("Done successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(backup.length() > 0);

        // A record added after the backup shows that restore replaces the database.
        new StockTakingRecord("Later", new Date(), false, null).insert(context);
        assertEquals(2, StockTakingRecord.count(context));
        tap("RestoreDataPreference");
        AlertDialog picker = alert();
        // The backup file is the first entry of the restore picker.
        assertEquals(StockDatabase.backupDbName(), picker.getListView().getItemAtPosition(0));
        shadowOf(picker).clickOnItem(0);
        idle();
        assertEquals("Done successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StockTakingRecord.count(context));
        assertEquals("Kept", StockTakingRecord.getFirst(context).title);
    }
}
