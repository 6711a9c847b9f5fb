/*
 * Copies the app's database file to and from external storage. backupDatabase writes it into the
 * app folder under the name from StockDatabase.backupDbName, restoreDatabase overwrites the live
 * database with a chosen .db file, and both report a BackupResult instead of throwing.
 * FileCopyTask runs either copy off the main thread behind a progress dialog and shows a toast
 * with the result. showRestoreDialog searches external storage for .db files and starts a restore
 * for the one picked. The static appContext, set by the constructor, has to be assigned before
 * runTask, since the task uses it for the dialog, the copy and the toast.
 */
package com.soltenix.ameenstock_taking.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.model.StockDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class BackupHelper {

	/**
	 * Shared by every task; the constructor only sets this, so callers create a BackupHelper just
	 * before runTask.
	 */
	static Context appContext;
	public BackupHelper(Context context){
		appContext = context;
	}

	/**
	 * FAILURE means external storage was neither mounted nor read-only; EXCEPTION means the copy
	 * threw.
	 */
	enum BackupResult {
		MEDIA_MOUNTED_READ_ONLY, SUCCESS, FAILURE, EXCEPTION
	}

	public static BackupResult backupDatabase(Context context) {
		BackupResult task = BackupResult.FAILURE;
		try {
			String sdcardState = Environment.getExternalStorageState();
			// A copy needs writable external storage; read-only storage returns
			// MEDIA_MOUNTED_READ_ONLY without copying.
			if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
				String packageName = context.getPackageName();
				// Resolved under the data directory, which gives
				// /data/data/<package>/databases/AmeenInventory.db.
				String currentDBPath = "/data/" + packageName + "/databases/AmeenInventory.db";
				String backupDBPath = StockDatabase.backupDbName();
				File appFolder = new File(AppUtils.appFolderPath);
				File data = Environment.getDataDirectory();
				File currentDB = new File(data, currentDBPath);
				// The app folder has to exist already; if it does not, opening the output stream
				// throws and the result is EXCEPTION.
				File backupDB = new File(appFolder, backupDBPath);
				// Copies the whole file in one call. The size is taken once, so bytes appended
				// during the copy are not included. Both channels are closed on error too.
				try (FileChannel src = new FileInputStream(currentDB).getChannel();
					 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
					dst.transferFrom(src, 0, src.size());
				}
				task = BackupResult.SUCCESS;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdcardState)) {
				task = BackupResult.MEDIA_MOUNTED_READ_ONLY;
			}
		} catch (Exception e) {
			task = BackupResult.EXCEPTION;
		}
		return task;
	}

	public static BackupResult restoreDatabase(Context context, String filePath) {
		BackupResult task = BackupResult.FAILURE;
		try {
			String sdcardState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
				File sd = Environment.getExternalStorageDirectory();
				File data = Environment.getDataDirectory();
				String packageName = context.getPackageName();
				String currentDBPath = "/data/" + packageName + "/databases/AmeenInventory.db";
				// path of the chosen file relative to the external storage root
				String externalDBPath = filePath.substring(sd.getPath().length(), filePath.length());
				File externalDB = new File(sd, externalDBPath);
				File currentDB = new File(data, currentDBPath);
				// Truncates the live database file and replaces its contents with the chosen file.
				try (FileChannel src = new FileInputStream(externalDB).getChannel();
					 FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
					dst.transferFrom(src, 0, src.size());
				}
				task = BackupResult.SUCCESS;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdcardState)) {
				task = BackupResult.MEDIA_MOUNTED_READ_ONLY;
			}
		} catch (Exception e) {
			task = BackupResult.EXCEPTION;
		}
		return task;
	}

	/**
	 * Keeps only the text after the last slash; the result has the same order and length as the
	 * input, so an index picks the same entry in both lists.
	 */
	public static ArrayList<String> getFileNames(ArrayList<String> filePaths) {
		ArrayList<String> fileNames = new ArrayList<String>();
		for (String _filePath : filePaths) {
			String[] path = _filePath.split("/");
			fileNames.add(path[path.length - 1]);
		}
		return fileNames;
	}

	/**
	 * Searches folders depth-first and collects the paths of files ending in ".db". A null array,
	 * which listFiles gives for an unreadable folder, is caught and logged and adds nothing.
	 */
	public static ArrayList<String> findDatabaseFiles(File directoryContent[]) {
		ArrayList<String> files = new ArrayList<String>();
		try {
			for (File file : directoryContent) {
				if (file.isDirectory()) {
					files.addAll(findDatabaseFiles(file.listFiles()));
				} else if (file.getPath().endsWith(".db")) {
					files.add(file.getPath());
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return files;
	}

	public static class FileCopyTask extends AsyncTask {

		ProgressDialog progressDialog;

		boolean isBackup;

		public FileCopyTask(boolean _isBackup) {
			isBackup = _isBackup;
		}

		/**
		 * A backup ignores filePath; a restore uses its first element.
		 */
		protected BackupResult performCopy(String... filePath) {
			if (isBackup)
				return backupDatabase(appContext);
			else
				return restoreDatabase(appContext, filePath[0]);
		}

		/**
		 * Closes the progress dialog and shows a toast chosen by the result.
		 */
		protected void showResult(BackupResult result) {
			super.onPostExecute(result);
			try {

				progressDialog.dismiss();
				String message = "";
				switch(result){
					case SUCCESS:
						message = appContext.getResources().getString(R.string.successful);
						Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
						break;
					case FAILURE:
						message = appContext.getResources().getString(R.string.export_to_file_failed);
						Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
						break;
					case EXCEPTION:
						message = appContext.getResources().getString(R.string.failure);
						Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
						break;
					case MEDIA_MOUNTED_READ_ONLY:
						message = appContext.getResources().getString(R.string.failure) + " sdcard mounted readonly";
						Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
						break;
				}
			} catch (Exception e) {
				AppUtils.logException(e);
			}
		}

		protected Object doInBackground(Object[] params) {
			// runTask passes a String[], which becomes params itself, so the cast holds.
			return performCopy((String[]) params);
		}

		protected void onPostExecute(Object result) {
			showResult((BackupResult) result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Built on appContext before the background copy starts, and not cancelable, so it
			// stays until showResult dismisses it.
			progressDialog = new ProgressDialog(appContext);
			progressDialog.setMessage(appContext.getResources().getString(R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public static void runTask(boolean isBackup, String filePath) {
		FileCopyTask task = new FileCopyTask(isBackup);
		// For a backup the path is an empty string, which is never read.
		task.execute(new String[]{filePath});
	}

	public static void showRestoreDialog(final Context context) {
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			// Searches the whole external storage tree, so a large card can make this slow on the
			// calling thread.
			final ArrayList<String> files = findDatabaseFiles(new File(sdcard.getAbsolutePath()).listFiles());
			if (files.size() == 0) {
				Toast.makeText(context, R.string.no_file, Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.select_file);
			ArrayList<String> fileNames = getFileNames(files);
			ArrayAdapter<String> items = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice, fileNames);
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			// Row positions match the files list, so which picks the full path; the new
			// BackupHelper sets appContext to this context before the restore runs.
			builder.setAdapter(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new BackupHelper(context);
					runTask(false, files.get(which));
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
