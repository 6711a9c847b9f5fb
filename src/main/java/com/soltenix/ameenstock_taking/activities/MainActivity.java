/*
 * Serves as the app's home screen. It loads saved settings into shared static fields of AppUtils
 * and wires buttons that open the stock list, the product list and settings. It also runs the flow
 * that starts a new stock taking: an optional over-limit warning, then a dialog that collects a
 * title and a date. The combined "date - title" text must have a non-blank title and match no
 * existing record before StockTakingActivity is launched with it. Guide tooltips appear one at a
 * time across resumes in a fixed order, and each is retired by clicking its button, which clears
 * its flag and saves it. onCreate must run first, because the listeners, onResume and the help
 * item all use the preferences, the editor and the buttons it sets up.
 */
package com.soltenix.ameenstock_taking.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.model.StockTakingRecord;
import com.soltenix.ameenstock_taking.common.AppUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    Button newStockTakingButton;
    Button stocksButton;
    Button productsButton;
    /**
     * These are reassigned from the dialog layout on every call to showNewStockTakingDialog, so
     * they always point at the most recently opened dialog's views. dateSetListener writes into
     * dateEditText, so it relies on that method having run.
     */
    Button dialogOkButton;
    Button dialogCancelButton;
    Button exitButton;
    EditText titleEditText;
    EditText dateEditText;
    /**
     * Each stays null until onResume or the help item creates it. onResume checks for null so a
     * tooltip is built at most once per activity instance, and a click handler only retires a
     * tooltip whose object exists.
     */
    Tooltip.TooltipView newStockTakingTooltip;
    Tooltip.TooltipView stocksTooltip;
    Tooltip.TooltipView productsTooltip;
    /**
     * Created once in onCreate from AppUtils.preferences and shared by every click handler. Each
     * group of writes ends with apply(), which commits in memory at once and saves to disk
     * asynchronously.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Date parts shared by the dialog and the date picker. showNewStockTakingDialog stores the
     * month 1-based, but the picker path stores it 0-based, because Calendar and DatePickerDialog
     * count January as 0.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * The picker reports a 0-based month, so one is added before formatting: picking month index 2
     * puts 3 in the middle part of the day-month-year text. The field written is the one from the
     * latest dialog.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int year, int month, int day) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            String newDate = AppUtils.formatInteger(selectedDay) + "-" + AppUtils.formatInteger(selectedMonth + 1) + "-"
                    + AppUtils.formatInteger(selectedYear);
            dateEditText.setText(newDate);
        }
    };

    /**
     * Yes calls finish() on this activity. No does nothing, so the dialog simply closes. Both the
     * back key and the exit button route here, so neither can leave the screen without this
     * prompt.
     */
    private void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.confirm));
        builder.setMessage(getResources().getString(R.string.exit_application_confirmation));
        builder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing needed.
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * If any one of the three permissions is missing, all three are requested together with
     * request code 1. The request is made only on Android 6 (API 23) and later, where
     * requestPermissions exists; on older versions, or when all are already granted, nothing
     * happens.
     */
    private void checkPermissions() {
        String[] MY_PERMISSIONS = {
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE};
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                requestPermissions(MY_PERMISSIONS, 1);
        }
    }

    /**
     * Builds and shows a new dialog on each call. It fills in today's date, opens a date picker
     * when the date field is tapped, and on OK checks the combined title before opening the stock
     * taking screen.
     */
    public void showNewStockTakingDialog() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.new_inventory_dialog);
        dialog.setTitle(getResources().getString(R.string.new_stock_taking));
        dialogOkButton = dialog.findViewById(R.id.btnOk);
        dialogCancelButton = dialog.findViewById(R.id.btnCancel);
        titleEditText = dialog.findViewById(R.id.etTitle);
        dateEditText = dialog.findViewById(R.id.etDate);
        // Calendar.MONTH is 0-based, so one is added here to show today's month. Day, month and
        // year are joined with hyphens in the same day-month-year order the picker listener uses.
        final Calendar c = Calendar.getInstance();
        selectedYear = c.get(Calendar.YEAR);
        selectedMonth = c.get(Calendar.MONTH) + 1;
        selectedDay = c.get(Calendar.DAY_OF_MONTH);
        String currentDate = AppUtils.formatInteger(selectedDay) + "-" + AppUtils.formatInteger(selectedMonth) + "-"
                + AppUtils.formatInteger(selectedYear);
        dateEditText.setText(currentDate);
        // The picker always opens on today's date, not on the date already in the field, because
        // the fields are refilled from a new Calendar first. The month stays 0-based here because
        // DatePickerDialog expects that.
        dateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                selectedYear = c.get(Calendar.YEAR);

                selectedMonth = c.get(Calendar.MONTH);
                selectedDay = c.get(Calendar.DAY_OF_MONTH);

                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(MainActivity.this,
                        MainActivity.this.dateSetListener, selectedYear, selectedMonth,
                        selectedDay);
                dpd.show();
            }
        });
        // display the soft keyboard
        titleEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(titleEditText, 0);
            }
        }, 50);
        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If getAll returns null, it is treated as having no existing records, so the
                // duplicate check finds nothing.
                ArrayList<StockTakingRecord> currentStockTaking = StockTakingRecord.getAll(MainActivity.this);
                // newStockTakingTitle is set before validation. It changes even when the dialog
                // stays open because of an error.
                AppUtils.newStockTakingTitle = dateEditText.getText().toString() + " - "
                        + titleEditText.getText().toString();
                // A duplicate is found only by exact, case-sensitive equality of the full "date -
                // title" text. For a date text D, the title "Aisle 3" gives "D - Aisle 3"; the
                // same title with another date, or with different spacing, counts as new.
                boolean exists = false;
                if (currentStockTaking != null) {
                    for (int i = 0; i < currentStockTaking.size(); i++) {
                        if (AppUtils.newStockTakingTitle.equals(currentStockTaking.get(i).title)) {
                            exists = true;
                            break;
                        }
                    }
                }

                // Only the typed title is trimmed and checked. A blank title shows the
                // title-and-date message even if the combination already exists, because that
                // branch is tested first. On either error the dialog stays open for correction.
                if (titleEditText.getText().toString().trim().length() == 0) {// title must
                    // be
                    // typed by the
                    // user
                    Toast.makeText(
                            MainActivity.this,
                            getResources().getString(
                                    R.string.set_title_and_date),
                            Toast.LENGTH_LONG).show();
                } else if (exists) {// a stock taking with this name was
                    // created
                    // before
                    Toast.makeText(
                            MainActivity.this,
                            getResources().getString(
                                    R.string.stock_taking_duplicated),
                            Toast.LENGTH_LONG).show();
                } else {
                    // This is the only branch that closes the dialog on OK. The next activity gets
                    // the combined title and the raw date text as separate extras.
                    dialog.dismiss();
                    Intent intent = new Intent(MainActivity.this,
                            StockTakingActivity.class);
                    intent.putExtra("CurrentStockTakingTitle", AppUtils.newStockTakingTitle);
                    intent.putExtra("CurrentStockTakingDate", dateEditText.getText().toString());
                    startActivity(intent);// go to stock taking
                    // activity
                }
            }
        });
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. AppUtils.newStockTakingTitle keeps whatever an
                // earlier OK press set.
                dialog.dismiss();
            }
        });
        dialog.show();// display the dialog
    }

    @Override
    public void onBackPressed() {
        showExitConfirmation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so the menu inflated in onCreateOptionsMenu appears
        // on it.
        setSupportActionBar(myToolbar);

        // The application context is stored rather than the activity, so the static reference is
        // not tied to this screen's lifetime. The preferences are set before createAppFolder runs
        // and before any handler below can fire.
        AppUtils.appContext = getApplicationContext();
        AppUtils.preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        prefsEditor = AppUtils.preferences.edit();
        AppUtils.createAppFolder(MainActivity.this);
        newStockTakingButton = findViewById(R.id.btnNewStockTaking);
        newStockTakingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click retires the tooltip only when this activity created one. The flag is
                // cleared, saved under the key onCreate reads back, and the tooltip is hidden,
                // which lets the next resume move on to the next tooltip in order.
                if (newStockTakingTooltip != null) {
                    AppUtils.showNewStockTakingTooltip = false;
                    prefsEditor.putBoolean("btnNewStockTaking_TooltipView",
                            AppUtils.showNewStockTakingTooltip);
                    prefsEditor.apply();
                    if (newStockTakingTooltip != null) {
                        newStockTakingTooltip.hide();
                    }
                }
                AppUtils.hasEnoughSpace(MainActivity.this);
                // A limit of zero, the default, skips the check. With a limit of 5, five or more
                // existing records show a warning naming the record getFirst returns; four
                // records, or no first record, go straight to the dialog. In the warning, Yes
                // continues to the dialog, No cancels, and the neutral button opens
                // SettingsActivity.
                int currentStocksCount = StockTakingRecord.count(MainActivity.this);
                StockTakingRecord lastStockTaking = StockTakingRecord.getFirst(MainActivity.this);
                if (AppUtils.savedStocksCount > 0) {
                    if (currentStocksCount >= AppUtils.savedStocksCount && lastStockTaking != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getResources().getString(R.string.warning));
                        String message = getResources().getString(R.string.this_will_delete);
                        message += " ";
                        message += lastStockTaking.title;
                        message += " ";
                        message += getResources().getString(R.string.because_you_exceeded_the_max_stock_taking_count);
                        message += " ";
                        message += AppUtils.formatInteger(AppUtils.savedStocksCount);
                        message += ".\n";
                        message += getResources().getString(R.string.continue_confirmation);
                        builder.setMessage(message);
                        builder.setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showNewStockTakingDialog();
                                    }
                                });
                        builder.setNegativeButton(getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                });
                        builder.setNeutralButton(getResources().getString(R.string.title_activity_settings),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                                        startActivity(settingsIntent);
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        alertDialog.show();
                    } else {
                        showNewStockTakingDialog();
                    }
                } else {
                    showNewStockTakingDialog();
                }
            }
        });
        stocksButton = findViewById(R.id.btnStocks);
        stocksButton.setOnClickListener(new View.OnClickListener() { // go
            // to
            // stocks
            // list
            // activity
            @Override
            public void onClick(View view) {
                // Same pattern as the new stock taking button, using the stocks key. The stocks
                // list opens whether or not a tooltip existed.
                if (stocksTooltip != null) {
                    AppUtils.showStocksTooltip = false;
                    prefsEditor.putBoolean("btnStocks_TooltipView",
                            AppUtils.showStocksTooltip);
                    prefsEditor.apply();
                    if (stocksTooltip != null) {
                        stocksTooltip.hide();
                    }
                }
                Intent intent = new Intent(MainActivity.this,
                        StocksListActivity.class);
                startActivity(intent);
            }
        });
        productsButton = findViewById(R.id.btnProducts);
        productsButton.setOnClickListener(new View.OnClickListener() { // go
            // to
            // products
            // list
            // activity
            @Override
            public void onClick(View view) {
                // Same pattern for the products tooltip, which is the first one in the onResume
                // order. Clearing it here allows the new stock taking tooltip to appear on a later
                // resume.
                if (productsTooltip != null) {
                    AppUtils.showProductsTooltip = false;
                    prefsEditor
                            .putBoolean("btnProducts_TooltipView", AppUtils.showProductsTooltip);
                    prefsEditor.apply();
                    if (productsTooltip != null) {
                        productsTooltip.hide();
                    }
                }
                Intent intent = new Intent(MainActivity.this, ProductsActivity.class);
                startActivity(intent);
            }
        });
        exitButton = findViewById(R.id.btnExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitConfirmation();
            }
        });
        // List preferences are stored as strings, so each one is parsed. The number selects an
        // enum constant by its position, and a missing key gives the first constant. A non-numeric
        // value throws NumberFormatException, and a number past the last constant throws
        // ArrayIndexOutOfBoundsException; either one aborts onCreate.
        AppUtils.scanMethod = AppUtils.ScanMethod.values()[Integer.parseInt(AppUtils.preferences
                .getString("scan_method", "0"))];
        AppUtils.numberLanguage = AppUtils.NumberLanguage.values()[Integer.parseInt(AppUtils.preferences
                .getString("numbers_format", "0"))];
        AppUtils.decimalPlaces = Integer.parseInt(AppUtils.preferences.getString(
                "decimal_places_count", "2"));
        // Zero turns off the limit check in the new stock taking handler. This class reads the
        // value only here, so a change made in settings applies to this screen only when onCreate
        // runs again.
        AppUtils.savedStocksCount = Integer.parseInt(AppUtils.preferences.getString(
                "saved_stocks_count", "0"));
        AppUtils.rescanEnabled = AppUtils.preferences.getBoolean("rescan", true);
        AppUtils.showZeroValue = AppUtils.preferences.getBoolean("show_zero_value", true);
        AppUtils.useBoldFont = AppUtils.preferences
                .getBoolean("use_bold_font_style", false);
        // Tooltip flags default to true, so on first use every guide tooltip is shown. The flags
        // for this screen's three buttons are written false by the click handlers above.
        AppUtils.showProductsTooltip = AppUtils.preferences
                .getBoolean("btnProducts_TooltipView", true);
        AppUtils.showNewStockTakingTooltip = AppUtils.preferences
                .getBoolean("btnNewStockTaking_TooltipView", true);
        AppUtils.showStocksTooltip = AppUtils.preferences.getBoolean(
                "btnStocks_TooltipView", true);
        AppUtils.showGetProductsFromFileTooltip = AppUtils.preferences.getBoolean(
                "btnGetProductsFromFile_TooltipView", true);
        AppUtils.showFabScanTooltip = AppUtils.preferences.getBoolean("fabScan_TooltipView",
                true);
        AppUtils.showStockItemsTooltip = AppUtils.preferences.getBoolean(
                "lvStockItems_TooltipView", true);
        AppUtils.showUnit1QtyTooltip = AppUtils.preferences.getBoolean("etUnit1Qty_TooltipView",
                true);
        AppUtils.showListViewTooltip = AppUtils.preferences.getBoolean("listView_TooltipView",
                true);
        AppUtils.showStocksListTooltip = AppUtils.preferences.getBoolean("lvStocks_TooltipView",
                true);

        // Picks the semibold font file when bold text is enabled and the regular one otherwise.
        // Only the path is stored here.
        AppUtils.fontPath = AppUtils.useBoldFont ? "fonts/seguisb.ttf"
                : "fonts/segoeui.ttf";
        Set<String> confirmationMessages;
        // getStringSet exists from API 11 onward, so older versions use null. Null, like a set
        // that was never saved, turns on all five confirmations.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            confirmationMessages = AppUtils.preferences.getStringSet(
                    "confirmation_messages", null);
        } else {
            confirmationMessages = null;
        }
        if (confirmationMessages == null) {
            AppUtils.confirmMessage0 = true;
            AppUtils.confirmMessage1 = true;
            AppUtils.confirmMessage2 = true;
            AppUtils.confirmMessage3 = true;
            AppUtils.confirmMessage4 = true;
        } else {
            // When a set is saved, all five flags start false and each stored index from 0 to 4
            // turns one on. Other numbers are ignored, and a non-numeric entry throws
            // NumberFormatException. For example, a set holding "1" and "3" turns on only
            // confirmMessage1 and confirmMessage3.
            String[] values = confirmationMessages.toArray(new String[confirmationMessages
                    .size()]);
            AppUtils.confirmMessage0 = AppUtils.confirmMessage1 = AppUtils.confirmMessage2 =
                    AppUtils.confirmMessage3 = AppUtils.confirmMessage4 = false;
            for (String value : values) {
                switch (Integer.valueOf(value)) {
                    case 0:
                        AppUtils.confirmMessage0 = true;
                        break;
                    case 1:
                        AppUtils.confirmMessage1 = true;
                        break;
                    case 2:
                        AppUtils.confirmMessage2 = true;
                        break;
                    case 3:
                        AppUtils.confirmMessage3 = true;
                        break;
                    case 4:
                        AppUtils.confirmMessage4 = true;
                        break;
                    default:
                        break;
                }
            }
        }
        // appFolderPath is read after createAppFolder was called earlier in this method.
        File myAppFolder = new File(AppUtils.appFolderPath);
        // Each broadcast has its own try block, so a failure in the first is logged and does not
        // stop the second broadcast or the folder scan below. Both broadcasts point at the
        // external storage root as a file URI.
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                    + Environment.getExternalStorageDirectory()));
            sendBroadcast(intent);

        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .parse("file://" + Environment.getExternalStorageDirectory()));
            sendBroadcast(intent);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        // Only the app folder is passed to the scanner, and the completion callback is empty, so
        // nothing waits for the scan to finish.
        MediaScannerConnection.scanFile(this,
                new String[]{myAppFolder.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        // Runs last, after the folder was created and the broadcasts and scan above were started.
        checkPermissions();// check for required permissions for Android 6 and
        // above
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help sets every tooltip flag back to true, both in memory and in the saved preferences,
        // so onResume and any other reader of these flags start the tooltip sequence again. One
        // extra key, the barcode one, is written here but not read by this class.
        int id = item.getItemId();
        if (id == R.id.action_help) {
            AppUtils.showProductsTooltip = true;
            AppUtils.showNewStockTakingTooltip = true;
            AppUtils.showStocksTooltip = true;
            AppUtils.showGetProductsFromFileTooltip = true;
            AppUtils.showFabScanTooltip = true;
            AppUtils.showStockItemsTooltip = true;
            AppUtils.showUnit1QtyTooltip = true;
            AppUtils.showListViewTooltip = true;
            AppUtils.showStocksListTooltip = true;
            prefsEditor.putBoolean("btnProducts_TooltipView", true);
            prefsEditor.putBoolean("btnNewStockTaking_TooltipView", true);
            prefsEditor.putBoolean("btnStocks_TooltipView", true);
            prefsEditor.putBoolean("btnGetProductsFromFile_TooltipView", true);
            prefsEditor.putBoolean("fabScan_TooltipView", true);
            prefsEditor.putBoolean("etBarcode_TooltipView", true);
            prefsEditor.putBoolean("lvStockItems_TooltipView", true);
            prefsEditor.putBoolean("etUnit1Qty_TooltipView", true);
            prefsEditor.putBoolean("listView_TooltipView", true);
            prefsEditor.putBoolean("lvStocks_TooltipView", true);
            prefsEditor.apply();
            // Clearing the other two tooltip objects lets onResume rebuild them later in order.
            // The products tooltip is built and shown at once instead of waiting for the next
            // resume, with opaque green text (ARGB 0xFF00FF00).
            newStockTakingTooltip = null;
            stocksTooltip = null;
            productsTooltip = Tooltip.make(this,
                    new Tooltip.Builder(1).anchor(productsButton,
                            Tooltip.Gravity.BOTTOM)
                            .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false),
                                    AppUtils.tooltipCloseTimeout)
                            .activateDelay(AppUtils.tooltipActivateDelay).showDelay(AppUtils.tooltipShowDelay)
                            .text(getResources().getString(R.string.btn_products_tooltip)).withArrow(true)
                            .withOverlay(true).fitToScreen(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle).build());
            productsTooltip.setTextColor(0xFF00FF00);
            productsTooltip.show();
            return true;
        } else if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(MainActivity.this,
                    SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        } else if (id == R.id.action_about) {
            Intent helpIntent = new Intent(MainActivity.this,
                    AboutActivity.class);
            startActivity(helpIntent);
            return true;
        }
        // Any item not handled above is passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // tooltips are shown one at a time: products, then new stock taking, then stocks
        if (productsTooltip == null && AppUtils.showProductsTooltip) {
            productsTooltip = Tooltip.make(this,
                    new Tooltip.Builder(1).anchor(productsButton,
                            Tooltip.Gravity.BOTTOM)
                            .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false),
                                    AppUtils.tooltipCloseTimeout)
                            .activateDelay(AppUtils.tooltipActivateDelay).showDelay(AppUtils.tooltipShowDelay)
                            .text(getResources().getString(R.string.btn_products_tooltip))
                            .withArrow(true).withOverlay(true).fitToScreen(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle).build());
            productsTooltip.show();
        }
        // This tooltip needs the products flag to be false, so it appears only on a resume after
        // the products button was clicked. For example, after opening the products screen and
        // coming back, it is built here.
        if (newStockTakingTooltip == null && !AppUtils.showProductsTooltip && AppUtils.showNewStockTakingTooltip) {
            newStockTakingTooltip = Tooltip.make(this,
                    new Tooltip.Builder(2).anchor(newStockTakingButton,
                            Tooltip.Gravity.BOTTOM)
                            .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false),
                                    AppUtils.tooltipCloseTimeout)
                            .activateDelay(AppUtils.tooltipActivateDelay)
                            .showDelay(AppUtils.tooltipShowDelay)
                            .text(getResources().getString(R.string.btn_new_stoc_ktaking_tooltip)).withArrow(true)
                            .withOverlay(true).fitToScreen(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle).build());
            newStockTakingTooltip.show();
        }
        // The stocks tooltip comes last and needs both earlier flags to be false. Once all three
        // flags are false, onResume builds no tooltip.
        if (stocksTooltip == null && !AppUtils.showProductsTooltip && !AppUtils.showNewStockTakingTooltip &&
                AppUtils.showStocksTooltip) {
            stocksTooltip = Tooltip.make(this,
                    new Tooltip.Builder(3).anchor(stocksButton,
                            Tooltip.Gravity.BOTTOM)
                            .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false),
                                    AppUtils.tooltipCloseTimeout)
                            .activateDelay(AppUtils.tooltipActivateDelay).showDelay(AppUtils.tooltipShowDelay)
                            .text(getResources().getString(R.string.btn_stocks_tooltip)).withArrow(true)
                            .withOverlay(true).fitToScreen(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle).build());
            stocksTooltip.show();
        }
    }
}
