/*
 * Holds one product group and reads or writes it in the Groups table; the XML handler fills
 * instances from G elements. Each database method opens a fresh StockDatabase and closes it when
 * done. Column names are written here as literals rather than shared constants, so they must match
 * the Groups CREATE statement in StockDatabase.
 */
package com.soltenix.ameenstock_taking.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Locale;

import com.soltenix.ameenstock_taking.common.AppUtils;

public class StockGroup {
    public String guid;
    public String code;
    public String name;
    public String latinName;
    public String parentGuid;
    public int type;

    public StockGroup(){
        guid="";
        code="";
        name="";
        latinName="";
        parentGuid="";
        type=0;
    }
    /**
     * Reads columns by position from SELECT *, relying on the order in the CREATE statement.
     * Returns null when nothing matches or on any error.
     */
    public static StockGroup getByGuid(Context context,String guid){
        StockDatabase db=new StockDatabase(context);
        try{
            String query="SELECT * FROM Groups WHERE Guid=?";
            db.open();
            Cursor cursor=db.database.rawQuery(query,new String[]{String.valueOf(guid)});
            StockGroup returnedGroup=null;
            if(cursor.moveToFirst()){
                returnedGroup=new StockGroup();
                returnedGroup.guid=cursor.getString(0);
                returnedGroup.code=cursor.getString(1);
                returnedGroup.name=cursor.getString(2);
                returnedGroup.latinName=cursor.getString(3);
                returnedGroup.parentGuid=cursor.getString(4);
                returnedGroup.type=cursor.getInt(5);
            }
            cursor.close();

            return returnedGroup;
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
     * A null group returns false without opening the database. Otherwise the result is true once
     * the insert call completes without an exception, whatever row id it gives.
     */
    public static boolean insert(Context context,StockGroup group){
        StockDatabase db=new StockDatabase(context);
        if(group!=null)
        try {
            db.open();
            ContentValues cv = new ContentValues();
            cv.put("Guid", group.guid);
            cv.put("Code", group.code);
            cv.put("Name", group.name);
            cv.put("LatinName", group.latinName);
            cv.put("ParentGuid",group.parentGuid);
            cv.put("Type",group.type);

            db.database.insert("Groups", null, cv);
            db.close();
            return true;
        }
        catch (Exception e){
            AppUtils.logException(e);
            e.printStackTrace();
            return false;
        }
        finally {
            db.close();
        }
        db.close();
        return false;
    }

    /**
     * Same rule as Product: an Arabic locale, or a null or empty latinName, gives name.
     */
    public String getDisplayName() {
        if (Locale.getDefault().getLanguage().equals("ar") || latinName == null || latinName.isEmpty())
            return name;
        else {
            return latinName;
        }
    }

    /**
     * Updates every row whose Guid equals this group's guid, writing Guid back unchanged; no
     * matching row means no change and no error. Exceptions are logged and not rethrown, so the
     * caller gets no sign of failure.
     */
    public void update(Context context) {
        try{
            StockDatabase db=new StockDatabase(context);
            db.open();
            ContentValues cv=new ContentValues();
            cv.put("Guid",this.guid);
            cv.put("Code",this.code);
            cv.put("Name",this.name);
            cv.put("LatinName",this.latinName);
            cv.put("ParentGuid",this.parentGuid);
            cv.put("Type",this.type);
            db.database.update("Groups",cv,"Guid=?",new String[]{String.valueOf(guid)});
            db.close();
        }
        catch (Exception ex){
            AppUtils.logException(ex);
        }

    }

    /**
     * Checks the guid argument, not this group's own guid.
     */
    public boolean exists(Context context, String guid) {
        // Runs a full getByGuid, so a query error also reads as not existing.
        return getByGuid(context,guid)!=null;
    }
}
