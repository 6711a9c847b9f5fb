/*
 * Wraps the app's SQLite file with a helper that creates five tables on first use and upgrades
 * older files to schema version 2. Callers make a StockDatabase, call open to fill the public
 * database field, run their SQL, then call close, which shuts the helper, so the field is not used
 * afterwards. The CREATE strings build their column lists from the model classes' name constants,
 * which ties the table layout to those classes.
 */
package com.soltenix.ameenstock_taking.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import com.soltenix.ameenstock_taking.common.AppUtils;

public class StockDatabase {
    /**
     * Named after the day the backup is made. The pattern has no ':', so the replace changes
     * nothing here.
     */
    public static String backupDbName(){
        return ("StockData_"+ AppUtils.formatDateWithPattern(new Date(),"dd-MM-yyyy")+"_backup.db").replace(":","_");
    }
    final Context context;
    OpenHelper helper;
    /**
     * Set only by open and null until then.
     */
    public SQLiteDatabase database;

    public StockDatabase(Context context){
        this.context=context;
        if(helper==null){
            helper=new OpenHelper(this.context);

        }
    }

    /**
     * No column has a key or uniqueness constraint, so duplicate guids can exist side by side, and
     * getByGuid returns whichever row comes first.
     */
    static final String CREATE_PRODUCTS_TABLE="CREATE TABLE "+ Product.TABLE_NAME +" ("+ Product.COL_GUID+" TEXT, "+ Product.COL_GROUP_GUID+" TEXT, "+
            Product.COL_CODE+" TEXT, "+ Product.COL_NAME+" TEXT, "+ Product.COL_LATIN_NAME+" TEXT, "+ Product.COL_DEFAULT_UNIT+" INTEGER, "+
            Product.COL_SCANNED_BARCODE+" TEXT, "+ Product.COL_BARCODE2+" TEXT, "+ Product.COL_BARCODE3+" TEXT, "+ Product.COL_UNITY+" TEXT, "+
            Product.COL_UNIT2+" TEXT, "+ Product.COL_UNIT3+" TEXT, "+ Product.COL_UNIT2_FACTOR+" REAL, "+ Product.COL_UNIT3_FACTOR+" REAL, "+
            Product.COL_IS_NEW+" INTEGER, "+Product.COL_HAS_SEGMENTS+" INTEGER );";
    static final String CREATE_STOCK_TAKINGS_TABLE="CREATE TABLE "+ StockTakingRecord.tableName+" ("+StockTakingRecord.idColumn+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            StockTakingRecord.titleColumn+" TEXT, "+StockTakingRecord.dateColumn+" TEXT, "+ StockTakingRecord.postedColumn+" INTEGER );";

    /**
     * Each stock item refers to a stock-taking record through its foreign key; the product guid is
     * kept as plain text with no foreign key to Products.
     */
    static final String CREATE_DETAILS_TABLE="CREATE TABLE "+ StockItem.tableName+" ("+StockItem.idColumn+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            StockItem.stockTakingIdColumn+" INTEGER, "+StockItem.productGuidColumn+" TEXT, "+StockItem.productGroupGuidColumn+" TEXT, "+
            StockItem.scannedBarcodeColumn+" TEXT, "+StockItem.unit1QuantitySumColumn+" REAL, "+StockItem.unit2QuantitySumColumn+" REAL, "+StockItem.unit3QuantitySumColumn+" REAL, "+
            StockItem.totalByUnit1Column+" REAL, "+StockItem.totalByUnit2Column+" REAL, "+StockItem.totalByUnit3Column+" REAL, "+
            " FOREIGN KEY("+StockItem.stockTakingIdColumn+") REFERENCES "+ StockTakingRecord.tableName+"("+StockTakingRecord.idColumn+"));";

    /**
     * Each scan log row refers to one stock item row by its id.
     */
    static final String CREATE_DETAIL_ITEMS_TABLE="CREATE TABLE "+ StockItemScanLog.tableName+" ("+ StockItemScanLog.idColumn+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            StockItemScanLog.stockItemIdColumn+" INTEGER, "+StockItemScanLog.scanTimeColumn+" TEXT, "+StockItemScanLog.unit1QuantityColumn+" REAL, "+
            StockItemScanLog.unit2QuantityColumn+" REAL, "+StockItemScanLog.unit3QuantityColumn+" REAL, "+
            " FOREIGN KEY("+StockItemScanLog.stockItemIdColumn+") REFERENCES "+StockItem.tableName+"("+StockItem.idColumn+"));";


    /**
     * getWritableDatabase runs onCreate or onUpgrade first when the file is new or older than
     * version 2.
     */
    public StockDatabase open(){
        database=helper.getWritableDatabase();
        return this;
    }

    public void close(){
        helper.close();
    }
    public class OpenHelper extends SQLiteOpenHelper{


        public OpenHelper(Context applicationContext) {
            // Version 2 is the schema that has the MatHasSegments column; raising this number runs
            // onUpgrade on existing databases.
            super(applicationContext, "AmeenInventory.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // If one CREATE fails, the rest are skipped and the error is logged and thrown again,
            // so no version is recorded and the next open creates the tables anew.
            try {
                // StockGroup repeats these column names as literals, and its getByGuid reads them
                // by position, so the order must stay Guid, Code, Name, LatinName, ParentGuid,
                // Type.
                db.execSQL("CREATE TABLE Groups (Guid TEXT, Code TEXT, Name TEXT, LatinName TEXT, ParentGuid TEXT, Type INTEGER );");
                db.execSQL(CREATE_PRODUCTS_TABLE);
                db.execSQL(CREATE_STOCK_TAKINGS_TABLE);
                db.execSQL(CREATE_DETAILS_TABLE);
                db.execSQL(CREATE_DETAIL_ITEMS_TABLE);
            }
            catch (Exception ex){
                AppUtils.logException(ex);
                ex.printStackTrace();
                throw ex;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs only for databases older than version 2. DEFAULT 0 makes existing products read
            // hasSegments as false. A failed ALTER is thrown again, so the version stays 1 and the
            // next open tries it again.
            if(newVersion>oldVersion && oldVersion<2){
                try{
                    db.execSQL("ALTER TABLE " + Product.TABLE_NAME+ " ADD COLUMN "+Product.COL_HAS_SEGMENTS+" INTEGER DEFAULT 0");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    throw ex;
                }
            }
        }
    }


}
