/*
 * Runs one stock-taking session screen: barcodes typed into the barcode field (ending with Enter)
 * or returned by an external scanner activity are matched to stored products, then routed by the
 * global AppUtils.scanMethod to a detailed scan-log activity, a quantity dialog, or a direct
 * one-unit record. recordScan is where every dialog path ends: it finds or creates the session's
 * StockItem, saves a StockItemScanLog with the quantity in the column of the scanned unit,
 * recalculates totals and rebuilds the list. The dialogs share activity fields (productNameLabel,
 * unitSpinner, productNameInput, quantityInput, selectedProduct) that createQuantityDialog rebinds
 * for each new dialog, so only the latest dialog's views are reachable. scanPending records
 * whether the current barcode came from the scanner, so refocusBarcodeInput can relaunch it when
 * rescanning is on. The grouped list animates header expand and collapse and offers delete through
 * a long-press context menu.
 */
package com.soltenix.ameenstock_taking.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.adapter.ProductNameAdapter;
import com.soltenix.ameenstock_taking.adapter.StockItemAdapter;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.common.StockAction;
import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockItem;
import com.soltenix.ameenstock_taking.model.StockItemScanLog;
import com.soltenix.ameenstock_taking.model.StockTakingRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.WeakHashMap;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import it.sephiroth.android.library.tooltip.Tooltip;

