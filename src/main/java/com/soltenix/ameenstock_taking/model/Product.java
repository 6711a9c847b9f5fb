/*
 * Holds one stock item's catalogue data and maps it to and from the Products table. Each database
 * helper opens its own StockDatabase, runs one query or write and closes it in finally, so calls
 * never share a connection. fromCursor is the one row-to-object mapper used by getByGuid, getAll
 * and searchByBarcode, while insert and save each write every field as a new row. The column-name
 * strings below are also used by the table's CREATE statement in StockDatabase, so renaming one
 * changes both the schema and the queries.
 */
package com.soltenix.ameenstock_taking.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import com.soltenix.ameenstock_taking.common.AppUtils;

public class Product implements Serializable {

    public static String TABLE_NAME="Products";
    public static String COL_GUID="Guid";
    public static String COL_GROUP_GUID="GroupGuid";
    public static String COL_CODE="Code";
    public static String COL_NAME="Name";
    public static String COL_LATIN_NAME="LatinName";
    public static String COL_DEFAULT_UNIT="DefaultUnit";
    public static String COL_SCANNED_BARCODE="ScannedBarcode";
    public static String COL_BARCODE2="Barcode2";
    public static String COL_BARCODE3="Barcode3";
    public static String COL_UNITY="Unity";
    public static String COL_UNIT2="Unit2";
    public static String COL_UNIT3="Unit3";
    public static String COL_UNIT2_FACTOR="Unit2Factor";
    public static String COL_UNIT3_FACTOR="Unit3Factor";
    public static String COL_IS_NEW="IsNew";
    /**
     * Shares its name with the XML element MatHasSegments; StockDatabase.onUpgrade adds this
     * column to databases created before version 2.
     */
    public static String COL_HAS_SEGMENTS="MatHasSegments";


    public String guid;
    public String groupGuid;
    public String code;
    public String name;
    public String latinName;
    /**
     * Starts at 1 in the no-argument constructor and is set from the MatDefUnit integer when
     * parsed.
     */
    public int defaultUnit;
    public String scannedBarcode;
    public String barcode2;
    public String barcode3;
    public String unity;
    public String unit2;
    public String unit3;
    /**
     * Zero until set from MatUnit2Factor or from a stored row.
     */
    public double unit2Factor;
    public double unit3Factor;
    /**
     * Stored as an INTEGER and read back as true only when the column equals 1.
     */
    public boolean isNew;
    public boolean hasSegments;

    /**
     * hasSegments has no parameter here and is set to false; assign it afterwards when needed.
     */
    public Product(String guid,String groupGuid,String code,String name,String latinName,int defaultUnit,
                   String scannedBarcode,String barcode2,String barcode3,String unity,String Unit2,String Unit3,double unit2Factor,double unit3Factor,boolean isNew){
        this.guid=guid;
        this.groupGuid=groupGuid;
        this.code=code;
        this.name=name;
        this.latinName=latinName;
        this.defaultUnit=defaultUnit;
        this.scannedBarcode=scannedBarcode;
        this.barcode2=barcode2;
        this.barcode3=barcode3;
        this.unity=unity;
        this.unit2=Unit2;
        this.unit3=Unit3;
        this.unit2Factor=unit2Factor;
        this.unit3Factor=unit3Factor;
        this.isNew=isNew;
        this.hasSegments = false;
    }

    /**
     * Text fields start as empty strings so the XML handler can fill only the fields a feed
     * provides; rows read through fromCursor can still bring back null for SQL NULL columns.
     */
    public Product(){
        guid="";
        groupGuid="";
        code="";
        name="";
        latinName="";
        defaultUnit=1;
        scannedBarcode="";
        barcode2="";
        barcode3="";
        unity="";
        unit2="";
        unit3="";
        unit2Factor=0;
        unit3Factor=0;
        isNew=false;
        hasSegments=false;
    }


    /**
     * Returns the first matching row, or null when nothing matches or the query throws.
     * String.valueOf turns a null guid into the text "null", which is then matched literally.
     */
    public static Product getByGuid(Context context,String guid){
        StockDatabase db=new StockDatabase(context);
        try{
            String query="SELECT * FROM "+TABLE_NAME+" WHERE "+COL_GUID+"=?";
            db.open();
            Cursor cursor=db.database.rawQuery(query,new String[]{String.valueOf(guid)});
            Product returnedProduct=null;
            if(cursor.moveToFirst()){
                returnedProduct=fromCursor(cursor);
            }
            cursor.close();

            return returnedProduct;
        }
        catch (Exception ex){
            AppUtils.logException(ex);
            return null;
        }
        finally {
            db.close();
        }

    }

