/*
 * Shows the saved stock-taking records in an expandable list with sticky headers, reloaded from
 * StockTakingRecord.getAll and sorted by date each time the activity starts, and lets the user
 * open, delete or export a record. A long press saves the row in selectedPosition, and the context
 * menu, the permission callback and the export dialog all read that value later. Export goes from
 * menu item 1 through a storage-permission check (API 23 and up), the file-name dialog and an
 * optional replace prompt, then runs in ExportTask off the main thread and rebinds the list on
 * success. HeaderAnimator animates the heights of views the list expands or collapses, and a
 * one-time tooltip is shown until the first item tap.
 */
package com.soltenix.ameenstock_taking.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.adapter.StockTakingAdapter;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.model.StockTakingRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.WeakHashMap;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import it.sephiroth.android.library.tooltip.Tooltip;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StocksListActivity extends AppCompatActivity {

	private ExpandableStickyListHeadersListView stocksListView;
	Button backButton;
	StockTakingAdapter adapter;
	ArrayList<StockTakingRecord> stocks;
	/**
	 * Row of the last long-pressed item, set in onCreateContextMenu; stays -1 until a context menu
	 * has been opened.
	 */
	int selectedPosition = -1;
	/**
	 * Used only to save the tooltip flag when an item is tapped.
	 */
	SharedPreferences.Editor prefsEditor;
	/**
	 * Non-null once onResume has built it, which both stops a second tooltip from being built and
	 * marks that the next item tap should disable it.
	 */
	Tooltip.TooltipView tooltip;

	Button okButton, cancelButton;
	EditText fileNameInput;

	/**
	 * Animates a view's layout height between 0 and its full height over 200 ms, on API 11 and up
	 * only, and sets the final visibility when the animation ends.
	 */
	class HeaderAnimator implements ExpandableStickyListHeadersListView.IAnimationExecutor {
		/**
		 * This method will be called when a header view state changes.
		 * 
		 * @param view
		 *            The view that changed it's state.
		 * @param mode
		 *            0 will indicate change to a visible state, else a 1 will
		 *            indicate a change to a hidden state.
		 */
		@Override
		public void executeAnim(final View view, final int mode) {
			// The view is already in the target state, so nothing is animated.
			if (mode == 0 && view.getVisibility() == View.VISIBLE) {
			} else if (1 == mode && view.getVisibility() != View.VISIBLE) {
			} else {
				// The height is cached on first use because a collapsed view reports 0. For
				// example, hiding a 120 px view caches 120 and animates 120 to 0, and a later show
				// animates 0 to 120 from the cache.
				if (headerHeights.get(view) == null) {
					headerHeights.put(view, view.getHeight());
				}
				final int height = headerHeights.get(view);
				float animationStartY = (mode == 0 ? 0 : height);
				float animationEndY = mode == 0 ? height : 0;
				final ViewGroup.LayoutParams layoutParams = view
						.getLayoutParams();

				ValueAnimator heightAnimator = null;
				// Below API 11 no animator is created, so each later step that uses it is guarded
				// by the same version check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					heightAnimator = ValueAnimator.ofFloat(animationStartY,
							animationEndY);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					assert heightAnimator != null;
					heightAnimator.setDuration(200);
				}
				// The view is made visible first so that it is drawn while its height changes,
				// including while it shrinks toward being hidden.
				view.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					assert heightAnimator != null;
					heightAnimator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationEnd(Animator animator) {
							view.setVisibility(mode == 0 ? View.VISIBLE
									: View.GONE);
							// Restores the full height after the animation so the view keeps its
							// real size the next time it becomes visible.
							view.getLayoutParams().height = height;
						}

						@Override
						public void onAnimationStart(Animator animator) {
						}

						@Override
						public void onAnimationCancel(Animator animator) {
						}

						@Override
						public void onAnimationRepeat(
								Animator animator) {
						}
					});
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					assert heightAnimator != null;
					heightAnimator
							.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(
										ValueAnimator valueAnimator) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										// Each frame turns the animated float into whole pixels,
										// such as 59.7 becoming 59, and applies it through the
										// shared layoutParams object.
										layoutParams
												.height = ((Float) valueAnimator
												.getAnimatedValue()).intValue();
									}
									view.setLayoutParams(layoutParams);
									view.requestLayout();
								}
							});
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					assert heightAnimator != null;
					heightAnimator.start();
				}
			}
		}
	}

	/**
	 * Sent with the storage-permission request and checked again in onRequestPermissionsResult.
	 */
	final int requestCode = 100;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results for other request codes are left to the superclass.
		if (requestCode != this.requestCode) {
			return;
		}
		// The dialog opens only if the first requested permission was granted. A denial does
		// nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			showExportDialog(selectedPosition);
	}

	/**
	 * Asks for a file name, prefilled with the record's title, and exports the record to the app
	 * folder as "<name>.zip". It asks before replacing an existing file.
	 */
	private void showExportDialog(int position) {
		// The record is read once, when the dialog opens, and that same object is used for the
		// export.
		final StockTakingRecord record = adapter.getEntry(position);

		final Dialog d = new Dialog(StocksListActivity.this);

		final String fileName = record.title;

		d.setContentView(R.layout.set_exported_file_name_dialog);
		d.setCancelable(false);
		d.setTitle(getResources().getString(R.string.confirmation));
		d.setCanceledOnTouchOutside(false);

		fileNameInput = d.findViewById(R.id.etFileName);
		fileNameInput.setText(fileName);

		okButton = d.findViewById(R.id.btnOk);
		cancelButton = d.findViewById(R.id.btnCancel);

		// This title replaces the one set a few lines above, so this is the title the dialog
		// shows.
		d.setTitle(getResources().getString(R.string.set_file_name));
		d.show();

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Names that are empty or only spaces are rejected, and the dialog stays open with
				// the keyboard shown on the input.
				if (fileNameInput.getText().toString().trim().length() == 0) {
					fileNameInput.setFocusable(true);
					Toast.makeText(StocksListActivity.this,
							getString(R.string.set_file_name),
							Toast.LENGTH_LONG).show();
					fileNameInput.requestFocus();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.showSoftInput(fileNameInput,
									InputMethodManager.SHOW_IMPLICIT);
				} else {

					// The text is used untrimmed, so "Store 1 " gives appFolderPath + "Store 1 .zip",
					// the file that exportTo writes.
					final String filePath = AppUtils.appFolderPath
							+ fileNameInput.getText().toString() + ".zip";
					// An existing file is not overwritten silently; the user has to confirm first.
					File f = new File(filePath);
					boolean exists = f.exists();

					if (exists) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								StocksListActivity.this);
						alertDialog.setTitle(getResources().getString(
								R.string.confirmation));
						alertDialog.setMessage(getResources().getString(
								R.string.replace_file_confirmation));
						alertDialog.setPositiveButton(getResources()
								.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										File f = new File(filePath);
										// The old file is deleted before the export writes to the
										// same path.
										f.delete();
										dialog.dismiss();
										d.dismiss();
										startExport(record, filePath);
									}
								});

						// "No" closes only the prompt, so the name dialog stays open and the user
						// can type another name.
						alertDialog.setNegativeButton(getResources().getString(
								R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});

						AlertDialog alert = alertDialog.create();
						alert.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						alert.show();
					} else {
						d.dismiss();
						startExport(record, filePath);
					}
				}

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
	}

	/**
	 * On "yes", deletes the record by its id, then reloads every record and sets a new adapter.
	 * The reloaded list keeps the order getAll returns, without the date sort that onStart
	 * applies.
	 */
	private void confirmDelete(final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				StocksListActivity.this);
		alertDialog.setTitle(getResources()
				.getString(R.string.confirmation));
		alertDialog.setMessage(getResources().getString(
				R.string.delete_confirmation));
		alertDialog.setPositiveButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StockTakingRecord.deleteById(StocksListActivity.this,
								adapter.getEntry(position).id);
						stocks = StockTakingRecord
								.getAll(StocksListActivity.this);
						adapter = new StockTakingAdapter(
								StocksListActivity.this, stocks);
						stocksListView.setAdapter(adapter);

					}
				});

		alertDialog.setNegativeButton(
				getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alert = alertDialog.create();
		alert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alert.show();
	}

	// Full heights of the header views, remembered before they are animated.
	WeakHashMap<View, Integer> headerHeights = new WeakHashMap<View, Integer>();

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ids 0 and 1 are the ones added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 0:
			confirmDelete(selectedPosition);
			return true;
		case 1:
			// A record with no items is never exported; only a toast is shown.
			int count = adapter.getEntry(selectedPosition).items.size();
			if (count == 0) {
				Toast.makeText(this,
						getResources().getString(R.string.empty_stock),
						Toast.LENGTH_LONG).show();
			} else {
				// On API 23 and up, the storage permission is requested at run time. When it is
				// granted, onRequestPermissionsResult opens the dialog for the same
				// selectedPosition.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplication(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
						requestPermissions(
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
					} else {
						showExportDialog(selectedPosition);
					}
				} else {
					showExportDialog(selectedPosition);
				}
			}
			return true;
		default:
			// Any other item is still reported as handled.
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stocks_list);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// onStart reloads and replaces this list before onResume reads its size.
		stocks = StockTakingRecord.getAll(this);
		prefsEditor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		backButton = findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		stocksListView = findViewById(R.id.lvStocks);

		// The list calls this animator when it expands or collapses a header.
		stocksListView.setAnimExecutor(new HeaderAnimator());

		// A long press on a row calls onCreateContextMenu.
		registerForContextMenu(stocksListView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position is saved before the menu is shown because menu item clicks do not carry it.
		selectedPosition = info.position;
		super.onCreateContextMenu(menu, v, menuInfo);

		// Id 0 is delete and id 1 is export, as matched in onContextItemSelected.
		menu.add(0, 0, 0, getResources().getString(R.string.delete));
		menu.add(0, 1, 1, getResources().getString(R.string.export_to_file));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// The toolbar's up arrow behaves like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The tooltip is built at most once per activity instance, and only when the saved flag
		// allows it and at least one record exists. It closes on a touch inside it or after the
		// timeout, but not on a touch outside.
		if (tooltip == null
				&& AppUtils.showStocksListTooltip && stocks.size() > 0) {
			tooltip = Tooltip.make(
					StocksListActivity.this,
					new Tooltip.Builder(
							1)
							.anchor(stocksListView,
									Tooltip.Gravity.TOP)
							.closePolicy(new Tooltip.ClosePolicy()
									.insidePolicy(true, true).outsidePolicy(false, false),
									AppUtils.tooltipCloseTimeout)
							.activateDelay(AppUtils.tooltipActivateDelay)
							.showDelay(AppUtils.tooltipShowDelay)
							.text(getResources().getString(
									R.string.lv_stocks_tooltip))
							.withArrow(true).withOverlay(false).fitToScreen(true)
							.floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
							.withStyleId(R.style.ToolTipLayoutCustomStyle).build());
			tooltip.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading on every start means changes made in StockTakingActivity appear on return.
		// Records are sorted by their date's compareTo, earliest first.
		stocks = StockTakingRecord.getAll(this);
		Collections.sort(stocks, new Comparator<StockTakingRecord>() {
			@Override
			public int compare(StockTakingRecord stockTakingRecord1,
					StockTakingRecord stockTakingRecord2) {
				return stockTakingRecord1.date
						.compareTo(stockTakingRecord2.date);
			}
		});

		adapter = new StockTakingAdapter(this, stocks);
		stocksListView.setAdapter(adapter);
		stocksListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
					long headerId, boolean currentlySticky) {
				ImageView ivExpandCollapse = header
						.findViewById(R.id.ivExpandCollapse);
				// Toggles the group and swaps the arrow: expand_less after expanding, expand_more
				// after collapsing.
				if (stocksListView.isHeaderCollapsed(headerId)) {
					stocksListView.expand(headerId);
					ivExpandCollapse.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_expand_less_24dp));
				} else {
					stocksListView.collapse(headerId);
					ivExpandCollapse.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_expand_more_24dp));
				}
			}
		});

		stocksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The first tap on an item after the tooltip was built turns the tooltip off for
				// good. It does this by saving false under "lvStocks_TooltipView".
				if (tooltip != null) {
					// The flag is set in memory and also saved, so the current session and later
					// launches both skip the tooltip.
					AppUtils.showStocksListTooltip = false;

					prefsEditor.putBoolean(
							"lvStocks_TooltipView",
							AppUtils.showStocksListTooltip);
					prefsEditor.apply();

					if (tooltip != null) {
						tooltip.hide();
					}
				}

				StockTakingRecord stockTakingRecord = adapter
						.getEntry(position);
				Intent intent = new Intent(StocksListActivity.this,
						StockTakingActivity.class);
				// The record is passed under the key "stockTaking".
				intent.putExtra("stockTaking", stockTakingRecord);
				startActivity(intent);
			}
		});
	}

	/**
	 * Any exception thrown while starting the task is logged instead of being thrown to the
	 * dialog's click handler.
	 */
	public void startExport(StockTakingRecord record, String _filePath) {
		try {
			new ExportTask(_filePath).execute(record);
		} catch (Exception ex) {
			AppUtils.logException(ex);
		}
	}

	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground runs exportTo on a
	 * worker thread, and onPostExecute closes the dialog, reports the result and, on success,
	 * rebinds the list.
	 */
	public class ExportTask extends AsyncTask<StockTakingRecord, Void, Boolean> {

		String filePath;

		public ExportTask(String _filePath) {
			filePath = _filePath;
		}

		/**
		 * Created in onPreExecute, which runs before onPostExecute, so it exists when
		 * onExportFinished dismisses it.
		 */
		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(StockTakingRecord... params) {
			return exportInBackground(params);
		}

		protected Boolean exportInBackground(StockTakingRecord[] params) {
			// Only the first record passed to execute is exported.
			return params[0].exportTo(StocksListActivity.this, filePath);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onExportFinished(result);
		}

		protected void onExportFinished(Boolean result) {
			super.onPostExecute(result);

			try {
				progressDialog.dismiss();

				// On success, the toast shows the written path, and the list is reloaded from
				// storage and rebound.
				if (result) {
					String msg = getResources().getString(
							R.string.export_to_file_success) + "\n" + filePath;
					Toast.makeText(StocksListActivity.this, msg,
							Toast.LENGTH_LONG).show();
					stocks = StockTakingRecord
							.getAll(StocksListActivity.this);
					adapter = new StockTakingAdapter(
							StocksListActivity.this, stocks);
					stocksListView.setAdapter(adapter);
				} else
					Toast.makeText(
							StocksListActivity.this,
							getResources().getString(
									R.string.export_to_file_failed),
							Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				AppUtils.logException(ex);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(StocksListActivity.this);
			progressDialog.setMessage(getResources().getString(
					R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