public class StockTakingActivity extends AppCompatActivity {
    TextView settingsLabel;
    TextView productNameLabel;
    StockTakingRecord stockTaking;
    ArrayList<StockItem> stockItems;
    ArrayList<Product> products;
    EditText quantityInput;
    EditText barcodeInput;
    AutoCompleteTextView productNameInput;
    Spinner unitSpinner;
    Button okButton;
    Button cancelButton;
    Button backButton;
    FloatingActionButton scanFab;
    ImageButton removeButton;
    ImageButton addButton;
    ExpandableStickyListHeadersListView stockItemsList;
    StockItemAdapter stockItemAdapter;
    /**
     * True while the current barcode came from the scanner: set in launchScanner and when request
     * code 0 returns RESULT_OK, cleared by Enter in the barcode field and by results with an
     * unhandled request code.
     */
    private boolean scanPending;
    /**
     * Full height of each list header, recorded the first time it is animated; weak keys let
     * recycled header views drop out without manual cleanup.
     */
    WeakHashMap<View, Integer> headerHeights = new WeakHashMap<>();
    /**
     * List position of the row whose context menu was opened last; -1 until onCreateContextMenu
     * sets it, read by onContextItemSelected.
     */
    int contextMenuPosition = -1;
    /**
     * Product picked from the autocomplete in the open dialog; OK and Cancel both reset it to
     * null, so the next dialog starts without a leftover choice.
     */
    Product selectedProduct=null;
    Tooltip.TooltipView stockItemsTooltip;
    Tooltip.TooltipView scanTooltip;
    /**
     * Builds and shows a yes/no dialog and returns it already showing; "yes" fires a VIEW intent
     * for a store search, and if no activity can handle it the error is only logged.
     */
    private static AlertDialog showInstallScannerDialog(final Activity activity,
                                                    CharSequence title,
                                                    CharSequence message,
                                                    CharSequence yesButton,
                                                    CharSequence noButton) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    AppUtils.logException(anfe);
                }
            }
        });
        downloadDialog.setNegativeButton(noButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return downloadDialog.show();
    }

    /**
     * Quantity dialog for DIALOG mode. Passing 0 as the quantity makes OK read the typed amount
     * from quantityInput instead of recording a fixed one.
     */
    private void showQuantityDialog(final String barcode,  final Product product, final ArrayList<Product> products) {
        Resources res = getResources();
        // Must run before bindProductUnits, because it assigns the label, spinner and name-entry
        // fields that bindProductUnits fills.
        final Dialog dialog = createQuantityDialog(R.layout.set_quantity_dialog, products, barcode, 0, product);
        // Stored in a field because the OK handler built in createQuantityDialog reads
        // quantityInput when it is clicked.
        quantityInput = dialog.findViewById(R.id.etQuantity);
        removeButton = dialog.findViewById(R.id.ibRemove);
        addButton = dialog.findViewById(R.id.ibAdd);
        dialog.setTitle(res.getString(R.string.set_quantity));
        dialog.show();
        bindProductUnits(barcode,product);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Empty or non-numeric text parses to 0, so the first press gives "1.0";
                // String.valueOf on a double always writes a decimal part.
                quantityInput.setText(String.valueOf(parseQuantity(quantityInput) + 1));
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                double current = parseQuantity(quantityInput);
                // Decreases only while the value is above 1, e.g. 3.0 becomes 2.0 but 1.0 stays,
                // so the button alone never takes the quantity to 0.
                if (current > 1) {
                    quantityInput.setText(String.valueOf(current - 1));
                }
            }
        });
        // Delayed 50 ms so the keyboard request comes after the dialog window has been shown and
        // can take input.
        quantityInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) StockTakingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(quantityInput, 0);
            }
        }, 50);
    }

    /**
     * p is the list position saved when the context menu opened; deletion happens only after the
     * user confirms.
     */
    private void confirmDeleteItem(final int p) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getResources().getString(R.string.confirmation));
        builder1.setMessage(getResources().getString(R.string.delete_confirmation));
        builder1.setPositiveButton(
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The adapter was built over stockItems in reloadStockItems, so the same
                        // index names the same row in both; the record is deleted from storage
                        // first, then from the in-memory list.
                        stockItemAdapter.getStockItem(p).delete(StockTakingActivity.this);
                        stockItems.remove(p);
                        stockItemAdapter.notifyDataSetChanged();
                    }
                });
        builder1.setNegativeButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert11 = builder1.create();
        // The soft-input mode is set on the window before show() so the keyboard state applies
        // when the dialog first appears.
        alert11.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert11.show();
    }

    /**
     * Fills the dialog's name label and unit spinner. An unknown product shows the raw barcode and
     * the name entry, with no spinner. For a known product the spinner preselects the unit of the
     * scanned barcode: unit 3 for barcode3, unit 2 for barcode2, otherwise unit 1.
     */
    private void bindProductUnits(String barcode, Product product) {
        int unitSelectedIndex=0;
        if(product == null) {
            productNameLabel.setText(barcode);
            productNameInput.setVisibility(View.VISIBLE);
            unitSpinner.setVisibility(View.GONE);
        }else {
            productNameLabel.setText(product.getDisplayName());
            productNameInput.setVisibility(View.GONE);
            if  (barcode.equals(product.barcode3))
                unitSelectedIndex=2;
            else if  (barcode.equals(product.barcode2))
                unitSelectedIndex=1;
            else
                unitSelectedIndex=0;
            ArrayList<String> units = new ArrayList<String>();
            // Units with empty names are left out, so spinner positions need not match unit
            // numbers: with unity "" and unit2 "box" the spinner holds only ["box"].
            if(product.unity.length()>0)
                units.add(product.unity);
            if(product.unit2.length()>0)
                units.add(product.unit2);
            if(product.unit3.length()>0)
                units.add(product.unit3);
            // A product with no named unit shows no spinner; the OK handler then keeps the scanned
            // barcode unchanged.
            if(units.size()==0){
                unitSpinner.setVisibility(View.GONE);
                return ;
            }
            unitSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> cs_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, units);
            cs_adapter.setDropDownViewResource(android.R.layout.select_dialog_item);
            unitSpinner.setAdapter(cs_adapter);
            // The spinner lists only the named units, so the barcode's unit is found there by its
            // name. A unit with no name of its own falls back to the first unit.
            int unitPosition = units.indexOf(unitSelectedIndex == 2 ? product.unit3 : unitSelectedIndex == 1 ? product.unit2 : product.unity);
            if(unitPosition < 0)
                unitSpinner.setSelection(0);
            else
                unitSpinner.setSelection(unitPosition);
        }
    }

    /**
     * Path for the NONE scan method. An unknown barcode opens the name dialog with quantity 1, so
     * OK records exactly one unit; a known product is recorded as one unit straight away with no
     * dialog.
     */
    private void showProductNameDialog(String barcode, Product product, ArrayList<Product> mProducts) {
        if(product==null ){
            final Dialog dialog = createQuantityDialog(R.layout.set_product_name_dialog, mProducts, barcode, 1, product);
            dialog.setTitle(getResources().getString(R.string.set_product_name));
            dialog.show();
            bindProductUnits(barcode, product);
        }
        else {
            recordScan(product, barcode, 1);
            refocusBarcodeInput();
        }
    }

    /**
     * Path for the WINDOW scan method: works out the scanned unit (1, 2 or 3) and the existing
     * StockItem, then hands both to StockItemScansLogActivity in Add mode.
     */
    private void openScanLog(String barcode, Product product) {
        int barcodeScannedUnit;
        StockItem stockItem;
        if(product != null){
            if(product.barcode2 != null && barcode.equals(product.barcode2))
                barcodeScannedUnit = 2;
            else if(product.barcode3 != null && barcode.equals(product.barcode3))
                barcodeScannedUnit = 3;
            else
                barcodeScannedUnit = 1;
            // May be null when the product has not been counted in this session yet; the extra
            // then carries null and scansCount is not sent.
            stockItem = StockItem.findByStockTakingAndProduct(this, stockTaking.id, product.guid);
        }else {
            stockItem = StockItem.findByStockTakingAndBarcode(this, stockTaking.id, barcode);
            barcodeScannedUnit = 1;
            // Audible signal that the barcode matched no product.
            AppUtils.playBeep(this, 1);
        }
        Intent intent = new Intent(this, StockItemScansLogActivity.class);
        if(product != null)
            intent.putExtra("selectedProduct",product);
        intent.putExtra("stockTakingID", stockTaking.id);
        intent.putExtra("stockItem", stockItem);
        intent.putExtra("scannedBarcode", barcode);
        intent.putExtra("command", StockAction.Add.toString());
        intent.putExtra("barcodeScanedUnit", barcodeScannedUnit);
        if(stockItem != null)
            intent.putExtra("scansCount", stockItem.countScanLogs(this));
        // Request code 1 marks the scan-log window; when it returns, onActivityResult refocuses
        // input whatever the result code.
        startActivityForResult(intent, 1);
    }

    /**
     * Returns 0 for empty or unparseable text after logging the error, e.g. "" gives 0 and "2.5"
     * gives 2.5.
     */
    double parseQuantity(EditText etQuantity) {
        double defaultValue = 0;
        try{
            defaultValue = Double.parseDouble(etQuantity.getText().toString());
        }
        catch (Exception e){
            AppUtils.logException(e);
        }
        return defaultValue;
    }

    /**
     * Puts the whole quantity in one unit column chosen by which of the product's barcodes
     * matched; any other barcode counts as unit 1. E.g. barcode2 "B2" scanned with quantity 3
     * gives quantities (0, 3, 0). Returns the new StockItem id, or -1 when the item already
     * existed.
     */
    int recordScan(Product product, String barcode, double quantity) {
        int mStockItemID = -1;
        double quantityUnit1 = 0, quantityUnit2 = 0, quantityUnit3 = 0;
        StockItem stockItem;
        if(product == null) {
            stockItem = StockItem.findByStockTakingAndBarcode(this, stockTaking.id, barcode);
            quantityUnit1 = quantity;
        }else{
            stockItem = StockItem.findByStockTakingAndProduct(this, stockTaking.id, product.guid);
            if(barcode.equals(product.barcode2))
                quantityUnit2 = quantity;
            else if(barcode.equals(product.barcode3))
                quantityUnit3 = quantity;
            else
                quantityUnit1 = quantity;
        }

        // First scan of this product in the session: the item is created with all totals at zero
        // and inserted, and its id is stored back so the scan log below can refer to it.
        if(stockItem == null) {
            stockItem = new StockItem(
                stockTaking.id,
                product.guid,
                product.groupGuid,
                barcode,
                0,
                0,
                0,
                0,
                0,
                0);
                mStockItemID = stockItem.insert(this);
                stockItem.id = mStockItemID;
        }
        // A zero quantity, such as an empty quantity field, still creates the item but saves no
        // scan log and leaves totals as they were.
        if((quantityUnit1+quantityUnit2+quantityUnit3)>0) {
            StockItemScanLog scanLog = new StockItemScanLog(stockItem.id,
                    new Date(),
                    quantityUnit1,
                    quantityUnit2,
                    quantityUnit3
            );
            scanLog.save(this);
            stockItem.recalculateTotals(this);
        }
        // Rebuilds the adapter from storage so the list shows the recalculated totals.
        reloadStockItems();
        return mStockItemID;
    }

    /**
     * Builds the shared quantity or name dialog and wires its buttons. quantity works as a mode
     * flag: 1 records exactly one unit, any other value reads quantityInput. The dialog's views
     * are written into activity fields, replacing those of any earlier dialog.
     */
    Dialog createQuantityDialog(int layout, ArrayList<Product> mProducts, final String barcode, final double quantity, final Product product) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(layout);
        productNameLabel = dialog.findViewById(R.id.tvProductName);
        unitSpinner = dialog.findViewById(R.id.spUnitName);
        productNameInput = dialog.findViewById(R.id.etNewProductName);
        okButton = dialog.findViewById(R.id.btnOk);
        cancelButton = dialog.findViewById(R.id.btnCancel);

        // Its filter rewrites the list it is given, so each dialog gets its own copy.
        ProductNameAdapter adapter = new ProductNameAdapter(this,new ArrayList<Product>(mProducts));
        productNameInput.setAdapter(adapter);
        productNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Choosing a suggestion swaps the label and unit spinner to that product and remembers it,
        // so OK records against it instead of creating a new product.
        productNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                    bindProductUnits(barcode, (Product) parent.getItemAtPosition(pos));
                    selectedProduct = (Product) parent.getItemAtPosition(pos);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                refocusBarcodeInput();
                selectedProduct=null;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                double qty;
                // Exact comparison is enough because callers pass only the literals 0 or 1.
                if (quantity == 1)
                    qty = 1;
                else
                    qty = parseQuantity(quantityInput);
                // With nothing picked from the suggestions, the product found by the scan is used.
                if(selectedProduct==null)
                    selectedProduct = product;
                // No product was scanned or picked, so a new one must be created from the typed
                // name; a blank name shows a message and returns, leaving the dialog open.
                if(product == null && selectedProduct==null){
                    if(productNameInput.getText().toString().trim().length() == 0){
                        productNameInput.setFocusable(true);
                        Toast.makeText(StockTakingActivity.this, getString(R.string.set_product_name), Toast.LENGTH_LONG).show();
                        productNameInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(productNameInput, InputMethodManager.SHOW_IMPLICIT);
                        return;
                    }
                    // Built from a random UUID, the scanned barcode and the typed name, which
                    // fills two of the constructor's name arguments.
                    Product product = new Product(
                            UUID.randomUUID().toString(),
                            "00000000-0000-0000-0000-000000000000",
                            barcode,
                            productNameInput.getText().toString(),
                            productNameInput.getText().toString(),
                            1,
                            barcode,
                            "",
                            "",
                            "",
                            "",
                            "",
                            0,
                            0,
                            true);
                    // Saved before recordScan, which reads the product's guid and groupGuid to
                    // create the StockItem.
                    product.save(StockTakingActivity.this);
                    recordScan(product, barcode, qty);
                }else{
                    // Maps the chosen unit back to that unit's barcode, so recordScan fills the
                    // matching quantity column. The spinner leaves out units with no name, so the
                    // unit is told by its name; the first unit uses the product's scannedBarcode.
                    String scanedBarcode = barcode;
                    // With the spinner hidden there is no unit choice, so the original barcode is
                    // passed on unchanged.
                    if(unitSpinner.getVisibility()==View.VISIBLE) {
                            if (unitSpinner.getSelectedItem().equals(selectedProduct.unity))
                                scanedBarcode = selectedProduct.scannedBarcode ;
                            else if (unitSpinner.getSelectedItem().equals(selectedProduct.unit2))
                                scanedBarcode = selectedProduct.barcode2;
                            else if (unitSpinner.getSelectedItem().equals(selectedProduct.unit3))
                                scanedBarcode = selectedProduct.barcode3;
                     }
                        recordScan(selectedProduct, scanedBarcode, qty);
                }
                // Closing, refocusing and clearing selectedProduct run only after a successful
                // record; the early return above skips all three.
                dialog.dismiss();
                refocusBarcodeInput();
                selectedProduct=null;
            }
        });
        return dialog;
    }

    /**
     * A null list gives an empty name list; order follows the products, so a chooser position maps
     * back to the same index.
     */
    ArrayList<String> productNames(ArrayList<Product> products) {
        ArrayList<String> mProductNames = new ArrayList<String>();
        if(products != null)
            for(Product product : products)
                mProductNames.add(product.getDisplayName());
        return mProductNames;
    }

    /**
     * Looks the barcode up among stored products. Several matches open a single-choice list with
     * the first preselected; one match or none goes straight to dispatchScan.
     */
    public void onBarcodeScanned(final String barcode) {
        final ArrayList<Product> products = Product.searchByBarcode(this, barcode);
        if(products != null && products.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, productNames(products));
            builder.setTitle(R.string.choose_product).setSingleChoiceItems(arrayAdapter, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is preselected, so a checked position exists even if the user taps
                    // OK without choosing.
                    int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    dispatchScan(barcode, products.get(position));
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }else{
            // Zero matches pass null, which the later steps treat as an unknown barcode.
            Product product = (products.size() == 1) ? products.get(0) : null;
            dispatchScan(barcode, product);
        }
    }

    /**
     * Chooses the path by the global scan method; every path gets this.products, the list loaded
     * in loadStockTaking, for the name suggestions. Any other scanMethod value does nothing.
     */
    public void dispatchScan(String barcode, Product product) {
        if (AppUtils.scanMethod == AppUtils.ScanMethod.WINDOW) {
            openScanLog(barcode, product);
        } else if (AppUtils.scanMethod == AppUtils.ScanMethod.DIALOG) {
            showQuantityDialog(barcode, product, products);
        } else if (AppUtils.scanMethod == AppUtils.ScanMethod.NONE) {
            showProductNameDialog(barcode, product, products);
        }
    }

    /**
     * Does nothing unless rescanning is enabled. A barcode from the scanner relaunches it at once
     * for continuous scanning; a typed one puts focus back in the barcode field.
     */
    void refocusBarcodeInput() {
        if(AppUtils.rescanEnabled) {
            if (scanPending)
                launchScanner();
            else {
                barcodeInput.setFocusable(true);
                barcodeInput.requestFocus();
            }
        }
    }

    /**
     * Replaces both stockItems and the adapter, so positions used later by item clicks and deletes
     * refer to this latest load.
     */
    void reloadStockItems() {
        stockItems = StockItem.loadDetailsByStockTaking(this, stockTaking.id);
        stockItemAdapter = new StockItemAdapter(this, stockItems);
        stockItemsList.setAdapter(stockItemAdapter);
    }

    /**
     * Uses the record passed in the intent; without one, builds a new record from the title and a
     * "dd-MM-yyyy" date extra and inserts it, keeping the returned id for all later queries.
     */
    void loadStockTaking() {
        stockTaking = (StockTakingRecord) getIntent().getSerializableExtra("stockTaking");
        if (stockTaking == null) {
            String stockTakingTitle = getIntent().getStringExtra("CurrentStockTakingTitle");
            Date stockTakingDate = AppUtils.parseDate(getIntent().getStringExtra("CurrentStockTakingDate"), "dd-MM-yyyy", getResources().getConfiguration().locale);
            stockTaking = new StockTakingRecord(stockTakingTitle,stockTakingDate,false, null);
            stockTaking.id = stockTaking.insert(this);
        }
        products = Product.getAll(this);
    }

    void bindViews() {
        scanFab = findViewById(R.id.fab);
        stockItemsList = findViewById(R.id.lvStockItems);
        barcodeInput = findViewById(R.id.etBarcode);
        backButton = findViewById(R.id.btnBack);
        settingsLabel = findViewById(R.id.tvSettings);
    }

    /**
     * Also sets the window title, so stockTaking must already be loaded.
     */
    void updateScanMethodLabel() {
        String methodLbl = getResources().getString(R.string.scan_method) + ": ";
        if(AppUtils.scanMethod == AppUtils.ScanMethod.WINDOW)
            methodLbl += getResources().getString(R.string.detailed_windows);
        else if(AppUtils.scanMethod == AppUtils.ScanMethod.DIALOG)
            methodLbl += getResources().getString(R.string.quantity_dialog);
        else
            methodLbl += getResources().getString(R.string.none);
        if (AppUtils.rescanEnabled)
            methodLbl += "\n" + getResources().getString(R.string.rescan);
        settingsLabel.setText(methodLbl);
        this.setTitle(stockTaking.title);
    }

    /**
     * Request code 0 with RESULT_OK reads the scanner's SCAN_RESULT extra and processes it as a
     * scanner barcode; request code 1 is the scan-log window returning; other codes clear
     * scanPending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String barcode;
        switch(requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    barcode = intent.getStringExtra("SCAN_RESULT");
                    scanPending = true;
                    onBarcodeScanned(barcode);
                }
                break;
            case 1:
                refocusBarcodeInput();
                break;
            default:
                scanPending = false;
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id 0 is the only entry added in onCreateContextMenu; returning true marks any
        // selection as handled.
        if ( item.getItemId() == 0  ) {
            confirmDeleteItem(contextMenuPosition);
        }
        return true;
    }

    /**
     * Order matters: loadStockTaking must precede updateScanMethodLabel, which reads
     * stockTaking.title, and bindViews must precede setupListeners, which attaches to the bound
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_taking);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(barcodeInput, InputMethodManager.SHOW_FORCED);
        loadStockTaking();
        bindViews();
        updateScanMethodLabel();
        setupListeners();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Saved here because onContextItemSelected does not receive the row position.
        contextMenuPosition = info.position;
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 0, 0, getResources().getString(R.string.delete));
    }


    /**
     * Shows at most one guidance tooltip per activity instance, since each is built only while its
     * field is null. The list tooltip appears only after the scan-button tooltip has been turned
     * off, and only when the list has items.
     */
    @Override
    protected void onResume() {
        super.onResume();
        barcodeInput.requestFocus();

        if (scanTooltip == null && AppUtils.showFabScanTooltip) {
        scanTooltip = Tooltip.make(
                StockTakingActivity.this,
                new Tooltip.Builder(1)
                        .anchor(scanFab, Tooltip.Gravity.BOTTOM)
                        .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false), AppUtils.tooltipCloseTimeout)
                        .activateDelay(AppUtils.tooltipActivateDelay)
                        .showDelay(AppUtils.tooltipShowDelay)
                        .text(getResources().getString(R.string.fab_scan_tooltip))
                        .withArrow(true)
                        .withOverlay(true)
                        .fitToScreen(true)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .withStyleId(R.style.ToolTipLayoutCustomStyle)
                        .build()
        );
        scanTooltip.show();
    }
        if (stockItemsTooltip == null &&  AppUtils.showFabScanTooltip==false &&  AppUtils.showStockItemsTooltip ) {

        // stockItems is already loaded because onStart, which calls reloadStockItems, runs before
        // onResume.
        if(stockItems.size()>0){
        stockItemsTooltip = Tooltip.make(
                StockTakingActivity.this,
                new Tooltip.Builder(2)
                        .anchor(stockItemsList, Tooltip.Gravity.TOP)
                        .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false), AppUtils.tooltipCloseTimeout)
                        .activateDelay(AppUtils.tooltipActivateDelay)
                        .showDelay(AppUtils.tooltipShowDelay)
                        .text(getResources().getString(R.string.lv_stock_items_tooltip))
                        .withArrow(true)
                        .withOverlay(false)
                        .fitToScreen(true)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .withStyleId(R.style.ToolTipLayoutCustomStyle)
                        .build()
        );
        stockItemsTooltip.show();
        }
    }
    }

    /**
     * Reloading on every start makes the list reflect data saved while another screen was in
     * front.
     */
    @Override
    protected void onStart() {
      hideKeyboard();
        reloadStockItems();
        super.onStart();
    }

    /**
     * Dismissed tooltips are written to default SharedPreferences under their keys, while the
     * AppUtils flags change at once for this session.
     */
    void setupListeners() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StockTakingActivity.this.finish();
            }
        });
        scanFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first scan-button tap after its tooltip was shown turns that tooltip off for
                // good before the scanner starts.
                if (scanTooltip != null) {
                    AppUtils.showFabScanTooltip = false;
                    editor.putBoolean("fabScan_TooltipView",AppUtils.showFabScanTooltip);
                    editor.apply();
                    if (scanTooltip != null)
                        scanTooltip.hide();
                }
               launchScanner();
            }
        });
        barcodeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
                // onKey fires for both the key-down and key-up of Enter; the field is cleared
                // after the first, so the second finds it empty and is ignored. Returning false
                // lets default key handling continue.
                if (arg1 == KeyEvent.KEYCODE_ENTER) {
                    String mbarcode = barcodeInput.getText().toString();
                    if (mbarcode.length() > 0) {
                        scanPending = false;
                        onBarcodeScanned(mbarcode);
                        barcodeInput.setText("");
                    }
                }
                return false;
            }
        });
        stockItemsList.setAnimExecutor(new HeaderAnimExecutor());
        stockItemsList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView adapterView, View view, int i, long l, boolean b) {
                    ImageView imageView = view.findViewById(R.id.ivExpandCollapse);
                    // l is the header id of the clicked section; the arrow icon is switched to
                    // match the new state.
                    if (stockItemsList.isHeaderCollapsed(l)) {
                        stockItemsList.expand(l);
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less_24dp));
                    } else {
                        stockItemsList.collapse(l);
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_24dp));
                    }
            }
        });
        // Tapping a row opens its scan log in Modify mode with unit 1 and the item's saved
        // scannedBarcode, using request code 0.
        stockItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (stockItemsTooltip != null) {
                    AppUtils.showStockItemsTooltip = false;
                    editor.putBoolean("lvStockItems_TooltipView",AppUtils.showStockItemsTooltip);
                    editor.apply();
                    if (stockItemsTooltip != null)
                        stockItemsTooltip.hide();
                }
                Intent intent = new Intent(StockTakingActivity.this, StockItemScansLogActivity.class);
                StockItem stockItem = stockItems.get(i);
                intent.putExtra("selectedProduct", Product.getByGuid(StockTakingActivity.this, stockItem.productGuid));
                intent.putExtra("stockTakingID", stockTaking.id);
                intent.putExtra("stockItem", stockItem);
                intent.putExtra("scannedBarcode", stockItem.scannedBarcode);
                intent.putExtra("command", StockAction.Modify.toString());
                intent.putExtra("barcodeScanedUnit", 1);
                intent.putExtra("scansCount", stockItem.countScanLogs(StockTakingActivity.this));
                startActivityForResult(intent, 0);

            }});
        registerForContextMenu(stockItemsList);
    }

