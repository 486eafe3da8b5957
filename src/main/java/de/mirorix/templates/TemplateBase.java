package de.mirorix.templates;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.Address;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.views.PercentageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public abstract class TemplateBase{
	protected OAApiV1 api;
	protected Activity activity;
	protected String mGeneratedContent;
	protected File cacheDir;
	protected int mThumbnailSize;
	
	/** HTML entity of the telephone symbol */
	private static final String utf8phoneIcon = "&#x260E";
	
	public TemplateBase(Activity activity){
		this.activity = activity;
		this.api = OAApiV1.instance(activity);
		mThumbnailSize = activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		
		// This runs last, so cacheDir is set before any subclass constructor body runs.
		prepareCacheDir();
	}
	
	private void prepareCacheDir() {
		// create cache directory
		String state = Environment.getExternalStorageState();
		// External storage is used only while it is mounted read-write; otherwise the app-private
		// cache is used.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			// we can read and write the media
			cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
		} else {
			// load only from memory
			cacheDir = activity.getCacheDir();
		}

		// mkdirs also creates any missing parent directories.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}
	
	/**
	 * Abstract method that is responsible for populating the HyperText content 
	 * with the data from the api (TO&POI / Tourdetail), replacing the placeholders that
	 * are in the HyperText original content. 
	 */
	public abstract void populateTemplate(DetailedTourOrPoi toTemplate, WebView webView);

	
	
	/**
	 * This returns whatever a subclass stored in mGeneratedContent, and null if nothing was
	 * stored.
	 */
	public String getGeneratedContent(){
		return mGeneratedContent;
	}
	
	/*** H E L P E R S  */
	
	
	/* Gets the Address */
	protected static String[] getAddressStringArray(DetailedTourOrPoi currentObjectData){
		String street = "";
		String housenumber = "";
		String zipcode = "";
		String town = "";
		
		Address address = currentObjectData.getAddress();

		if (address != null) {
			street = address.getStreet();
			if(street == null)
				street = "";

			// The house number is kept only when a street is present, so a number never appears on
			// its own.
			if(street.equals(""))
				housenumber = "";
			else {
				housenumber = address.getHousenumber();
				if(housenumber == null)
					housenumber = "";
			}

			zipcode = address.getZipcode();
			if(zipcode == null)
				zipcode  = "";

			town = address.getTown();
			if(town == null)
				town = "";
		} 

		// The order is street, house number, zip code, town; every entry is non-null and may be
		// empty.
		return new String[]{street, housenumber, zipcode, town};
	}

	
	/* Gets the Phone Number */
	protected static String[] getPhoneStringArray(DetailedTourOrPoi currentObjectData){
		StringBuffer phoneLink = new StringBuffer("");
		
		String phone = currentObjectData.getPhone();
		// A lone "/" counts as no number, the same as null.
		if (phone != null && !phone.equals("/")) {
			for (int i = 0; i < phone.length(); i++) {
				// Each '+' becomes "00" and only digits are kept, so "+49 (8321) 1234" yields the
				// dial string "004983211234".
				if (phone.charAt(i) == '+'){
					phoneLink.append("00");
				}

				if (Character.isDigit(phone.charAt(i)))
					phoneLink.append(phone.charAt(i));
			}

			phone = utf8phoneIcon+" "+phone;

		} else {
			phone = "";
		}

		String fax = currentObjectData.getFax();

		if (fax != null && !fax.equals("/")) {

			// fax given without prefix: take the phone's prefix (after the 8-char icon)
			if (phone != null && fax.startsWith("/") && phone.contains("/")) {
				// Worked example: phone "&#x260E 08321/1234" and fax "/5678" give "08321" +
				// "/5678" = "08321/5678".
				fax = phone.substring(8, phone.indexOf('/'))+ fax;
			}

			fax = "Fax: " + fax;
		} else {
			fax = "";
		}
		// The order is display phone with icon, digits-only dial string, fax line; empty strings
		// mean absent.
		return new String[]{phone, phoneLink.toString(), fax};
	}
	
	/* Gets the Homepage */
	protected static String getHomepageString(DetailedTourOrPoi currentObjectData){
		String homepage = currentObjectData.getHomepage();
		if(homepage != null){
			if (!homepage.contains("http://") && !homepage.contains("https://")) {
				homepage = "http://" + homepage;
			}
		} else homepage = "";
		
		return homepage;
	}
	

	/** 
	 * Returns  a percentage view as Base64 String to be visualized with HTML
	 * Receives the main parameters to build, and measure the View. 
	 */
	protected String getPercentageViewAsBase64(int width, int height, int textSize, int percent, String percentText){
        PercentageView percentageView = new PercentageView(activity);
		percentageView.setTextSize(textSize);
		percentageView.setPercent(percent, percentText);
		percentageView.setDrawingCacheEnabled(true);
		
		percentageView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height,View.MeasureSpec.EXACTLY));
		percentageView.layout(0, 0, percentageView.getMeasuredWidth(), percentageView.getMeasuredHeight());

		percentageView.buildDrawingCache();
		
		Bitmap percentageDrawingCache = Bitmap.createBitmap(percentageView.getDrawingCache());

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		percentageDrawingCache.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		// Base64.DEFAULT wraps its output into lines of 76 characters.
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}
	
	
	/** 
	 * Returns  a percentage view as Base64 String to be visualized with HTML
	 * Receives the main parameters to build, and measure the View. Additional Background and extended Background 
	 * information is available.
	 */
	protected String getPercentageViewAsBase64(int width, int height, Drawable positiveBackground, Drawable negativeBackground, int textSize, int percent, String percentText){
		// If either dimension is zero, both fall back to 70 by 280 and the passed backgrounds are
		// replaced.
		if(width == 0 || height == 0){
			width = 70;
			height = 280;
			positiveBackground = new ColorDrawable(Color.WHITE);
			negativeBackground = new ColorDrawable(Color.WHITE);
		}
		
		PercentageView percentageView = new PercentageView(activity);
		percentageView.setTextSize(textSize);
		percentageView.setPositiveBackground(positiveBackground);
		percentageView.setNegativeBackground(negativeBackground);
		percentageView.setPercent(percent, percentText);
		percentageView.setDrawingCacheEnabled(true);
		
		percentageView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height,View.MeasureSpec.EXACTLY));
		percentageView.layout(0, 0, percentageView.getMeasuredWidth(), percentageView.getMeasuredHeight());

		percentageView.buildDrawingCache();
		
		Bitmap percentageDrawingCache = Bitmap.createBitmap(percentageView.getDrawingCache());

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		percentageDrawingCache.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	/**
	 * Get the GradientDrawable with colorTop and ColorBottom and with a gradient direction Top to Bottom
	 */
	protected GradientDrawable getGradientDrawable(int colorTop, int colorBottom){
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{colorTop, colorBottom});
	}
	
	public static String getDistanceString(DetailedTourOrPoi currentObjectData) {
		
		double objectlat = currentObjectData.getLatitude();
		double objectlon = currentObjectData.getLongitude();
		
		Location objectlocation = null;
		
		// A coordinate of exactly 0.0 on either axis is treated as no position, so a null location
		// is passed on.
		if (objectlat != 0.0 && objectlon != 0.0) {
			objectlocation = new Location("POI");
			objectlocation.setLatitude(objectlat);
			objectlocation.setLongitude(objectlon);
		}
		
		String result = GMapActivity.getRoundedDistanceString(
				LocationManagement.CURRENT_LOCATION, objectlocation);
		
		if (currentObjectData.isSavedOffline())
			result = result.concat("<br>" + MyApplication.getAppContext().getString(R.string.Offline_gespeichert));
		
		return result;
	}
}
