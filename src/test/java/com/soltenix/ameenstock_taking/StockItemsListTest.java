/*
 * Tests the stock items list of a stock-taking screen under Robolectric, using the TestHost
 * helpers to start the app, save products, scan barcodes and lay screens out. setUp runs before
 * each test and builds one stock-taking with three products in two groups and four scans, two of
 * them of barcode 111, so every test starts from that same state. The tests drive the
 * sticky-header list, open an item's scans log by clicking a row and calling next(), and read the
 * stored StockItem through item(), which looks in the first stock-taking record. AppUtils flags
 * such as scanMethod and showZeroValue are static fields, so a test sets the ones it relies on
 * before using them.
 */
package com.soltenix.ameenstock_taking;

import static com.soltenix.ameenstock_taking.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.soltenix.ameenstock_taking.activities.StockItemScansLogActivity;
import com.soltenix.ameenstock_taking.activities.StockTakingActivity;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.common.StockAction;
import com.soltenix.ameenstock_taking.model.StockGroup;
import com.soltenix.ameenstock_taking.model.StockItemScanLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

/** The stock items of a stock-taking: group headers, collapsing, the scans log in Modify mode, deleting. */
@RunWith(RobolectricTestRunner.class)
public class StockItemsListTest {

    /**
     * The Robolectric application, the same one TestHost hands to the model calls, so counts read
     * through it see what the screens stored.
     */
    Context context = RuntimeEnvironment.getApplication();
    StockTakingActivity screen;
    ExpandableStickyListHeadersListView list;

    @Before
    public void setUp() {
        // The screen is already open when the group and products below are saved, and the scans
        // that follow still find them.
        screen = newStockTaking(start(), "Store");
        StockGroup tools = new StockGroup();
        tools.guid = "G1";
        tools.name = "Tools";
        // Tools is stored under guid G1, which P1 and P2 name as their group, giving the header
        // "Tools (2)" checked later.
        StockGroup.insert(context, tools);
        product("P1", "G1", "Pens", "111", "", "", "Piece", "", "", 0, 0);
        product("P2", "G1", "Rulers", "222", "", "", "Piece", "", "", 0, 0);
        // a product first met by scanning has the empty group
        product("P3", "00000000-0000-0000-0000-000000000000", "Paint", "333", "", "", "Can", "", "", 0, 0);
        // With ScanMethod.NONE a known barcode is counted at once with no dialog, so Pens ends
        // with two scan logs of one piece each and Rulers and Paint with one each.
        AppUtils.scanMethod = AppUtils.ScanMethod.NONE;
        for (String barcode : new String[]{"111", "111", "222", "333"})
            scan(screen, barcode);
        // The sticky-header view; its wrapped ListView holds the laid-out row wrappers that rowsOf
        // and openItem walk.
        list = screen.findViewById(R.id.lvStockItems);
        // rows come ordered by group: Paint (the empty group) first, then Pens and Rulers
        layout(screen);
    }

    /** The shown rows of the list, by product name, with their visibility. */
    List<View> rowsOf(String productName) {
        // A row is matched by its shown texts or, through findRow, by a child's tvProductName. The
        // second path is what still finds a collapsed row, since texts() keeps only views that are
        // shown.
        List<View> rows = new ArrayList<>();
        ListView inner = list.getWrappedList();
        for (int i = 0; i < inner.getChildCount(); i++) {
            ViewGroup wrapper = (ViewGroup) inner.getChildAt(i);
            if (texts(wrapper).contains(productName) || findRow(wrapper, productName))
                rows.add(wrapper);
        }
        return rows;
    }

