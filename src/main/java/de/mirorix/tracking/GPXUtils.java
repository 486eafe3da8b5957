/*
 * Converts tours between GPX 1.1 files on external storage and GPXTrack objects cached through
 * OAApiV1 as "tour" files. exportTour caches the tour first and then writes a GPX file built from
 * its waypoints and its geometry string. importTour pulls waypoints and track points from a GPX
 * stream into that same geometry string, then caches the track in a fresh ".tour" directory under
 * the tracks directory. getGPXTracks lists the .gpx files in that directory, loads the cached tour
 * when its ".tour" directory holds one and imports the file otherwise, then flags tracks whose id
 * is in the offline set. Export and import share one geometry format: points separated by spaces,
 * each point "lon,lat,ele,time" with its fields separated by commas.
 */
package de.mirorix.tracking;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.saveoffline.FolderDeleter;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GPXUtils {

	/**
	 * Root element written right after the XML declaration; its namespace and schema location
	 * declare GPX 1.1.
	 */
	private static final String GPX_TAG = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"trailexport - http://www.trailexport.example\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd \">";

	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

	/**
	 * Titles are wrapped in these markers on export so markup characters in them survive, and
	 * undoCDataEscape strips the markers again on import.
	 */
	private static final String CDATA_START = "<![CDATA[";

	private static final String CDATA_END = "]]>";

	/**
	 * Synchronized on the class, so concurrent exports run one at a time. Returns true only when
	 * external storage is mounted and both the cache write and the GPX write succeed. The GPX file
	 * goes into the parent of dir, so dir "tracks/Walk.tour" yields
	 * "tracks/<generateFilename>.gpx". This matches the name.gpx beside name.tour pairing that
	 * getGPXTracks looks for.
	 */
	public static synchronized boolean exportTour(Context context,
			DetailedTourOrPoi tour, File dir) {
		boolean result = false;
		// When storage is not mounted nothing is written and false is returned.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			result = true;
			File cacheFile = new File(dir, "tour");
			try {
				// Caching runs before the GPX is written; if it throws, the partial cache file is
				// deleted and no GPX file is created.
				OAApiV1.instance(context)
						.cacheGPXTrackToFile(tour, cacheFile);
			} catch (Exception e) {
				if (cacheFile != null) {
					cacheFile.delete();
				}
				e.printStackTrace();
				result = false;
				return result;
			}

			File file = new File(dir.getParent(), tour.generateFilename().concat(".gpx"));
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(file, "utf-8");
				writer.println(XML_HEADER);
				writer.println(GPX_TAG);
				if (tour instanceof GPXTrack) {
					GPXTrack gtrack = (GPXTrack) tour;
					ArrayList<GPXWaypoint> waypoints = gtrack.getGpxWaypoints();
					if (waypoints != null) {
						// Each waypoint title is written twice, as name and as desc, both
						// CDATA-wrapped; the %d format needs getAltitude to return an integral
						// type.
						for (GPXWaypoint waypt : waypoints) {
							writer.println(String
									.format(
											"<wpt lat=\"%s\" lon=\"%s\"><name>%s</name><desc>%s</desc><ele>%d</ele></wpt>",
											Double.toString(waypt
													.getLatitude()), Double
													.toString(waypt
															.getLongitude()),
											cDataEscape(waypt.getTitle()),
											cDataEscape(waypt.getTitle()),
											waypt.getAltitude()));
						}
					}
				}
				// The whole geometry goes into one trk with one trkseg, whatever segments the
				// source had.
				writer.println(String.format("<trk><name>%s</name><trkseg>", 
							cDataEscape(tour.getTitle())));
				String geometry = tour.getGeometry();
				if (geometry != null && geometry.length() > 0) {
					// Entries are "lon,lat[,ele[,time]]", so "8.5,47.3,410,1400000000000" becomes
					// trkpt lat="47.3" lon="8.5" with ele 410 and a time built from the millis. An
					// entry with fewer than two fields throws here, and the catch below turns that
					// into a failed export.
					String[] positions = geometry.split(" ");
					for (int i = 0; i < positions.length; i++) {
						String[] parts = positions[i].split(",");
						writer.println(String.format(
								"<trkpt lat=\"%s\" lon=\"%s\">", parts[1],
								parts[0]));
						if (parts.length > 2) {
							// An empty elevation slot (imported without <ele>) or Integer.MAX_VALUE
							// marks a point with no elevation, so no <ele> is written for it.
							if (parts[2].length() > 0 && Double.parseDouble(parts[2]) != Integer.MAX_VALUE) {
								writer.println(String
										.format("<ele>%s</ele>", parts[2]));
							}
						}
						// The time field is read first as epoch millis, the form importTour
						// stores. If that fails, it is parsed as a calendar string. If both fail,
						// the point gets no time element.
						if (parts.length > 3) {
							String tstamp = null;
							try {
								tstamp = DateParser.fromMillis(Long
										.parseLong(parts[3]));
							} catch (NumberFormatException e) {
								try {
									tstamp = DateParser
											.fromCalendar(DateParser
													.toCalendar(parts[3]));
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							if (tstamp != null) {
								writer.println(String.format("<time>%s</time>",
										tstamp));
							}
						}
						writer.println("</trkpt>");
					}
				}
				writer.println("</trkseg></trk></gpx>");
				writer.flush();
				writer.close();
			} catch (Exception e) {
				result = false;
				if (writer != null) {
					writer.close();
				}
				if (cacheFile != null) {
					cacheFile.delete();
				}
				if (file != null) {
					file.delete();
				}
				e.printStackTrace();
				return result;
			}
		}
		return result;
	}

	/**
	 * Parses GPX from the uri into a GPXTrack and caches it. Returns null on any parse, IO or
	 * number-format exception. The literal 1 in the loop conditions is XmlPullParser.END_DOCUMENT.
	 */
	public static GPXTrack importTour(Context context, Uri uri) {
		GPXTrack gpxTrack = new GPXTrack();
		gpxTrack.setType(DetailedTourOrPoiType.gpxtrack.name());
		ArrayList<GPXWaypoint> wpts = new ArrayList<GPXWaypoint>();
		StringBuilder sBuilder = new StringBuilder();
		BufferedReader bReader = null;
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser xpp = parserFactory.newPullParser();
			bReader = new BufferedReader(new InputStreamReader(
					context.getContentResolver().openInputStream(uri)));
			xpp.setInput(bReader);

			int eventType = xpp.getEventType();
			while (eventType != 1) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("wpt")) {
						Log.e(GPXUtils.class, "Found waypoint");
						GPXWaypoint wpt = new GPXWaypoint();
						// The title comes from a name attribute if one is present; a child name
						// element read below replaces it.
						for (int i = 0; i < xpp.getAttributeCount(); i++) { // Attributes:
																			// name,
																			// lat,
																			// lon
							if (xpp.getAttributeName(i).equals("name")) {
								wpt.setTitle(undoCDataEscape(xpp
										.getAttributeValue(i)));
								wpt.setId(wpt.getTitle());
							} else if (xpp.getAttributeName(i).equals("lat")) {
								wpt.setLatitude(Double.parseDouble(xpp
										.getAttributeValue(i)));
							} else if (xpp.getAttributeName(i).equals("lon")) {
								wpt.setLongitude(Double.parseDouble(xpp
										.getAttributeValue(i)));
							} else if (xpp.getAttributeName(i).equals("desc")) {

							}
						}
						eventType = xpp.next();
						// This loop stops at the matching </wpt>. The ele text is truncated to an
						// int, so 412.7 becomes 412.
						while (eventType != 1) { // Elements: ele and name
							if (eventType == XmlPullParser.END_TAG
									&& xpp.getName().equals("wpt")) {
								break;
							} else if (eventType == XmlPullParser.START_TAG
									&& xpp.getName().equals("ele")) {
								eventType = xpp.next();
								if (xpp.getText() != null) {
									wpt.setAltitude((int) Double.parseDouble(xpp.getText()));
								}
							}
							if (eventType == XmlPullParser.START_TAG
									&& xpp.getName().equals("name")) {
								xpp.next();
								if (xpp.getText() != null) {
									wpt.setTitle(undoCDataEscape(xpp.getText()));
									wpt.setId(wpt.getTitle());
								}
							}
							eventType = xpp.next();
						}
						wpts.add(wpt);
					} else if (xpp.getName().equals("trk")) {
						Log.e(GPXUtils.class, "Found track element");
						eventType = xpp.next();
						while (eventType != 1) {
							Log.e(GPXUtils.class, "In while loop");
							Log.e(GPXUtils.class, "EventType: " + eventType);
							if (eventType == XmlPullParser.START_TAG) {
								Log.e(GPXUtils.class,
										"STARTTAG: " + xpp.getName());
							}
							if (eventType == XmlPullParser.END_TAG
									&& xpp.getName().equals("trk")) {
								break;
							} else if (eventType == XmlPullParser.START_TAG
									&& xpp.getName().equals("name")) {
								eventType = xpp.next();
								if (xpp.getText() != null) {
									gpxTrack.setTitle(undoCDataEscape(xpp
											.getText()));
								}
							} else if (eventType == XmlPullParser.START_TAG
									&& xpp.getName().equals("trkseg")) {
								Log.e(GPXUtils.class, "TRKSEG Element");
								eventType = xpp.next();
								Log.e(GPXUtils.class,
										"TRKSEG Element, eventtype = "
												+ eventType);
								while (eventType != 1) {
									Log.e(GPXUtils.class,
											"TRKSEG Element while loop");
									if (eventType == XmlPullParser.END_TAG
											&& xpp.getName().equals("trkseg")) {
										break;
									} else if (eventType == XmlPullParser.START_TAG
											&& xpp.getName().equals("trkpt")) {
										Log.e(GPXUtils.class,
												"TRKPT Element");
										// Clear latitude, longitude, altitude,
										// timestamp
										String lat = "";
										String lon = "";
										String ele = "";
										String time = "";
										// Get lat/lon
										for (int i = 0; i < xpp
												.getAttributeCount(); i++) {
											if (xpp.getAttributeName(i).equals(
													"lat")) {
												lat = xpp.getAttributeValue(i);
											} else if (xpp.getAttributeName(i)
													.equals("lon")) {
												lon = xpp.getAttributeValue(i);
											}
										}
										// Get ele, time
										eventType = xpp.next();
										while (eventType != 1) { // Elements;
																	// cycle
																	// through
																	// until end
																	// of trkpt
																	// Element
											if (eventType == XmlPullParser.END_TAG
													&& xpp.getName().equals(
															"trkpt")) {
												break;
											} else if (eventType == XmlPullParser.START_TAG
													&& xpp.getName().equals(
															"ele")) {
												eventType = xpp.next();
												if (xpp.getText() != null
														&& xpp.getText()
																.length() > 0) {
													ele = xpp.getText();
												}
											}
											if (eventType == XmlPullParser.START_TAG
													&& xpp.getName().equals(
															"time")) {
												xpp.next();
												if (xpp.getText() != null
														&& xpp.getText()
																.length() > 0) {
													time = xpp.getText();
													
													try {
														// The ISO time is stored as epoch millis; if parsing
														// fails, the raw text is kept, and export later
														// tries to parse it as a calendar string.
														time = Long.toString(DateParser.toCalendar(time).getTimeInMillis());
														Log.e(GPXUtils.class,"Parsed isoTimeStamp: "+time);
													} catch (Exception e) {
														Log.e(GPXUtils.class,
																"Error while parsing iso timestamp");
														e.printStackTrace();
													}												
												}
											}
											eventType = xpp.next();
										}
										// Append new trackpoint
										if (sBuilder.length() > 0) {
											sBuilder.append(" ");
										} else {
											if (lat.length() > 0) {
												gpxTrack.setLatitude(Double
														.parseDouble(lat));
											}
											if (lon.length() > 0) {
												gpxTrack.setLongitude(Double
														.parseDouble(lon));
											}
											if (ele.length() > 0) {
												gpxTrack.setAltitude((int) Double.parseDouble(ele));
											}
										}
										sBuilder.append(lon + "," + lat + ","
												+ ele + "," + time);
									}
									eventType = xpp.next();
								}
							}
							eventType = xpp.next();
						}
					}
				}
				eventType = xpp.next();
			}
			gpxTrack.setGpxWaypoints(wpts);
			gpxTrack.setGeometry(sBuilder.toString());
			gpxTrack.setId(gpxTrack.getTitle());

			// The track is cached under tracks/<generateFilename>.tour/tour, which is the file
			// getGPXTracks loads on later listings.
			File tracksDir = MyApplication.getTracksDirectory();

			File trackDir = new File(tracksDir, gpxTrack.generateFilename()
					.concat(".tour"));
			File cacheFile = new File(trackDir, "tour");

			// delete old Tourdirectory
			FolderDeleter.deleteFolder(trackDir);

			// make new TourDirectory
			cacheFile.mkdirs();

			OAApiV1.instance(context).cacheGPXTrackToFile(gpxTrack, cacheFile);

		} catch (Exception e) {
			e.printStackTrace();
			gpxTrack = null;
		} finally {
			// The reader is closed whether or not parsing succeeded; a close error is only
			// printed.
			if (bReader != null) {
				try {
					bReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return gpxTrack;
	}

	public static GPXTrack importTour(Context context, File file) {
		return importTour(context, Uri.fromFile(file));
	}

	/**
	 * Builds the list of GPX tracks from the tracks directory. Each file is handled inside its own
	 * try block, so one bad file is skipped and the rest are still listed. The outer catch keeps
	 * whatever was collected before a failure.
	 */
	public static List<GPXTrack> getGPXTracks(Context context) {
		List<GPXTrack> elements = new ArrayList<GPXTrack>();
		try {

			File tracksDir = MyApplication.getTracksDirectory();

			if (tracksDir.exists()) {
				File[] files = tracksDir.listFiles(new FileFilter() {

					@Override
					public boolean accept(File f) {
						// The extension match ignores case, and directories are excluded.
						return (!f.isDirectory() && f.getName().toLowerCase(Locale.getDefault()).endsWith(".gpx"));
					}
				});
				Log.e(GPXUtils.class, "Found " + files.length + " gpx files...");
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					try {
					// Drops the last four characters (".gpx") and appends ".tour", so "Walk.GPX"
					// maps to the directory "Walk.tour".
					File trackDir = new File(tracksDir, file.getName()
							.substring(0, file.getName().length() - 4)
							.concat(".tour"));
					File tourFile = new File(trackDir, "tour");

					// check if these files exist
					if (trackDir.exists() && trackDir.isDirectory()
							&& tourFile.exists() && tourFile.isFile()) {
						GPXTrack track = OAApiV1.instance(context)
								.receiveGPXGsonFromFile(tourFile);

						// point the gpx images to their local files
						if (track.getGpxImages() != null) {
							for (GPXImage image : track.getGpxImages()) {
								File imageFile = new File(trackDir, new File(image
										.getId()).getName());
								if (imageFile.exists()) {
									image.setId("file://".concat(imageFile
											.getAbsolutePath()));
								}
							}
						}
						elements.add(track); 
						Log.e(GPXUtils.class, "File added to list");
					} else {
						Log.e(GPXUtils.class, "File needs to be converted");
						// import the file, on error skip it
						GPXTrack track = importTour(context, file);
						if (track != null) {
							elements.add(track); 
							Log.v(GPXUtils.class,
									"Parsed gpx data and created track object");
						} else {
							Log.e(GPXUtils.class,
									"Error while parsing gpx data");
						}
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Offline flags are applied after loading by matching each track id against the
		// saved-offline set; a null set leaves all flags unchanged.
		HashSet<String> offlineMaps = OAApiV1.instance(context).getSaveOfflineSet();
		if(offlineMaps != null){
			for (TourOrPoi tour : elements) {
				if(offlineMaps.contains(tour.getId())){
					tour.setSavedOffline(true);
				}
			}
		}
		return elements;
	}

	private static String cDataEscape(String string) {
		return CDATA_START.concat(string).concat(CDATA_END);
	}

	/**
	 * Strips the markers anywhere in the string, not only at its ends.
	 */
	private static String undoCDataEscape(String string) {
		return string.replace(CDATA_START, "").replace(CDATA_END, "");
	}

}
