/*
 * Tests the list of stock-takings. setUp starts three stock-takings from the home screen on set
 * dates, two of them with one pen scanned, then opens the stocks list and lays it out. The tests
 * check the date headers and the counts they show, collapsing and reopening, deleting by long
 * press, and exporting a record to a password-protected zip, which is read back with zip4j. The
 * list holds Store, Shop and Depot at positions 0, 1 and 2, and the tests address records by those
 * positions.
 */
package com.soltenix.ameenstock_taking;

import static com.soltenix.ameenstock_taking.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltenix.ameenstock_taking.activities.MainActivity;
import com.soltenix.ameenstock_taking.activities.StockTakingActivity;
import com.soltenix.ameenstock_taking.activities.StocksListActivity;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.model.StockTakingRecord;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

@RunWith(RobolectricTestRunner.class)
public class StocksListActivityTest {

    /**
     * The application the model calls take, so counts and records read through it match what the
     * screens stored.
     */
    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;
    StocksListActivity stocks;
    ExpandableStickyListHeadersListView list;

    /** Starts a stock-taking on a date from the home screen's dialog and counts one pen in it. */
    void stockTaking(String date, String title, boolean withItem) {
        click(main.findViewById(R.id.btnNewStockTaking));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDate)).setText(date);
        type(dialog.findViewById(R.id.etTitle), title);
        click(dialog.findViewById(R.id.btnOk));
        StockTakingActivity screen = next(main);
        // With NONE set in setUp, scanning 111 counts one pen at once; a record made without it
        // has no items.
        if (withItem)
            scan(screen, "111");
    }

    @Before
    public void setUp() {
        main = start();
        // Must be set before stockTaking scans, so that 111 is counted with no dialog.
        AppUtils.scanMethod = AppUtils.ScanMethod.NONE;
        product("P1", "G1", "Pens", "111", "", "", "Piece", "", "", 0, 0);
        // Store and Shop fall in March and Depot in April; only Shop has no item.
        stockTaking("05-03-2026", "Store", true);
        stockTaking("20-03-2026", "Shop", false);
        stockTaking("02-04-2026", "Depot", true);
        click(main.findViewById(R.id.btnStocks));
        stocks = next(main);
        list = stocks.findViewById(R.id.lvStocks);
        // layout() builds the rows that texts() and getChildAt below depend on.
        layout(stocks);
    }

    @Test
    public void recordsStandUnderDateHeadersWithTheMonthsCountAndReopen() {
        List<String> shown = texts(list);
        // The March header counts its two records, Store and Shop, and the April header counts
        // one; a record with an item shows one product and one group.
        assertTrue(shown.toString(), shown.contains("05-03-2026    (2.00)"));
        assertTrue(shown.toString(), shown.contains("02-04-2026    (1.00)"));
        assertTrue(shown.toString(), shown.contains("Products: 1.00    Groups: 1.00"));
        // a header tap collapses its records and a second tap expands them
        long aprilId = ((StickyListHeadersAdapter) list.getAdapter()).getHeaderId(2);
        View header = null;
        for (View v : list.getTouchables())
            if (v.findViewById(R.id.ivExpandCollapse) != null && texts(v).contains("02-04-2026    (1.00)"))
                header = v;
        click(header);
        assertTrue(list.isHeaderCollapsed(aprilId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(header);
        assertFalse(list.isHeaderCollapsed(aprilId));

        ListView inner = list.getWrappedList();
        // Position 1 is Shop, reopened with a title made of its date and its name.
        inner.performItemClick(inner.getChildAt(1), 1, 1);
        StockTakingActivity reopened = next(stocks);
        assertEquals("20-03-2026 - Shop", reopened.getTitle());
    }

    @Test
    public void longPressDeletesARecord() {
        // Menu item 0 on position 0 deletes Store once confirmed.
        longPress(stocks, list, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, StockTakingRecord.count(context));
        // the records left are loaded newest first
        List<StockTakingRecord> left = StockTakingRecord.getAll(context);
        assertEquals("02-04-2026 - Depot", left.get(0).title);
        assertEquals("20-03-2026 - Shop", left.get(1).title);
    }

    @Test
    public void exportWritesAPasswordZipOfTheStockXmlAndMarksTheRecord() throws Exception {
        // Menu item 1 exports; Shop, at position 1, has no items, so only a toast shows.
        longPress(stocks, list, 1, 1);
        assertEquals("This stock-taking has no items.", ShadowToast.getTextOfLatestToast());

        longPress(stocks, list, 0, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.etFileName);
        // The file name field starts with the record's title, and a blank name is refused with a
        // toast.
        assertEquals("05-03-2026 - Store", name.getText().toString());
        type(name, " ");
        click(dialog.findViewById(R.id.btnOk));
        assertEquals("Type the file name", ShadowToast.getTextOfLatestToast());
        type(name, "march");
        // An existing march.zip makes OK ask before replacing it. No keeps the export dialog open;
        // OK followed by Yes writes the file and closes the dialog.
        new File(AppUtils.appFolderPath + "march.zip").createNewFile();
        click(dialog.findViewById(R.id.btnOk));
        assertEquals("A file with this name exists. Replace it?", shadowOf(alert()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialog.isShowing());
        click(dialog.findViewById(R.id.btnOk));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("Exported to\n" + AppUtils.appFolderPath + "march.zip", ShadowToast.getTextOfLatestToast());

        // The zip holds one encrypted entry, which is extracted under the test storage root to
        // check the XML: the date as year-month-day and the one pen's unit 1 sum.
        ZipFile zip = new ZipFile(AppUtils.appFolderPath + "march.zip");
        assertEquals(1, zip.getFileHeaders().size());
        assertTrue(zip.isEncrypted());
        zip.setPassword("ZIP_PASSWORD_PLACEHOLDER");
        File out = new File(TestHost.SDCARD, "unzipped");
        zip.extractAll(out.getPath());
        String xml = new String(Files.readAllBytes(new File(out, "ALAmeenStock.aasf").toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<NAME>05-03-2026 - Store</NAME>"));
        assertTrue(xml, xml.contains("<STOCKDATE>2026-03-05</STOCKDATE>"));
        assertTrue(xml, xml.contains("<UNIT1QUANTITYSUM>1.0</UNIT1QUANTITYSUM>"));
        assertTrue(xml, xml.contains("<NAME>Pens</NAME>"));
        // Only the exported Store record is marked posted; the other records keep posted false.
        for (StockTakingRecord record : StockTakingRecord.getAll(context))
            assertEquals(record.title, record.title.endsWith("Store"), record.posted);
        layout(stocks);
        assertTrue(texts(list).contains("Exported"));
        // a row that showed the export, recycled for a record not exported, shows none
        ListAdapter records = list.getAdapter();
        // Each index ends at the last position of its kind. The posted row is built fresh and
        // passed as convertView for a record that was not exported, so its tvPosted has to be
        // cleared.
        int posted = -1, notPosted = -1;
        for (int i = 0; i < records.getCount(); i++)
            if (((StockTakingRecord) records.getItem(i)).posted) posted = i; else notPosted = i;
        View row = records.getView(notPosted, records.getView(posted, null, list.getWrappedList()), list.getWrappedList());
        assertEquals("", ((TextView) row.findViewById(R.id.tvPosted)).getText().toString());
    }
}
