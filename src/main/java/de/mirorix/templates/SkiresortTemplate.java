/*
 * Builds the HTML detail page for a ski resort by filling the jtpl template skiresortTemplate.html
 * from the app assets and loading the result into a WebView. populateTemplate is the entry point.
 * It assigns the static labels, hands the lifts, slopes, snow, infogram and family blocks to
 * private helpers, and fills the contact and meta sections itself. Each helper reads the resort's
 * nested data and either assigns variables or parses named blocks. The finished HTML is kept in
 * the inherited mGeneratedContent, so later calls only reload it. If the primary image is not
 * cached yet, a placeholder is shown and an asynchronous load later swaps it in and reloads the
 * page.
 */
package de.mirorix.templates;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Meta;
import de.mirorix.objects.Misc;
import de.mirorix.objects.Property;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.Source;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.Log;
import de.mirorix.views.PercentageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

public class SkiresortTemplate extends TemplateBase {

	/**
	 * Bar size and text size passed to every getPercentageViewAsBase64 call for the lift and slope
	 * bars.
	 */
	private static final int PERCENTAGE_VIEW_WIDTH = 280;
	private static final int PERCENTAGE_VIEW_HEIGHT = 60;
	private static final int PERCENTAGE_VIEW_TEXTSIZE = 25;
	/**
	 * Image sources written into the infogram markup: one active or inactive snowflake for each of
	 * the five rating positions.
	 */
	private static final String flockActivePath = "file:///android_asset/flocke_aktiv.png";
	private static final String flockInactivePath = "file:///android_asset/flocke_inaktiv.png";

	public SkiresortTemplate(Activity activity) {
		super(activity);
	}

	/**
	 * Draws the view into a new ARGB_8888 bitmap of its current width and height, after
	 * re-applying layout with its existing bounds. Bitmap.createBitmap throws
	 * IllegalArgumentException when the view's width or height is zero.
	 */
	public static Bitmap getViewBitmap(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.layout(view.getLeft(), view.getTop(), view.getRight(),
				view.getBottom());
		view.draw(canvas);
		return bitmap;
	}

