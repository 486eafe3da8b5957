/*
 * Shows the details of a tour or point of interest as HTML in a WebView, picking a template class
 * from the tab type and the data's type and letting it fill the WebView. For the OFFLINE tab a
 * save button is laid over the page. For routing tours with fewer items than transit items, it
 * adds a recalculate button. That button starts CalculateNewRoutingTask, which re-routes every
 * leg, writes totals back into the host activity's current data, caches it and builds an HTML
 * itinerary from an asset template. The task's progress dialog appears only if the work takes
 * longer than 400 ms; the timer callback and onPostExecute coordinate through a lock on the shared
 * progressTimer.
 */
package de.mirorix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.RoutingResult;
import de.mirorix.routing.Routing;
import de.mirorix.templates.LiftsTemplate;
import de.mirorix.templates.OepnvTemplate;
import de.mirorix.templates.OfflineTemplate;
import de.mirorix.templates.POITemplate;
import de.mirorix.templates.ProfileTemplate;
import de.mirorix.templates.SkiresortTemplate;
import de.mirorix.templates.TemplateBase;
import de.mirorix.templates.TourTemplate;
import de.mirorix.templates.TrackStatisticTemplate;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.MyWebViewClient;
import de.mirorix.utils.ProgressTimer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.Vector;

import net.sourceforge.jtpl.Template;

/**
 * Webview Fragment, to view the details as HTML - loading from
 * Webservice/Cache, population way for templates
 */
public class DetailsWebViewFragment extends SherlockFragment implements IDetailsFragment, ITrackingFragment {

	/**
	 * Read back from the arguments in onCreate; decides which template is built and whether the
	 * offline button is added.
	 */
	private DetailsTabType mTabType;
	/**
	 * Replaced on every onCreateView and destroyed in onDestroy, so it is null outside the view's
	 * lifetime.
	 */
	private WebView mWebView;

