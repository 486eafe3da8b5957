/*
 * Shows a ski-resort picker with a search bar and six country buttons, and each choice opens
 * DetailListTabActivity. On creation UpdateTask loads the ski-resort category tree in the
 * background. It stores a category id in mCategoryId and refreshes that category's object ids
 * unless they were already refreshed today. The buttons and the search both depend on mCategoryId:
 * clicks do nothing and searches end in the no-result dialog until it is set. Both tasks show a
 * loading dialog only if their work takes more than 400 ms, coordinated through a timer they lock
 * on.
 */
package de.mirorix.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Category;
import de.mirorix.objects.RegionType;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

public class SkiresortActivity extends SherlockActivity implements View.OnClickListener {

	private EditText			searchbar;
	private ImageButton			btnDeutschland;
	private ImageButton			btnItalien;
	private ImageButton			btnFrankreich;
	private ImageButton			btnLiechtenstein;
	private ImageButton			btnOesterreich;
	private ImageButton			btnSchweiz;
	private String				headerText;
	private ActionBarManager	mActionBarManager;
	/**
	 * Written by UpdateTask's background thread and read on the UI thread. It stays null if the
	 * tree has no first sub-category.
	 */
	private String				mCategoryId;
	/**
	 * Read from the launching intent, default false. It changes the search hint and is passed on
	 * to every list screen this activity opens.
	 */
	private boolean				snowreport;
	private OAApiV2				mApiV2;
	private OAApiV1				api;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);

		setContentView(R.layout.skiresort);
		api = OAApiV1.instance(this);
		mApiV2 = OAApiV2.instance(this);

		searchbar = (EditText) findViewById(R.id.skiresortSearchbar);
		searchbar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The trimmed text is passed as typed; the web search URL-encodes it.
					// mCategoryId may still be null here. onPostExecute then shows the
					// no-result dialog.
					new SearchTask().executeWrapped(v.getText().toString().trim(), mCategoryId);
				}
				return false;
			}
		});

		btnDeutschland = (ImageButton) findViewById(R.id.skiresortBtnDeutschland);
		btnDeutschland.setOnClickListener(this);
		btnItalien = (ImageButton) findViewById(R.id.skiresortBtnItalien);
		btnItalien.setOnClickListener(this);
		btnFrankreich = (ImageButton) findViewById(R.id.skiresortBtnFrankreich);
		btnFrankreich.setOnClickListener(this);
		btnLiechtenstein = (ImageButton) findViewById(R.id.skiresortBtnLiechtenstein);
		btnLiechtenstein.setOnClickListener(this);
		btnOesterreich = (ImageButton) findViewById(R.id.skiresortBtnOesterreich);
		btnOesterreich.setOnClickListener(this);
		btnSchweiz = (ImageButton) findViewById(R.id.skiresortBtnSchweiz);
		btnSchweiz.setOnClickListener(this);

		// May be null if the caller sent no extra. It is used both as the action bar title and as
		// the header of the next screen.
		headerText = getIntent().getStringExtra("headerText");
		snowreport = getIntent().getBooleanExtra("snowreport", false);
		if (snowreport) {
			searchbar.setHint("Schneebericht suchen");
		}
		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(headerText);

		// Started on every creation, including recreation after a configuration change, so the
		// tree fetch and date check run again each time.
		new UpdateTask().executeWrapped();
	}

	@Override
	public void onClick(final View view) {
		// Clicks before UpdateTask has found a category are dropped without feedback.
		if (mCategoryId != null) {
			final Intent intent = new Intent(this, DetailListTabActivity.class);
			// A single-element array holding one region id. If the clicked view is none of the six
			// buttons, regions[0] stays null and is still sent.
			final String regions[];
			regions = new String[1];
			intent.putExtra("headerText", headerText);
			if (view == btnDeutschland) {
				regions[0] = RegionType.RegionGermany.getId();
			}
			if (view == btnItalien) {
				regions[0] = RegionType.RegionItaly.getId();
			}
			if (view == btnFrankreich) {
				regions[0] = RegionType.RegionFrance.getId();
			}
			if (view == btnLiechtenstein) {
				regions[0] = RegionType.RegionLiechtenstein.getId();
				Log.e(getClass(), regions[0]);
			}
			if (view == btnOesterreich) {
				regions[0] = RegionType.RegionAustria.getId();
			}
			if (view == btnSchweiz) {
				regions[0] = RegionType.RegionSwitzerland.getId();
			}
			intent.putExtra("snowreport", snowreport);
			intent.putExtra("regions", regions);
			intent.putExtra("treeType", CatTree.TreeType.SKIRESORT.name());
			intent.putExtra("categoryId", mCategoryId);
			startActivity(intent);
		}
	}

	private class UpdateTask extends AsyncTask<Void, Object, Object> {

		private ProgressDialog	progressDialog;
		private ProgressTimer	progressTimer;

		@SuppressLint("NewApi")
		protected void executeWrapped(final Void... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}

		};

		@Override
		protected void onPreExecute() {
			// If the background work finishes within 400 ms, onPostExecute cancels the timer first
			// and no dialog ever appears.
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					SkiresortActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The cancelled check and the dialog creation hold the same lock as
							// onPostExecute. A runnable queued just before cancellation therefore
							// cannot open a dialog that nothing would dismiss.
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(SkiresortActivity.this, "", getString(R.string._Wird_geladen_____), true, true, new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(final DialogInterface arg0) {
											arg0.dismiss();
											// Cancelling the loading dialog closes the whole
											// activity rather than just the task, since the
											// buttons are useless without a category id.
											finish();

										}
									});
								}
							}
						}
					});

				}
			}, 400L);
		}

		@Override
		protected Object doInBackground(final Void... params) {
			final CatTree tree = mApiV2.getCatTree(SkiresortActivity.this, CatTree.TreeType.SKIRESORT);
			if (tree != null && tree.getCategory() != null && tree.getCategory().size() > 0) {
				// use the first sub-category of the root category
				final Category parentCat = tree.getCategory().get(0);
				if (parentCat != null && parentCat.getCategory() != null && parentCat.getCategory().size() > 0) {
					mCategoryId = parentCat.getCategory().get(0).getId();
				}
			}
			if (mCategoryId == null && mCategoryId == null) {
				Log.e(getClass(), "Aborted updating skiresorts cause categoryId is missing");
			} else {
				long stamp;
				Date stampDate = null;
				// The stamp is stored as milliseconds under "lastmodified-" plus language plus
				// category id. A null or non-numeric value throws NumberFormatException, which
				// leaves stampDate null and forces an update.
				try {
					stamp = Long.parseLong(api.getLastModified("lastmodified-" + api.getLanguage() + "-" + mCategoryId));
					stampDate = new Date(stamp);
				} catch (final NumberFormatException e) {
					e.printStackTrace();
				}
				final Date currentDate = new Date(System.currentTimeMillis());
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);

				// Compares calendar days, not elapsed time. A stamp from 23:59 and a check at
				// 00:01 the next day give different yyyyMMdd strings, so the update runs. Two
				// checks on the same day give equal strings, so it is skipped.
				if (stampDate == null || !sdf.format(stampDate).equals(sdf.format(currentDate))) {
					Log.e(getClass(), "Updating skiresorts");
					api.updateCategoryOids(mCategoryId, CatTree.TreeType.SKIRESORT, false, null);
					Log.e(getClass(), "Updating done");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Object result) {
			// Cancelling under the lock stops a pending dialog from showing. Any dialog already
			// shown is dismissed here.
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	}

	private class SearchTask extends AsyncTask<String, Object, String[]> {

		private ProgressDialog	progressDialog;
		private ProgressTimer	progressTimer;

		@SuppressLint("NewApi")
		public void executeWrapped(final String... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}

		};

		@Override
		protected void onPreExecute() {
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					SkiresortActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(SkiresortActivity.this, "", getString(R.string._Wird_geladen_____), true, true, new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(final DialogInterface arg0) {
											arg0.dismiss();
											// After cancel, AsyncTask calls onCancelled instead of
											// onPostExecute, so neither the no-result dialog nor
											// the list screen appears.
											SearchTask.this.cancel(false);
										}
									});
								}
							}
						}
					});

				}
			}, 400L);
		}

		@Override
		protected String[] doInBackground(final String... params) {
			try {
				// params[0] is the query and params[1] the category id.
				final ArrayList<String> ids = OAApiV1.instance(SkiresortActivity.this).searchOnWeb(params[0], params[1]);
				Log.e(getClass(), "Searchresult: size = " + ids.size());
				// An empty result also returns null, so onPostExecute treats "nothing found" the
				// same as a failed search.
				if (ids.size() > 0) {
					final String[] ss = new String[ids.size()];
					ids.toArray(ss);
					return ss;
				} else {
					return null;
				}
			} catch (final Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(final String[] result) {
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			// Three cases end here: no category id, a failed search and an empty result. All three
			// get the same dialog, with one OK button that only dismisses it.
			if (mCategoryId == null || result == null || result.length == 0) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(SkiresortActivity.this);
				builder.setTitle(getString(R.string.Kein_Ergebnis)).setMessage(getString(R.string.Die_Suche_war_leider_erfolglos)).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
				final AlertDialog alert = builder.create();
				alert.show();
			} else {
				final Intent intent = new Intent(SkiresortActivity.this, DetailListTabActivity.class);
				intent.putExtra("headerText", headerText);
				// Search results pass the found object ids instead of a regions array, unlike the
				// country buttons.
				intent.putExtra("objectIds", result);
				intent.putExtra("snowreport", snowreport);
				intent.putExtra("treeType", CatTree.TreeType.SKIRESORT.name());
				intent.putExtra("categoryId", mCategoryId);
				startActivity(intent);
			}
		}
	}

}
