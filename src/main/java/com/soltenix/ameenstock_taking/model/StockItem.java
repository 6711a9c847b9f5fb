package com.soltenix.ameenstock_taking.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.soltenix.ameenstock_taking.common.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represent a stock item that is scanned for a specific <b>ProductGuid</b> and <b>StockTaking</b>.
 */
public class StockItem implements Serializable {

    /**
     * Table name in the database.
     */
    public static String tableName = "StockItem";
    /**
     * The row ID.
     */
    public static String idColumn = "ID";
    /**
     * The product Guid.
     */
    public static String productGuidColumn = "ProductGuid";
    /**
     * The product Group Guid.
     */
    public static String productGroupGuidColumn = "ProductGroupGuid";
    /**
     * The barcode that was scanned for this stock item.
     * It is only stored on insert when the product is not found in {@link Product}.
     */
    public static String scannedBarcodeColumn = "ScannedBarcode";
    /**
     * The ID of the stock taking to which this scanned stock item belongs.
     */
    public static String stockTakingIdColumn = "StockTakingID";
    /**
     * The sum of the unit1 quantities of all scans of this StockItem.<br>
     * for example:
     * <div>if we scanned this StockItem 2 times, first time with unit1=1
     * and the second time with unit1=5
     * -> this Unit1QuantitySum will be = 1+5 = 6 .</div>
     */
    public static String unit1QuantitySumColumn = "Unit1QuantitySum";
    /**
     * The sum of the unit2 quantities of all scans of this StockItem.
     * @see #unit1QuantitySumColumn
     */
    public static String unit2QuantitySumColumn = "Unit2QuantitySum";
    /**
     * The sum of the unit3 quantities of all scans of this StockItem.
     * @see #unit1QuantitySumColumn
     */
    public static String unit3QuantitySumColumn = "Unit3QuantitySum";
    /**
     * The total quantity of all scans of this StockItem expressed in unit1:<br>
     * <b>unit1Sum + (unit2Sum * unit2Factor) + (unit3Sum * unit3Factor)</b>
     */
    public static String totalByUnit1Column = "TotalSumByUnit1";
    /**
     * The total in unit1 divided by the unit2 factor, or 0 when the factor is not greater than 1.
     * @see #totalByUnit1Column
     */
    public static String totalByUnit2Column = "TotalSumByUnit2";
    /**
     * The total in unit1 divided by the unit3 factor, or 0 when the factor is not greater than 1.
     * @see #totalByUnit1Column
     */
    public static String totalByUnit3Column = "TotalSumByUnit3";

    /**
     * Instance variables based on database structure.
     * @see #idColumn
     */
    public int id = -1;
    /**
     * @see #stockTakingIdColumn
     */
    public int stockTakingId = -1;
    /**
     * @see #productGuidColumn
     */
    public String productGuid ="";
    /**
     * @see #productGroupGuidColumn
     */
    public String productGroupGuid ="";
    /**
     * @see #scannedBarcodeColumn
     */
    public String scannedBarcode = "";

    /**
     * @see #unit1QuantitySumColumn
     */
    public double unit1QuantitySum = 0;
    /**
     * @see #unit2QuantitySumColumn
     */
    public double unit2QuantitySum = 0;
    /**
     * @see #unit3QuantitySumColumn
     */
    public double unit3QuantitySum = 0;
    /**
     * @see #totalByUnit1Column
     */
    public double totalByUnit1 = 0;

    /**
     * @see #totalByUnit2Column
     */
    public double totalByUnit2 = 0;
    /**
     * @see #totalByUnit3Column
     */
    public double totalByUnit3 = 0;

    /**
     * Extra instance variables that are read from the {@link Product} table rather than from the StockItem table;
     * they are only filled by {@link #loadDetailsByStockTaking(Context, int)}.
     * @see Product#COL_NAME
     */
    public String productName;


    /**
     * @see Product#COL_IS_NEW
     */
    public String productIsNew;


