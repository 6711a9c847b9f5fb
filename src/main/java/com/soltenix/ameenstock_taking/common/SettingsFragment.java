/*
 * Settings screen that loads the preference XML, copies each changed preference into the static
 * fields of AppUtils, and offers backup and restore of the database. On Android 6 and later,
 * backup and restore clicks first check the storage permission; if it is missing they request it,
 * and onRequestPermissionsResult runs the matching task once it is granted, with request code 1001
 * for backup and 101 for restore. Lowering saved_stocks_count below the number of stored
 * stock-takes asks for confirmation: yes deletes the older records and no puts the previous value
 * back.
 */
package com.soltenix.ameenstock_taking.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;
import android.widget.Toast;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.model.StockTakingRecord;

import java.util.Set;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

	/**
	 * Kept so that onDestroy can unregister the listener and the No button can write the old count
	 * back.
	 */
	private SharedPreferences sharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		sharedPreferences = getPreferenceManager().getSharedPreferences();
		// Keeps the static AppUtils settings in step with every preference change while this
		// fragment is alive; onDestroy unregisters it.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		Preference backupData = findPreference("backup");
		backupData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Without write permission it requests it and stops; the backup then starts from
				// onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
						return true;
					} else
						new BackupHelper(getActivity());
				else
					new BackupHelper(getActivity());
				// The empty path is ignored for a backup.
				BackupHelper.runTask(true, "");
				return true;
			}
		});

		Preference restoreData = findPreference("RestoreDataPreference");
		restoreData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
						return true;
					}
				// No BackupHelper is created here because showRestoreDialog creates one when a
				// file is picked.
				BackupHelper.showRestoreDialog(getActivity());
				return true;
			}
		});
	}

	@Override
	public void onDestroy() {
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denied permission runs neither task.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			return;
		// Request codes match the ones used above: 101 for the restore dialog, 1001 for the
		// backup.
		switch (requestCode) {
			case 101: {
				try {
					BackupHelper.showRestoreDialog(getActivity());
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.failure, Toast.LENGTH_SHORT).show();
				}
				return;
			}
			case 1001:
				try {
					new BackupHelper(getActivity());
					BackupHelper.runTask(true, "");
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.failure, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			switch (key) {
				case "scan_method":
					// The list stores an ordinal as a string: "0" gives WINDOW and "2" gives NONE;
					// a value out of range throws, is caught below and leaves the old setting.
					String value = sharedPreferences.getString(key, "0");
					AppUtils.scanMethod = AppUtils.ScanMethod.values()[Integer.parseInt(value)];
					break;
				case "numbers_format":
					String value2 = sharedPreferences.getString(key, "0");
					// Same ordinal scheme: "0" gives ARABIC and "1" gives HINDI.
					AppUtils.numberLanguage = AppUtils.NumberLanguage.values()[Integer.parseInt(value2)];
					break;
				case "decimal_places_count":
					AppUtils.decimalPlaces = Integer.parseInt(sharedPreferences.getString(key, "2"));
					break;
				case "saved_stocks_count":
					// Saved so that the No button can undo the change.
					int oldValue = AppUtils.savedStocksCount;
					AppUtils.savedStocksCount = Integer.parseInt(sharedPreferences.getString(key, "0"));
					final int rowCount = StockTakingRecord.count(getActivity());
					// A dialog appears only for a positive count below the stored rows; e.g. with
					// 12 stored and a new value of 10, the message gives 12 and says 2 will be
					// deleted.
					if (AppUtils.savedStocksCount > 0 && rowCount > AppUtils.savedStocksCount)
						if (rowCount - AppUtils.savedStocksCount > 0) {
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
							dialogBuilder.setTitle(getResources().getString(R.string.warning));
							// Arabic locales build the message from string resources; other
							// locales use the fixed English text.
							String message = getResources().getConfiguration().locale.getLanguage().contains("ar")
									?getResources().getString(R.string.there_are) + " " + AppUtils.formatInteger(rowCount) + " "
											+ getResources().getString(R.string.exp1) + " " + AppUtils.formatInteger(rowCount-AppUtils.savedStocksCount) +
											" " + getResources().getString(R.string.stock_taking) + "\n" +
											getResources().getString(R.string.general_confirmation_question)
									:String.format("There are %s of stock-takes already saved. Thus, %s of stock-take will be deleted. Are you sure?",
									AppUtils.formatInteger(rowCount),AppUtils.formatInteger(rowCount-AppUtils.savedStocksCount));
							dialogBuilder.setMessage(message);
							dialogBuilder.setPositiveButton(getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Reads the static count when Yes is pressed and keeps
											// that many of the latest records.
											StockTakingRecord.keepLast(getActivity(), AppUtils.savedStocksCount);
										}
									});
							dialogBuilder.setNegativeButton(getResources().getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Puts the stored preference, the field's visible text
											// and the static count back to oldValue.
											SharedPreferences.Editor editor = SettingsFragment.this.sharedPreferences.edit();
											editor.putString("saved_stocks_count", String.valueOf(oldValue));
											editor.apply();
											EditTextPreference savedCount = (EditTextPreference) findPreference(key);
											savedCount.setText(String.valueOf(oldValue));
											AppUtils.savedStocksCount = oldValue;
										}
									});
							AlertDialog alertDialog = dialogBuilder.create();
							// Asks for the soft keyboard to be shown while the dialog has focus.
							alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							alertDialog.show();
						} else break;
					break;
				case "rescan":
					AppUtils.rescanEnabled = sharedPreferences.getBoolean(key, true);
					break;
				case "confirmation_messages":
					// Each element is an index string; a missing key returns null, which throws
					// and is caught below.
					Set<String> resultSet = sharedPreferences.getStringSet("confirmation_messages", null);
					String[] selectedItems = resultSet.toArray(new String[resultSet.size()]);
					// Clearing all five first turns off the ones the user deselected.
					AppUtils.confirmMessage0 = false;
					AppUtils.confirmMessage1 = false;
					AppUtils.confirmMessage2 = false;
					AppUtils.confirmMessage3 = false;
					AppUtils.confirmMessage4 = false;
					for (String item : selectedItems) {
						// Indexes outside 0 to 4 are ignored; a non-numeric item throws and is
						// caught below.
						switch (Integer.valueOf(item)) {
							case 0:
								AppUtils.confirmMessage0 = true;
								break;
							case 1:
								AppUtils.confirmMessage1 = true;
								break;
							case 2:
								AppUtils.confirmMessage2 = true;
								break;
							case 3:
								AppUtils.confirmMessage3 = true;
								break;
							case 4:
								AppUtils.confirmMessage4 = true;
								break;
						}
					}
					break;
				case "show_zero_value":
					AppUtils.showZeroValue = sharedPreferences.getBoolean(key, true);
					break;
				case "use_bold_font_style":
					AppUtils.useBoldFont = sharedPreferences.getBoolean(key, false);
					AppUtils.fontPath = AppUtils.useBoldFont ? "fonts/seguisb.ttf" : "fonts/segoeui.ttf";
					break;
			}
		} catch (Exception e) {
			// Any failure is only logged, and the summary update below still runs.
			AppUtils.logException(e);
		}
		// For a list preference the summary is set to the label of the chosen entry.
		Preference connectionPref = findPreference(key);
		if (connectionPref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) connectionPref;
			connectionPref.setSummary(listPref.getEntry());
		}
	}

}
