/*
 * Each test walks the app to a screen that has a first-run tip, reads the tip with shownTip and
 * does the action that should retire it. It then rebuilds MainActivity with restart and checks the
 * static AppUtils tip flags.
 */
package com.soltenix.ameenstock_taking;

import static com.soltenix.ameenstock_taking.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soltenix.ameenstock_taking.activities.MainActivity;
import com.soltenix.ameenstock_taking.activities.StockItemScansLogActivity;
import com.soltenix.ameenstock_taking.activities.StockTakingActivity;
import com.soltenix.ameenstock_taking.activities.StocksListActivity;
import com.soltenix.ameenstock_taking.common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A dismissed first-run tip stays off, under the key the home screen loads it from, and no other tip goes with it. */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {

    /** The text of the tip showing once every pending tip had time to show (the scans log waits the longer delay). */
    static String shownTip() {
        // Advancing the main looper's clock runs every postDelayed tip show that is due by then;
        // the popup is read through Robolectric's shadow of the application, and a missing or
        // dismissed popup gives null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppUtils.tooltipActivateDelay));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? ((TextView) popup.getContentView()).getText().toString() : null;
    }

    static MainActivity restart() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theScansLogQuantityTipGoesForGoodAndTheHomeTipsStay() {
        MainActivity main = start();
        click(main.findViewById(R.id.btnProducts));
        // This is a static field, so the choice holds for the rest of the test; it is set before
        // the product is scanned.
        AppUtils.scanMethod = AppUtils.ScanMethod.WINDOW;
        product("P1", "G1", "Pens", "111", "", "", "Piece", "", "", 0, 0);
        StockTakingActivity screen = newStockTaking(main, "Store");
        scan(screen, "111");
        StockItemScansLogActivity log = next(screen);
        assertEquals("Set the quantity", shownTip());
        type(log.findViewById(R.id.etUnit1Qty), "1");
        assertNull(shownTip());

        // Rebuilding the home screen loads the tip settings again, and the home screen's own tip
        // must still appear.
        main = restart();
        assertEquals("Start a new stock-taking.", shownTip());
        assertFalse(AppUtils.showUnit1QtyTooltip);
        // The earlier stock-taking screen is reused, so reaching the scans log again tests the
        // stored flag rather than the first run.
        scan(screen, "111");
        next(screen);
        assertNotEquals("Set the quantity", shownTip());
    }

    @Test
    public void theStocksListTipGoesForGoodAndTheScansListTipStays() {
        MainActivity main = start();
        newStockTaking(main, "Store");
        click(main.findViewById(R.id.btnStocks));
        StocksListActivity stocks = next(main);
        assertEquals("Tap a stock-taking to open it; long press to delete or export it.", shownTip());
        // A ListView creates its item views only during layout, so getChildAt(0) would return null
        // before this call.
        layout(stocks);
        // The sticky-header list wraps a plain ListView, and the item click must go to that inner
        // list.
        ListView inner = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) stocks.findViewById(R.id.lvStocks)).getWrappedList();
        inner.performItemClick(inner.getChildAt(0), 0, 0);
        assertNull(shownTip());

        restart();
        assertFalse(AppUtils.showStocksListTooltip);
        assertTrue(AppUtils.showListViewTooltip);
    }
}
