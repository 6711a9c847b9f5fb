/*
 * Keeps stock-taking sessions in a SQLite table through StockDatabase. Static helpers count, list,
 * trim and delete rows, and instance methods insert, export and mark one session posted. Each
 * method opens its own StockDatabase and closes it in a finally block, so no connection is shared
 * between calls. Readers parse the date text as dd-MM-yyyy and treat posted as an integer where 1
 * means true. exportTo writes the items as XML, zips them, and only then calls markPosted.
 */
package com.soltenix.ameenstock_taking.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.common.ZipHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StockTakingRecord implements Serializable {
	//the database table name and columns headers
	public static String tableName = "StockTaking";
	public static String idColumn = "ID";
	public static String titleColumn = "Title";
	public static String dateColumn = "Date";
	public static String postedColumn = "Posted";
	//the model attributes
	public Integer id;
	public String title;
	public Date date;
	public boolean posted = false;
	public ArrayList<StockItem> items = new ArrayList<StockItem>();

	/**
	 * An empty, unposted record dated now; loaders fill in the fields afterwards.
	 */
	public StockTakingRecord()
	{
		title = "";
		date = new Date();
		posted = false;
		items=new ArrayList<StockItem>();
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show in this record.
	 */
	public StockTakingRecord(String title, Date date, boolean posted, ArrayList<StockItem>items) {
		this.title = title;
		this.date = date;
		this.posted = posted;
		this.items = items;
	}

	/*---Returns the count of stock records----*/
	public static int count(final Context context) {
		final StockDatabase db = new StockDatabase(context);
		try {
			final String query = "SELECT COUNT(*) FROM " + tableName;
			db.open();
			final Cursor cursor = db.database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				final int result = cursor.getInt(0);
				cursor.close();
				return result;
			}
			cursor.close();
		} catch (final Exception e) {
			AppUtils.logException(e);
			// Any failure, including in open, reports zero rather than throwing.
			return 0;
		} finally {
			db.close();
		}
		return 0;
	}
	/*---Returns the count of stock records for a specific date----*/
	public static int countByDate(final Context context, final String date) {
		final StockDatabase db = new StockDatabase(context);
		try {
			final String query = "SELECT COUNT(*) FROM " + tableName + " WHERE " + dateColumn + " LIKE ?";
			db.open();
			// The date is matched as a substring, so a fragment counts every record whose stored
			// date text contains it; % or _ inside date act as wildcards.
			final Cursor cursor = db.database.rawQuery(query, new String[]{"%" + date + "%"});
			if (cursor.moveToFirst()) {
				final int result = cursor.getInt(0);
				cursor.close();
				return result;
			}
			cursor.close();
		} catch (final Exception e) {
			AppUtils.logException(e);
			return 0;
		} finally {
			db.close();
		}
		return 0;
	}
	/*---returns all stock records---*/
	public static ArrayList<StockTakingRecord> getAll(final Context context) {
		final StockDatabase db = new StockDatabase(context);
		final ArrayList<StockTakingRecord> list= new ArrayList<>();
		try {
			// Dates are stored as dd-MM-yyyy, so they are ordered by year, month and day.
			final String query = "SELECT * FROM "+tableName+" ORDER BY substr("+ dateColumn +",7,4) || substr("+ dateColumn +",4,2) || substr("+ dateColumn +",1,2) DESC";
			db.open();
			final Cursor cursor = db.database.rawQuery(query, null);
			if(cursor.moveToFirst())
				do {
					final StockTakingRecord record = new StockTakingRecord();
					// Columns are read by position (0 id, 1 title, 2 date, 3 posted), so the
					// table's column order must match.
					record.id=cursor.getInt(0);
					record.title=cursor.getString(1);
					record.date = AppUtils.parseDate(cursor.getString(2), "dd-MM-yyyy", context.getResources().getConfiguration().locale);
					record.posted=cursor.getInt(3)==1;
					// Items are loaded with one extra query per record.
					record.items = StockItem.loadDetailsByStockTaking(context, record.id);
					list.add(record);
				  } while (cursor.moveToNext());
			cursor.close();
		} catch (final Exception e) {
			AppUtils.logException(e);
			// Failure gives null rather than an empty list, so callers must check for null.
			return null;
		} finally {
			db.close();
		}
		return list;
	}
	public static StockTakingRecord getFirst(final Context context) {
		final StockDatabase db = new StockDatabase(context);
		try {
			// Lowest ID means the earliest inserted row; unlike getAll, its items are not loaded.
			final String query = "SELECT *  FROM " + tableName + " ORDER BY " + idColumn + " LIMIT 1";
			db.open();
			final Cursor cursor = db.database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				final StockTakingRecord record = new StockTakingRecord();
				record.id = cursor.getInt(0);
				record.title = cursor.getString(1);
				record.date = AppUtils.parseDate(cursor.getString(2), "dd-MM-yyyy", context.getResources().getConfiguration().locale);
				record.posted = cursor.getInt(3) == 1;
				cursor.close();
				return record;
			}
			cursor.close();
		} catch (final Exception e) {
			AppUtils.logException(e);
			return null;
		} finally {
			db.close();
		}
		return null;
	}

	/*---Keeps only the newest records (and their items), deleting the rest----*/
	public static boolean keepLast( final Context context, final int count){
		final StockDatabase db = new StockDatabase(context);
		try {
			// The list starts with -1 so the NOT IN clause is never empty: with count 0 it stays
			// (-1), and every record and item is deleted.
			String items="(-1";
			// The newest rows are chosen by highest ID, not by date.
			final String query ="SELECT "+ idColumn+" FROM "+tableName+" ORDER BY "+ idColumn +" DESC LIMIT "+String.valueOf(count);
			db.open();
			Cursor cursor = db.database.rawQuery(query, null);
			if(cursor.moveToFirst())
				do {
					items+=","+ cursor.getInt(0);
				} while (cursor.moveToNext());
			cursor.close();

			items+=")";
			db.database.delete(tableName, idColumn + " NOT IN " + items, null);
			// Removes items whose parent is not kept, including items left from records deleted
			// earlier.
			db.database.delete(StockItem.tableName, StockItem.stockTakingIdColumn + " NOT IN " + items, null);
			db.close();
		} catch (final Exception e) {
			AppUtils.logException(e);
			return false;
		} finally {
			db.close();
		}
		return true;
	}
	/*---Deletes the stock record of specific id, then deletes its stock items----*/
	public static boolean deleteById(final Context context, final int id) {
		final StockDatabase db = new StockDatabase(context);
		int result;
		try {
			db.open();
			//first delete the record
			result = db.database.delete(tableName, idColumn + "=" + id, null);
			// Items are deleted only when a record row was removed; an unknown id returns false
			// and leaves items untouched.
			if (result > 0) {
				//then delete the items, if it has any
				db.database.delete(StockItem.tableName, StockItem.stockTakingIdColumn + "=" + id, null);
				db.close();
				return true;
			}//end if
			db.close();
		} catch (final Exception e) {
			AppUtils.logException(e);
			return false;
		} finally {
			db.close();
		}
		return false;
	}
	/*---Inserts a new record into the TABLE---*/
	public int insert(final Context context) {
		final StockDatabase db = new StockDatabase(context);
		try {
			 // When a limit is set and reached, only limit-1 rows are kept so the insert restores
			 // the limit: with limit 10 and 10 stored, 9 are kept and the new row makes 10.
			 if(AppUtils.savedStocksCount>0 && StockTakingRecord.count(context)>=AppUtils.savedStocksCount)
				 StockTakingRecord.keepLast(context, AppUtils.savedStocksCount - 1);
			db.open();
			final ContentValues initialValues = new ContentValues();
			initialValues.put(titleColumn, title);
			// Stored through formatDateDisplay; the readers parse this text back as dd-MM-yyyy.
			initialValues.put(dateColumn, AppUtils.formatDateDisplay(context, date));
			initialValues.put(postedColumn, posted);
			// Insert it into the database.
			final long newId = db.database.insert(tableName, null, initialValues);
			db.close();
			return (int) newId;
		} catch (final Exception e) {
			AppUtils.logException(e);
			return -1;
		} finally {
			db.close();
		}
	}
	/*--- exports all the stock items to a zipped .aasf file---*/
	public boolean exportTo(Context context, String exportTo) {
		// With no items nothing is written and the record is not marked posted, yet true is
		// returned.
		if(items==null || items.size()==0) return true;
		PrintWriter writer = null;
		try {
			final File appFolder = new File(AppUtils.appFolderPath);
			if (!appFolder.exists())
				appFolder.mkdirs();
			// Checked again because mkdirs can fail; the user then sees a toast.
			if (!appFolder.exists()) {
				Toast.makeText(context, R.string.error_application_folder_not_exists, Toast.LENGTH_LONG).show();
				return false;
			}
			//export to uncompressed .aasf file
			final String exportFileName =AppUtils.appFolderPath+"ALAmeenStock.aasf";
			final File exportFile = new File(exportFileName);
			// Removes any earlier temporary file before writing.
			exportFile.delete();
			writer = new PrintWriter(new FileWriter(exportFileName));
			// The export time is passed along with the record's own date.
			final Date posTime = Calendar.getInstance().getTime();
			writer.print(AppUtils.buildStockXml(context, items, title, date, posTime ));
			writer.flush();
			writer.close();
			//zip the  uncompressed .aasf file to the specified zip file
			// The zip name is exportTo with ".aasf" swapped for ".zip", so "stock.aasf" becomes
			// "stock.zip".
			final boolean zipped = ZipHelper.compress(exportFile.getPath(), exportTo.replace(".aasf", ".zip"), "ZIP_PASSWORD_PLACEHOLDER");
			//delete the original .aasf file
			exportFile.delete();
			// A zip that was not written leaves the record unposted, and the export fails.
			if (!zipped)
				return false;
		} catch (final IOException e) {
			// Only IOException is caught here; other exceptions propagate to the caller.
			AppUtils.logException(e);
			return false;
		} finally {
			// Closing a second time is harmless, and this also closes the writer when writing
			// fails partway.
			if (writer != null)
				writer.close();
		}
		//mark the record posted
		markPosted(context);
		return true;
	}

	/**
	 * Sets the posted column to 1 for this record's id; the posted field itself is not changed,
	 * and failures are only logged.
	 */
	public void markPosted(final Context context) {
		final StockDatabase db = new StockDatabase(context);
		try {
			db.open();
			final ContentValues updateValues = new ContentValues();
			updateValues.put(postedColumn, 1);
			db.database.update(tableName, updateValues, idColumn + "=" + id, null);
			db.close();
		} catch (final Exception e) {
			AppUtils.logException(e);
		} finally {
			db.close();
		}
	}
}
