/*
 * Checks the home screen end to end under Robolectric: settings read into AppUtils at start-up,
 * the buttons and toolbar menu, the new stock-taking dialog with its checks and saved limit, the
 * exit confirmation, and the one-time tips. Each test starts MainActivity through start(), follows
 * the screens it opens with next(), and asserts on dialogs, toasts, database records and AppUtils
 * fields.
 */
package com.soltenix.ameenstock_taking;

import static com.soltenix.ameenstock_taking.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soltenix.ameenstock_taking.activities.AboutActivity;
import com.soltenix.ameenstock_taking.activities.MainActivity;
import com.soltenix.ameenstock_taking.activities.SettingsActivity;
import com.soltenix.ameenstock_taking.activities.StockTakingActivity;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.model.StockTakingRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void homeScreenLoadsSettingsMakesFolderAndOffersButtonsAndMenu() {
        // Written before start() so onCreate reads them: scan_method "2" maps to ScanMethod.NONE,
        // decimal_places_count "1" to one place, and the set {"3"} turns on confirmMessage3 while
        // confirmMessage0 stays off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scan_method", "2")
                .putString("decimal_places_count", "1").putBoolean("rescan", false)
                .putStringSet("confirmation_messages", new HashSet<>(Arrays.asList("3"))).commit();
        MainActivity main = start();
        assertEquals(AppUtils.ScanMethod.NONE, AppUtils.scanMethod);
        assertEquals(1, AppUtils.decimalPlaces);
        assertFalse(AppUtils.rescanEnabled);
        assertTrue(AppUtils.confirmMessage3);
        assertFalse(AppUtils.confirmMessage0);
        assertTrue(new File(AppUtils.appFolderPath).isDirectory());
        // Searches every text under the window's root view, so the four labels may sit anywhere in
        // the layout.
        assertTrue(texts(main.findViewById(R.id.btnExit).getRootView())
                .containsAll(Arrays.asList("New stock-taking", "Stocks", "Products", "Exit")));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Help", menu.findItem(R.id.action_help).getTitle());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        assertEquals("About", menu.findItem(R.id.action_about).getTitle());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        // The about text is the app name, a line break, then the version label and the version, as
        // AboutActivity builds it.
        AboutActivity about = next(main);
        assertTrue(texts(about.getWindow().getDecorView()).contains("Al-ameen Stock-taking\nVersion 1.0"));
    }

    @Test
    public void newStockTakingRefusesBlankAndDuplicateTitlesAndSavesTheRecord() {
        MainActivity main = start();
        click(main.findViewById(R.id.btnNewStockTaking));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText date = dialog.findViewById(R.id.etDate);
        click(date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March; the field then shows day-month-year
        // without leading zeros, while the saved date displays padded.
        picker.updateDate(2026, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5-3-2026", date.getText().toString());

        // Both fields are still empty here, so OK is refused with a toast and the dialog stays.
        click(dialog.findViewById(R.id.btnOk));
        assertEquals("Type a title and pick a date.", ShadowToast.getTextOfLatestToast());
        type(dialog.findViewById(R.id.etTitle), "Store");
        click(dialog.findViewById(R.id.btnOk));
        assertFalse(dialog.isShowing());
        StockTakingActivity screen = next(main);
        // The stock-taking screen's title joins the date text and the title with " - ".
        assertEquals("5-3-2026 - Store", screen.getTitle());
        ArrayList<StockTakingRecord> records = StockTakingRecord.getAll(context);
        assertEquals(1, records.size());
        assertEquals("05-03-2026", AppUtils.formatDateDisplay(context, records.get(0).date));

        click(main.findViewById(R.id.btnNewStockTaking));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDate)).setText("5-3-2026");
        // With the date set straight into the field, this repeats the saved date and title
        // exactly, so it is a duplicate.
        type(dialog.findViewById(R.id.etTitle), "Store");
        click(dialog.findViewById(R.id.btnOk));
        assertEquals("A stock-taking with this date and title exists already.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The refusal keeps the dialog open and starts no stock-taking screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void reachingTheSavedLimitWarnsWithYesNoAndSettings() {
        // A limit of one saved stock-taking, with one record stored after start-up, makes the next
        // new one hit the limit.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("saved_stocks_count", "1").commit();
        MainActivity main = start();
        new StockTakingRecord("01-01-2026 - Old", new java.util.Date(), false, null).insert(context);
        click(main.findViewById(R.id.btnNewStockTaking));
        AlertDialog warning = alert();
        // The warning names the record that would be replaced.
        assertTrue(shadowOf(warning).getMessage().toString().contains("01-01-2026 - Old"));
        assertEquals("Settings", warning.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main.findViewById(R.id.btnNewStockTaking));
        // Yes goes on to the usual new stock-taking dialog.
        press(AlertDialog.BUTTON_POSITIVE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.etTitle), "New");
        click(dialog.findViewById(R.id.btnOk));
        next(main);
        // the new record takes the place of the oldest one
        ArrayList<StockTakingRecord> records = StockTakingRecord.getAll(context);
        assertEquals(1, records.size());
        assertTrue(records.get(0).title.endsWith(" - New"));
    }

    @Test
    public void exitAsksFirstFromTheButtonAndFromBack() {
        MainActivity main = start();
        click(main.findViewById(R.id.btnExit));
        // No keeps the activity running.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        // Back shows the same question as the Exit button.
        main.onBackPressed();
        assertEquals("Do you want to exit the application?", shadowOf(alert()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    /**
     * Returns the latest popup only while it is showing, so a dismissed or timed-out tip reads as
     * null.
     */
    private static PopupWindow shownTip() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    @Test
    public void productsTipShowsOnceUntilHelpBringsEveryTipBack() {
        MainActivity main = start();
        // Tips appear only after tooltipShowDelay, so the main looper is run that far ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppUtils.tooltipShowDelay));
        PopupWindow tip = shownTip();
        assertEquals("Start here: import your products.", ((TextView) tip.getContentView()).getText().toString());
        // A matching window token means the tip is attached to the home screen's window.
        assertSame(main.findViewById(R.id.btnProducts).getWindowToken(), tip.getContentView().getApplicationWindowToken());

        click(main.findViewById(R.id.btnProducts));
        // Clicking the target closes its tip and clears its flag, so it is not shown again.
        assertFalse(tip.isShowing());
        assertFalse(AppUtils.showProductsTooltip);
        // after a restart the next tip, the new stock-taking one, shows instead
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppUtils.tooltipShowDelay));
        assertEquals("Start a new stock-taking.", ((TextView) shownTip().getContentView()).getText().toString());

        // Help turns the tip flags back on and stores the products one as true in preferences, so
        // the first tip returns.
        shadowOf(again).clickMenuItem(R.id.action_help);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppUtils.tooltipShowDelay));
        assertEquals("Start here: import your products.", ((TextView) shownTip().getContentView()).getText().toString());
        assertTrue(AppUtils.showUnit1QtyTooltip && AppUtils.showStocksListTooltip);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("btnProducts_TooltipView", false));
        // the tip closes by itself after its timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppUtils.tooltipCloseTimeout));
        assertNull(shownTip());
    }
}
