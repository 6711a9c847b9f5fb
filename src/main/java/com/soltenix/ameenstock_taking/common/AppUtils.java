/*
 * Static, app-wide helpers and settings. The public static fields hold the user's current
 * preferences (scan method, number language, decimal places, zero display, font and confirmation
 * flags); SettingsFragment rewrites them as preferences change, and formatNumber and formatInteger
 * read them on every call. formatSize turns the free bytes on the data partition into text, and
 * hasEnoughSpace parses that text back into a number for its low-space check. buildStockXml writes
 * stock items as an XML export and uses the date and version helpers for its header. The rest
 * format dates, play a beep on a background thread, create the app folder and send exceptions to
 * Crashlytics.
 */
package com.soltenix.ameenstock_taking.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.StatFs;
import android.util.Xml;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockDatabase;
import com.soltenix.ameenstock_taking.model.StockItem;

import java.io.File;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class AppUtils {

	public static Context appContext;

	public static enum ScanMethod {
		WINDOW, DIALOG, NONE
	}

	public static enum NumberLanguage {
		ARABIC, HINDI
	}

	/**
	 * Font asset in use; SettingsFragment switches it between the regular and bold faces when
	 * use_bold_font_style changes.
	 */
	public static String fontPath = "fonts/segoeui.ttf";
	public static String newStockTakingTitle = "";
	public static ScanMethod scanMethod;
	public static NumberLanguage numberLanguage;
	/**
	 * Number of digits formatNumber keeps after the point, set from decimal_places_count.
	 */
	public static int decimalPlaces;
	/**
	 * How many stock-takes to keep; when it is lowered below the stored count, SettingsFragment
	 * offers to delete the older records.
	 */
	public static int savedStocksCount;
	public static SharedPreferences preferences;
	public static boolean rescanEnabled = true;
	public static Locale locale;
	/**
	 * One flag per index in the confirmation_messages set; SettingsFragment clears all five and
	 * then sets the ones whose index is selected.
	 */
	public static boolean confirmMessage0;
	public static boolean confirmMessage1;
	public static boolean confirmMessage2;
	public static boolean confirmMessage3;
	public static boolean confirmMessage4;
	/**
	 * When false, formatNumber returns an empty string for a zero value.
	 */
	public static boolean showZeroValue = true;
	public static boolean useBoldFont;

	public static String pendingText = "";
	public static String stockNote = "";
	public static String exportNote = "";
	public static int connectionTimeoutMillis = 15000;

	public static int tooltipCloseTimeout = 10000, tooltipActivateDelay = 800, tooltipShowDelay = 300;
	public static boolean showListViewTooltip = true,showStocksListTooltip = true;

	/**
	 * Both paths are built once, when the class loads, from the external storage root;
	 * appFolderPath ends with a separator so that file names can be appended directly.
	 */
	public static final String barcodeApkPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "barcode_scanner_4.7.3.apk";
	public static final String appFolderPath = android.os.Environment.getExternalStorageDirectory() + File.separator + "Al-ameen Stock-taking" + File.separator;

	public static boolean showProductsTooltip = true,showNewStockTakingTooltip = true,showStocksTooltip = true,showGetProductsFromFileTooltip=true,
	showFabScanTooltip = true, showStockItemsTooltip = true, showUnit1QtyTooltip = true;

	/**
	 * Takes the number out of the formatSize text by dropping the unit and commas. For example,
	 * "5,120MB" gives 5120. A size in KB or bytes is less than 10 MB whatever its number.
	 */
	public static boolean hasEnoughSpace(Context context) {
		String available = availableStorage();
		double availableSpace = Double.parseDouble(available.replace("MB", "").replace("KB", "").replace(",", ""));
		if (availableSpace < 10 || !available.endsWith("MB")) {
			// The dialog does not block, so false is returned at once while the warning stays on
			// screen; its OK button only closes it.
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(context.getResources().getString(R.string.warning));
			dialog.setMessage(context.getResources().getString(R.string.no_space));
			dialog.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.create().show();
			return false;
		}
		return true;
	}

	/**
	 * Rounds half up to the given number of digits after the point, e.g. roundTo(1.236, 2): 1.236
	 * × 100 = 123.6, rounded to 124, then 124 / 100 = 1.24. A negative count throws.
	 */
	public static double roundTo(double value, int significantDigits) {
		if (significantDigits < 0)
			throw new IllegalArgumentException();
		long pow10 = (long) Math.pow(10, significantDigits);
		return (double) Math.round(value * pow10) / pow10;
	}

	public static String availableStorage() {
		File internalDir = Environment.getDataDirectory();
		StatFs stat = new StatFs(internalDir.getPath());
		// Free bytes are available blocks times block size; the product is a long, so free space
		// above 2 GB does not overflow.
		long blocks = stat.getAvailableBlocks();
		return formatSize(stat.getBlockSize() * blocks);
	}

	public static String formatNumber(double number) {
		// The locale, picked from numberLanguage, supplies the digit shapes and the separators.
		Locale locale;
		if(numberLanguage == NumberLanguage.ARABIC)
			locale = new Locale("en","US");
		else
			locale = new Locale("ar","EG");
		DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(locale);
		// Negative numbers always get a plain hyphen prefix, whichever locale is used.
		format.setNegativePrefix("-");
		format.setGroupingSize(3);
		format.setGroupingUsed(true);
		format.setMaximumFractionDigits(3);
		// Shows at least decimalPlaces fraction digits and at most three; e.g. with decimalPlaces
		// 2 and the en-US format, 1234.5 becomes "1,234.50".
		format.setMinimumFractionDigits(decimalPlaces);
		// The test uses the unrounded value, so 0.001 with two places is still printed as "0.00"
		// even when zeros are hidden.
		if (number == 0 && showZeroValue == false)
			return "";
		// Rounding first makes halves go up through Math.round: 2.5 with zero places gives 3,
		// where the format's own half-even mode would give 2.
		return format.format(roundTo(number, decimalPlaces));
	}

	/**
	 * Integer division steps bytes down to KB and then to MB, never further; e.g. 5,368,709,120
	 * bytes gives 5,242,880 KB, then 5,120 MB, printed as "5,120MB". Values under 1024 have no
	 * suffix.
	 */
	public static String formatSize(long size) {
		String suffix = null;
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}
		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
		// Inserts a comma every three digits from the right; for "5120" the offset is 1, which
		// gives "5,120".
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}
		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

	/**
	 * Returns "N/A" when the package cannot be found, after logging the error.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AppUtils.logException(e);
			e.printStackTrace();
		}
		return "N/A";
	}

	/**
	 * Writes a STOCKITEMS root holding an INFO header (file version, app version, item count,
	 * name, stock and export dates) and an ITEMS list with one ITEM per stock item, in list order.
	 */
	public static String buildStockXml(Context context, ArrayList<StockItem> stockItems, String name, Date stockDate, Date exportDate) {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			xmlSerializer.startTag("", "STOCKITEMS");
			xmlSerializer.startTag("", "INFO");
			// file version
			xmlSerializer.startTag("", "FILEVERSION");
			xmlSerializer.text("1.0");
			xmlSerializer.endTag("", "FILEVERSION");
			// android version
			xmlSerializer.startTag("", "ANDROIDVERSION");
			xmlSerializer.text(getAppVersion(context));
			xmlSerializer.endTag("", "ANDROIDVERSION");
			// count
			xmlSerializer.startTag("", "COUNT");
			xmlSerializer.text(String.valueOf(stockItems.size()));
			xmlSerializer.endTag("", "COUNT");
			// name
			xmlSerializer.startTag("", "NAME");
			xmlSerializer.text(name);
			xmlSerializer.endTag("", "NAME");
			// stock date
			xmlSerializer.startTag("", "STOCKDATE");
			// Both dates go through formatDateIso, so they follow the device locale's digits.
			xmlSerializer.text(AppUtils.formatDateIso(context, stockDate));
			xmlSerializer.endTag("", "STOCKDATE");
			// export date
			xmlSerializer.startTag("", "EXPORTDATE");
			xmlSerializer.text(AppUtils.formatDateIso(context, exportDate));
			xmlSerializer.endTag("", "EXPORTDATE");
			xmlSerializer.endTag("", "INFO");

			xmlSerializer.startTag("", "ITEMS");
			for (StockItem stockItem : stockItems) {
				// Looks up one product per item for the NAME and NEW elements, so the export costs
				// one lookup per stock item.
				Product product = Product.getByGuid(context, stockItem.productGuid);
				xmlSerializer.startTag("", "ITEM");
				xmlSerializer.startTag("", "GUID");
				xmlSerializer.text(stockItem.productGuid);
				xmlSerializer.endTag("", "GUID");
				xmlSerializer.startTag("", "BARCODE");
				xmlSerializer.text(stockItem.scannedBarcode);
				xmlSerializer.endTag("", "BARCODE");

				xmlSerializer.startTag("", "UNIT1QUANTITYSUM");
				xmlSerializer.text(stockItem.unit1QuantitySum + "");
				xmlSerializer.endTag("", "UNIT1QUANTITYSUM");
				xmlSerializer.startTag("", "UNIT2QUANTITYSUM");
				xmlSerializer.text(stockItem.unit2QuantitySum + "");
				xmlSerializer.endTag("", "UNIT2QUANTITYSUM");
				xmlSerializer.startTag("", "UNIT3QUANTITYSUM");
				xmlSerializer.text(stockItem.unit3QuantitySum + "");
				xmlSerializer.endTag("", "UNIT3QUANTITYSUM");

				xmlSerializer.startTag("", "NAME");
				xmlSerializer.text(product.getDisplayName() + "");
				xmlSerializer.endTag("", "NAME");
				xmlSerializer.startTag("", "NEW");
				xmlSerializer.text(product.isNew + "");
				xmlSerializer.endTag("", "NEW");

				xmlSerializer.endTag("", "ITEM");
			}
			xmlSerializer.endTag("", "ITEMS");
			xmlSerializer.endTag("", "STOCKITEMS");

			xmlSerializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String formatDateIso(Context context, Date date) {
		try {
			// Year-first pattern in the device locale; any exception returns a fixed constant date
			// string.
			return new SimpleDateFormat("yyyy-MM-dd", context.getResources().getConfiguration().locale).format(date);
		} catch (Exception e) {
			return "2018-07-10";
		}
	}

	public static String formatDateDisplay(Context context, Date date) {
		return new SimpleDateFormat("dd-MM-yyyy", context.getResources().getConfiguration().locale).format(date);
	}

	public static String formatDateWithPattern(Date date, String pattern) {
		// The English locale keeps month names and digits Latin whatever the device language.
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
	}

	public static Date parseDate(String date, String pattern, Locale locale) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
		// Starts as the current time, so a string that cannot be parsed yields now rather than
		// null.
		Date result = new Date();
		try {
			result = dateFormat.parse(date);
		} catch (Exception e) {
			logException(e);
			e.printStackTrace();
		}
		return result;
	}

	public static void playBeep(final Context context, final int repeat) {
		// The beeps play on their own thread so the caller is not held up; a repeat of zero or
		// less plays nothing.
		new Thread() {
			public void run() {
				for (int i = 0; i < repeat; i++) {
					MediaPlayer mp = MediaPlayer.create(context, R.raw.beep_sound);
					mp.start();
					try {
						// Waits for the clip's length plus 100 ms, so each beep ends before the
						// next one starts.
						Thread.sleep(mp.getDuration()+100);
						mp.release();
					} catch (InterruptedException e) {
						AppUtils.logException(e);
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	public static void createAppFolder(Context context) {
		try {
			// The database is opened and closed before the folder work.
			StockDatabase db = new StockDatabase(context);
			db.open();
			db.close();
			File folder = new File(appFolderPath);
			if (!folder.exists())
				folder.mkdirs();
			// Checks again after mkdirs, so a folder that could not be created gives an error
			// toast.
			if (!folder.exists())
				Toast.makeText(context, R.string.error_application_folder_not_exists, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(context, context.getResources().getString(R.string.failure) + "  " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}


	public static void logException(Exception e) {
		Crashlytics.logException(e);
	}

	/**
	 * Rounds to a whole number in the number-language locale and strips the grouping marks; e.g.
	 * 12345.6 in en-US formats as "12,346" and becomes "12346". The second replace strips the
	 * Arabic-locale thousands separator.
	 */
	public static String formatInteger(double input) {
		try {
			Locale locale;
			if(numberLanguage == NumberLanguage.ARABIC)
				locale = new Locale("en","US");
			else
				locale = new Locale("ar","EG");
			NumberFormat nf = NumberFormat.getInstance(locale);
			nf.setParseIntegerOnly(true);
			nf.setMaximumFractionDigits(0);
			return nf.format(input).replace(",", "").replace("٬", "");
		} catch (Exception e) {
			// On any exception the raw value is returned, e.g. "12345.6".
			return input + "";
		}
	}

	public static String monthName(Context context, Date date) {
		// Full month name in the device locale.
		return new SimpleDateFormat("MMMM", context.getResources().getConfiguration().locale).format(date);
	}

	private static String protocolPrefix = "http://";
	private static String servicePath = "/DistributionService/DistributionWebHttpEndPoint/";

}
