/*
 * Shows, hides and handles the options menu shared by the detail screens for a tour, point of
 * interest or GPX track. onPrepareOptionsMenu sets each item's visibility from the object's
 * coordinates, type, contact fields and resource flags. onOptionsItemSelected then runs the
 * matching action, mostly by starting another app or activity through an Intent. Some actions
 * depend on those visibility rules: route planning reads a current location that the prepare step
 * requires to be non-null, and emailing casts the object to GPXTrack, which the prepare step
 * allows only for the gpxtrack type.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.TourPlanningActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.Address;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.share.SharingController;
import de.mirorix.templates.TemplateBase;
import de.mirorix.templates.TrackStatisticTemplate;
import de.mirorix.tracking.TrackingTabActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public abstract class DetailsMenuHelper {
	/**
	 * Sets the visibility of each details menu item for the given object. A latitude or longitude
	 * of exactly 0 is treated as no position, so every location-based item is hidden when either
	 * coordinate is 0.
	 */
	public static void onPrepareOptionsMenu(final Activity activity, DetailedTourOrPoi currentObjectData, Menu menu) {
		// With an empty menu findItem would return null and the chained setVisible calls would
		// throw, so nothing is changed until the menu has been inflated.
		if (menu.size() > 0) {
			// Route planning needs both a start point and a destination, so it also requires a
			// known current location.
			menu.findItem(R.id.details_menu_anfahrt_planen).setVisible(LocationManagement.CURRENT_LOCATION != null && currentObjectData.getLatitude() != 0 && currentObjectData.getLongitude() != 0);
			menu.findItem(R.id.details_menu_anfahrt_mit_google_navigation).setVisible(currentObjectData.getLatitude() != 0 && currentObjectData.getLongitude() != 0);
			// The title switches between add and remove depending on whether the object is already
			// on the Merkzettel. This is refreshed when the menu is prepared again after a toggle.
			menu.findItem(R.id.details_menu_zu_favoriten_hinzufuegen)
					.setVisible(currentObjectData.getId() != null && !currentObjectData.getType().equals(DetailedTourOrPoiType.gpxtrack.name()) && currentObjectData.getLatitude() != 0 && currentObjectData.getLongitude() != 0)
					.setTitle(OAApiV1.instance(activity).isInMerkzettel(currentObjectData) ? activity.getString(R.string.Vom_Merkzettel_entfernen) : activity.getString(R.string.Zum_Merkzettel_hinzufuegen));

			// Offline saving is offered only when the resource flag enables it for this build.
			menu.findItem(R.id.details_menu_offline_speichern)
					.setVisible(activity.getResources().getBoolean(R.bool.include_offline_functionality) && currentObjectData.getLatitude() != 0 && currentObjectData.getLongitude() != 0);
			// A phone value of "/" counts as no number.
			menu.findItem(R.id.details_menu_anrufen).setVisible(currentObjectData.getPhone() != null && !currentObjectData.getPhone().equals("/"));
			menu.findItem(R.id.details_menu_email_schreiben).setVisible(currentObjectData.getEmail() != null);
			// Adding to the address book is offered as soon as any one of the four contact fields
			// is non-null.
			menu.findItem(R.id.details_menu_zum_adressbuch_hinzufuegen)
					.setVisible(currentObjectData.getPhone() != null || currentObjectData.getEmail() != null || currentObjectData.getFax() != null || currentObjectData.getAddress() != null);
			menu.findItem(R.id.details_menu_tour_bearbeiten).setVisible(currentObjectData.getType().equals(DetailedTourOrPoiType.routingTour.name()));
			menu.findItem(R.id.details_menu_per_email_verschicken).setVisible(currentObjectData.getType().equals(DetailedTourOrPoiType.gpxtrack.name()) && currentObjectData.getLatitude() != 0
					&& currentObjectData.getLongitude() != 0);
			// Using a tour as a template is offered only when the configured navigation items
			// include the track recorder entry.
			menu.findItem(R.id.details_menu_als_vorlage_verwenden)
					.setVisible(currentObjectData.getLatitude() != 0 && currentObjectData.getLongitude() != 0 && DetailedTourOrPoiType.isTour(currentObjectData.getType())
							&& NavigationItemsHelper.containsNavigationItem(activity.getResources().getStringArray(R.array.navigationItems), "menu://trackRecorder"));

			// Sharing is hidden for both GPX tracks and routing tours.
			menu.findItem(R.id.details_menu_mit_freunden_teilen).setVisible(
					!(currentObjectData.getType().equals(DetailedTourOrPoiType.gpxtrack.name()) || currentObjectData.getType().equals(DetailedTourOrPoiType.routingTour.name())));
		}

	}

	/**
	 * Runs the action for the selected item and returns true if the item was handled here, so the
	 * caller can fall back to its own handling when it returns false. Each branch assumes the
	 * conditions onPrepareOptionsMenu used to show that item.
	 */
	public static boolean onOptionsItemSelected(final SherlockFragmentActivity activity, final DetailedTourOrPoi currentObjectData, MenuItem item) {
		boolean isConsumed = false;
		if (item.getItemId() == R.id.details_menu_anfahrt_planen) {
			// Reads CURRENT_LOCATION without a null check. The item is shown only while it is
			// non-null.
			final Intent planIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?&saddr=" + LocationManagement.CURRENT_LOCATION.getLatitude() + ","
					+ LocationManagement.CURRENT_LOCATION.getLongitude() + "&daddr=" + currentObjectData.getLatitude() + "," + currentObjectData.getLongitude()));
			activity.startActivity(Intent.createChooser(planIntent, activity.getString(R.string.Anfahrt_planen_mit___)));
			isConsumed = true;

		} else if (item.getItemId() == R.id.details_menu_anfahrt_mit_google_navigation) {
			// Without an app that handles the google.navigation scheme, startActivity throws
			// ActivityNotFoundException, which is turned into a toast instead of a crash.
			try {
				final Intent planIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + currentObjectData.getLatitude() + "," + currentObjectData.getLongitude()));
				activity.startActivity(planIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, activity.getString(R.string.Google_Navigation_konnte_nicht_gefunden_werden_auf_ihrem_Geraet_), Toast.LENGTH_LONG).show();
			}
			isConsumed = true;

		} else if (item.getItemId() == R.id.details_menu_zu_favoriten_hinzufuegen) {
			// Toggles the object on or off the Merkzettel depending on its current state.
			OAApiV1 api = OAApiV1.instance(activity);
			if (api.isInMerkzettel(currentObjectData)) {
				api.removeFromMerkzettel(currentObjectData);
				Toast.makeText(activity, activity.getString(R.string.Das_Objekt_wurde_vom_Merkzettel_entfernt_), Toast.LENGTH_SHORT).show();
			} else {
				api.addToMerkzettel(currentObjectData);
				Toast.makeText(activity, activity.getString(R.string.Das_Objekt_wurde_zum_Merkzettel_hinzugefuegt_), Toast.LENGTH_SHORT).show();
			}
			// Causes the menu to be prepared again so the favourites item shows the new add or
			// remove title.
			activity.supportInvalidateOptionsMenu();
			isConsumed = true;

		} else if (item.getItemId() == R.id.details_menu_offline_speichern) {
			final Activity fActivity = activity;
			// The shared sentence tail is prefixed with the plural label for tours or POIs,
			// depending on the object's type.
			String message = activity.getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_);
			if (DetailedTourOrPoiType.isTour(currentObjectData.getType())) {
				message = activity.getString(R.string.Touren).concat(message);
			} else {
				message = activity.getString(R.string.POIs).concat(message);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.Hinweis)).setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					// The saving is started only on the two activity types known to implement
					// startOfflineSavingNow. For other activities confirming does nothing.
					if (fActivity instanceof DetailsTabActivity) {
						((DetailsTabActivity) fActivity).startOfflineSavingNow();
					} else if (fActivity instanceof TrackingTabActivity) {
						((TrackingTabActivity) fActivity).startOfflineSavingNow();
					}
				}
			}).setNegativeButton(activity.getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}

			});
			final AlertDialog alert = builder.create();
			alert.show();
			isConsumed = true;

		} else if (item.getItemId() == R.id.details_menu_anrufen) {
			// Builds the dial string from the digits only, with each plus sign replaced by "00".
			// Example: "+49 (89) 12-3" becomes "004989123".
			StringBuffer phoneLink = new StringBuffer("");
			String phone = currentObjectData.getPhone(); // Telefonnummer auslesen
			// A null phone returns false, so the item counts as not consumed.
			if (phone == null)
				return false;
			// Nimm die Zahlen(und die initiale 0) aus der tel-number aus dem Objekt um diese zu einem Anruf zu verwenden
			for (int i = 0; i < phone.length(); i++) {
				if (phone.charAt(i) == '+') {
					phoneLink.append("00"); // ersetze jedes + mit den beiden Zahlen 00 damit es zu einem gueltigen Anruf kommt
				}
				if (Character.isDigit(phone.charAt(i)) == true)
					phoneLink.append(phone.charAt(i)); // Die Zahlen an das StringBuffer anhaengen
			}

			final Intent intentPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + phoneLink.toString()));
			activity.startActivity(intentPhone);
			isConsumed = true;

		} else if (item.getItemId() == R.id.details_menu_email_schreiben) {
			String email = currentObjectData.getEmail();
			if (email == null)
				return false;

			// Opens a chooser for any app that handles ACTION_SEND, with the address prefilled as
			// the recipient.
			final Intent intentMail = new Intent(Intent.ACTION_SEND);
			intentMail.setType("plain/text");
			intentMail.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			activity.startActivity(Intent.createChooser(intentMail, activity.getString(R.string.E_mail_schreiben_mit___)));
			isConsumed = true;

		} else if (item.getItemId() == R.id.details_menu_zum_adressbuch_hinzufuegen) {
			String displayName = currentObjectData.getTitle();
			StringBuffer phoneFormatted = new StringBuffer();
			// Formats phone and fax like the dial branch. A missing phone or "/" becomes an empty
			// string, so the later contains("/") check on phone cannot fail on null.
			String phone = currentObjectData.getPhone(); // Telefonnummer auslesen
			// nimm die Zahlen(und die initiale 0) aus der tel-number aus dem Objekt um diese zu einem Anruf zu verwenden
			if (phone != null && !phone.equals("/")) {
				for (int i = 0; i < phone.length(); i++) {
					if (phone.charAt(i) == '+') {
						phoneFormatted.append("00"); // ersetze jedes + mit den beiden Zahlen 00 damit es zu einem gueltigen Anruf kommt
					}
					if (Character.isDigit(phone.charAt(i)) == true)
						phoneFormatted.append(phone.charAt(i)); // Die Zahlen an das StringBuffer anhaengen
				}
			} else
				phone = "";

			String fax = currentObjectData.getFax();
			// jetzt das Fax erfassen
			StringBuffer faxFormatted = new StringBuffer("");
			// A fax beginning with "/" reuses the phone's prefix before its first "/". Example:
			// phone "089/1234" and fax "/5678" give "089/5678", then digits "0895678".
			if (fax != null && !fax.equals("/")) {
				// handelt es sich um eine mit dem Prefix der Telefonnummer inkomplette Faxnummer?
				if (fax.startsWith("/") && phone.contains("/") == true)
					fax = phone.substring(0, phone.indexOf('/')) + fax;

				// jetzt aus der Fax-Number die Faxnummer Rausziehen
				for (int i = 0; i < fax.length(); i++) {
					if (fax.charAt(i) == '+') {
						faxFormatted.append("00"); // Ersetze das Plus-Zeichen durch 00
					}
					if (Character.isDigit(fax.charAt(i)) == true)
						faxFormatted.append(fax.charAt(i)); // Die Zahlen an das StringBuffer anhaengen
				}
			}
			String email = currentObjectData.getEmail();
			String addressString = new String();
			Address address = currentObjectData.getAddress();
			// Joins street with house number, then zip code and town, skipping empty parts.
			// Example: "Hauptstr" "5" "80331" "Muenchen" gives "Hauptstr 5 80331 Muenchen".
			if (address != null) {
				String strasse = address.getStreet();
				String town = address.getTown();
				String zipcode = address.getZipcode();
				if (strasse != null && strasse.length() > 0) {
					String hausnummer = address.getHousenumber();
					if (hausnummer != null && hausnummer.length() > 0)
						strasse = strasse.concat(" " + hausnummer);
					addressString = addressString.concat(strasse + " ");
				}
				if (zipcode != null && zipcode.length() > 0)
					addressString = addressString.concat(zipcode + " ");
				if (town != null && town.length() > 0)
					addressString = addressString.concat(town);

			}
			// Removes the trailing space left when the town is missing.
			addressString = addressString.trim(); // leere Zeichen am anfang und Ende entfernen

			// Opens the system contact editor prefilled with the title as name. Phone, fax,
			// address and email are added only when non-empty, all typed as work entries.
			final Intent intentAdressbuch = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			intentAdressbuch.putExtra(ContactsContract.Intents.Insert.NAME, displayName);

			// Nummern und Email und Adresse Optional einfügen
			if (phoneFormatted.length() > 0) {// Tel Nummer nur bei nicht leerem Wert einfügen
				intentAdressbuch.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				intentAdressbuch.putExtra(ContactsContract.Intents.Insert.PHONE, phoneFormatted.toString());
			}
			// The fax goes into the secondary phone slot so it does not overwrite the main number.
			if (faxFormatted.length() > 0) {
				// Fax als zweite Nummer eintragen
				intentAdressbuch.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
				intentAdressbuch.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, faxFormatted.toString());
			}
			if (addressString.length() > 0) {
				intentAdressbuch.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
				intentAdressbuch.putExtra(ContactsContract.Intents.Insert.POSTAL, addressString);
			}
			if (email != null && email.length() > 0) {
				intentAdressbuch.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				intentAdressbuch.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
			}

			activity.startActivity(intentAdressbuch);
			isConsumed = true;

		} else if (item.getItemId() == R.id.details_menu_tour_bearbeiten) {
			Intent intent = new Intent(activity, TourPlanningActivity.class);
			// The tour's routing data is stored in the RoutingContainer singleton before
			// TourPlanningActivity starts, so that activity can read it.
			RoutingContainer.initInstance(currentObjectData.getRoutingContainer());
			// Brings an existing TourPlanningActivity to the front instead of creating a new one.
			// The details screen is then finished.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
			activity.finish();
			isConsumed = true;

		} else if (item.getItemId() == R.id.details_menu_per_email_verschicken) {
			// The files are written to and shared from the tracks directory, so the action runs
			// only when external storage is mounted. Otherwise the item is reported as not
			// consumed.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == true) {
				// The cast is valid because this item is shown only for the gpxtrack type.
				final GPXTrack track = (GPXTrack) currentObjectData;
				// Builds an email with the track's GPX file, a freshly generated HTML statistics
				// file and the track's image URIs as attachments. It runs as the callback passed
				// to updateObjectData.
				final Runnable runOnPostExecute = new Runnable() {

					@Override
					public void run() {
						final Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
						intent.setType("message/rfc822");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						String message = activity.getString(R.string.GPX_Track_und_Statistiken_fuer_die_Tour) + " \u201e" + track.getTitle() + "\u201c";
						intent.putExtra(Intent.EXTRA_SUBJECT, message);
						intent.putExtra(Intent.EXTRA_TEXT, message);
						File tracksDir = MyApplication.getTracksDirectory();
						final File toShareFile = new File(tracksDir, track.generateFilename().concat(".gpx"));

						// Any older statistics file is deleted first so that its content is never
						// sent for this track.
						final File statisticFile = new File(tracksDir, "Statistik.html");
						if (statisticFile.exists() == true)
							statisticFile.delete();
						BufferedWriter bWriter = null;
						try {
							bWriter = new BufferedWriter(new FileWriter(statisticFile));
							TemplateBase template = new TrackStatisticTemplate(activity);
							template.populateTemplate(track, null);
							bWriter.write(template.getGeneratedContent());
							bWriter.flush(); // sicherstellen dass die Datei tatsaechlich gespeichert wurde
							bWriter.close();
						} catch (IOException e) {
							e.printStackTrace();
							// A partly written statistics file is deleted so that the exists()
							// check below leaves it out of the attachments.
							statisticFile.delete();
						} finally {
							if (bWriter != null) {
								try {
									bWriter.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						// The GPX file is always attached by name and is not checked for
						// existence. The statistics file is attached only if it was written.
						ArrayList<Uri> toSend = new ArrayList<Uri>();
						toSend.add(Uri.fromFile(toShareFile));
						if (statisticFile.exists())
							toSend.add(Uri.fromFile(statisticFile));
						if (track.getGpxImages() != null) {
							for (GPXImage image : track.getGpxImages()) {
								// Each image id is parsed directly as a URI.
								toSend.add(Uri.parse(image.getId()));
							}
						}
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toSend);
						activity.startActivity(intent);
					}
				};
				// Only a TrackingTabActivity is asked to update the object data and then run the
				// email callback.
				if (activity instanceof TrackingTabActivity) {
					((TrackingTabActivity) activity).updateObjectData(true, runOnPostExecute);
				}// else TODO initiate updating for the DetailsTabActivity as well with executing the runOnPostExecute runnable

				isConsumed = true;
			} else
				isConsumed = false;

		} else if (item.getItemId() == R.id.details_menu_als_vorlage_verwenden) {
			Intent intent = new Intent(activity, TrackingTabActivity.class);
			// Passes the object's geometry to the tracking screen as the template under the
			// "geometryTemplate" extra.
			intent.putExtra("geometryTemplate", currentObjectData.getGeometry());
			activity.startActivity(intent);
			isConsumed = true;

		} else if (item.getItemId() == R.id.details_menu_mit_freunden_teilen) {

			// Sharing is handed to SharingController.
			SharingController sharingController = new SharingController(activity);
			sharingController.share(currentObjectData);
			isConsumed = true;
		}
		return isConsumed;

	}

}
