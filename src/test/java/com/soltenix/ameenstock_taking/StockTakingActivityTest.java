/*
 * Tests the stock-taking screen's scan flows under Robolectric. A barcode typed into the barcode
 * field followed by Enter leads, depending on AppUtils.scanMethod, to the scans log activity
 * (WINDOW), a quantity dialog (DIALOG) or an immediate count of one (NONE). Each test starts the
 * app and saves P1 "Pens" with one barcode per unit and factors of 12 and 144 to the first unit,
 * then opens a new stock-taking with the method it needs. Results are read back through
 * TestHost.item, which looks in the first stock-taking record, and through Product.searchByBarcode
 * for products created from unknown barcodes. Toasts, dialogs and started intents are read from
 * Robolectric shadows after idle() has run pending main-looper work.
 */
package com.soltenix.ameenstock_taking;

import static com.soltenix.ameenstock_taking.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltenix.ameenstock_taking.activities.MainActivity;
import com.soltenix.ameenstock_taking.activities.StockItemScansLogActivity;
import com.soltenix.ameenstock_taking.activities.StockTakingActivity;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.common.StockAction;
import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class StockTakingActivityTest {

    /**
     * The application that the model calls take, so counts read through it see what the screens
     * stored.
     */
    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;
    StockTakingActivity screen;

    @Before
    public void setUp() {
        main = start();
        // Barcodes 111, 112 and 113 belong to Piece, Box and Carton; a Box is 12 pieces and a
        // Carton 144 pieces.
        product("P1", "G1", "Pens", "111", "112", "113", "Piece", "Box", "Carton", 12, 144);
    }

    @Test
    public void typedScanWithDetailedWindowOpensTheScansLogInAddMode() {
        // 112 is P1's second barcode, so the scans log intent carries unit 2 as barcodeScanedUnit
        // and the whole product as a serializable extra.
        AppUtils.scanMethod = AppUtils.ScanMethod.WINDOW;
        screen = newStockTaking(main, "Store");
        scan(screen, "112");
        // The scans log is started for a result, with the command extra holding StockAction.Add as
        // text.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(StockItemScansLogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(StockAction.Add.toString(), intent.getStringExtra("command"));
        assertEquals(2, intent.getIntExtra("barcodeScanedUnit", 0));
        assertEquals("Pens", ((Product) intent.getSerializableExtra("selectedProduct")).name);
    }

    /** Scans a typed barcode with the detailed window in a new stock-taking and opens the scans log it starts. */
    StockItemScansLogActivity openScansLog(String barcode) {
        // The method is set before scanning so that the scan starts the scans log, which next()
        // then builds from the started intent.
        AppUtils.scanMethod = AppUtils.ScanMethod.WINDOW;
        screen = newStockTaking(main, "Store");
        scan(screen, barcode);
        return next(screen);
    }

    /**
     * Throws if the id is missing from the activity or does not name a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scansLogAddsUpUnitsByTheirFactorsAndStoresTheScan() {
        StockItemScansLogActivity log = openScansLog("111");
        assertEquals("Piece", text(log, R.id.tvUnit1Name));
        assertEquals("Carton", text(log, R.id.tvUnit3Name));
        type(log.findViewById(R.id.etUnit1Qty), "4");
        type(log.findViewById(R.id.etUnit2Qty), "2");
        type(log.findViewById(R.id.etUnit3Qty), "1");
        // 4 + 2 x 12 + 1 x 144 pieces = 172, that is 14.33 boxes or 1.19 cartons
        assertEquals("2.00", text(log, R.id.tvQty2Sum));
        assertEquals("172.00", text(log, R.id.tvQty1Total));
        assertEquals("14.33", text(log, R.id.tvQty2Total));
        assertEquals("1.19", text(log, R.id.tvQty3Total));
        // In Add mode, OK finishes with no confirmation and stores exactly one scan log holding
        // the typed quantities.
        click(log.findViewById(R.id.btnOK));
        assertTrue(log.isFinishing());
        StockItem item = item("P1");
        assertEquals(1, item.countScanLogs(context));
        assertEquals(2, item.unit2QuantitySum, 0);
        assertEquals(172, item.totalByUnit1, 0.001);

        // a second scan adds to the same item
        scan(screen, "113");
        // The second log counts on top of what is stored: one carton already saved plus one typed
        // shows 2.00. After OK the item has two logs and 172 + 144 = 316 pieces.
        log = next(screen);
        type(log.findViewById(R.id.etUnit3Qty), "1");
        assertEquals("2.00", text(log, R.id.tvQty3Sum));
        click(log.findViewById(R.id.btnOK));
        item = item("P1");
        assertEquals(2, item.countScanLogs(context));
        assertEquals(2, item.unit3QuantitySum, 0);
        assertEquals(316, item.totalByUnit1, 0.001);
    }

    @Test
    public void scansLogOfAnUnknownBarcodeNeedsANameAndAQuantity() {
        // 999 matches no product, so the log is titled with the barcode itself.
        StockItemScansLogActivity log = openScansLog("999");
        assertEquals("999", log.getTitle());
        type(log.findViewById(R.id.etUnit1Qty), "3");
        // The name is checked before the quantity: 3 pieces with no name gives the name toast, and
        // a name with an empty quantity gives the quantity toast and keeps the log open.
        click(log.findViewById(R.id.btnOK));
        assertEquals("Type the product name", ShadowToast.getTextOfLatestToast());
        type(log.findViewById(R.id.etNewProductName), "Glue");
        type(log.findViewById(R.id.etUnit1Qty), "");
        click(log.findViewById(R.id.btnOK));
        assertEquals("Set the quantity", ShadowToast.getTextOfLatestToast());
        assertFalse(log.isFinishing());
        type(log.findViewById(R.id.etUnit1Qty), "3");
        click(log.findViewById(R.id.btnOK));
        assertTrue(log.isFinishing());
        // The product is saved under barcode 999 with isNew set, and its stock item holds the 3
        // pieces.
        Product glue = Product.searchByBarcode(context, "999").get(0);
        assertEquals("Glue", glue.name);
        assertTrue(glue.isNew);
        assertEquals(3, item(glue.guid).unit1QuantitySum, 0);
    }

    @Test
    public void quantityDialogCountsTheChosenUnitAndTheListShowsTheTotals() {
        // In the quantity dialog, the Box unit is preselected because 112 is the Box barcode.
        AppUtils.scanMethod = AppUtils.ScanMethod.DIALOG;
        screen = newStockTaking(main, "Store");
        scan(screen, "112");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pens", ((TextView) dialog.findViewById(R.id.tvProductName)).getText().toString());
        Spinner units = dialog.findViewById(R.id.spUnitName);
        assertEquals("Box", units.getSelectedItem());
        // Three adds and one remove leave 2.0, counted as 2 boxes, which is 24 pieces.
        click(dialog.findViewById(R.id.ibAdd));
        click(dialog.findViewById(R.id.ibAdd));
        click(dialog.findViewById(R.id.ibAdd));
        click(dialog.findViewById(R.id.ibRemove));
        assertEquals("2.0", ((EditText) dialog.findViewById(R.id.etQuantity)).getText().toString());
        click(dialog.findViewById(R.id.btnOk));
        assertFalse(dialog.isShowing());
        StockItem item = item("P1");
        assertEquals(2, item.unit2QuantitySum, 0);
        assertEquals(24, item.totalByUnit1, 0.001);
        // After layout the row shows the name, the unit, the sum 2.00, the total of 24.00 pieces
        // and 24 / 144 = 0.17 cartons.
        layout(screen);
        assertTrue(texts(screen.findViewById(R.id.lvStockItems)).containsAll(java.util.Arrays.asList("Pens", "Box", "2.00", "24.00", "0.17")));

        // an unknown barcode takes a typed name, which becomes a new product
        scan(screen, "555");
        dialog = ShadowDialog.getLatestDialog();
        // For an unknown barcode the unit spinner is hidden and the quantity counts in unit 1.
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.spUnitName).getVisibility());
        type(dialog.findViewById(R.id.etNewProductName), "Tape");
        type(dialog.findViewById(R.id.etQuantity), "5");
        click(dialog.findViewById(R.id.btnOk));
        Product tape = Product.searchByBarcode(context, "555").get(0);
        assertEquals("Tape", tape.name);
        assertEquals(5, item(tape.guid).unit1QuantitySum, 0);

        // or a product picked from the names offered
        scan(screen, "556");
        dialog = ShadowDialog.getLatestDialog();
        AutoCompleteTextView name = dialog.findViewById(R.id.etNewProductName);
        // A ListView carrying the name field's adapter stands in for the dropdown, so that the
        // item-click listener can be called directly; position 0 of the offered names holds Pens.
        ListView offered = new ListView(screen);
        offered.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(offered, null, 0, 0);
        assertEquals("Pens", ((TextView) dialog.findViewById(R.id.tvProductName)).getText().toString());
        type(dialog.findViewById(R.id.etQuantity), "3");
        click(dialog.findViewById(R.id.btnOk));
        // The 3 pieces go to P1, and barcode 556 is saved to no product.
        assertEquals(3, item("P1").unit1QuantitySum, 0);
        assertTrue(Product.searchByBarcode(context, "556").isEmpty());

        // a pick that is cancelled is forgotten: the next unknown barcode takes its typed name
        scan(screen, "557");
        dialog = ShadowDialog.getLatestDialog();
        name = dialog.findViewById(R.id.etNewProductName);
        // The pick reuses the same offered list. After Cancel, 558 with a typed name creates Glue
        // rather than counting Pens, so P1 stays at 3.
        name.getOnItemClickListener().onItemClick(offered, null, 0, 0);
        click(dialog.findViewById(R.id.btnCancel));
        scan(screen, "558");
        dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.etNewProductName), "Glue");
        type(dialog.findViewById(R.id.etQuantity), "1");
        click(dialog.findViewById(R.id.btnOk));
        assertEquals("Glue", Product.searchByBarcode(context, "558").get(0).name);
        assertEquals(3, item("P1").unit1QuantitySum, 0);
    }

    @Test
    public void quantityDialogTellsUnitsByNameAndEachDialogOffersEveryProduct() {
        AppUtils.scanMethod = AppUtils.ScanMethod.DIALOG;
        // T1 names only a first unit although it has a second barcode, 661; K1 has no second unit
        // name and a third unit, Crate, of 24 cups.
        product("T1", "G1", "Tissue", "660", "661", "", "Box", "", "", 0, 0);
        product("K1", "G1", "Cups", "770", "771", "772", "Cup", "", "Crate", 0, 24);
        screen = newStockTaking(main, "Store");
        // a second barcode whose unit has no name of its own picks the first unit
        scan(screen, "661");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Box", ((Spinner) dialog.findViewById(R.id.spUnitName)).getSelectedItem());
        // The one counted through this dialog goes to Tissue's unit 1.
        click(dialog.findViewById(R.id.ibAdd));
        click(dialog.findViewById(R.id.btnOk));
        assertEquals(1, item("T1").unit1QuantitySum, 0);
        // with no second unit name, the third unit stands second in the spinner and counts as unit 3
        scan(screen, "772");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Crate", ((Spinner) dialog.findViewById(R.id.spUnitName)).getSelectedItem());
        // Crate is the second entry in the spinner, yet its count lands in unit 3 and leaves unit
        // 2 at 0.
        click(dialog.findViewById(R.id.ibAdd));
        click(dialog.findViewById(R.id.btnOk));
        assertEquals(1, item("K1").unit3QuantitySum, 0);
        assertEquals(0, item("K1").unit2QuantitySum, 0);

        // what one dialog's name field matched does not narrow the next dialog's suggestions
        for (String[] typed : new String[][] {{"556", "Ti", "Tissue"}, {"557", "Pe", "Pens"}}) {
            // Each dialog's name field filters on its own: "Ti" leaves only Tissue, and in the
            // next dialog "Pe" leaves only Pens, which fails if the first filter is carried over.
            scan(screen, typed[0]);
            dialog = ShadowDialog.getLatestDialog();
            AutoCompleteTextView name = dialog.findViewById(R.id.etNewProductName);
            type(name, typed[1]);
            assertEquals(1, name.getAdapter().getCount());
            assertEquals(typed[2], ((Product) name.getAdapter().getItem(0)).name);
            click(dialog.findViewById(R.id.btnCancel));
        }
    }

    @Test
    public void scanMethodNoneCountsOneAtOnceOrAfterANameForAnUnknownBarcode() {
        AppUtils.scanMethod = AppUtils.ScanMethod.NONE;
        screen = newStockTaking(main, "Store");
        // With NONE, each scan of 113 counts one carton and stores one log, so two scans give a
        // sum of 2 and two logs.
        scan(screen, "113");
        scan(screen, "113");
        assertEquals(2, item("P1").unit3QuantitySum, 0);
        assertEquals(2, item("P1").countScanLogs(context));

        // An unknown barcode still opens a dialog for a name: OK with no name toasts and keeps the
        // dialog open, and once a name is typed the new product gets one piece.
        scan(screen, "777");
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.btnOk));
        assertEquals("Type the product name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        type(dialog.findViewById(R.id.etNewProductName), "Clip");
        click(dialog.findViewById(R.id.btnOk));
        Product clip = Product.searchByBarcode(context, "777").get(0);
        assertEquals(1, item(clip.guid).unit1QuantitySum, 0);
    }

    @Test
    public void aBarcodeSharedByProductsAsksWhichOne() {
        AppUtils.scanMethod = AppUtils.ScanMethod.NONE;
        // P2 shares barcode 111 with P1, so the scan opens a chooser listing both, with Pencils at
        // index 1.
        product("P2", "G1", "Pencils", "111", "", "", "Piece", "", "", 0, 0);
        screen = newStockTaking(main, "Store");
        scan(screen, "111");
        AlertDialog choose = alert();
        assertEquals(2, choose.getListView().getCount());
        assertEquals("Pencils", choose.getListView().getItemAtPosition(1));
        // Checking index 1 and pressing the positive button counts the piece to P2 and creates no
        // stock item for P1.
        choose.getListView().setItemChecked(1, true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, item("P2").unit1QuantitySum, 0);
        assertNull(item("P1"));
    }

    @Test
    public void scanButtonTakesTheScannerResultAndScansAgain() {
        AppUtils.scanMethod = AppUtils.ScanMethod.NONE;
        // With rescanEnabled, the screen starts the scanner again after each result; the fab
        // starts it with the ZXing scan action.
        AppUtils.rescanEnabled = true;
        screen = newStockTaking(main, "Store");
        click(screen.findViewById(R.id.fab));
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // receiveResult hands back SCAN_RESULT 111 as the scanner app would, and idle() lets the
        // count run.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "111"));
        idle();
        assertEquals(1, item("P1").unit1QuantitySum, 0);
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        AppUtils.rescanEnabled = false;
        while (shadowOf(screen).getNextStartedActivityForResult() != null) ;
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "111"));
        idle();
        assertEquals(2, item("P1").unit1QuantitySum, 0);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void withoutAScannerAppTheScanButtonOffersADownload() {
        // checkActivities(true) makes starting an activity fail when nothing resolves the intent,
        // so the fab falls back to offering a scanner download.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen = newStockTaking(main, "Store");
        click(screen.findViewById(R.id.fab));
        assertEquals("Download a scanner code activity?", shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void scansLogAsksBeforeCancellingTypedQuantities() {
        StockItemScansLogActivity log = openScansLog("111");
        EditText quantity = log.findViewById(R.id.etUnit1Qty);
        // A key press of 5 changes the quantity, so Cancel asks before discarding; Yes finishes
        // the log and leaves no stock item for P1.
        quantity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        click(log.findViewById(R.id.btnCancel));
        assertEquals("Discard your changes?", shadowOf(alert()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(log.isFinishing());
        assertNull(item("P1"));
    }
}
