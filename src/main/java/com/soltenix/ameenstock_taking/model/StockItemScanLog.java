package com.soltenix.ameenstock_taking.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.soltenix.ameenstock_taking.common.AppUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * One scan of a StockItem, stored in the StockItemScansLog table with its scan time and quantities.
 */
public class StockItemScanLog {
    //table name
    public static String tableName = "StockItemScansLog";
    public static String idColumn = "ID";
    public static String stockItemIdColumn = "StockItemtID";
    public static String scanTimeColumn = "ScanTime"; //stored as text in the "hh:mm aa" format
    public static String unit1QuantityColumn = "Unit1Quantity";
    public static String unit2QuantityColumn = "Unit2Quantity";
    public static String unit3QuantityColumn = "Unit3Quantity";


    public int id;
    public int stockItemId =-1 ;
    //stored in the database as a "hh:mm aa" string
    public Date scanTime =new Date();
    public double unit1Quantity = 0;
    public double unit2Quantity = 0;
    public double unit3Quantity = 0;

    public StockItemScanLog(){

    }

    /**
     * The id is left at 0; it is only set when the row is read back in loadByStockItem.
     */
    public StockItemScanLog(int StockItemID, Date ScanTime, double Unit1Qty, double Unit2Qty, double Unit3Qty){
        this.stockItemId=StockItemID;
        this.scanTime = ScanTime;
        this.unit1Quantity = Unit1Qty;
        this.unit2Quantity = Unit2Qty;
        this.unit3Quantity = Unit3Qty;
    }

    /**
     * Save one scan log to table.
     * @param context
     * @param scanLog the scan log to insert; it refers to its stock item through its stockItemId.
     * @return true if inserted without errors, false if scanLog is null or on error.
     */
    public static boolean insertScan(Context context, StockItemScanLog scanLog) {

        StockDatabase db = new StockDatabase(context);

        try{
            if(scanLog !=null) {
                db.open();
                ContentValues values = new ContentValues();

                values.put(stockItemIdColumn, scanLog.stockItemId);
                // Only the 12-hour time and the AM/PM marker are kept, so the date and seconds are
                // lost. For example, 14:05 is stored as "02:05 PM".
                values.put(scanTimeColumn, DateFormat.format("hh:mm aa", scanLog.scanTime).toString());
                values.put(unit1QuantityColumn, scanLog.unit1Quantity);
                values.put(unit2QuantityColumn, scanLog.unit2Quantity);
                values.put(unit3QuantityColumn, scanLog.unit3Quantity);
                // The returned row ID is not checked, so true only means no exception was thrown.
                db.database.insert(tableName, null, values);
                db.close();
                return true;
            }
        }catch (Exception e){
            AppUtils.logException(e);
            return false ;
        }
        finally{
            db.close();
        }
        // Reached only when scanLog is null.
        return false;
        }

    /**
     * Load all scan logs that belong to a certain stockItem Entry.
     * @param context
     * @param stockItemID
     * @return the list of scan logs, or null on error.
     */
    public static ArrayList<StockItemScanLog> loadByStockItem(Context context, int stockItemID) {
        ArrayList<StockItemScanLog> result = new ArrayList<>();
        StockDatabase db = new StockDatabase(context);
        try {
            String query = "SELECT * FROM " + tableName + " WHERE " + stockItemIdColumn + "=" + "'" + stockItemID + "'";
            db.open();
            Cursor cursor = db.database.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    StockItemScanLog si = new StockItemScanLog();
                    // Columns are read by position, so the table must keep the order ID, stock
                    // item ID, scan time, then unit1 to unit3 quantities.
                    si.id = cursor.getInt(0);
                    si.stockItemId = cursor.getInt(1);
                    /* Date converter */
                    Date scantime = AppUtils.parseDate(cursor.getString(2), "hh:mm aa", context.getResources().getConfiguration().locale);
                    si.scanTime = scantime;
                    si.unit1Quantity = cursor.getDouble(3);
                    si.unit2Quantity = cursor.getDouble(4);
                    si.unit3Quantity = cursor.getDouble(5);
                    result.add(si);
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
     * Delete all scan logs associated with a certain stock item.
     * @return true if at least one row was deleted.
     */
    public static boolean deleteByStockItem(Context context, int StockItemIDToDelete) {

        StockDatabase db = new StockDatabase(context) ;
        boolean result = false;
        try {

            db.open() ;
            // False also covers a stock item that simply had no scan logs, not only errors.
            result = db.database.delete (tableName, stockItemIdColumn+"="+StockItemIDToDelete, null)>0;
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


    /**
     * Save the current instnace values to the database table as one log record.
     * @param context
     * @return true if exeuction completed without errors.
     */
    public boolean save(Context context) {

        // Inserts a new row every time, even for an instance loaded from the table; its id is not
        // used.
        StockDatabase db = new StockDatabase(context);
        boolean result =false;
        try{
                db.open();
                ContentValues values = new ContentValues();

                values.put(stockItemIdColumn, stockItemId);
                values.put(scanTimeColumn, DateFormat.format("hh:mm aa", scanTime).toString());
                values.put(unit1QuantityColumn, unit1Quantity);
                values.put(unit2QuantityColumn, unit2Quantity);
                values.put(unit3QuantityColumn, unit3Quantity);
                db.database.insert(tableName, null, values);
                db.close();
                result =true;
            }catch (Exception e){
            result = false ;
            AppUtils.logException(e);
        }
        finally{
            db.close();
        }
        return result;
    }

    /**
     * Delete this scan log record, identified by its id.
     * @param countAfterDelete: if 0, the stock item this scan log belongs to is deleted as well.
     * @return true if a row was deleted, false on error.
     *
     */
    public boolean deleteWithRecalculation(Context context, int countAfterDelete) {
        // Removes this log row and, when asked, its stock item. It does not call
        // recalculateTotals, so callers must recalculate the item's sums themselves.
        StockDatabase db = new StockDatabase(context) ;
        boolean result = false;
        StockItem stockItem =null ;
        try {
            db.open() ;
            String whereClause = idColumn+"="+this.id ;
            result = db.database.delete (tableName, whereClause, null)>0;
            // findById opens its own StockDatabase while this one is still open.
            stockItem = StockItem.findById(context, this.stockItemId) ;
            db.close();
            // The count comes from the caller and is not queried here. Passing 0 means no logs
            // remain for the stock item after this delete.
            if(countAfterDelete ==0){
                stockItem.delete(context);
            }
        } catch (Exception e) {
            result = false;
            AppUtils.logException(e);
            e.printStackTrace();
        }
        finally {
            db.close();
        }
        return result ;
    }
    }
