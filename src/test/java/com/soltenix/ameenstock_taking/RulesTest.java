/*
 * Exercises AppUtils and the model directly, without screens: each test sets the AppUtils static
 * fields it relies on, calls the helper or model method, and compares the result with hand-worked
 * values.
 */
package com.soltenix.ameenstock_taking;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.common.StockXmlParser;
import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockItem;
import com.soltenix.ameenstock_taking.model.StockItemScanLog;
import com.soltenix.ameenstock_taking.model.StockTakingRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules the jobs rest on: numbers, dates, totals by unit factors, the import's parsing, the saved limit. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void numbersAreRoundedHalfUpGroupedAndWrittenInTheChosenDigits() {
        AppUtils.numberLanguage = AppUtils.NumberLanguage.ARABIC;
        AppUtils.decimalPlaces = 2;
        AppUtils.showZeroValue = true;
        // Two places, grouped by thousands: 1234.5 becomes "1,234.50" and 1.2367 rounds to "1.24".
        assertEquals("1,234.50", AppUtils.formatNumber(1234.5));
        assertEquals("1.24", AppUtils.formatNumber(1.2367));
        assertEquals("0.00", AppUtils.formatNumber(0));
        AppUtils.showZeroValue = false;
        // With showZeroValue off, zero is written as an empty string instead of "0.00".
        assertEquals("", AppUtils.formatNumber(0));
        AppUtils.decimalPlaces = 0;
        // 2.5 gives 3, so halves round up rather than to the even neighbour.
        assertEquals("3", AppUtils.formatNumber(2.5));
        AppUtils.numberLanguage = AppUtils.NumberLanguage.HINDI;
        // Hindi mode swaps in Arabic-Indic digits; neither digit set groups integers here.
        assertEquals("١٢٣٤٥", AppUtils.formatInteger(12345));
        AppUtils.numberLanguage = AppUtils.NumberLanguage.ARABIC;
        assertEquals("12345", AppUtils.formatInteger(12345));
        try {
            // Negative decimal places are rejected with IllegalArgumentException.
            AppUtils.roundTo(1, -1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // 5368709120 bytes is 5120 × 1024 × 1024, so it is written in megabytes; 1000 bytes stays
        // a plain grouped number.
        assertEquals("5,120MB", AppUtils.formatSize(5368709120L));
        assertEquals("1,000", AppUtils.formatSize(1000));
    }

    @Test
    public void lowStorageWarnsAndRefuses() {
        // Stats are total, free and available blocks; with only 2 of 100 free the check fails and,
        // given an activity, shows an alert.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 2, 2);
        assertFalse(AppUtils.hasEnoughSpace(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get()));
        assertEquals("There is not enough free space on the device.",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // With every block free the check passes, even for the application context.
        assertTrue(AppUtils.hasEnoughSpace(context));
    }

    @Test
    public void datesRoundTripAndBadOnesFallBack() {
        Date date = AppUtils.parseDate("05-03-2026", "dd-MM-yyyy", java.util.Locale.ENGLISH);
        // The same date is written in ISO order and in the day-first display form.
        assertEquals("2026-03-05", AppUtils.formatDateIso(context, date));
        assertEquals("05-03-2026", AppUtils.formatDateDisplay(context, date));
        // A null date and an unparsable string both fall back to a value instead of failing.
        assertEquals("2018-07-10", AppUtils.formatDateIso(context, null));
        assertNotNull(AppUtils.parseDate("not a date", "dd-MM-yyyy", java.util.Locale.ENGLISH));
    }

    /**
     * Stores an item in stock-taking 1 with one scan log per array of three unit quantities,
     * recalculates its totals and reads it back from the database; a null product gives a guid no
     * product has.
     */
    StockItem itemWithScans(Product product, double[]... scans) {
        StockItem item = new StockItem(1, product == null ? "missing" : product.guid, "G", "", 0, 0, 0, 0, 0, 0);
        item.id = item.insert(context);
        for (double[] q : scans)
            new StockItemScanLog(item.id, new Date(), q[0], q[1], q[2]).save(context);
        item.recalculateTotals(context);
        return StockItem.findById(context, item.id);
    }

    @Test
    public void totalsCountEachUnitByItsFactor() {
        // Box factor 12 and carton factor 24: scans {4,0,0} and {0,2,1} give 4 + 2×12 + 1×24 = 52
        // pieces, which is 52/12 boxes and 52/24 cartons.
        Product boxes = TestHost.product("P1", "G", "Pens", "1", "2", "3", "Piece", "Box", "Carton", 12, 24);
        StockItem item = itemWithScans(boxes, new double[]{4, 0, 0}, new double[]{0, 2, 1});
        assertEquals(4, item.unit1QuantitySum, 0);
        assertEquals(52, item.totalByUnit1, 0.0001);
        assertEquals(52 / 12.0, item.totalByUnit2, 0.0001);
        assertEquals(52 / 24.0, item.totalByUnit3, 0.0001);

        // a factor that is not above 1 counts one for one and gives no total in that unit
        Product loose = TestHost.product("P2", "G", "Nails", "4", "", "", "Piece", "Bag", "", 0, 1);
        // Factors 0 and 1 add each quantity as is: 1 + 2 + 3 = 6.
        item = itemWithScans(loose, new double[]{1, 2, 3});
        assertEquals(6, item.totalByUnit1, 0);
        assertEquals(0, item.totalByUnit2, 0);
        assertEquals(0, item.totalByUnit3, 0);

        // without its product the sums stay and the totals are 0
        item = itemWithScans(null, new double[]{1, 2, 3});
        // The unit 2 sum is the raw 2 scanned.
        assertEquals(2, item.unit2QuantitySum, 0);
        assertEquals(0, item.totalByUnit1, 0);
    }

    @Test
    public void importParsingKeepsDefaultsForBadFieldsAndReadsTheVersion() throws Exception {
        // Lower-case v and m are read too, GroupType x and MatDefUnit bad fall back to 0 and 1,
        // and P2, holding only its guid, gets an empty barcode.
        String xml = "<DATA><v>3.5</v><G><gPtr>G1</gPtr><GroupType>x</GroupType><GroupName>Tools</GroupName></G>"
                + "<m><mptr>P1</mptr><MatDefUnit>bad</MatDefUnit><MatName>Pens</MatName><MatBarCode>111</MatBarCode>"
                + "<MatUnit2Factor>12</MatUnit2Factor><MatHasSegments>1</MatHasSegments></m><M><mptr>P2</mptr></M></DATA>";
        StockXmlParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(3.5, StockXmlParser.getVersion(), 0);
        assertEquals("Tools", StockXmlParser.getGroups().get(0).name);
        assertEquals(0, StockXmlParser.getGroups().get(0).type);
        List<Product> products = StockXmlParser.getProducts();
        assertEquals(2, products.size());
        assertEquals("Pens", products.get(0).name);
        assertEquals(1, products.get(0).defaultUnit);
        assertEquals(12, products.get(0).unit2Factor, 0);
        assertTrue(products.get(0).hasSegments);
        assertEquals("", products.get(1).scannedBarcode);

        // Without a version element the version reads as 0.
        StockXmlParser.parse(new ByteArrayInputStream("<DATA><M><mptr>P1</mptr></M></DATA>".getBytes("UTF-8")));
        assertEquals(0, StockXmlParser.getVersion(), 0);
    }

    @Test
    public void aNewRecordPastTheSavedLimitReplacesTheOldestWithItsItems() {
        // With a limit of 2, inserting C removes A, the oldest, along with the item stored under
        // it.
        AppUtils.savedStocksCount = 2;
        int first = new StockTakingRecord("A", new Date(), false, null).insert(context);
        new StockItem(first, "P", "G", "", 0, 0, 0, 0, 0, 0).insert(context);
        new StockTakingRecord("B", new Date(), false, null).insert(context);
        new StockTakingRecord("C", new Date(), false, null).insert(context);
        ArrayList<String> titles = new ArrayList<>();
        for (StockTakingRecord record : StockTakingRecord.getAll(context))
            titles.add(record.title);
        assertEquals(2, titles.size());
        assertFalse(titles.contains("A"));
        assertTrue(StockItem.loadAll(context).isEmpty());
        // A limit of 0 means no limit: D makes three records.
        AppUtils.savedStocksCount = 0;
        new StockTakingRecord("D", new Date(), false, null).insert(context);
        assertEquals(3, StockTakingRecord.count(context));
    }
}