    /**
     * Looks each column up by name, so it does not depend on column order in SELECT *. hasSegments
     * treats any nonzero value as true, while isNew needs exactly 1.
     */
    static Product fromCursor(Cursor cursor)
    {
        Product p=new Product();

        p.guid= cursor.getString(cursor.getColumnIndex(COL_GUID));
        p.groupGuid=cursor.getString(cursor.getColumnIndex(COL_GROUP_GUID));
        p.code=cursor.getString(cursor.getColumnIndex(COL_CODE));
        p.name=cursor.getString(cursor.getColumnIndex(COL_NAME));
        p.latinName=cursor.getString(cursor.getColumnIndex(COL_LATIN_NAME));
        p.defaultUnit=cursor.getInt(cursor.getColumnIndex(COL_DEFAULT_UNIT));
        p.scannedBarcode=cursor.getString(cursor.getColumnIndex(COL_SCANNED_BARCODE));
        p.barcode2=cursor.getString(cursor.getColumnIndex(COL_BARCODE2));
        p.barcode3=cursor.getString(cursor.getColumnIndex(COL_BARCODE3));
        p.unity=cursor.getString(cursor.getColumnIndex(COL_UNITY));
        p.unit2=cursor.getString(cursor.getColumnIndex(COL_UNIT2));
        p.unit3=cursor.getString(cursor.getColumnIndex(COL_UNIT3));
        p.unit2Factor=cursor.getDouble(cursor.getColumnIndex(COL_UNIT2_FACTOR));
        p.unit3Factor=cursor.getDouble(cursor.getColumnIndex(COL_UNIT3_FACTOR));
        p.isNew=cursor.getInt(cursor.getColumnIndex(COL_IS_NEW))==1;
        p.hasSegments=cursor.getInt(cursor.getColumnIndex(COL_HAS_SEGMENTS))!=0;

        return p;
    }

    /**
     * Deletes products that no StockItem row refers to by guid, keeping rows whose guid is empty.
     * The subquery leaves out NULL guids because NOT IN against a list holding NULL matches no
     * row. For example, with products A, B and C and stock items pointing at A and NULL, B and C
     * are deleted.
     */
    public static boolean deleteOrphans(Context context)
    {
        StockDatabase db=new StockDatabase(context);
        try{
            String query="SELECT "+ StockItem.productGuidColumn+ " FROM "+ StockItem.tableName+
                    " WHERE "+ StockItem.productGuidColumn+ " IS NOT NULL";

            db.open();
            db.database.delete(Product.TABLE_NAME,Product.COL_GUID+" <> '' AND "+Product.COL_GUID+" NOT IN ("+ query+")",null);
            db.close();
        }
        catch (Exception ex){
            AppUtils.logException(ex);
            return false;
        }
        finally {
            db.close();
        }
        return true;
    }

    /**
     * Returns false for a null product or a row that was not inserted. There is no duplicate
     * check, so the same guid inserted twice gives two rows.
     */
    public static boolean insert(Context context,Product product){
        StockDatabase db=new StockDatabase(context);
        // A null product skips the try block and falls through to return false.
        if(product!=null)
            try {
                db.open();
                ContentValues cv = new ContentValues();

                cv.put(COL_GUID, product.guid);
                cv.put(COL_GROUP_GUID, product.groupGuid);
                cv.put(COL_CODE, product.code);
                cv.put(COL_NAME, product.name);
                cv.put(COL_LATIN_NAME, product.latinName);
                cv.put(COL_DEFAULT_UNIT, product.defaultUnit);
                cv.put(COL_SCANNED_BARCODE, product.scannedBarcode);
                cv.put(COL_BARCODE2, product.barcode2);
                cv.put(COL_BARCODE3, product.barcode3);
                cv.put(COL_UNITY, product.unity);
                cv.put(COL_UNIT2, product.unit2);
                cv.put(COL_UNIT3, product.unit3);
                cv.put(COL_UNIT2_FACTOR, product.unit2Factor);
                cv.put(COL_UNIT3_FACTOR, product.unit3Factor);
                // ContentValues stores the boolean, which SQLite keeps as 1 or 0 for fromCursor to
                // read back.
                cv.put(COL_IS_NEW, product.isNew);
                cv.put(COL_HAS_SEGMENTS, product.hasSegments);

                // SQLiteDatabase.insert returns -1 on failure instead of throwing, hence this
                // check.
                long rowId = db.database.insert(TABLE_NAME, null, cv);
                db.close();
                return rowId != -1;
            } catch (Exception e) {
                AppUtils.logException(e);
                e.printStackTrace();
                return false;
            } finally {
                db.close();
            }
        db.close();
        return false;
    }