    /**
     * Only direct children of the wrapper are searched, and the whole name must match, so "Pens"
     * never matches a longer name.
     */
    static boolean findRow(ViewGroup wrapper, String productName) {
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            View child = wrapper.getChildAt(i);
            View name = child.findViewById(R.id.tvProductName);
            if (name != null && productName.equals(((android.widget.TextView) name).getText().toString()))
                return true;
        }
        return false;
    }

    @Test
    public void itemsStandUnderTheirGroupHeadersWhichCollapseAndExpand() {
        // texts() walks the laid-out list, so these headers are found only because setUp called
        // layout().
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Tools (2)"));
        assertTrue(shown.toString(), shown.contains("Unknown products (1)"));
        // the header of the Tools group: tapping it collapses its rows, tapping again expands them
        View header = null;
        // The header is the touchable view that holds the expand/collapse icon and the Tools text;
        // if several match, the last one is kept.
        for (View v : list.getTouchables())
            if (v.findViewById(R.id.ivExpandCollapse) != null && texts(v).contains("Tools (2)"))
                header = v;
        // Adapter position 1 is Pens, the first Tools row after Paint at position 0, so this is
        // the Tools header id.
        long toolsId = ((se.emilsjolander.stickylistheaders.StickyListHeadersAdapter) list.getAdapter()).getHeaderId(1);
        assertNotNull(header);
        click(header);
        assertTrue(list.isHeaderCollapsed(toolsId));
        // Visibility is checked only after the main looper has run 300 ms of queued work following
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (View row : rowsOf("Pens"))
            assertEquals(View.GONE, row.getVisibility());
        click(header);
        assertFalse(list.isHeaderCollapsed(toolsId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (View row : rowsOf("Pens"))
            assertEquals(View.VISIBLE, row.getVisibility());
    }

    /**
     * The child index is also passed as the adapter position and id, which holds while the list is
     * laid out from its top; next() then opens the activity the click started.
     */
    StockItemScansLogActivity openItem(int position) {
        ListView inner = list.getWrappedList();
        inner.performItemClick(inner.getChildAt(position), position, position);
        return next(screen);
    }

    @Test
    public void itemTapOpensItsScansForEditingAndOkRewritesTheLog() {
        // Position 1 is Pens, whose two scans of barcode 111 show as two rows.
        StockItemScansLogActivity log = openItem(1);
        assertEquals(StockAction.Modify, StockItemScansLogActivity.operationMode);
        ListView scans = log.findViewById(R.id.listView);
        assertEquals(2, scans.getAdapter().getCount());
        EditText quantity = log.findViewById(R.id.etUnit1Qty);
        // In Modify mode the quantity field stays disabled until a scan row is tapped, which loads
        // that scan's quantity into it.
        assertFalse(quantity.isEnabled());
        layout(log);
        // Tapping scan row 1 loads its 1.0; typing 6 replaces it, so the unit 1 sum becomes 6 + 1
        // = 7.00.
        scans.performItemClick(scans.getChildAt(1), 1, 0);
        assertTrue(quantity.isEnabled());
        assertEquals("1.0", quantity.getText().toString());
        type(quantity, "6");
        assertEquals("7.00", ((android.widget.TextView) log.findViewById(R.id.tvQty1Sum)).getText().toString());
        // OK asks first; after Yes, Pens has a sum of 7 and still two scan logs, so the edit
        // rewrote a log rather than adding one.
        click(log.findViewById(R.id.btnOK));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(log.isFinishing());
        assertEquals(7, item("P1").unit1QuantitySum, 0);
        assertEquals(2, item("P1").countScanLogs(context));
    }

    @Test
    public void aDeletedScanLeavesTheLogWhenOkIsConfirmed() {
        StockItemScansLogActivity log = openItem(1);
        ListView scans = log.findViewById(R.id.listView);
        EditText quantity = log.findViewById(R.id.etUnit1Qty);
        layout(log);
        scans.performItemClick(scans.getChildAt(1), 1, 0);
        // the menu of another row, refused, leaves the tapped row the one that is edited
        longPress(log, scans, 0, 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        type(quantity, "6");
        // Row 1, the tapped row, took the 6 and row 0 kept its 1, so the refused menu on row 0 did
        // not change which row is edited.
        assertEquals(6, ((StockItemScanLog) scans.getAdapter().getItem(1)).unit1Quantity, 0);
        assertEquals(1, ((StockItemScanLog) scans.getAdapter().getItem(0)).unit1Quantity, 0);
        // deleting the tapped row leaves no row to type into, and OK saves the deletion alone
        longPress(log, scans, 1, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, scans.getAdapter().getCount());
        assertEquals(2, item("P1").countScanLogs(context));
        // With the edited row deleted, typing 5 and then clearing the field writes into no scan,
        // so after OK the one log left holds 1 and the sum is 1.
        type(quantity, "5");
        type(quantity, "");
        click(log.findViewById(R.id.btnOK));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(log.isFinishing());
        assertEquals(1, item("P1").countScanLogs(context));
        assertEquals(1, item("P1").unit1QuantitySum, 0);
    }

    /**
     * Throws if the row has no view with that id or if that view is not a TextView.
     */
    static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnQuantities() {
        ListAdapter items = list.getAdapter();
        // A null convertView builds a fresh row. Passing that row back for position 1 recycles it,
        // so a blank tvQty2Sum shows that the recycled row dropped position 0's 0.00 and followed
        // showZeroValue set to false.
        View row = items.getView(0, null, list.getWrappedList());
        assertEquals("0.00", text(row, R.id.tvQty2Sum));
        AppUtils.showZeroValue = false;
        assertEquals("", text(items.getView(1, row, list.getWrappedList()), R.id.tvQty2Sum));

        // The same check on the scans log adapter: with showZeroValue true the fresh row shows
        // 0.00 for unit 2, and the recycled row is blank once the flag is false.
        AppUtils.showZeroValue = true;
        ListView scans = openItem(1).findViewById(R.id.listView);
        row = scans.getAdapter().getView(0, null, scans);
        assertEquals("0.00", text(row, R.id.tvUnit2Qty));
        AppUtils.showZeroValue = false;
        assertEquals("", text(scans.getAdapter().getView(1, row, scans), R.id.tvUnit2Qty));
    }

    @Test
    public void longPressDeletesTheItem() {
        // Menu item 0 on position 1 deletes Pens once confirmed. Rulers stays, and the wrapped
        // adapter then counts the two items left, Paint and Rulers.
        longPress(screen, list, 1, 0);
        assertEquals("Do you want to delete it?", shadowOf(alert()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(item("P1"));
        assertNotNull(item("P2"));
        assertEquals(2, list.getWrappedList().getAdapter().getCount());
    }
}
