/*
 * Tests the products screen: importing a products XML file picked from storage, refusing old or
 * broken files, and deleting products no stock-taking uses. Helpers build the XML as plain strings
 * under the emulated storage root, open the screen from the main one, and choose a file in the
 * picker by its shown name. Each test ends by reading the database through the model classes.
 */
package com.soltenix.ameenstock_taking;

import static com.soltenix.ameenstock_taking.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.soltenix.ameenstock_taking.activities.MainActivity;
import com.soltenix.ameenstock_taking.activities.ProductsActivity;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockGroup;
import com.soltenix.ameenstock_taking.model.StockItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {

    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;
    ProductsActivity products;

    /**
     * Builds one M product element; only the varying fields are parameters, while the units are
     * fixed at Piece and Box with a box factor of 12, no third unit, and default unit 2.
     */
    static String product(String guid, String group, String code, String name, String barcode, String segments) {
        return "<M><mptr>" + guid + "</mptr><MatGroupGuid>" + group + "</MatGroupGuid><MatCode>" + code
                + "</MatCode><MatName>" + name + "</MatName><MatLatinName></MatLatinName><MatDefUnit>2</MatDefUnit>"
                + "<MatBarCode>" + barcode + "</MatBarCode><MatBarCode2></MatBarCode2><MatBarCode3></MatBarCode3>"
                + "<MatUnity>Piece</MatUnity><MatUnit2>Box</MatUnit2><MatUnit3></MatUnit3>"
                + "<MatUnit2Factor>12</MatUnit2Factor><MatUnit3Factor>0</MatUnit3Factor>"
                + "<MatHasSegments>" + segments + "</MatHasSegments></M>";
    }

    /**
     * Wraps the body in a DATA root whose V element carries the file version, writing UTF-8 bytes
     * below the storage root after making any missing folders.
     */
    static void file(String path, String version, String body) throws Exception {
        File file = new File(TestHost.SDCARD, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATA><V>" + version + "</V>" + body + "</DATA>").getBytes("UTF-8"));
    }

    @Before
    public void setUp() {
        main = start();
    }

    void openProducts() {
        click(main.findViewById(R.id.btnProducts));
        products = next(main);
    }

    void pickFile(String name) {
        click(products.findViewById(R.id.btnGetProductsFromFile));
        AlertDialog picker = alert();
        ListView files = picker.getListView();
        // Clicks every item whose text equals the name; if none matches, no file is chosen.
        for (int i = 0; i < files.getCount(); i++)
            if (name.equals(files.getItemAtPosition(i)))
                shadowOf(picker).clickOnItem(i);
        // Runs posted work so the confirmation or toast that follows is showing.
        idle();
    }

    @Test
    public void importAddsGroupsAndProductsAndListsThoseWithoutBarcode() throws Exception {
        // A group already stored under G1 lets the test see that the import overwrites its name.
        StockGroup old = new StockGroup();
        old.guid = "G1";
        old.name = "Old name";
        StockGroup.insert(context, old);
        // items counted earlier: one of a product the file brings, one whose product is gone
        new StockItem(1, "GONE", "G9", "999", 1, 0, 0, 1, 0, 0).insert(context);
        // P1's item starts with an empty group guid; after import it takes G1 from the product,
        // while the GONE item keeps G9.
        new StockItem(1, "P1", "", "111", 1, 0, 0, 1, 0, 0).insert(context);
        // Of four products, P1 and P2 are imported, P3 has no barcode and is counted as left out,
        // and P4 has segments and is skipped without being counted, giving 2 and 1 in the summary.
        file("exports/products.xml", "3.1",
                "<G><gPtr>G1</gPtr><GroupCode>1</GroupCode><GroupName>Tools</GroupName></G>"
                        + "<G><gPtr>G2</gPtr><GroupCode>2</GroupCode><GroupName>Paints</GroupName></G>"
                        + product("P1", "G1", "A1", "Pens", "111", "0")
                        + product("P2", "G2", "A2", "Paint", "222", "0")
                        + product("P3", "G2", "A3", "Brush", "", "0")
                        + product("P4", "G2", "A4", "Shirt", "444", "1"));
        openProducts();
        pickFile("products.xml");
        assertEquals("Import the products of this file?", shadowOf(alert()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Imported products: 2\nProducts left out: 1 (no QR code or barcode)",
                shadowOf(alert()).getMessage().toString());

        assertEquals("Tools", StockGroup.getByGuid(context, "G1").name);
        assertEquals("G1", StockItem.findByStockTakingAndProduct(context, 1, "P1").productGroupGuid);
        assertEquals("G9", StockItem.findByStockTakingAndProduct(context, 1, "GONE").productGroupGuid);
        assertEquals("Paints", StockGroup.getByGuid(context, "G2").name);
        ArrayList<Product> all = Product.getAll(context);
        assertEquals(2, all.size());
        Product pens = Product.searchByBarcode(context, "111").get(0);
        assertEquals("Box", pens.unit2);
        // Unit and factor fields come through from the file as written.
        assertEquals(12, pens.unit2Factor, 0);
        assertEquals(2, pens.defaultUnit);
        assertTrue(Product.searchByBarcode(context, "444").isEmpty());

        ListView notImported = products.findViewById(R.id.lvNotImportedProducts);
        assertEquals(1, notImported.getAdapter().getCount());
        assertEquals(View.VISIBLE, products.findViewById(R.id.tvNotImportedInfo).getVisibility());
        String written = new String(Files.readAllBytes(new File(AppUtils.appFolderPath, "NotImportedProducts.txt").toPath()), "UTF-8");
        // Each line is code, tab and name ended by CR LF, and the file ends with one more line
        // break; the system separator is mapped to \n so the check holds on any host.
        assertEquals("A3\tBrush\r\n\n", written.replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void importRefusesFilesBelowVersionThreePointOne() throws Exception {
        // Version 3.0 is below the 3.1 the import needs, so it is refused with a toast and nothing
        // is stored.
        file("old.xml", "3.0", product("P1", "G1", "A1", "Pens", "111", "0"));
        openProducts();
        pickFile("old.xml");
        assertEquals("This is not a products file of version 3.1 or later.", ShadowToast.getTextOfLatestToast());
        assertTrue(Product.getAll(context).isEmpty());
        // so is a file cut short, whatever version it gives
        Files.write(new File(TestHost.SDCARD, "cut.xml").toPath(),
                ("<?xml version=\"1.0\"?><DATA><V>3.1</V>" + product("P1", "G1", "A1", "Pens", "111", "0") + "<M><mptr>P2").getBytes("UTF-8"));
        // Clears the earlier toast so the assertion below sees a new one.
        ShadowToast.reset();
        // The file stops inside a second product after one whole one; refusing it must still store
        // nothing, not even P1.
        pickFile("cut.xml");
        assertEquals("This is not a products file of version 3.1 or later.", ShadowToast.getTextOfLatestToast());
        assertTrue(Product.getAll(context).isEmpty());
    }

    @Test
    public void deleteRemovesOnlyProductsNoStockTakingUses() {
        TestHost.product("P1", "G1", "Pens", "111", "", "", "Piece", "", "", 0, 0);
        TestHost.product("P2", "G1", "Rulers", "222", "", "", "Piece", "", "", 0, 0);
        AppUtils.scanMethod = AppUtils.ScanMethod.NONE;
        // Scanning barcode 111 into a new stock-taking makes P1 used; P2 is never scanned.
        scan(newStockTaking(main, "Store"), "111");
        openProducts();
        click(products.findViewById(R.id.btnDeleteProducts));
        // No leaves both products in place.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, Product.getAll(context).size());
        click(products.findViewById(R.id.btnDeleteProducts));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("The unused products were deleted.", ShadowToast.getTextOfLatestToast());
        ArrayList<Product> left = Product.getAll(context);
        assertEquals(1, left.size());
        assertEquals("Pens", left.get(0).name);
    }
}