    //Public default constructor
    public StockItem(){
        // An id of -1 marks an instance with no row yet. insert returns the new row ID but never
        // writes it back into id, so callers must assign it before update, delete or
        // recalculateTotals can find the row.
        id = -1;
        this.stockTakingId = -1;
        this.productGuid = "00000000-0000-0000-0000-000000000000";
        this.productGroupGuid = "00000000-0000-0000-0000-000000000000";
        this.scannedBarcode = "";
        this.unit1QuantitySum = 0;
        this.unit2QuantitySum = 0;
        this.unit3QuantitySum = 0;
        this.totalByUnit1 = 0;
        this.totalByUnit2 = 0;
        this.totalByUnit3 = 0;
    }
    /**
     * This constructor leaves id at -1 and stores the totals exactly as given. recalculateTotals
     * is what rebuilds the sums and totals from the scan logs.
     */
    public StockItem(int stockTakingID, String productGuid, String productGroupGuid, String scannedBarcode, double unit1Qty, double unit2Qty, double unit3Qty, double totalValueByUnit1, double totalValueByUnit2, double totalValueByUnit3){
        this.stockTakingId = stockTakingID;
        this.productGuid = productGuid;
        this.productGroupGuid = productGroupGuid;
        this.scannedBarcode = scannedBarcode;
        this.unit1QuantitySum = unit1Qty;
        this.unit2QuantitySum = unit2Qty;
        this.unit3QuantitySum = unit3Qty;
        this.totalByUnit1 = totalValueByUnit1;
        this.totalByUnit2 = totalValueByUnit2;
        this.totalByUnit3 = totalValueByUnit3;
    }