/**
 * Animates a section header's height between 0 and its full height over 200 ms, using
 * headerHeights as shared state, and sets the final visibility at the end.
 */
class HeaderAnimExecutor implements ExpandableStickyListHeadersListView.IAnimationExecutor {
    // direction 0 expands the section, 1 collapses it
    @Override
    public void executeAnim(final View header, final int direction) {
        // Expanding an already visible header, or collapsing a hidden one, is a no-op.
        if (direction == 0 && header.getVisibility() == View.VISIBLE) {
            return;
        }
        if (1 == direction && header.getVisibility() != View.VISIBLE) {
            return;
        }
        // Height is recorded on first use, when the header is still visible and laid out, so later
        // runs can expand back to the same size.
        if (headerHeights.get(header) == null) {
            headerHeights.put(header, header.getHeight());
        }
        final int startHeight = headerHeights.get(header);
        // E.g. a 48 px header expands from 0 to 48 and collapses from 48 to 0.
        final float start = direction == 0 ? 0 : startHeight;
        final float end = direction == 0 ? startHeight : 0;
        final android.view.ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
        ValueAnimator animator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            animator = ValueAnimator.ofFloat(start, end);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            assert animator != null;
            animator.setDuration(200);
        }
        // The header stays visible for the whole run so that a collapse can be seen shrinking.
        header.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            assert animator != null;
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams layoutParams;
                    // After a collapse, the height in the layout params goes back to the full
                    // value while the view is GONE, so the next expand starts from correct params.
                    header.setVisibility(direction == 0 ? View.VISIBLE : View.GONE);
                    layoutParams = header.getLayoutParams();
                    layoutParams.height = startHeight;
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            assert animator != null;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // The animated float is truncated to whole pixels each frame, then applied
                        // and laid out again.
                        layoutParams.height = ((Float) valueAnimator
                                .getAnimatedValue()).intValue();
                    }
                    header.setLayoutParams(layoutParams);
                    header.requestLayout();
                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            animator.start();
        }
    }
}
    /**
     * Copies the bundled scanner APK from assets to a file, then opens the package installer on
     * AppUtils.barcodeApkPath. Copy errors are logged but the install intent is still fired.
     */
    public void installScannerApk() {
        File FilePath = new File("mnt/sdcard/" + "barcode_scanner_4.7.3" + ".apk");
        try {
            FilePath.createNewFile();
            //Open connection from APK to External Storage; both are closed on error too
            try (InputStream inputStream = getAssets().open("apk/" + "barcode_scanner_4.7.3" + ".apk");
                 FileOutputStream fileOutputStream = new FileOutputStream(FilePath)) {
                // The buffer is sized from available(); the loop keeps reading until read returns
                // 0 or less, so large assets are copied in several chunks.
                byte[] buffer = new byte[inputStream.available()];
                int Num;
                while ((Num = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, Num);
                }
                fileOutputStream.flush();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            System.out.println("Error in creating new database at mobile..." + e);
            e.printStackTrace();
        }
        Intent intents = new Intent(Intent.ACTION_VIEW);
        intents.setDataAndType(Uri.fromFile(new File(AppUtils.barcodeApkPath)), "application/vnd.android.package-archive");
        intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No catch here: if no installer activity resolves, the exception reaches launchScanner's
        // fallback.
        startActivity(intents);
    }

    /**
     * Sets scanPending before starting the external scanner so the result is handled as a scanner
     * barcode. With no scanner, it tries the bundled installer, and if that throws it offers a
     * download.
     */
    public void launchScanner() {
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            scanPending = true;
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            try {
                installScannerApk();
            } catch (Exception exx) {
                AlertDialog dialog = showInstallScannerDialog(StockTakingActivity.this, "No Scanner Found", "Download a scanner code activity?", "Yes", "No");
                dialog.show();
            }
        }
    }

    /**
     * Hides the keyboard only when some view has focus, since it needs that view's window token.
     */
    public void hideKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**
     * Focuses the view before asking the input method to show, as showSoftInput acts on the
     * focused view.
     */
    public void showSoftKeyboard(View view){
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputManager.showSoftInput(view, 0);
    }
}
