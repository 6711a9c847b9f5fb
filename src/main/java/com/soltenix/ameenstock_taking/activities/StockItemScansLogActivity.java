/*
 * Records the quantities counted for one stock item of a stock taking, as a list of scan log
 * entries in up to three units. The user either adds one entry or edits and deletes existing ones.
 * onCreate reads the intent extras, sets the static operationMode from the "command" extra, and
 * wires the quantity fields, the product autocomplete, the scan list and the buttons. The quantity
 * watchers write into newScan in Add mode, or into the tapped row of scans in Modify mode, and
 * then call updateTotals to refresh the sums and converted totals. OK saves through the StockItem,
 * StockItemScanLog and Product models and finishes; Cancel asks first when hasChanges is set.
 */
package com.soltenix.ameenstock_taking.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.adapter.ProductNameAdapter;
import com.soltenix.ameenstock_taking.adapter.ScanLogAdapter;
import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockItem;
import com.soltenix.ameenstock_taking.model.StockItemScanLog;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.common.StockAction;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class StockItemScansLogActivity extends AppCompatActivity {
    /**
     * Holds the quantities being typed in Add mode. It is never stored itself. updateTotals adds
     * it to the listed scans so the sums preview the entry, while OK builds a separate snapshot by
     * parsing the field text again.
     */
    StockItemScanLog newScan = new StockItemScanLog();
    /**
     * Rows shown in the list. Each load from storage replaces this reference with a new list, so
     * every reload must also hand the new list to scanAdapter, either through a new adapter or
     * through setItems. In Modify mode the watchers edit its elements in place, and OK writes them
     * all back.
     */
    ArrayList<StockItemScanLog> scans = new ArrayList<>();
    /**
     * Entries removed through the context menu. They stay here until the Modify confirmation
     * removes them from storage. While this list is not empty, validateEntry also accepts all
     * three quantity fields being empty.
     */
    ArrayList<StockItemScanLog> deletedScans = new ArrayList<>();

    // Views
    TextView unit1NameView;
    TextView unit2NameView;
    TextView unit3NameView;
    EditText unit1QtyInput;
    EditText unit2QtyInput;
    EditText unit3QtyInput;
    TextView qty1SumView;
    TextView qty2SumView;
    TextView qty3SumView;
    TextView qty1TotalView;
    TextView qty2TotalView;
    TextView qty3TotalView;
    /**
     * Null when the scanned barcode has no item yet in this stock taking; Add OK then creates and
     * inserts one. Picking a product from the autocomplete replaces it with that product's item,
     * or with null when the product has none.
     */
    StockItem stockItem;
    /**
     * Row being edited in Modify mode. While it is null, the quantity watchers write into no row
     * and only redraw the totals.
     */
    StockItemScanLog selectedScan;
    Button okButton;
    Button cancelButton;
    AutoCompleteTextView productNameInput;
    ListView scanListView;
    ScanLogAdapter scanAdapter;

    // Tooltips
    Tooltip.TooltipView listTooltip;
    Tooltip.TooltipView addTooltip;

    // Variables
    public static StockAction operationMode = StockAction.Nothing;
    Product selectedProduct;
    /**
     * Position in scans of the row last tapped, -1 before any tap. The Modify watchers write
     * through this index, not through selectedScan.
     */
    int selectedIndex = -1;
    /**
     * Position tapped before the current one. It is updated only when a different row is tapped,
     * so tapping the same row twice keeps it.
     */
    int previousIndex = -1;
    /**
     * Position of the row whose context menu was opened. confirmDelete removes this row, which
     * need not be the row being edited.
     */
    int contextMenuIndex = -1;
    /**
     * Count passed in by the caller, -1 when absent. Modify OK passes deleteWithRecalculation this
     * count minus the number of deleted entries; for example, 5 passed and 2 deleted gives 3.
     */
    private int scansCount;
    String scannedBarcode;
    int stockTakingId;
    /**
     * Unit (1 to 3) that the scanned barcode stands for, 1 when the extra is not passed. It
     * decides which quantity field gets focus, and any value other than 2 or 3 acts as 1.
     */
    int barcodeUnit;
    /**
     * Overwritten on Add OK just before a new StockItem is built: from the picked product, or with
     * a fresh random guid for a typed-in name.
     */
    String productUuid = "00000000-0000-0000-0000-000000000000";
    String groupUuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Set by digit or delete keys, and by watchers whose parsed value differs from the stored one.
     * Cancel asks before closing only while this is true.
     */
    private boolean hasChanges;

    /**
     * ***********************************
     * Activity life cycle
     * ***********************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_item_scans_log);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The listeners below capture this editor to save that a tooltip has been dismissed, so
        // the hint stays gone in later sessions.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();

        // Setup references
        unit1NameView = findViewById(R.id.tvUnit1Name);
        unit2NameView = findViewById(R.id.tvUnit2Name);
        unit3NameView = findViewById(R.id.tvUnit3Name);
        unit1QtyInput = findViewById(R.id.etUnit1Qty);
        unit2QtyInput = findViewById(R.id.etUnit2Qty);
        unit3QtyInput = findViewById(R.id.etUnit3Qty);
        qty1SumView = findViewById(R.id.tvQty1Sum);
        qty2SumView = findViewById(R.id.tvQty2Sum);
        qty3SumView = findViewById(R.id.tvQty3Sum);
        qty1TotalView = findViewById(R.id.tvQty1Total);
        qty2TotalView = findViewById(R.id.tvQty2Total);
        qty3TotalView = findViewById(R.id.tvQty3Total);

        // Retrieve parameters
        stockItem = (StockItem) getIntent().getSerializableExtra("stockItem");
        scannedBarcode = getIntent().getStringExtra("scannedBarcode");
        stockTakingId = getIntent().getIntExtra("stockTakingID", -1);
        barcodeUnit = getIntent().getIntExtra("barcodeScanedUnit", 1);
        selectedProduct = (Product) getIntent().getSerializableExtra("selectedProduct");
        String actionString = getIntent().getStringExtra("command");

        scansCount = getIntent().getIntExtra("scansCount", -1);

        // Determines command
        operationMode = actionString.equals(StockAction.Add.toString()) ? StockAction.Add :
                actionString.equals(StockAction.Modify.toString()) ? StockAction.Modify :
                        actionString.equals(StockAction.Delete.toString()) ? StockAction.Delete :
                                StockAction.Nothing;

        // Set additional behaviors.
        unit3QtyInput.setSelectAllOnFocus(true);
        unit2QtyInput.setSelectAllOnFocus(true);
        unit1QtyInput.setSelectAllOnFocus(true);
        // Whenever a quantity field gains focus, the window asks for the soft keyboard to stay
        // visible.
        unit1QtyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        unit2QtyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        unit3QtyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // Digit and delete keys mark the entry as changed
        unit1QtyInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Digit and delete keys set hasChanges, and returning false lets the key still
                // reach the field. Typing that sends no key events, as on the on-screen keyboard,
                // marks a change in the watchers when it changes a quantity.
                if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                        || keyCode == KeyEvent.KEYCODE_DEL)
                    hasChanges = true;
                return false;
            }
        });
        // Returning false leaves the editor action to the default handling of the field.
        unit1QtyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent e) {
                return false;
            }
        });
        unit1QtyInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                double quantity = 0;

                // Empty or unparsable text counts as 0: "" or "." gives 0, and "2.5" gives 2.5. A
                // parse error is only logged, never shown to the user.
                if (s.length() > 0)
                    try {
                        quantity = Double.parseDouble(s.toString());
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }

                // In Modify mode the value goes into the row at selectedIndex, which the list
                // click sets together with selectedScan. The |= keeps hasChanges true once any
                // change has been seen, and only a different value sets it; notifyDataSetChanged
                // redraws the row. In Add mode the value goes into newScan. In the other modes
                // nothing is stored and only the totals are redrawn.
                if (operationMode == StockAction.Modify) {
                    if (selectedScan != null) {
                        hasChanges |= scans.get(selectedIndex).unit1Quantity != quantity;
                        scans.get(selectedIndex).unit1Quantity = quantity;
                        scanAdapter.notifyDataSetChanged();
                    }
                } else if (operationMode == StockAction.Add) {
                    hasChanges |= newScan.unit1Quantity != quantity;
                    newScan.unit1Quantity = quantity;
                }

                updateTotals();
            }

            // The first edit of unit 1 while the Add tooltip exists clears
            // AppUtils.showUnit1QtyTooltip and saves it under its preference key, so onResume
            // never builds that tooltip again. The tooltip is then hidden.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if (addTooltip != null)
                {
                    AppUtils.showUnit1QtyTooltip = false;
                    editor.putBoolean("etUnit1Qty_TooltipView", AppUtils.showUnit1QtyTooltip);
                    editor.apply();

                    if (addTooltip != null)
                        addTooltip.hide();
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Marks a change the same way as the unit 1 field; returning false lets the key still
        // reach the field.
        unit2QtyInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                        || keyCode == KeyEvent.KEYCODE_DEL)
                    hasChanges = true;
                return false;
            }
        });
        // Works like the unit 1 watcher, writing unit2Quantity of the edited row or of newScan. It
        // has no tooltip handling.
        unit2QtyInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                double quantity = 0;
                if (s.length() > 0)
                    try {
                        quantity = Double.parseDouble(s.toString());
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }

                if (operationMode == StockAction.Modify) {
                    if (selectedScan != null) {
                        hasChanges |= scans.get(selectedIndex).unit2Quantity != quantity;
                        scans.get(selectedIndex).unit2Quantity = quantity;
                        scanAdapter.notifyDataSetChanged();
                    }
                } else if (operationMode == StockAction.Add) {
                    hasChanges |= newScan.unit2Quantity != quantity;
                    newScan.unit2Quantity = quantity;
                }

                updateTotals();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        unit3QtyInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                        || keyCode == KeyEvent.KEYCODE_DEL)
                    hasChanges = true;
                return false;
            }
        });
        // Works like the unit 1 watcher, writing unit3Quantity of the edited row or of newScan.
        unit3QtyInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                double quantity = 0;
                if (s.length() > 0)
                    try {
                        quantity = Double.parseDouble(s.toString());
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }

                if (operationMode == StockAction.Modify) {
                    if (selectedScan != null) {
                        hasChanges |= scans.get(selectedIndex).unit3Quantity != quantity;
                        scans.get(selectedIndex).unit3Quantity = quantity;
                        scanAdapter.notifyDataSetChanged();
                    }
                } else if (operationMode == StockAction.Add) {
                    hasChanges |= newScan.unit3Quantity != quantity;
                    newScan.unit3Quantity = quantity;
                }

                updateTotals();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Setup autocomplete search
        productNameInput = findViewById(R.id.etNewProductName);
        // Every stored product feeds the name suggestions.
        ArrayList<Product> products = Product.getAll(StockItemScansLogActivity.this);
        // Java skips assert statements unless assertions are enabled, so by default this check
        // does not run.
        assert products != null;
        ProductNameAdapter autocompleteAdapter = new ProductNameAdapter(this, products);
        productNameInput.setAdapter(autocompleteAdapter);
        // Any edit of the name clears selectedProduct. A picked name that is edited afterwards is
        // therefore saved as a new typed-in product.
        productNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectedProduct = null;
            }
        });
        productNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion looks up this stock taking's item for the product. When one
                // exists, its stored scans replace the list, and because scans now points at a new
                // list, a new adapter is attached. When none exists, stockItem becomes null and
                // the listed scans stay as they were. setupProductInputs then shows the product's
                // units. Any failure is logged and its message shown in a toast.
                try {
                    selectedProduct = (Product) parent.getItemAtPosition(position);
                    assert selectedProduct != null;

                    stockItem = StockItem.findByStockTakingAndProduct(StockItemScansLogActivity.this,
                            stockTakingId, selectedProduct.guid);

                    // If item exist, load scans
                    if ((stockItem != null) && (selectedProduct != null)) {
                        scans = StockItemScanLog.loadByStockItem(StockItemScansLogActivity.this, stockItem.id);

                        scanAdapter = new ScanLogAdapter(StockItemScansLogActivity.this, scans);
                        // scanListView is assigned further down in onCreate, which has already
                        // returned by the time a suggestion can be clicked.
                        scanListView.setAdapter(scanAdapter);
                    }

                    setupProductInputs();
                } catch (Exception e) {
                    AppUtils.logException(e);
                    Toast.makeText(StockItemScansLogActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Enable/disable appropriate views and more
        setupProductInputs();

        // Retrieve scans list with existed item
        if ((stockItem != null) && (selectedProduct != null))
            scans = StockItemScanLog.loadByStockItem(StockItemScansLogActivity.this, stockItem.id);

        // Set up scans list
        scanListView = findViewById(R.id.listView);
        scanAdapter = new ScanLogAdapter(this, scans);

        scanListView.setAdapter(scanAdapter);
        scanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // The first row tap while the list tooltip exists clears and saves
                // AppUtils.showListViewTooltip, so the hint is not built again.
                if (listTooltip != null) {
                    AppUtils.showListViewTooltip = false;
                    editor.putBoolean("listView_TooltipView", AppUtils.showListViewTooltip);
                    editor.apply();

                    if (listTooltip != null)
                        listTooltip.hide();
                }

                // selectedIndex and selectedScan are set before the setText calls below. setText
                // fires the watchers, and they write into the row at selectedIndex; in the other
                // order, the new row's values would land in the previously edited row.
                v.setSelected(true);
                if (position != selectedIndex)
                    previousIndex = selectedIndex;
                selectedIndex = position;
                selectedScan = (StockItemScanLog) scanAdapter.getItem(selectedIndex);
                unit1QtyInput.setEnabled(true);

                // Copying the row into the fields fires the watchers with the row's own values.
                // String.valueOf(2.0) gives "2.0", which parses back to 2.0, so a tap alone does
                // not set hasChanges. The unit 2 and 3 fields are enabled and filled only when the
                // product has names for those units.
                if (operationMode == StockAction.Modify) {
                    if (selectedProduct != null) {
                        if (selectedProduct.unit2.length() > 0)
                            unit2QtyInput.setEnabled(true);
                        if (selectedProduct.unit3.length() > 0)
                            unit3QtyInput.setEnabled(true);
                    }

                    unit1QtyInput.setText(String.valueOf(selectedScan.unit1Quantity));
                    if (unit2QtyInput.isEnabled())
                        unit2QtyInput.setText(String.valueOf(selectedScan.unit2Quantity));
                    if (unit3QtyInput.isEnabled())
                        unit3QtyInput.setText(String.valueOf(selectedScan.unit3Quantity));
                }
            }
        });

        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do common validation
                if (!validateEntry())
                    return;

                // Execute specific process.
                switch (operationMode)
                {
                    case Add:
                        // Animate button
                        Animation myAnim = AnimationUtils.loadAnimation(StockItemScansLogActivity.this, R.anim.image_click);
                        // The click animation plays on the button while the entry is saved; the
                        // activity finishes at the end of this same call.
                        v.startAnimation(myAnim);

                        // Validation for new item name
                        if ((selectedProduct == null) && (productNameInput.getText().toString().trim().length() == 0))
                        {
                            productNameInput.setFocusable(true);
                            Toast.makeText(StockItemScansLogActivity.this,
                                    StockItemScansLogActivity.this.getString(R.string.set_product_name),
                                    Toast.LENGTH_LONG).show();
                            productNameInput.requestFocus();
                            InputMethodManager imm = (InputMethodManager) StockItemScansLogActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(productNameInput, InputMethodManager.SHOW_IMPLICIT);
                            return;
                        }

                        // The field text is parsed again here instead of being taken from newScan.
                        // Empty or unparsable text gives 0.
                        double unit1Quantity = 0;
                        double unit2Quantity = 0;
                        double unit3Quantity = 0;

                        try {
                            unit1Quantity = Double.parseDouble(unit1QtyInput.getText().toString());
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }

                        try {
                            unit2Quantity = Double.parseDouble(unit2QtyInput.getText().toString());
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }

                        try {
                            unit3Quantity = Double.parseDouble(unit3QtyInput.getText().toString());
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }

                        // Sums and totals are read back from the text that updateTotals wrote, so
                        // they hold whatever AppUtils.formatNumber printed, and text that does not
                        // parse leaves 0. They are used only to set the totals of a newly created
                        // stock item.
                        double totalUnit1Quantity = 0;
                        double totalUnit2Quantity = 0;
                        double totalUnit3Quantity = 0;
                        double grandTotalUnit1Quantity = 0;
                        double grandTotalUnit2Quantity = 0;
                        double grandTotalUnit3Quantity = 0;

                        try {
                            totalUnit1Quantity = Double.parseDouble(qty1SumView.getText().toString());
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }

                        try {
                            totalUnit2Quantity = Double.parseDouble(qty2SumView.getText().toString());
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }

                        try {
                            totalUnit3Quantity = Double.parseDouble(qty3SumView.getText().toString());
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }

                        try {
                            grandTotalUnit1Quantity = Double.parseDouble(qty1TotalView.getText().toString());
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }

                        try {
                            grandTotalUnit2Quantity = Double.parseDouble(qty2TotalView.getText().toString());
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }

                        try {
                            grandTotalUnit3Quantity = Double.parseDouble(qty3TotalView.getText().toString());
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }

                        // Save entry
                        if ((unit1Quantity + unit2Quantity + unit3Quantity) > 0)
                        {
                            // A stock item is created only on the first stored entry for this
                            // barcode; later entries attach to the existing one.
                            if (stockItem == null) {
                                if (selectedProduct == null)
                                {
                                    // A product typed in by name gets a fresh random guid. The
                                    // new product is saved below under this stock item's guid,
                                    // so the two share it.
                                    productUuid = UUID.randomUUID().toString();
                                    groupUuid = "00000000-0000-0000-0000-000000000000";
                                }
                                else
                                {
                                    // A picked product supplies both its own guid and its group
                                    // guid.
                                    productUuid = selectedProduct.guid;
                                    groupUuid = selectedProduct.groupGuid;
                                }

                                stockItem = new StockItem(stockTakingId, productUuid, groupUuid, scannedBarcode,
                                        totalUnit1Quantity, totalUnit2Quantity, totalUnit3Quantity,
                                        grandTotalUnit1Quantity, grandTotalUnit2Quantity, grandTotalUnit3Quantity);
                                // insert returns the stored id, which the scan log below needs as
                                // its stock item reference.
                                stockItem.id = stockItem.insert(StockItemScansLogActivity.this);
                            }

                            // Add new snapshot to the list
                            StockItemScanLog snapshot = new StockItemScanLog(stockItem.id, new Date(),
                                    unit1Quantity, unit2Quantity, unit3Quantity);
                            snapshot.save(StockItemScansLogActivity.this);

                            // Reload list so add to last
                            scans = StockItemScanLog.loadByStockItem(StockItemScansLogActivity.this, stockItem.id);

                            scanAdapter.setItems(scans);
                            scanAdapter.notifyDataSetChanged();
                            scrollToLast();
                        }

                        // Clearing the fields fires the Add watchers, which reset all three
                        // quantities of newScan to 0.
                        unit1QtyInput.setText("");
                        unit2QtyInput.setText("");
                        unit3QtyInput.setText("");

                        // Focus goes to the field of the unit the barcode stands for, or to unit 1
                        // when no product was picked.
                        if (selectedProduct != null) {
                            switch (barcodeUnit) {
                                case 2:
                                    unit2QtyInput.requestFocus();
                                    break;
                                case 3:
                                    unit3QtyInput.requestFocus();
                                    break;
                                default:
                                    unit1QtyInput.requestFocus();
                            }
                        }
                        else
                            unit1QtyInput.requestFocus();

                        // When no product was chosen, the typed name is saved as a new product
                        // with the scanned barcode, under the guid of the stock item it counts in,
                        // or a fresh one when no entry was stored.
                        if (selectedProduct == null)
                        {
                            Product productToAdd = new Product(stockItem != null ? stockItem.productGuid : UUID.randomUUID().toString(), "00000000-0000-0000-0000-000000000000", scannedBarcode,
                                    productNameInput.getText().toString(), "", 1, scannedBarcode,
                                    "", "", "", "", "", 0, 0, true);
                            productToAdd.save(StockItemScansLogActivity.this);
                        }

                        // The stock item's totals are recalculated after the entry and any new
                        // product have been saved.
                        if (stockItem != null)
                        {
                            stockItem.recalculateTotals(StockItemScansLogActivity.this);
                        }

                        // The keyboard is hidden before finishing, while a focused view can still
                        // give a window token.
                        hideKeyboard();
                        finish();
                        break;
                    case Modify:
                        // Confirm, then save the modified scans
                        AlertDialog.Builder builder = new AlertDialog.Builder(StockItemScansLogActivity.this);
                        builder.setTitle(StockItemScansLogActivity.this.getResources().getString(R.string.confirmation));
                        builder.setMessage(StockItemScansLogActivity.this.getResources().getString(R.string.general_confirmation_question));
                        builder.setPositiveButton(StockItemScansLogActivity.this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On Yes, all stored scans of the item are deleted. Each removed
                                // entry then goes through deleteWithRecalculation, and every
                                // remaining row with a positive quantity sum is inserted again.
                                // Example: of 3 rows, 1 is deleted and 1 is edited to 0, 0, 0, so
                                // one row is inserted. This path reads stockItem.id, so Modify
                                // needs the "stockItem" extra.
                                StockItemScanLog.deleteByStockItem(StockItemScansLogActivity.this, stockItem.id);

                                // Delete any deleted scans
                                for (int i=0; i<deletedScans.size(); i++)
                                {
                                    deletedScans.get(i).deleteWithRecalculation(StockItemScansLogActivity.this, (scansCount - deletedScans.size()));
                                }

                                for (int i = 0; i < scans.size(); i++) {
                                    if (scans.get(i).unit1Quantity + scans.get(i).unit2Quantity + scans.get(i).unit3Quantity > 0)
                                        StockItemScanLog.insertScan(StockItemScansLogActivity.this, scans.get(i));
                                }

                                // Totals are recalculated only after the rows are back in storage,
                                // so they reflect the re-inserted rows.
                                stockItem.recalculateTotals(StockItemScansLogActivity.this);

                                hideKeyboard();
                                finish();
                            }
                        });
                        builder.setNegativeButton(StockItemScansLogActivity.this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing to do.
                            }
                        });

                        AlertDialog conformationDialog = builder.create();
                        // The dialog window asks for the soft keyboard to be shown while it is
                        // open.
                        conformationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                        conformationDialog.show();
                        break;
                    // Nothing happens here; entries are deleted through the list's context menu.
                    case Delete:
                        break;
                }
            }
        });

        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first. The activity then closes at once when nothing
                // changed, or asks through confirmDiscard.
                hideKeyboard();

                if (hasChanges)
                    confirmDiscard();
                else
                    finish();
            }
        });

        // Operation modes
        if (operationMode == StockAction.Modify)
        {
            // In Modify mode the list highlights the tapped row, the last row is selected, and all
            // quantity fields stay disabled until a row is tapped. This runs after
            // setupProductInputs, so it overrides the unit fields that call enabled.
            scanListView.setSelector(getResources().getDrawable(R.color.LemonChiffon));
            scanListView.setSelection(scanAdapter.getCount() - 1);
            unit1QtyInput.setEnabled(false);
            unit2QtyInput.setEnabled(false);
            unit3QtyInput.setEnabled(false);
            okButton.setText(getString(R.string.modify));
        }
        else
        {
            // In the other modes the list only shows earlier entries and takes no taps.
            scanListView.setEnabled(false);
            scanListView.setSelected(false);
        }

        // Enable context menu so can delete individual entry.
        registerForContextMenu(scanListView);

        // Fills the sum and total views for the initial list and the empty newScan.
        updateTotals();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Remember which entry the menu was opened for, apart from the row being edited.
        contextMenuIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu item takes the list view's id as its id and the delete text as its title.
        menu.add(ContextMenu.NONE, v.getId(), 0, getResources().getString(R.string.delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle() == getResources().getString(R.string.delete))
        {
            // The row recorded when the menu opened goes to confirmDelete; the event is reported
            // as handled in every case.
            confirmDelete(contextMenuIndex);
        }

        return true;
    }

    @Override
    protected void onResume()
    {
        // Each resume builds at most one tooltip per activity instance, and only while the
        // matching AppUtils flag is still true. The flags are cleared and saved on first use, so
        // the hint appears until the user first types or taps.
        super.onResume();

        if (operationMode == StockAction.Add)
        {
            if ((addTooltip != null) || (!AppUtils.showUnit1QtyTooltip))
                return;

            // In Add mode the hint points at the unit 1 field, asks for a quantity and dims the
            // screen with an overlay.
            addTooltip = Tooltip.make(
                    this,
                    new Tooltip.Builder(1)
                            .anchor(unit1QtyInput, Tooltip.Gravity.TOP)
                            .closePolicy(new Tooltip.ClosePolicy()
                                            .insidePolicy(true, true)
                                            .outsidePolicy(false, false),
                                    AppUtils.tooltipCloseTimeout
                            )
                            .activateDelay(AppUtils.tooltipShowDelay)
                            .showDelay(AppUtils.tooltipActivateDelay)
                            .text(getResources().getString(R.string.set_quantity))
                            .withArrow(true)
                            .withOverlay(true)
                            .fitToScreen(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                            .build());
            addTooltip.show();
        }
        else
        {
            if ((listTooltip != null) || (!AppUtils.showListViewTooltip))
                return;

            // In the other modes the hint points at the list, without an overlay.
            listTooltip = Tooltip.make(
                    this,
                    new Tooltip.Builder(2)
                            .anchor(scanListView, Tooltip.Gravity.TOP)
                            .closePolicy(new Tooltip.ClosePolicy()
                                            .insidePolicy(true, true)
                                            .outsidePolicy(false, false),
                                    AppUtils.tooltipCloseTimeout
                            )
                            .activateDelay(AppUtils.tooltipShowDelay)
                            .showDelay(AppUtils.tooltipActivateDelay)
                            .text(getResources().getString(R.string.listView_tooltip))
                            .withArrow(true)
                            .withOverlay(false)
                            .fitToScreen(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                            .build());
            listTooltip.show();
        }
    }

    // activity helpers
    private void setupProductInputs()
    {
        // Without a product, the title shows the barcode, and units 2 and 3 are hidden and
        // disabled, leaving unit 1 highlighted. With a product, the name field is hidden, each
        // unit that has a name is shown and enabled, the default unit is highlighted, and the
        // field for barcodeUnit gets focus. The product branch never hides units 2 or 3, so they
        // keep the state the layout or an earlier call left.
        if (selectedProduct == null)
        {
            setTitle(scannedBarcode);

            unit2QtyInput.setEnabled(false);
            unit3QtyInput.setEnabled(false);
            unit1QtyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(unit1QtyInput, InputMethodManager.SHOW_IMPLICIT);
            // In Add mode focus is dropped and requested again, so the unit 1 field takes focus
            // afresh with its text selected.
            if (operationMode == StockAction.Add)
            {
                unit1QtyInput.clearFocus();
                unit1QtyInput.selectAll();
                unit1QtyInput.requestFocus();
            }

            unit2NameView.setVisibility(View.INVISIBLE);
            unit3NameView.setVisibility(View.INVISIBLE);
            unit2QtyInput.setVisibility(View.INVISIBLE);
            unit3QtyInput.setVisibility(View.INVISIBLE);

            unit1NameView.setTextColor(getResources().getColor(R.color.YellowAwesomeness4));
            unit2NameView.setTextColor(getResources().getColor(R.color.White));
            unit3NameView.setTextColor(getResources().getColor(R.color.White));
        }
        else
        {
            productNameInput.setVisibility(View.GONE);
            setTitle(selectedProduct.getDisplayName());

            if (selectedProduct.unity.length() > 0)
                unit1NameView.setText(selectedProduct.unity);
            if (selectedProduct.unit2.length() > 0) {
                unit2NameView.setText(selectedProduct.unit2);
                unit2NameView.setVisibility(View.VISIBLE);
                unit2QtyInput.setVisibility(View.VISIBLE);
                unit2QtyInput.setEnabled(true);
            }
            if (selectedProduct.unit3.length() > 0) {
                unit3NameView.setText(selectedProduct.unit3);
                unit3NameView.setVisibility(View.VISIBLE);
                unit3QtyInput.setVisibility(View.VISIBLE);
                unit3QtyInput.setEnabled(true);
            }

            // Highlights the product's default unit; any value other than 2 or 3 highlights unit
            // 1.
            switch (selectedProduct.defaultUnit) {
                case 1:
                    unit1NameView.setTextColor(getResources().getColor(R.color.YellowAwesomeness4));
                    unit2NameView.setTextColor(getResources().getColor(R.color.White));
                    unit3NameView.setTextColor(getResources().getColor(R.color.White));
                    break;
                case 2:
                    unit1NameView.setTextColor(getResources().getColor(R.color.White));
                    unit2NameView.setTextColor(getResources().getColor(R.color.YellowAwesomeness4));
                    unit3NameView.setTextColor(getResources().getColor(R.color.White));
                    break;
                case 3:
                    unit1NameView.setTextColor(getResources().getColor(R.color.White));
                    unit2NameView.setTextColor(getResources().getColor(R.color.White));
                    unit3NameView.setTextColor(getResources().getColor(R.color.YellowAwesomeness4));
                    break;
                default:
                    unit1NameView.setTextColor(getResources().getColor(R.color.YellowAwesomeness4));
                    unit2NameView.setTextColor(getResources().getColor(R.color.White));
                    unit3NameView.setTextColor(getResources().getColor(R.color.White));
            }

            // Only the field for the barcode's unit gets the number input type and, in Add mode,
            // focus with its text selected.
            switch (barcodeUnit) {
                case 2:
                    unit2QtyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(unit2QtyInput, InputMethodManager.SHOW_IMPLICIT);
                    if (operationMode == StockAction.Add)
                    {
                        unit2QtyInput.clearFocus();
                        unit2QtyInput.requestFocus();
                        unit2QtyInput.selectAll();
                    }
                    break;
                case 3:
                    unit3QtyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(unit3QtyInput, InputMethodManager.SHOW_IMPLICIT);
                    if (operationMode == StockAction.Add)
                    {
                        unit3QtyInput.clearFocus();
                        unit3QtyInput.requestFocus();
                        unit3QtyInput.selectAll();
                    }
                    break;
                default:
                    unit1QtyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(unit1QtyInput, InputMethodManager.SHOW_IMPLICIT);
                    if (operationMode == StockAction.Add)
                    {
                        unit1QtyInput.clearFocus();
                        unit1QtyInput.requestFocus();
                        unit1QtyInput.selectAll();
                    }
            }
        }
    }

    private void updateTotals()
    {
        // A factor of zero or below counts as 1, so a product without a unit 2 or unit 3 factor
        // adds those quantities unscaled.
        double unit2Factor = 1;
        double unit3Factor = 1;
        double quantity1Total = 0;
        double quantity2Total = 0;
        double quantity3Total = 0;

        if (selectedProduct != null) {
            if (selectedProduct.unit2Factor > 0)
                unit2Factor = selectedProduct.unit2Factor;
            if (selectedProduct.unit3Factor > 0)
                unit3Factor = selectedProduct.unit3Factor;
        }

        // Sums each unit over the listed scans, plus the pending newScan in Add mode.
        for (int i = 0; i < scans.size(); i++)
        {
            quantity1Total += scans.get(i).unit1Quantity;
            quantity2Total += scans.get(i).unit2Quantity;
            quantity3Total += scans.get(i).unit3Quantity;
        }

        if (operationMode == StockAction.Add)
        {
            quantity1Total += newScan.unit1Quantity;
            quantity2Total += newScan.unit2Quantity;
            quantity3Total += newScan.unit3Quantity;
        }

        // Grand total in the first unit, and the same total expressed in units 2 and 3
        double totalAll = 0;
        double totalInUnit2 = 0;
        double totalInUnit3 = 0;
        // Example: factors 12 and 144 with sums 5, 2 and 1 give 5 + 24 + 144 = 173, shown as 173 /
        // 12 ≈ 14.42 in unit 2 and 173 / 144 ≈ 1.20 in unit 3. A factor of 1 or less leaves that
        // converted total at 0. Without a product, all three totals stay 0 while the sums still
        // show.
        if (selectedProduct != null)
        {
            totalAll = quantity1Total + (quantity2Total * unit2Factor) + (quantity3Total * unit3Factor);
            if (unit2Factor > 1) totalInUnit2 = totalAll / unit2Factor;
            if (unit3Factor > 1) totalInUnit3 = totalAll / unit3Factor;
        }

        qty1SumView.setText(AppUtils.formatNumber(quantity1Total));
        qty2SumView.setText(AppUtils.formatNumber(quantity2Total));
        qty3SumView.setText(AppUtils.formatNumber(quantity3Total));

        qty1TotalView.setText(AppUtils.formatNumber(totalAll));
        qty2TotalView.setText(AppUtils.formatNumber(totalInUnit2));
        qty3TotalView.setText(AppUtils.formatNumber(totalInUnit3));
    }

    private void scrollToLast()
    {
        // Posting runs the selection after the list has handled the data change, so the new last
        // row exists when it is selected.
        scanListView.post(new Runnable() {
            public void run() {
                // Select the last row so it will scroll into view...
                scanListView.setSelection(scanAdapter.getCount() - 1);
            }
        });
    }

    private void confirmDiscard()
    {
        // Yes closes the activity without saving anything; No keeps it open with its edits.
        AlertDialog.Builder builder = new AlertDialog.Builder(StockItemScansLogActivity.this);
        builder.setTitle(getResources().getString(R.string.confirmation));
        builder.setMessage(getResources().getString(R.string.discard_changes_confirmation));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();   // exit from the activity
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do.
            }
        });

        AlertDialog conformationDialog = builder.create();
        conformationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        conformationDialog.show();
    }

    private boolean validateEntry()
    {
        boolean isValid = true;
        if ((operationMode == StockAction.Add) && (selectedProduct == null))
        {
            // In Add mode, a product that was typed rather than picked needs a name. At least one
            // quantity field must be non-empty, unless a scan was deleted in Modify. Text such as
            // "0" passes here; the zero check happens on save.
            if (productNameInput.getText().toString().trim().length() == 0)
            {
                productNameInput.setFocusable(true);
                Toast.makeText(this, getString(R.string.set_product_name), Toast.LENGTH_LONG).show();
                productNameInput.requestFocus();
                showSoftKeyboard(productNameInput);
                return false;
            }
        }

        // Example: in Modify mode the fields start disabled and empty, so pressing OK before
        // tapping a row shows this toast unless an entry has been deleted.
        if (deletedScans.isEmpty() && (unit1QtyInput.getText().length() == 0) && (unit2QtyInput.getText().length() == 0) && (unit3QtyInput.getText().length() == 0))
        {
            // If all unit quantities are empty mean no quantity entered so notify user then return.
            Toast.makeText(this, getString(R.string.set_quantity), Toast.LENGTH_LONG).show();
            isValid = false;
        }

        return isValid;
    }

    private void confirmDelete(final int position)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.confirmation));

        // With one row left, the last-item warning is put in front of the usual delete text.
        boolean isLastItem = (scans.size() == 1);
        String message = getResources().getString(R.string.delete_confirmation);
        if (isLastItem) message = getResources().getString(R.string.last_item_delete_confirmation) + message;
        builder.setMessage(message);

        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entry is fetched from the adapter and removed from scans by the same
                // position, so both must hold the same list. It is only queued in deletedScans
                // here; the Modify confirmation removes it from storage.
                StockItemScanLog entryToDelete = (StockItemScanLog) scanAdapter.getItem(position);
                deletedScans.add(entryToDelete);
                // No row is being edited any more, so clearing the inputs writes into no row and
                // typing waits for a row to be tapped. hasChanges ends up false, so Cancel right
                // after a delete closes without asking.
                selectedScan = null;
                hasChanges = false;
                unit1QtyInput.setText("");
                unit2QtyInput.setText("");
                unit3QtyInput.setText("");
                hasChanges = false;
                scans.remove(position);
                scanAdapter.notifyDataSetChanged();
                // Redrawing the totals drops the removed row's quantities from the sums.
                updateTotals();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do.
            }
        });

        AlertDialog conformationDialog = builder.create();
        conformationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        conformationDialog.show();
    }

    public void hideKeyboard() {   // hide the keyboard
        // Without a focused view there is no window token, so nothing is hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Focus is requested first because the input method shows for the focused view.
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }
}