    /**
     * find the item that matches a certain ID.
     * @param context
     * @param id
     * @return a {@link StockItem} instance; a default instance if not found in table, or null on error.
     */
    public static StockItem findById(Context context, int id) {
        // The result starts as a default instance, so a missing row returns an object with id -1
        // rather than null. Callers tell not-found (id -1) apart from an error (null).
        StockItem result = new StockItem();
        StockDatabase db = new StockDatabase(context);
        try {
            String query = "SELECT * FROM " + tableName + " WHERE " + idColumn + "=" + "'" + id + "'";
            db.open();
            Cursor cursor = db.database.rawQuery(query, null);
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                
                    result.id = cursor.getInt(cursor.getColumnIndex(idColumn));
                result.stockTakingId = cursor.getInt(cursor.getColumnIndex(stockTakingIdColumn));
                result.productGuid = cursor.getString(cursor.getColumnIndex(productGuidColumn));
                result.productGroupGuid = cursor.getString(cursor.getColumnIndex(productGroupGuidColumn));
                result.scannedBarcode = cursor.getString(cursor.getColumnIndex(scannedBarcodeColumn));
                result.unit1QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit1QuantitySumColumn));
                result.unit2QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit2QuantitySumColumn));
                result.unit3QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit3QuantitySumColumn));
                result.totalByUnit1 = cursor.getDouble(cursor.getColumnIndex(totalByUnit1Column));
                result.totalByUnit2 = cursor.getDouble(cursor.getColumnIndex(totalByUnit2Column));
                result.totalByUnit3 = cursor.getDouble(cursor.getColumnIndex(totalByUnit3Column));
            }
            cursor.close();

        } catch (Exception e) {
            // Null is kept for the exception case so that it stays distinct from the not-found
            // result above.
            result = null;
            AppUtils.logException(e);
        } finally {
            // Runs on every path, including after an exception, so each call opens and closes its
            // own connection.
            db.close();
        }
        return result;
    }

    /**
     * Find an item in a certain stock taking that have a certain productGuid.
     * @param context
     * @param stockTakingID
     * @param productGuid
     * @return null if not found or on error, or a valid instance if found in table.
     */
    public static StockItem findByStockTakingAndProduct(Context context, int stockTakingID, String productGuid) {
        // Unlike findById, not-found and error both give null here.
        StockItem result = null;
        StockDatabase db = new StockDatabase(context);
        try {
            // The integer stock taking ID is concatenated into the SQL, while the product GUID is
            // bound as an argument, so its text needs no quoting.
            String query = "SELECT * FROM " + tableName + " WHERE " + stockTakingIdColumn + "=" + stockTakingID + " AND " + productGuidColumn + "=?";
            db.open();
            // A null productGuid becomes the text "null" through String.valueOf, not SQL NULL.
            Cursor cursor = db.database.rawQuery(query, new String[]{String.valueOf(productGuid)});
            // If several rows share this stock taking and product, only the first one is returned.
            if (cursor.moveToFirst()) {
                {
                    result = new StockItem();
                    result.id = cursor.getInt(cursor.getColumnIndex(idColumn));
                    result.stockTakingId = cursor.getInt(cursor.getColumnIndex(stockTakingIdColumn));
                    result.productGuid = cursor.getString(cursor.getColumnIndex(productGuidColumn));
                    result.productGroupGuid = cursor.getString(cursor.getColumnIndex(productGroupGuidColumn));
                    result.scannedBarcode = cursor.getString(cursor.getColumnIndex(scannedBarcodeColumn));
                    result.unit1QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit1QuantitySumColumn));
                    result.unit2QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit2QuantitySumColumn));
                    result.unit3QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit3QuantitySumColumn));
                    result.totalByUnit1 = cursor.getDouble(cursor.getColumnIndex(totalByUnit1Column));
                    result.totalByUnit2 = cursor.getDouble(cursor.getColumnIndex(totalByUnit2Column));
                    result.totalByUnit3 = cursor.getDouble(cursor.getColumnIndex(totalByUnit3Column));
                }
            }
            cursor.close();


        } catch (Exception e) {
            result=null;
            AppUtils.logException(e);
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Load all items in this table.<br>
     * <i>NOTE:</i>
      * <div>The extra product properties ({@link #productName}, {@link #productIsNew}) are not loaded.</div>
     * @param context
      * @return the list of items, or null on error.
     */
    public static ArrayList<StockItem> loadAll(Context context) {
        // An empty table gives an empty list; only an exception gives null.
        ArrayList<StockItem> result = new ArrayList<>();
        StockDatabase db = new StockDatabase(context);
        try {
            String query = "SELECT * FROM " + tableName  ;
            db.open();
            Cursor cursor = db.database.rawQuery(query, null);
            // moveToFirst is false for an empty cursor, which keeps the do-while from reading a
            // row that does not exist.
            if (cursor.moveToFirst()) {
                do {
                    {
                        StockItem si = new StockItem();
                        // Columns are looked up by name, so the column order of SELECT * does not
                        // matter.
                        si.id = cursor.getInt(cursor.getColumnIndex(idColumn));
                        si.stockTakingId = cursor.getInt(cursor.getColumnIndex(stockTakingIdColumn));
                        si.productGuid = cursor.getString(cursor.getColumnIndex(productGuidColumn));
                        si.productGroupGuid = cursor.getString(cursor.getColumnIndex(productGroupGuidColumn));
                        si.scannedBarcode = cursor.getString(cursor.getColumnIndex(scannedBarcodeColumn));
                        si.unit1QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit1QuantitySumColumn));
                        si.unit2QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit2QuantitySumColumn));
                        si.unit3QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit3QuantitySumColumn));
                        si.totalByUnit1 = cursor.getDouble(cursor.getColumnIndex(totalByUnit1Column));
                        si.totalByUnit2 = cursor.getDouble(cursor.getColumnIndex(totalByUnit2Column));
                        si.totalByUnit3 = cursor.getDouble(cursor.getColumnIndex(totalByUnit3Column));
                        result.add(si);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            result = null;
            AppUtils.logException(e) ;
        } finally {
            db.close();
        }
        return result;
    }






    /**
     * Find a stock item within a specified stocktaking which has a certain scanned barcode.<br>
     * There may be more than one entry with the same barcode; only the first match is returned.
     * @param context
     * @param stockTakingID
     * @param barcode
     * @return the first matching StockItem in this stock taking, <br><b>
     * {@code null} if no match was found or on error.</b>
     */
    public static StockItem findByStockTakingAndBarcode(Context context, int stockTakingID, String barcode) {
        StockItem result = null;
        StockDatabase db = new StockDatabase(context);
        try {
            // insert keeps the barcode only for products missing from Product. Rows it added for
            // known products hold an empty barcode, so this lookup mainly finds items for unknown
            // products.
            String query = "SELECT * FROM " + tableName + " WHERE " + stockTakingIdColumn + "=" + stockTakingID + " AND " + scannedBarcodeColumn + "=?";
            db.open();
            Cursor cursor = db.database.rawQuery(query, new String[]{String.valueOf(barcode)});
            // Only the first match is read, even when several items share the barcode.
            if (cursor.moveToFirst()) {
                {
                    result = new StockItem();
                    result.id = cursor.getInt(cursor.getColumnIndex(idColumn));
                    result.stockTakingId = cursor.getInt(cursor.getColumnIndex(stockTakingIdColumn));
                    result.productGuid = cursor.getString(cursor.getColumnIndex(productGuidColumn));
                    result.productGroupGuid = cursor.getString(cursor.getColumnIndex(productGroupGuidColumn));
                    result.scannedBarcode = cursor.getString(cursor.getColumnIndex(scannedBarcodeColumn));
                    result.unit1QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit1QuantitySumColumn));
                    result.unit2QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit2QuantitySumColumn));
                    result.unit3QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit3QuantitySumColumn));
                    result.totalByUnit1 = cursor.getDouble(cursor.getColumnIndex(totalByUnit1Column));
                    result.totalByUnit2 = cursor.getDouble(cursor.getColumnIndex(totalByUnit2Column));
                    result.totalByUnit3 = cursor.getDouble(cursor.getColumnIndex(totalByUnit3Column));
                }
            }
            cursor.close();


        } catch (Exception e) {
            result = null;
            AppUtils.logException(e);
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Load all stock items within a specified stock taking, joined with their product
     * and sorted by ProductGroupGUID.
     * <br><br>
     * @param context
     * @param stockTakingID
     * @return ArrayList of StockItem with the product name and new flag filled, or null on error.
     */
    public static ArrayList<StockItem> loadDetailsByStockTaking(Context context, int stockTakingID) {
        ArrayList<StockItem> result = new ArrayList<>();
        StockDatabase db = new StockDatabase(context);
        try {
            // StockItem columns are qualified with the table name, and the result still exposes
            // them under their bare names, so the same getColumnIndex lookups as in the other
            // loaders work.
            String query = "SELECT "+tableName+"."+idColumn+
                            ","+tableName+"."+stockTakingIdColumn+
                            ","+tableName+"."+productGuidColumn+
                            ","+tableName+"."+productGroupGuidColumn+
                            ","+tableName+"."+scannedBarcodeColumn+
                            ","+tableName+"."+unit1QuantitySumColumn+
                            ","+tableName+"."+unit2QuantitySumColumn+
                            ","+tableName+"."+unit3QuantitySumColumn+
                            ","+tableName+"."+totalByUnit1Column+
                            ","+tableName+"."+totalByUnit2Column+
                            ","+tableName+"."+totalByUnit3Column+
                            ","+Product.COL_NAME+
                            ","+Product.COL_IS_NEW+
                            " FROM "+tableName+" INNER JOIN "+Product.TABLE_NAME+
                            " ON "+Product.TABLE_NAME+"."+Product.COL_GUID+" = "+tableName+"."+productGuidColumn+
                            " WHERE "+stockTakingIdColumn+"="+stockTakingID+" ORDER BY "+productGroupGuidColumn;
            db.open();
            Cursor cursor = db.database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    {
                        StockItem si = new StockItem();
                        si.id = cursor.getInt(cursor.getColumnIndex(idColumn));
                        si.stockTakingId = cursor.getInt(cursor.getColumnIndex(stockTakingIdColumn));
                        si.productGuid = cursor.getString(cursor.getColumnIndex(productGuidColumn));
                        si.productGroupGuid = cursor.getString(cursor.getColumnIndex(productGroupGuidColumn));
                        si.scannedBarcode = cursor.getString(cursor.getColumnIndex(scannedBarcodeColumn));
                        si.unit1QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit1QuantitySumColumn));
                        si.unit2QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit2QuantitySumColumn));
                        si.unit3QuantitySum = cursor.getDouble(cursor.getColumnIndex(unit3QuantitySumColumn));
                        si.totalByUnit1 = cursor.getDouble(cursor.getColumnIndex(totalByUnit1Column));
                        si.totalByUnit2 = cursor.getDouble(cursor.getColumnIndex(totalByUnit2Column));
                        si.totalByUnit3 = cursor.getDouble(cursor.getColumnIndex(totalByUnit3Column));
                        // productName and productIsNew are filled only by this loader and stay
                        // null everywhere else.
                        si.productName = cursor.getString(cursor.getColumnIndex(Product.COL_NAME));
                        si.productIsNew = cursor.getString(cursor.getColumnIndex(Product.COL_IS_NEW));
                        result.add(si);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            result = null;
            AppUtils.logException(e);
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Finds all stock items
     * and updates the productGroupGuidColumn with the group Guid of their product in the Product table.
     * @param context
     */
    public static void refreshProductGroups(Context context){
        // Loads the items of every stock taking, not just one, and writes each one back through
        // update, which opens its own connection per item.
        ArrayList<StockItem> stockitems = StockItem.loadAll(context) ;
        for(StockItem si: stockitems){
            // The group always comes from the current Product row, replacing whatever group the
            // item held before.
            // An item whose product is not in the Product table keeps its group.
            Product product = Product.getByGuid(context, si.productGuid) ;
            if(product == null)
                continue;
            si.productGroupGuid = product.groupGuid ;
            si.update(context) ;
        }
    }

    /**
     * Counts how many items in a stocktaking refer to a certain product group.
     * @param context
     * @param stock_taking_id the ID fo the stockTaking to check
     * @param productGroupGuid the group to search
     * @return number of StockItems belonging to this group in this stocktaking, or 0 on error.
     */
    public static int countByStockTakingAndGroup(Context context, int stock_taking_id, String productGroupGuid){
        int result = 0;
        StockDatabase db = new StockDatabase(context) ;
        try{
            // The stock taking ID is concatenated into the SQL, while the group GUID is bound as
            // an argument.
            String query = "SELECT COUNT(*) FROM " + tableName + " WHERE " + stockTakingIdColumn + "=" + stock_taking_id + " AND " + productGroupGuidColumn + "=?";
            db.open();
            Cursor cursor = db.database.rawQuery(query, new String[]{String.valueOf(productGroupGuid)});
            if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            cursor.close();
        }catch(Exception e){
            // A zero here cannot be told apart from a stock taking that has no items in the group.
            result=0;
            AppUtils.logException(e);
        }
         finally {
            db.close();
        }
        return result ;
    }

    /**
     * Insert the current instance object values to the database table.
     * @param context
     * @return the new row ID, or -1 on error.
     */
    public int insert(Context context) {
        StockDatabase db = new StockDatabase(context);
        int result = -1;
        try {
            db.open();
            ContentValues values = new ContentValues();
            values.put(stockTakingIdColumn, this.stockTakingId);
            values.put(productGuidColumn, this.productGuid);
            values.put(productGroupGuidColumn, this.productGroupGuid);
            // The product lookup only decides whether the scanned barcode is stored.
            Product p = Product.getByGuid(context, productGuid) ;
            if(p !=null) {
                //product exists in Product table, so we keep empty Barcode.
                values.put(scannedBarcodeColumn, "");
            } else{
                values.put(scannedBarcodeColumn, this.scannedBarcode);
            }
            values.put(unit1QuantitySumColumn, this.unit1QuantitySum);
            values.put(unit2QuantitySumColumn, this.unit2QuantitySum);
            values.put(unit3QuantitySumColumn, this.unit3QuantitySum);
            values.put(totalByUnit1Column, this.totalByUnit1);
            values.put(totalByUnit2Column, this.totalByUnit2);
            values.put(totalByUnit3Column, this.totalByUnit3);
            // SQLiteDatabase.insert returns a long row ID, or -1 on failure. It is narrowed to int
            // and is not stored in this.id.
            result = (int) db.database.insert(tableName, null, values);
            db.close();
        } catch (Exception e) {
            result = -1;
            AppUtils.logException(e) ;
        } finally {
            db.close();
        }
        return result;

    }


    /**
     * Delete the current instance object from the database table.
     * @param context
     * @return true if a row was deleted.
     */
    public boolean delete(Context context) {
        StockDatabase db = new StockDatabase(context) ;
        boolean result=false ;
        try {
            db.open() ;
            // Only this row is removed; its scan logs are left for
            // StockItemScanLog.deleteByStockItem. An unsaved instance (id -1) matches nothing and
            // returns false.
            result = db.database.delete (tableName, idColumn+"="+this.id, null)>0 ;

            db.close();
        } catch (Exception e) {
            result = false;
            AppUtils.logException(e);
        }
        finally {
            db.close();
        }
        return result ;
    }
    //update all values for an item based on its ID
    public void update(Context context) {
        // Unlike insert, this writes scannedBarcode as it stands, even for products that exist in
        // Product. Errors are only logged, and an id of -1 updates no row, so callers get no
        // signal either way.
        StockDatabase db = new StockDatabase(context) ;
        try {
            db.open();
            ContentValues values = new ContentValues();
            values.put(productGuidColumn, this.productGuid);
            values.put(productGroupGuidColumn, this.productGroupGuid);
            values.put(scannedBarcodeColumn, this.scannedBarcode);
            values.put(stockTakingIdColumn, this.stockTakingId);
            values.put(unit1QuantitySumColumn, this.unit1QuantitySum);
            values.put(unit2QuantitySumColumn, this.unit2QuantitySum);
            values.put(unit3QuantitySumColumn, this.unit3QuantitySum);
            values.put(totalByUnit1Column, this.totalByUnit1);
            values.put(totalByUnit2Column, this.totalByUnit2);
            values.put(totalByUnit3Column, this.totalByUnit3);
            db.database.update(tableName, values, idColumn + "=" + this.id, null);
            db.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        finally {
            db.close();
        }
    }

    /**
     * Recalculate the sums and totals of this item by looping over all its scan logs,
     * then save them to the database.
     */
    public void recalculateTotals(Context context){
        Product product = Product.getByGuid(context, productGuid) ;
        // A factor stays 1 when the product is missing or its factor is not positive, so unit2 and
        // unit3 quantities then count as unit1.
        double unit2Factor = 1 ;
        double unit3Factor = 1 ;
        if(product !=null && product.unit2Factor >0) {
         unit2Factor = product.unit2Factor;
        }
        if (product !=null && product.unit3Factor >0) {
          unit3Factor = product.unit3Factor;
        }

        // A null list (load error) is treated as no scans, so every sum becomes 0 and those zeros
        // are saved.
        ArrayList<StockItemScanLog> scans = StockItemScanLog.loadByStockItem(context, this.id) ;
        double unit1Sum = 0;
        double unit2sum = 0;
        double unit3Sum = 0 ;
        double total1=0 ;
        double total2=0 ;
        double total3=0;
        if(scans !=null){
            for(int i=0;i<scans.size();i++){
                unit1Sum += scans.get(i).unit1Quantity ;
                unit2sum += scans.get(i).unit2Quantity ;
                unit3Sum += scans.get(i).unit3Quantity  ;
            }
        }
        // Without a product the unit sums are still stored, but all three totals stay 0.
        if(product !=null){
            // Example: unit1=4, unit2=2 with factor 12, unit3=1 with factor 24 gives 4 + 24 + 24 =
            // 52, total2 = 52/12 ≈ 4.33 and total3 = 52/24 ≈ 2.17.
            total1 = unit1Sum + (unit2sum * unit2Factor) + (unit3Sum * unit3Factor);
            // A factor of exactly 1, including the default, leaves total2 at 0 instead of equal to
            // total1.
            if(unit2Factor >1) {
                total2 = total1 / unit2Factor;
            }
            if(unit3Factor >1) {
                total3 = total1 / unit3Factor;
            }
        }
        unit1QuantitySum = unit1Sum;
        unit2QuantitySum = unit2sum;
        unit3QuantitySum = unit3Sum;
        totalByUnit1 = total1;
        totalByUnit2 = total2;
        totalByUnit3 = total3;

        // Saved by id, so the instance must already hold its row ID.
        this.update(context);
    }

    /**
     * Counts the scan logs of this stock item.
     * @param context
     * @return number of records in the StockItemScanLog table for this stockItem, or 0 on error.
     */
    public int countScanLogs(Context context){
        int result = 0 ;
        StockDatabase db = new StockDatabase(context) ;
        try{
            // Counts by this.id, so an unsaved instance (id -1) gets 0.
            String query = " SELECT COUNT(*) FROM "+StockItemScanLog.tableName+" WHERE "+ StockItemScanLog.stockItemIdColumn+"="+this.id ;
            db.open() ;
            Cursor csr = db.database.rawQuery(query,null) ;
            if(csr.moveToFirst()){
                result = csr.getInt(0);
            }
            csr.close();
        }catch(Exception e){
            result = 0;
            AppUtils.logException(e);
        }finally {
            db.close();
        }
        return result ;
    }
}