	/**
	 * The tab type is stored by enum name under the same key onCreate reads, so the fragment keeps
	 * its type when the framework recreates it from its arguments.
	 */
	public static DetailsWebViewFragment newInstance(DetailsTabType tabtype) {
		final DetailsWebViewFragment f = new DetailsWebViewFragment();
		final Bundle args = new Bundle();
		args.putString("IDetailsFragment-tabtype", tabtype.name());
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		// mimic restore process, but from getArguments
		mTabType = DetailsTabType.valueOf(getArguments() != null ? getArguments().getString("IDetailsFragment-tabtype")
				: null);

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// load our ui view
		FrameLayout rootLayout = new FrameLayout(getActivity());

		// re-create webview if needed
		if (mWebView != null) mWebView.destroy();
		// A fresh WebView is built for each view creation; any earlier one is destroyed first so
		// it is not leaked when only the view is recreated.
		mWebView = new WebView(getActivity());
		final MyWebViewClient webViewClient = new MyWebViewClient(getSherlockActivity());
		webViewClient.setOnlyLoadExternEnabled(true);
		mWebView.setWebViewClient(webViewClient);
		// JavaScript is needed by the rendered templates' pages, which is why the method carries
		// the SetJavaScriptEnabled lint suppression.
		mWebView.getSettings().setJavaScriptEnabled(true);
		rootLayout.addView(mWebView);

		// gegebenenfalls button zum Offline speichern anfügen
		if (mTabType == DetailsTabType.OFFLINE) {
			Button saveOfflineButton = new Button(getActivity());
			// FrameLayout stacks its children, so this button sits over the bottom of the WebView
			// with 15 px side and bottom margins.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			lp.setMargins(15, 0, 15, 15);
			saveOfflineButton.setText(getString(R.string.Offline_speichern));
			saveOfflineButton.setLayoutParams(lp);
			saveOfflineButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((DetailsTabActivity) getActivity()).startOfflineSavingNow();
				}
			});
			rootLayout.addView(saveOfflineButton);
		}

		return rootLayout;
	}

	@Override
	public void onActivityCreated(Bundle instanceState) {
		super.onActivityCreated(instanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwarding pause and resume lets the WebView suspend and restart its own processing with
		// the fragment.
		mWebView.onPause();
	}

	@Override
	public void onResume() {
		mWebView.onResume();
		final Activity activity = getActivity();
		if (activity instanceof DetailsTabActivity) {
			// In DetailsTabActivity, data is re-applied only when the WebView has not loaded
			// anything yet, e.g. after the fragment was re-instantiated; in TrackingTabActivity it
			// is re-applied on every resume when data exists.
			final DetailedTourOrPoi detailData = ((DetailsTabActivity) activity).getCurrentObjectData();
			// falls fragment neu instanziiert wurde -> daten neu setzen (das ist nicht schoen...)
			// weil:
			// getUrl() == null: default-Url
			// detailData != null: es sind Daten vorhanden
			if (mWebView.getUrl() == null && detailData != null) {
				onNewDetailedData(detailData);
			}
		} else if (activity instanceof TrackingTabActivity) {
			final DetailedTourOrPoi detailData = ((TrackingTabActivity) activity).getCurrentObjectData();
			if (detailData != null) onNewDetailedData(detailData);

		}

		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// cleanup webview
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}

		super.onDestroy();
	}

	/**
	 * Built once, on the first non-null data, and reused afterwards, so the template kind is fixed
	 * by the type of the first data this fragment receives.
	 */
	private TemplateBase populateTemplateTask;

	@Override
	public void onNewDetailedData(DetailedTourOrPoi newDetailed) {
		final Activity activity = getActivity();

		// null => no real data to display, webview shows default-url
		if (newDetailed != null) {
			// create Template instance
			if (populateTemplateTask == null) {
				// Tab types without a case leave the template null, and then nothing is populated.
				switch (mTabType) {
					case LIFTS:
						populateTemplateTask = new LiftsTemplate(activity);
						break;

					case ELEVATIONPROFILE:
						populateTemplateTask = new ProfileTemplate(activity);
						break;

					case TRACK_STATISTIC:
						populateTemplateTask = new TrackStatisticTemplate(activity);
						break;

					case DETAILS:
						final String type = newDetailed.getType();
						// Example: type routingTour gives OepnvTemplate, any other tour gives
						// TourTemplate, skiresort gives SkiresortTemplate, and every other
						// non-tour type gives POITemplate.
						if (DetailedTourOrPoiType.isTour(type)) {
							if (type.equals(DetailedTourOrPoiType.routingTour.name()))
								populateTemplateTask = new OepnvTemplate(activity);
							else
								populateTemplateTask = new TourTemplate(activity);
						} else {
							if (type.equals(DetailedTourOrPoiType.skiresort.name()))
								populateTemplateTask = new SkiresortTemplate(activity);
							else
								populateTemplateTask = new POITemplate(activity);
						}
						break;

					case OFFLINE:
						populateTemplateTask = new OfflineTemplate(activity);
						break;

					default:
						break;
				}
			}

			// populate
			if (populateTemplateTask != null)
				populateTemplateTask.populateTemplate(newDetailed, mWebView);

			// evtl. Button NEU BERECHNEN einfügen
			RoutingContainer routingContainer = newDetailed.getRoutingContainer();
			// The button is offered only for routingTour data, when the network selector resource
			// mentions OEPNV, and when the container holds fewer items than transit items.
			if (newDetailed.getType().equals(DetailedTourOrPoiType.routingTour.name())
					&& MyApplication
							.getAppContext()
							.getResources()
							.getString(R.string.tour_planner_network_selectors)
							.contains("OEPNV") && routingContainer != null
					&& routingContainer.getItemsSize() < routingContainer.getOepnvItemsSize()) {
				// Makes this container the shared instance that CalculateNewRoutingTask later
				// fetches through RoutingContainer.instance().
				RoutingContainer.initInstance(routingContainer);

				Button calculate = new Button(activity);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
				lp.setMargins(15, 0, 15, 15);
				calculate.setText(getString(R.string.Route_neu_berechnen));
				calculate.setLayoutParams(lp);
				calculate.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The parameter order matters: doInBackground casts params[0] to
						// DetailedTourOrPoi and params[1] to WebView.
						new CalculateNewRoutingTask().executeWrapped(((DetailsTabActivity) activity)
								.getCurrentObjectData(), mWebView);
					}
				});

				// add calculate button to layout
				FrameLayout fl = (FrameLayout) getView();
				fl.addView(calculate);
			}
		}
	}

	@Override
	public void onNewTrackData(GPXTrack newTrackData) {
		// no-op
	}

	/**
	 * Background re-routing task. Its result is the rendered itinerary HTML, or null when routing,
	 * the host activity or the template asset is unavailable.
	 */
	private class CalculateNewRoutingTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Character code 65 is 'A'; adding a stop index gives the letter labels A, B, C and so on.
		 */
		private final char startValue = 65;

		// Handle to internal event-handler (create class variable)
		private ProgressTimer progressTimer;
		private ProgressDialog progressDialog;

		private WebView webView;

		protected File cacheDir;

		/**
		 * From API 11 on, the pool executor runs this task in parallel instead of on the serial
		 * default executor.
		 */
		public void executeWrapped(Object... params) {
			if (Build.VERSION.SDK_INT >= 11)
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else
				execute(params);
		}

		/**
		 * Chooses the folder that onPostExecute uses as the page base URL: an AlpRegio folder on
		 * mounted external storage, otherwise the app's cache directory.
		 */
		private void prepareCacheDir() {
			if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
				cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
			else
				cacheDir = getActivity().getCacheDir();

			// make sure the Folders exists (=> cache directory)
			if (!cacheDir.exists()) cacheDir.mkdirs();
		}

		@Override
		protected void onPreExecute() {
			prepareCacheDir();

			// After 400 ms the dialog is posted to the UI thread, but only if onPostExecute has
			// not already cancelled the timer; both sides lock progressTimer, so the dialog cannot
			// appear after the result is shown. Cancelling the dialog finishes the activity.
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Block other thread
							synchronized (progressTimer) {
								// If second task didn't cancel us...
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(
											R.string._Ihre_Route_wir_berechnet___), true, true,
											new OnCancelListener() {

												@Override
												public void onCancel(DialogInterface arg0) {
													arg0.dismiss();
													getActivity().finish();
												}
											});
								}
								// else => caching is done, no prog. dialog needed
							}
						}
					});
				}
			}, 400);
		}

		@Override
		protected String doInBackground(Object... params) {
			DetailedTourOrPoi tourOrPoi = (DetailedTourOrPoi) params[0];
			webView = (WebView) params[1];

			OAApiV1 api = OAApiV1.instance(getActivity());

			RoutingContainer routingContainer = RoutingContainer.instance();
			// Old segment results are cleared first so that only the freshly computed legs are
			// read below.
			routingContainer.clearResults();
			final ArrayList<Integer> positions = routingContainer.getPositionsOfOepnvItems();

			// Each item is routed to its successor, and the last item has none. Results go under
			// key 2i+1 (i=0→1, i=1→3, i=2→5). A leg counts as transit when its start index is in
			// positions. One failed leg aborts the whole task with null.
			for (int i = 0; i < routingContainer.getItemsSize(); i++) {
				if (i + 1 < routingContainer.getItemsSize()) {
					RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i),
							routingContainer.getItem(i + 1), Routing.getSelectedRoutingNetwork(),
							positions.contains(Integer.valueOf(i)), i);
					if (routingResult == null) return null;
					routingContainer.putResult(i + i + 1, routingResult);
				}
			}

			// For a round tour, the closing leg from the last item back to the first is stored
			// under key -1 and is never routed as transit.
			if (routingContainer.isRoundTour()) {
				RoutingResult routingResult = Routing.getRoutingGeometry(
						routingContainer.getItem(routingContainer.getItemsSize() - 1), routingContainer.getItem(0),
						Routing.getSelectedRoutingNetwork(), false, 0);
				if (routingResult == null) return null;
				routingContainer.putResult(-1, routingResult);
			}

			// A null activity means the fragment was detached while routing ran, so there is
			// nowhere to write the results.
			DetailsTabActivity activity = (DetailsTabActivity) getActivity();
			if (activity == null) return null;
			activity.getCurrentObjectData().setRoutingContainer(routingContainer);

			// Totals are derived from the new results and written into the activity's current
			// data; the duration is truncated to int.
			double dis = Routing.getTourDistance(routingContainer);
			double dur = Routing.getTourDuration(routingContainer);
			String geometry = Routing.getTourGeometryString(routingContainer);
			activity.getCurrentObjectData().setLength(dis);
			activity.getCurrentObjectData().setTime((int) dur);
			activity.getCurrentObjectData().setGeometry(geometry);

			// The updated data is passed to addToMerkzettel and cached under its id via
			// cacheDetailedGsonToInternalStorage before the HTML is built.
			api.addToMerkzettel(activity.getCurrentObjectData());
			api.cacheDetailedGsonToInternalStorage(activity.getCurrentObjectData().getId(), 0,
					activity.getCurrentObjectData());

			Collection<RoutingResult> results = routingContainer.getResultValues();
			Iterator<RoutingResult> iterator = results.iterator();

			Vector<RoutingAddress> items = routingContainer.getItems();

			Template templateTmp;
			String language = api.getLanguage();
			try {
				// The item template is chosen by language, e.g. oepnvRoutingItemTemplate-de.html
				// for "de"; a missing asset ends the task with null.
				templateTmp = new Template(new InputStreamReader(activity.getAssets().open(
						"oepnvRoutingItemTemplate-" + language + ".html")));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			String tmp = "";
			int i = 0;
			// In a round tour the first result value is skipped and i starts at 1, which is why
			// labels and items below use i-1 in that case.
			if (routingContainer.isRoundTour()) {
				++i;
				iterator.next();
			}
			for (; i < results.size(); i++) {
				// Only the first route and its first leg of each result are rendered.
				RoutingResult.Route routes = iterator.next().getRoutes().get(0);
				RoutingResult.Leg leg = routes.getLegs().get(0);
				ArrayList<RoutingResult.Step> steps = leg.getSteps();
				if (routingContainer.isRoundTour()) {
					// Example: in a round tour i=1 gives label 'A' and items[0]; otherwise i=0
					// gives 'A' and items[0].
					tmp = tmp.concat("<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString((char) (i + startValue - 1))
							+ "<div class=\"l2\" /></td>");
					tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>"
							+ TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i - 1))) + "</td></tr>");
				} else {
					tmp = tmp.concat("<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString((char) (i + startValue))
							+ "<div class=\"l2\" /></td>");
					tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>"
							+ TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i))) + "</td></tr>");
				}
				// Each step row leaves a "%s" in its rowspan. fillRowspan on the accumulated
				// HTML fills it with 4 for transit steps (departure and arrival rows) or 2 for
				// walking and cycling steps.
				for (RoutingResult.Step step : steps) {
					// The returned file name drives later branching: names containing radfahren or
					// fussgaenger are treated as walking or cycling, all others as transit.
					String travelModePicture = getTravelModeDrawable(step.getTravel_mode());

					/**
					 * Symbol hinspritzen
					 */
					tmp = tmp.concat(
					// </tr> without </td>!!!
							"<tr><td></td>" + "<td rowspan=\"%s\" class=\"i1\">"
									+ "<img src=\"file:///android_asset/" + travelModePicture + "\"/>" + "</td>");
					/** Info Details */
					RoutingResult.Info info = step.getMentz_info();

					/**
					 * Details hinzufuegen
					 */
					if (info != null) {

						/** Produktname definieren */
						String productName = info.getProductName();
						String infoAll;
						if (productName != null) {
							infoAll = TextUtils.htmlEncode(productName);
						} else {
							// Without a product name the label is derived from the drawable file
							// name; those labels are fixed strings, so they are not HTML-encoded.
							infoAll = getProductName(travelModePicture);
						}

						/** Haltestellenname hinzufuegen */
						infoAll = infoAll.concat(" "
								+ MyApplication.getAppContext().getResources().getString(R.string.bis) + " " + "\""
								+ TextUtils.htmlEncode(info.getTo().getName()) + "\"");

						tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + infoAll + "</td>");

						/** Distanz der Haltestelle zur naechsten hinzufuegen */
						String distance = step.getDistance().getText();
						if (distance != null) {

							// Distanz anpassen
							int meters = Integer.parseInt(distance.substring(0, distance.length() - 1));
							distance = getRoundedMetersString(meters);
							tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
						}

						// Anzahl der Rowspan: 4 mit Abfahrt/Ankunft, sonst 2
						if (!travelModePicture.contains("radfahren") && !travelModePicture.contains("fussgaenger")) {
							tmp = fillRowspan(tmp, 4);
							/** Abfahrtszeit der OEPNV hinzufuegen */
							String hour = step.getTravel_start().getHour();
							// Single-digit values are zero-padded, e.g. hour "7" and minute "5"
							// become "07:05".
							if (Integer.parseInt(hour) < 10) hour = Integer.toString(0).concat(hour);
							String minute = step.getTravel_start().getMinute();
							if (Integer.parseInt(minute) < 10) minute = Integer.toString(0).concat(minute);
							String travel_start = hour + ":" + minute;
							String platformName = info.getFrom().getPlatformName();
							if (platformName != null && !platformName.equals("")) travel_start = travel_start
									.concat(" (" + TextUtils.htmlEncode(platformName) + ")");
							tmp = tmp.concat("<tr><td></td><td></td>" + "<td class=\"t3\" nowrap>"
									+ MyApplication.getAppContext().getResources().getString(R.string.Abfahrt)
									+ "</td>"
									+ "<td class=\"t3\" colspan=\"2\" nowrap>" + travel_start + "</td></tr>");

							/** Ankuftszeit der OEPNV hinzufuegen */
							hour = step.getTravel_end().getHour();
							if (Integer.parseInt(hour) < 10) hour = Integer.toString(0).concat(hour);
							minute = step.getTravel_end().getMinute();
							if (Integer.parseInt(minute) < 10) minute = Integer.toString(0).concat(minute);
							String travel_end = hour + ":" + minute;
							platformName = info.getTo().getPlatformName();
							if (platformName != null && !platformName.equals("")) travel_end = travel_end
									.concat(" (" + TextUtils.htmlEncode(platformName) + ")");

							tmp = tmp.concat("<tr><td></td><td></td>" + "<td class=\"t3\" nowrap>"
									+ MyApplication.getAppContext().getResources().getString(R.string.Ankunft)
									+ "</td>"
									+ "<td class=\"t3\" colspan=\"2\" nowrap>"
									+ travel_end + "</td></tr>" + "<tr><td>&nbsp;</td></tr>");

							// Assigned on each transit step, so the template ends up with the
							// arrival time of the last transit step rendered.
							templateTmp.assign("ankunft", travel_end);
						} else {
							tmp = fillRowspan(tmp, 2);
							tmp = tmp.concat("<tr><td>&nbsp;</td></tr>");
						}
					}
					// First Mile / Last Mile
					else {
						// A step without transit info is a first- or last-mile leg, labelled by
						// the selected network's travel mode.
						String travelMode = Routing.getTravelModeFromNetwork();

						tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + travelMode + "</td>");

						/** Distanz der Haltestelle zur naechsten hinzufuegen */
						String distance = step.getDistance().getText();
						if (distance != null) {

							// Distanz anpassen
							int meters = Integer.parseInt(distance.substring(0, distance.length() - 1));
							distance = getRoundedMetersString(meters);
							tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
							tmp = fillRowspan(tmp, 2);
							tmp = tmp.concat("<tr><td>&nbsp;</td></tr>");
						}
					}
				}
			}
			// Final stop row. After the loop i equals results.size(); e.g. three items give label
			// 'C' and items[2] in both the round and the open case.
			if (routingContainer.isRoundTour()) {
				tmp = tmp.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (i + startValue - 1))
						+ "<div class=\"l2\" /></td>");
				tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>"
						+ TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i - 1))) + "</td></tr>");

				// An empty mode matches none of the keywords, so the icon falls back to the
				// selected routing network.
				String travelMode = getTravelModeDrawable("");

				/**
				 * Symbol hinspritzen
				 */
				tmp = tmp.concat(
				// </tr> without </td>!!!
						"<tr><td rowspan=\"2\" class=\"i1\">" + "<img src=\"file:///android_asset/" + travelMode
								+ "\"/>" + "</td>");

				travelMode = Routing.getTravelModeFromNetwork();
				tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + travelMode + "</td>");

				// The closing leg shows only its first step's distance.
				RoutingResult routingResult = routingContainer.getResult(-1);
				RoutingResult.Route routes = routingResult.getRoutes().get(0);
				RoutingResult.Leg leg = routes.getLegs().get(0);
				ArrayList<RoutingResult.Step> steps = leg.getSteps();

				/** Distanz der Haltestelle zur naechsten hinzufuegen */
				String distance = steps.get(0).getDistance().getText();
				if (distance != null) {

					// Distanz anpassen
					int meters = Integer.parseInt(distance.substring(0, distance.length() - 1));
					distance = getRoundedMetersString(meters);
					tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");

					tmp = tmp.concat("<tr><td>&nbsp;</td></tr>");
				}
			} else {
				tmp = tmp.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (i + startValue))
						+ "<div class=\"l2\" /></td>");
				tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>"
						+ TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i))) + "</td></tr>");
			}

			templateTmp.assign("content", tmp);

			String lengthAll;
			// Example: 2345 m gives round(23.45)=23, shown as "2.3 km"; 523.6 gives "524 m"; 0 or
			// anything rounding to 0 m leaves lengthAll unassigned.
			double lengthDouble = tourOrPoi.getLength();
			if (lengthDouble >= 1000) {
				double lengthDoub = (double) Math.round(lengthDouble / 100);
				lengthDoub = lengthDoub / 10;
				lengthAll = Double.toString(lengthDoub) + " km";
			} else if (lengthDouble == 0) {
				lengthAll = null;
			} else {
				lengthDouble = Math.round(lengthDouble);
				int lengthInt = (int) lengthDouble;
				if (lengthInt == 0) {
					lengthAll = null;
				} else {
					lengthAll = Integer.toString(lengthInt) + " m";
				}
			}

			if (lengthAll != null) {
				templateTmp.assign("lengthAll", lengthAll);
			}

			String durationAll;
			// The time is in minutes, e.g. 135 gives 2 plus the plural hours string and 15 plus
			// the minutes string; 60 gives only the singular hour text; 0 leaves durationAll
			// unassigned.
			int timeInt = tourOrPoi.getTime();
			int hours = timeInt / 60;
			int minutes = timeInt % 60;
			String hoursText;
			if (hours == 0) {
				hoursText = "";
			} else if (hours == 1) {
				hoursText = Integer.toString(hours) + activity.getString(R.string._Stunde_);
			} else {
				hoursText = Integer.toString(hours) + activity.getString(R.string._Stunden_);
			}

			String minutesText;
			if (minutes == 0) {
				minutesText = "";
			} else {
				minutesText = Integer.toString(minutes) + activity.getString(R.string._Minuten);
			}

			if (hoursText.equals("") && minutesText.equals("")) {
				durationAll = null;
			} else {
				durationAll = hoursText + minutesText;
			}

			if (durationAll != null) {
				templateTmp.assign("durationAll", durationAll);
			}

			return templateTmp.out();
		}

		/**
		 *
		 * Wird zum Aufruf-Zeitpunkt im UI-Thread ausgefuehrt.
		 */
		@Override
		protected void onPostExecute(Object result) {
			// The cache directory is the base URL, so relative references in the page resolve
			// against it.
			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, (String) result, "text/html", "utf-8",
					"");
			// Cancel event-handler (needed if result-Page is loaded faster then the timer (400ms))
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			}
		}

		/**
		 * Checks run in order, and COMMUTERTRAIN must come before TRAIN because it contains that
		 * word. Unknown modes map by network name: hikingTourTrail to walking, the three cycling
		 * networks to cycling, anything else to walking.
		 */
		private String getTravelModeDrawable(String travel_mode) {
			if (travel_mode.contains("WALKING") || travel_mode.contains("HIKING")) {
				return "symbol_fussgaenger.png";
			} else if (travel_mode.contains("CYCLING") || travel_mode.contains("BIKE")) {
				return "symbol_radfahren.png";
			} else if (travel_mode.contains("UNDERGROUND")) {
				return "symbol_ubahn.png";
			} else if (travel_mode.contains("COMMUTERTRAIN")) {
				return "symbol_sbahn.png";
			} else if (travel_mode.contains("BUS")) {
				return "symbol_bus.png";
			} else if (travel_mode.contains("TRAM")) {
				return "symbol_tram.png";
			} else if (travel_mode.contains("TRAIN")) {
				return "symbol_regionalbahn.png";
			} else if (travel_mode.contains("CABLERAILWAY")) {
				return "symbol_seilbahn.png";
			} else if (travel_mode.contains("SHIP")) {
				return "symbol_schiff.png";
			} else {
				String selectedRoutingNetwork = Routing.getSelectedRoutingNetwork().getName();
				if (selectedRoutingNetwork.equals("hikingTourTrail")) {
					return "symbol_fussgaenger.png";
				} else if (selectedRoutingNetwork.equals("cycling") || selectedRoutingNetwork.equals("longDistanceCyclingTrack")
						|| selectedRoutingNetwork.equals("transalpMountainbiking")) {
					return "symbol_radfahren.png";
				} else {
					return "symbol_fussgaenger.png";
				}
			}
		}

		/**
		 * Maps the drawable file name back to a display label. Every name not matched, including
		 * the walking icon, becomes Fußweg.
		 */
		private String getProductName(String travel_mode) {
			if (travel_mode.contains("bus")) {
				return "Bus";
			} else if (travel_mode.contains("radfahren")) {
				return "Radfahren";
			} else if (travel_mode.contains("regionalbahn")) {
				return "Regionalbahn";
			} else if (travel_mode.contains("sbahn")) {
				return "S-Bahn";
			} else if (travel_mode.contains("schiff")) {
				return "Schiff";
			} else if (travel_mode.contains("seilbahn")) {
				return "Seilbahn";
			} else if (travel_mode.contains("tram")) {
				return "Tram";
			} else if (travel_mode.contains("ubahn")) {
				return "U-Bahn";
			} else {
				return "Fußweg";
			}
		}

		/**
		 * Truncates rather than rounds: 1250 gives "1,2 km", 100 gives "0,1 km", 99 gives "99 m".
		 */
		private String getRoundedMetersString(int meters) {
			if (meters / 100 > 0) {
				return ((meters / 1000)) + "," + ((meters / 100) % 10) + " km";
			} else {
				return meters + " m";
			}
		}

		/**
		 * Replaces every remaining placeholder in the whole string; each step fills its own
		 * placeholder right after adding it, so normally only the newest one is left.
		 */
		private String fillRowspan(String html, int rowspan) {
			return html.replace("rowspan=\"%s\"", "rowspan=\"" + rowspan + "\"");
		}
	}
}