    /**
     * Returns every row. If an error occurs, the list holds whatever rows were read before the
     * failure, possibly none.
     */
    public static ArrayList<Product> getAll(Context context) {

        ArrayList<Product> products=new ArrayList<>();
        StockDatabase db=new StockDatabase(context);
        try{
            String query="SELECT * FROM "+TABLE_NAME;
            db.open();
            Cursor cursor=db.database.rawQuery(query,null);
            if(cursor.moveToFirst()){
                do{
                    products.add(fromCursor(cursor));
                }
                while(cursor.moveToNext());
            }
            cursor.close();

            return products;
        }
        catch (Exception ex){
            AppUtils.logException(ex);
        }
        finally {
            db.close();
        }
        return products;
    }

    /**
     * Binds the same value to all three barcode columns, so one scan can return several products:
     * a code stored as Barcode2 of one product and as ScannedBarcode of another returns both. An
     * error gives the rows read so far.
     */
    public static ArrayList<Product> searchByBarcode(Context context, String barcode) {
        ArrayList<Product> products=new ArrayList<>();
        StockDatabase db=new StockDatabase(context);
        try{
            String query="SELECT * FROM "+TABLE_NAME+" WHERE "+COL_SCANNED_BARCODE+
                    "=? OR "+COL_BARCODE2+"=? OR "+COL_BARCODE3+"=?";
            String arg=String.valueOf(barcode);
            db.open();
            Cursor cursor=db.database.rawQuery(query,new String[]{arg,arg,arg});

            if(cursor.moveToFirst()){
                do {products.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception ex){
            AppUtils.logException(ex);
        }
        finally {
            db.close();
        }
        return products;
    }

    /**
     * Under an Arabic default locale the name is always used; otherwise latinName, falling back to
     * name when latinName is null or empty. For example, locale "en" with latinName "" returns
     * name.
     */
    public String getDisplayName() {
        if(Locale.getDefault().getLanguage().equals("ar")||latinName==null || latinName.isEmpty())
            return name;
        else{
            return latinName;
        }
    }

    /**
     * Always inserts a new row rather than updating one with the same guid, and returns true once
     * the insert call completes without an exception, whatever row id it gives.
     */
    public boolean save(Context context)
    {
        StockDatabase db=new StockDatabase(context);
        try {
            db.open();
            ContentValues cv = new ContentValues();

            cv.put(COL_GUID, guid);
            cv.put(COL_GROUP_GUID, groupGuid);
            cv.put(COL_CODE, code);
            cv.put(COL_NAME, name);
            cv.put(COL_LATIN_NAME, latinName);
            cv.put(COL_DEFAULT_UNIT, defaultUnit);
            cv.put(COL_SCANNED_BARCODE, scannedBarcode);
            cv.put(COL_BARCODE2, barcode2);
            cv.put(COL_BARCODE3, barcode3);
            cv.put(COL_UNITY, unity);
            cv.put(COL_UNIT2, unit2);
            cv.put(COL_UNIT3, unit3);
            cv.put(COL_UNIT2_FACTOR, unit2Factor);
            cv.put(COL_UNIT3_FACTOR, unit3Factor);
            cv.put(COL_IS_NEW, isNew);
            cv.put(COL_HAS_SEGMENTS, hasSegments);

            db.database.insert(TABLE_NAME, null, cv);
            db.close();
            return true;
        } catch (Exception e) {
            AppUtils.logException(e);
            e.printStackTrace();
            return false;
        } finally {
            db.close();
        }
    }
}
