package com.soltenix.ameenstock_taking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.soltenix.ameenstock_taking.activities.MainActivity;
import com.soltenix.ameenstock_taking.activities.StockTakingActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockItem;
import com.soltenix.ameenstock_taking.model.StockTakingRecord;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays the Robolectric host out as a device is (mounted storage with room, granted permissions,
 * one storage root for every test), starts the app, and drives its screens.
 */
public final class TestHost {

    static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    /** Lays out the host and starts the app's home screen, which loads the settings. */
    public static MainActivity start() {
        deleteContents(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // as on a device, the app's data directory is data/<package> under Environment's data directory
        File appData = new File(Environment.getDataDirectory(), "data/" + app.getPackageName());
        try {
            appData.getParentFile().mkdirs();
            Files.deleteIfExists(appData.toPath());
            Files.createSymbolicLink(appData.toPath(), app.getDataDir().toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // the host plays no sound: every clip is taken as 200 ms long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files) {
                deleteContents(f);
                f.delete();
            }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen that the activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the latest dialog. */
    public static void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void type(TextView view, String text) {
        view.setText(text);
        idle();
    }

    /** The texts of every shown TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown())
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Starts a stock-taking from the home screen's New stock-taking dialog. */
    public static StockTakingActivity newStockTaking(MainActivity main, String title) {
        click(main.findViewById(R.id.btnNewStockTaking));
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.etTitle), title);
        click(dialog.findViewById(R.id.btnOk));
        return next(main);
    }

    /** Types a barcode into the stock-taking screen and presses Enter. */
    public static void scan(StockTakingActivity screen, String barcode) {
        EditText barcodeInput = screen.findViewById(R.id.etBarcode);
        barcodeInput.setText(barcode);
        barcodeInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        barcodeInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** Lays the screen out again, so that lists show their current rows. */
    public static void layout(Activity activity) {
        idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /** Long-presses a list row and picks an entry of the context menu, as Android calls the screen. */
    public static void longPress(Activity activity, View list, int position, int menuItem) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
        activity.onContextItemSelected(menu.getItem(menuItem));
        idle();
    }

    /** The stock item of a product in the (first) stock-taking. */
    public static StockItem item(String productGuid) {
        Application app = RuntimeEnvironment.getApplication();
        return StockItem.findByStockTakingAndProduct(app, StockTakingRecord.getAll(app).get(0).id, productGuid);
    }

    /** Saves a product as an import would. */
    public static Product product(String guid, String groupGuid, String name, String barcode, String barcode2,
                                  String barcode3, String unit1, String unit2, String unit3,
                                  double unit2Factor, double unit3Factor) {
        Product p = new Product(guid, groupGuid, "C-" + guid, name, "", 1, barcode, barcode2, barcode3,
                unit1, unit2, unit3, unit2Factor, unit3Factor, false);
        Product.insert(RuntimeEnvironment.getApplication(), p);
        return p;
    }
}