	@Override
	public void populateTemplate(DetailedTourOrPoi currentObjectData,
			final WebView webView) {
		// Only the first call builds the page. Once mGeneratedContent is set, the else branch just
		// reloads the stored HTML into the given WebView.
		if (mGeneratedContent == null) {

			Template templateTmp;
			// If the asset cannot be opened, nothing is loaded and mGeneratedContent stays null,
			// so the next call tries again.
			try {
				templateTmp = new Template(new InputStreamReader(activity
						.getAssets().open("skiresortTemplate.html")));
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}

			// Marks the passed object itself as saved offline when its id is in the set returned
			// by the inherited api.
			HashSet<String> saveOfflineSet = api.getSaveOfflineSet();
			if (saveOfflineSet.contains(currentObjectData.getId())) {
				currentObjectData.setSavedOffline(true);
			}

			/* Assign all static strings */
			assignStaticStrings(templateTmp);

			/* Set Title of the Unit */
			String title = currentObjectData.getTitle();
			// The title is HTML-encoded. Without a title the method returns before anything is
			// loaded or cached.
			if (title != null) {
				templateTmp.assign("title", TextUtils.htmlEncode(title));
			} else {
				return;
			}

			String imageId = currentObjectData.getImageid();
			// A null image id becomes an empty string, so both ImageToLoad and the template get a
			// non-null id.
			if (imageId == null) {
				imageId = "";
			}

			final ImageLoaderManager.ImageToLoad imgToLoad = new ImageLoaderManager.ImageToLoad(imageId, mThumbnailSize);

			templateTmp.assign("imageId", imageId);

			String filename = imgToLoad.getFilename();

			// The cached image is looked up by its filename inside cacheDir. That same directory
			// is the page's base URL, so the relative filename assigned below resolves to this
			// file.
			File cachedFile = new File(cacheDir, filename);
			boolean alreadyCached = false;
			if (cachedFile.exists()) {
				alreadyCached = true;
			}
			if (alreadyCached) {
				templateTmp.assign("primaryImage", filename);
			} else {
				// This exact placeholder string is what the image listener searches for and
				// replaces, so both literals must stay identical.
				templateTmp.assign("primaryImage",
						"file:///android_asset/poidefault.png");
			}
			
			/* Set Longtext */
			String longText = currentObjectData.getLongText();
			// The long text is assigned without htmlEncode, so any markup it contains is rendered.
			// Parsing a block name adds that jtpl block to the output; blocks that are never
			// parsed are left out.
			if (longText != null) {
				templateTmp.assign("longText", longText);
				templateTmp.parse("longText");
			}
			
			/* Lifts */
			assignLifts(currentObjectData, templateTmp);

			/* Slopes */
			assignSlopes(currentObjectData, templateTmp);

			/* Snow */
			assignSnow(currentObjectData, templateTmp);

			/* Infogram */
			assignInfogram(currentObjectData, templateTmp);

			/* Ski and Nordic texts */
			Skiresort skiresort = currentObjectData.getSkiresort();
			// The ski and nordic texts are also inserted unencoded, and each block appears only
			// when its text exists.
			if (skiresort != null) {
				if (skiresort.getMisc() != null) {
					String skiText = skiresort.getMisc().getSkiText();
					if (skiText != null) {
						templateTmp.assign("skiText", skiText);
						templateTmp.parse("skiText");
					}

					String nordicText = skiresort.getMisc().getNordicText();
					if (nordicText != null) {
						templateTmp.assign("nordicText", nordicText);
						templateTmp.parse("nordicText");
					}
				}
			}

			/* FamilyClassification */
			assignFamilyClassification(currentObjectData, templateTmp);

			/* Contact */
			boolean parseContactBlock = false;
			// Indices 0 to 3 are read below, so the array needs at least four entries, all
			// non-null because equals is called on them. Entries 0 and 1 form the street line and
			// entries 2 and 3 form the town line.
			String[] addressArray = getAddressStringArray(currentObjectData);
			
			if (addressArray != null) Log.v(this.getClass(), "addresses not NULL");
			
			if (addressArray.length > 0) Log.v(this.getClass(), "address 1 = " + addressArray[0]);
			
			templateTmp.assign("street", addressArray[0] + " " + addressArray[1]);
			templateTmp.assign("town", addressArray[2] + " " + addressArray[3]);
			// The address sub-block is shown if any one of the four parts is non-empty. For
			// example, only a town name still shows it, with the street line being a single space.
			if (!addressArray[0].equals("")||
					!addressArray[1].equals("")||
					!addressArray[2].equals("")||
					!addressArray[3].equals("")) {
				templateTmp.parse("contact.address");
				parseContactBlock = true;
			}
			
			// Entry 0 is the phone number, entry 1 its link form and entry 2 the fax. Only phone
			// or fax decide visibility; a link alone does not show the block.
			String[] phoneArray = getPhoneStringArray(currentObjectData);
			templateTmp.assign("phone", phoneArray[0]);
			templateTmp.assign("phoneLink", phoneArray[1]);
			templateTmp.assign("fax", phoneArray[2]);
			if (!phoneArray[0].equals("")||
					!phoneArray[2].equals("")) {
				templateTmp.parse("contact.phone");
				parseContactBlock = true;
			}
			
			// A missing email becomes an empty string. The homepage string must be non-null
			// because equals is called on it.
			String email = currentObjectData.getEmail();
			if (email == null) {
				email = "";
			}
			templateTmp.assign("email", TextUtils.htmlEncode(email));
			String homepage = getHomepageString(currentObjectData);
			templateTmp.assign("homepage", homepage);
			if (!email.equals("") ||
					!homepage.equals("")) {
				templateTmp.parse("contact.email");
				parseContactBlock = true;
			}
			
			// The parent contact block is parsed only after at least one of its sub-blocks, so a
			// record without any contact data shows no contact section at all.
			if (parseContactBlock) {
				templateTmp.parse("contact");
			}
			
			/* Meta */
			Meta meta = currentObjectData.getMeta();
			// The author is HTML-encoded and its block appears only when the meta holds an author.
			if (meta != null) {
				String author = meta.getAuthor();
				if (author != null) {
					templateTmp.assign("author", TextUtils.htmlEncode(author));
					templateTmp.parse("author");
				}
			}

			if (meta != null) {
				Source source = meta.getSource();
				// The source block is parsed whenever a source exists, even when both name and url
				// are empty.
				if (source != null) {
					String name = source.getName();
					if (name == null) {
						name = "";
					}
					String url = source.getUrl();
					if (url == null) {
						url = "";
					}

					templateTmp.assign("name", TextUtils.htmlEncode(name));
					templateTmp.assign("url", TextUtils.htmlEncode(url));
					templateTmp.parse("source");
				}
			}

			// add extra space at the end if audio/video button is present
			if ((AppProperties.includeAudioGuide() && currentObjectData
					.getAudio() != null)
					|| (AppProperties.includeVideoGuide() && currentObjectData
							.getVideo() != null)) {
				// Parsed only when the app configuration includes audio or video guides and the
				// object actually has that medium.
				templateTmp.parse("extraSpace");
			}
			
			// Stored before loading so the image listener below can patch this same string and
			// reuse it on later calls.
			mGeneratedContent = templateTmp.out();

			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
					mGeneratedContent, "text/html", "utf-8", "");

			// The remote load starts only for an uncached image, after the page with the
			// placeholder has already been shown.
			if (!alreadyCached) {
				ImageLoaderManager.getImageLoaderInstance(activity).loadImage(
						imgToLoad.getUrl(), new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String uri,
									View view, Bitmap bitmap) {
								// String.replace swaps every occurrence of the placeholder for the
								// cached filename, so both the shown page and the stored copy now
								// point at the cached image.
								mGeneratedContent = mGeneratedContent.replace(
										"file:///android_asset/poidefault.png",
										imgToLoad.getFilename());
								if (webView != null) {
									try {
										// Clears the WebView's in-memory cache before reloading.
										// Any exception from the reload is printed and the
										// placeholder page stays visible.
										webView.clearCache(false);
										webView.loadDataWithBaseURL(
												"file:///" + cacheDir
														+ File.separator,
												mGeneratedContent, "text/html",
												"utf-8", "");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
			}
		} else {
			// Reuse path: no template work and no image loading, just the stored HTML with the
			// same base URL.
			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
					mGeneratedContent, "text/html", "utf-8", "");
		}
	}

	/**
	 * Populate all static strings
	 *
	 * @param template
	 */
	private void assignStaticStrings(Template template) {
		// The first argument of each assign must match a variable name in skiresortTemplate.html.
		// Several keys differ from their resource names, for example Schneehöhe against
		// Schneehoehe and Ski_Snowboard against Ski___Snowboard.
		template.assign("Lifte__offen_ges__",
				activity.getString(R.string.Lifte__offen_ges__));
		template.assign("Pisten__offen_",
				activity.getString(R.string.Pisten__offen_));

		template.assign("Schnee", activity.getString(R.string.Schnee));
		template.assign("Berg", activity.getString(R.string.Berg));
		template.assign("Tal", activity.getString(R.string.Tal));
		template.assign("Schneehöhe",
				activity.getString(R.string.Schneehoehe));
		template.assign("Neuschnee", activity.getString(R.string.Neuschnee));
		template.assign("Wetter", activity.getString(R.string.Wetter));
		template.assign("Heute", activity.getString(R.string.Heute));
		template.assign("Morgen", activity.getString(R.string.Morgen));
		template.assign("Schneezustand",
				activity.getString(R.string.Schneezustand));
		template.assign("Letzter_Schneefall",
				activity.getString(R.string.Letzter_Schneefall));

		template.assign("Infogramm", activity.getString(R.string.Infogramm));

		template.assign("Beschreibung",
				activity.getString(R.string.Beschreibung));

		template.assign("Ski_Snowboard",
				activity.getString(R.string.Ski___Snowboard));

		template.assign("Nordic_Winterwandern",
				activity.getString(R.string.Nordic___Winterwandern));

		template.assign("Familie_Kinder",
				activity.getString(R.string.Familie___Kinder));

		template.assign("Kontakt", activity.getString(R.string.Kontakt));

		template.assign("Autor", activity.getString(R.string.Autor));

		template.assign("Quelle", activity.getString(R.string.Quelle));
	}

	/**
	 * Assigns the Lifts block
	 *
	 * @param currentObjectData
	 * @param template
	 */
	private void assignLifts(DetailedTourOrPoi currentObjectData,
			Template template) {
		// With no resort or no general data, the totals stay 0 and the opened flag stays false,
		// which leads to the no-data bar below.
		Skiresort skiresort = currentObjectData.getSkiresort();

		int liftsTotal = 0;
		int liftsOpen = 0;
		boolean isOpened = false;

		if (skiresort != null) {
			Skiresort.General general = skiresort.getGeneral();
			isOpened = skiresort.isOpened();

			if (general != null) {
				liftsTotal = general.getLiftsTotal();
				liftsOpen = general.getLiftsOpen();
			}
		}

		if (liftsTotal != 0) {
			// Integer division truncates. For example, 3 of 7 lifts gives 300 / 7 = 42, and 1 of
			// 150 gives 100 / 150 = 0.
			int liftsPercent = liftsOpen * 100 / liftsTotal;
			// A zero percentage for a resort marked as opened is shown as no data: a bar with
			// explicit gradients, the Keine_Angabe label and an empty count. A closed resort with
			// 0 open lifts takes the else branch instead and shows "0/7".
			if (liftsPercent == 0 && isOpened) {
				template.assign("BASE64StringLifts",
						getPercentageViewAsBase64(
								PERCENTAGE_VIEW_WIDTH,
								PERCENTAGE_VIEW_HEIGHT,
								PercentageView.getGradientDrawable(
										Color.rgb(142, 223, 105),
										Color.rgb(57, 133, 19)),
								PercentageView.getGradientDrawable(
										Color.rgb(243, 236, 199),
										Color.rgb(238, 223, 197)),
								PERCENTAGE_VIEW_TEXTSIZE, liftsPercent,
								activity.getString(R.string.Keine_Angabe)));
				template.assign("liftsOpen", "");
			} else {
				// The normal case uses the overload without gradients and passes a null label. The
				// text shows open over total lifts, for example "3/7".
				template.assign("BASE64StringLifts", getPercentageViewAsBase64(
						PERCENTAGE_VIEW_WIDTH, PERCENTAGE_VIEW_HEIGHT,
						PERCENTAGE_VIEW_TEXTSIZE, liftsPercent, null));
				template.assign("liftsOpen", liftsOpen + "/" + liftsTotal);
			}
		} else {
			// A zero total skips the division entirely, which avoids dividing by zero, and renders
			// the same no-data bar as an opened resort at 0 %.
			int liftsPercent = 0;
			template.assign(
					"BASE64StringLifts",
					getPercentageViewAsBase64(
							PERCENTAGE_VIEW_WIDTH,
							PERCENTAGE_VIEW_HEIGHT,
							PercentageView.getGradientDrawable(
									Color.rgb(142, 223, 105),
									Color.rgb(57, 133, 19)),
							PercentageView.getGradientDrawable(
									Color.rgb(243, 236, 199),
									Color.rgb(238, 223, 197)),
							PERCENTAGE_VIEW_TEXTSIZE, liftsPercent, activity
									.getString(R.string.Keine_Angabe)));
			template.assign("liftsOpen", "");
		}
	}

	/**
	 * Assigns the Slopes block
	 * 
	 * @param currentObjectData
	 * @param template
	 */
	private void assignSlopes(DetailedTourOrPoi currentObjectData,
			Template template) {
		// Slopes are measured by length, not by count: the totals come from getLengthTotal and
		// getLengthOpen.
		Skiresort skiresort = currentObjectData.getSkiresort();

		int slopesTotal = 0;
		int slopesOpen = 0;
		boolean isOpened = false;

		if (skiresort != null) {
			Skiresort.General general = skiresort.getGeneral();
			isOpened = skiresort.isOpened();

			if (general != null) {
				slopesTotal = general.getLengthTotal();
				slopesOpen = general.getLengthOpen();
			}
		}

		if (slopesTotal != 0) {
			// For example, 12 open of a total length of 40 gives 1200 / 40 = 30, which is shown
			// below as "30 %".
			int slopesPercent = (slopesOpen * 100 / slopesTotal);
			// Same no-data rule as for lifts: a zero percentage on an opened resort shows the
			// Keine_Angabe bar and leaves the text empty.
			if (slopesPercent == 0 && isOpened) {
				slopesPercent = 0;
				template.assign("BASE64StringSlopes",
						getPercentageViewAsBase64(
								PERCENTAGE_VIEW_WIDTH,
								PERCENTAGE_VIEW_HEIGHT,
								PercentageView.getGradientDrawable(
										Color.rgb(142, 223, 105),
										Color.rgb(57, 133, 19)),
								PercentageView.getGradientDrawable(
										Color.rgb(243, 236, 199),
										Color.rgb(238, 223, 197)),
								PERCENTAGE_VIEW_TEXTSIZE, slopesPercent,
								activity.getString(R.string.Keine_Angabe)));
				template.assign("slopesOpen", "");
			} else {
				template.assign("BASE64StringSlopes", getPercentageViewAsBase64(
						PERCENTAGE_VIEW_WIDTH, PERCENTAGE_VIEW_HEIGHT,
						PERCENTAGE_VIEW_TEXTSIZE, slopesPercent, null));
				template.assign("slopesOpen", slopesPercent + " %");
			}
		} else {
			// A zero total length avoids the division and falls back to the no-data bar.
			int slopesPercent = 0;
			template.assign(
					"BASE64StringSlopes",
					getPercentageViewAsBase64(
							PERCENTAGE_VIEW_WIDTH,
							PERCENTAGE_VIEW_HEIGHT,
							PercentageView.getGradientDrawable(
									Color.rgb(142, 223, 105),
									Color.rgb(57, 133, 19)),
							PercentageView.getGradientDrawable(
									Color.rgb(243, 236, 199),
									Color.rgb(238, 223, 197)),
							PERCENTAGE_VIEW_TEXTSIZE, slopesPercent, activity
									.getString(R.string.Keine_Angabe)));
			template.assign("slopesOpen", "");
		}
	}

	/**
	 * Assigns the Snow block
	 * 
	 * @param currentObjectData
	 * @param template
	 */
	private void assignSnow(DetailedTourOrPoi currentObjectData,
			Template template) {
		Skiresort skiresort = currentObjectData.getSkiresort();
		// -1 marks a missing snow value, so a depth of 0 still counts as real data.
		int schneehoeheTal = -1;
		int schneehoeheBerg = -1;
		int neuschneeBerg = -1;
		int neuschneeTal = -1;
		int liftsTotal = 0;
		int slopesTotal = 0;
		String schneezustandBerg = null;
		String letzterSchneefall = null;

		if (skiresort != null) {
			Skiresort.Snow snow = skiresort.getSnow();

			if (snow != null) {
				schneehoeheTal = snow.getSnowfallTotalBase();
				schneehoeheBerg = snow.getSnowfallTotalTop();
				neuschneeTal = snow.getSnowfallBase();
				neuschneeBerg = snow.getSnowfallTop();
				schneezustandBerg = snow.getSnowQualityTop();
				letzterSchneefall = snow.getLastSnowfall();
			}

			Skiresort.General general = skiresort.getGeneral();
			if (general != null) {
				slopesTotal = general.getLengthTotal();
				liftsTotal = general.getLiftsTotal();
			}
		}

		// A snow value is shown only when it is known and both lift and slope totals are non-zero.
		// For example, a valley depth of 80 becomes "80 cm"; otherwise the k_A_ string is shown.
		if (schneehoeheTal != -1 && liftsTotal != 0 && slopesTotal != 0) {
			template.assign("SnowBottom", schneehoeheTal + " cm");
		} else {
			template.assign("SnowBottom", activity.getString(R.string.k_A_));
		}

		if (schneehoeheBerg != -1 && liftsTotal != 0 && slopesTotal != 0) {
			template.assign("SnowTop", schneehoeheBerg + " cm");
		} else {
			template.assign("SnowTop", activity.getString(R.string.k_A_));
		}

		if (neuschneeTal != -1 && liftsTotal != 0 && slopesTotal != 0) {
			template.assign("FreshSnowBottom", neuschneeTal + " cm");
		} else {
			template
					.assign("FreshSnowBottom", activity.getString(R.string.k_A_));
		}

		if (neuschneeBerg != -1 && liftsTotal != 0 && slopesTotal != 0) {
			template.assign("FreshSnowTop", neuschneeBerg + " cm");
		} else {
			template.assign("FreshSnowTop", activity.getString(R.string.k_A_));
		}

		// A null or empty snow condition falls back to the Keine_Angabe label.
		if (schneezustandBerg != null && !schneezustandBerg.equals("")) {
			template.assign("SnowCondition", schneezustandBerg);
		} else {
			template.assign("SnowCondition",
					activity.getString(R.string.Keine_Angabe));
		}

		String newDate = null;
		// Only the first ten characters are used, read as year-month-day and rewritten as
		// day.month.year. Shorter strings or a parse failure leave newDate null, so Keine_Angabe
		// is shown.
		if (letzterSchneefall != null && letzterSchneefall.length() >= 10) {
			letzterSchneefall = letzterSchneefall.substring(0, 10);
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy",
					Locale.getDefault());

			try {
				Date date1 = sdf1.parse(letzterSchneefall);
				newDate = sdf2.format(date1);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if (newDate != null && !newDate.equals("")) {
			template.assign("LastSnowFall", newDate);
		} else {
			template.assign("LastSnowFall",
					activity.getString(R.string.Keine_Angabe));
		}
	}

	/**
	 * Assigns the Infogram block
	 * 
	 * @param currentObjectData
	 * @param template
	 */
	private void assignInfogram(DetailedTourOrPoi currentObjectData,
			Template template) {
		// Each rating property becomes a label plus five snowflake images. The block is parsed
		// only if at least one property produced markup.
		Skiresort skiresort = currentObjectData.getSkiresort();

		if (skiresort != null) {
			if (skiresort.getMisc() != null) {
				Misc.Infogramm infogram = skiresort.getMisc().getInfogramm();

				if (infogram != null) {
					ArrayList<Property> propList = infogram.getProperty();

					if (propList != null) {
						String html = "";
						for (Property prop : propList) {
							String name;

							try {
								// Integer.decode also accepts hex forms such as 0x3 or #3, and
								// treats a leading zero as octal. A non-numeric text is caught
								// below and that property is skipped.
								int flocks = Integer.decode(prop.getText());

								String tag = prop.getTag();
								// Only these six tags are rendered, and each one opens a span with
								// a tooltip reading the rating followed by the von_5_Flocken text.
								// Any other tag is skipped through continue before anything is
								// appended.
								if (tag.equals("apresski")) {
									name = "<span class=\"s5\"><acronym title=\""
											+ flocks
											+ " "
											+ activity
													.getString(R.string.von_5_Flocken)
											+ "\">"
											+ activity
													.getString(R.string.Apres_ski)
											+ ":"
											+ "</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
								} else if (tag.equals("family")) {
									name = "<span class=\"s5\"><acronym title=\""
											+ flocks
											+ " "
											+ activity
													.getString(R.string.von_5_Flocken)
											+ "\">"
											+ activity
													.getString(R.string.Familien)
											+ ":"
											+ "</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
								} else if (tag.equals("hiking")) {
									name = "<span class=\"s5\"><acronym title=\""
											+ flocks
											+ " "
											+ activity
													.getString(R.string.von_5_Flocken)
											+ "\">"
											+ activity
													.getString(R.string.Wanderwege)
											+ ":"
											+ "</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
								} else if (tag.equals("nordic")) {
									name = "<span class=\"s5\"><acronym title=\""
											+ flocks
											+ " "
											+ activity
													.getString(R.string.von_5_Flocken)
											+ "\">"
											+ activity
													.getString(R.string.Nordic)
											+ ":"
											+ "</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
								} else if (tag.equals("ski")) {
									name = "<span class=\"s5\"><acronym title=\""
											+ flocks
											+ " "
											+ activity
													.getString(R.string.von_5_Flocken)
											+ "\">"
											+ activity
													.getString(R.string.Ski_Board)
											+ ":"
											+ "</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
								} else if (tag.equals("snowpark")) {
									name = "<span class=\"s5\"><acronym title=\""
											+ flocks
											+ " "
											+ activity
													.getString(R.string.von_5_Flocken)
											+ "\">"
											+ activity
													.getString(R.string.Snowparks)
											+ ":"
											+ "</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
								} else {
									continue;
								}

								html = html.concat(name);
								// Positions up to the rating are active. For example, a rating of
								// 3 gives three active and two inactive flakes, values above 5
								// give five active, and 0 or negative values give five inactive.
								for (int i = 1; i <= 5; i++) {
									if (i <= flocks) {
										html = html.concat("<img width=\"15px\" height=\"15px\" src=\""
												+ flockActivePath + "\" alt=\"\" />");
									} else {
										html = html
												.concat("<img width=\"15px\" height=\"15px\" src=\""
														+ flockInactivePath
														+ "\" alt=\"\" />");
									}
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
								continue;
							}
							// Closes the rating span opened in the label. It is reached only after
							// a recognized tag with a numeric rating, because both skip paths
							// continue before this line.
							html = html.concat("</span></br>");

						}
						if (!html.equals("")) {
							template.assign("infogramm", html);
							template.parse("infogramm");
						}

					}
				}
			}
		}
	}

	/**
	 * Assigns the FamilyClassification block
	 * 
	 * @param currentObjectData
	 * @param template
	 */
	private void assignFamilyClassification(
			DetailedTourOrPoi currentObjectData, Template template) {
		// Lists the family offers whose property text is exactly "true", one "-label<br />" line
		// per offer, in the order of the property list.
		Skiresort skiresort = currentObjectData.getSkiresort();

		if (skiresort != null) {
			if (skiresort.getMisc() != null) {
				Misc.FamilyClassification fClassification = skiresort.getMisc()
						.getFamilyClassification();

				if (fClassification != null) {
					String familyS = "";

					ArrayList<Property> propsList = fClassification
							.getProperty();

					if (propsList != null) {
						for (Property p : propsList) {
							if (p.getText().equals("true")) {
								String tag = p.getTag();
								// The tag checks are independent ifs and compare case-sensitively,
								// so a tag repeated in the list is appended again and an unknown
								// tag adds nothing.
								if (tag.equals("childLearningArea")) {
									familyS = familyS.concat("-"
											+ activity
													.getString(R.string.Kinderuebungsgelaende)
											+ "<br />");
								}
								if (tag.equals("childLearningLift")) {
									familyS = familyS.concat("-"
											+ activity
													.getString(R.string.Kinderteppichlift)
											+ "<br />");
								}
								if (tag.equals("childRestaurant")) {
									familyS = familyS.concat("-"
											+ activity
													.getString(R.string.Kinderrestaurant)
											+ "<br />");
								}
								if (tag.equals("childsSkiSchool")) {
									familyS = familyS.concat("-"
											+ activity
													.getString(R.string.Kinderskischule)
											+ "<br />");
								}
								if (tag.equals("kindergarden")) {
									familyS = familyS.concat("-"
											+ activity
													.getString(R.string.Gaestekindergarten)
											+ "<br />");
								}
								if (tag.equals("skiKindergarden")) {
									familyS = familyS.concat("-"
											+ activity
													.getString(R.string.Skikindergarten)
											+ "<br />");
								}
							}
						}
					}

					// With no matching property the family block is never parsed, so it is left
					// out of the page.
					if (!familyS.equals("")) {
						template.assign("familyClassification", familyS);
						template.parse("familyClassification");
					}
				}
			}
		}
	}
}
