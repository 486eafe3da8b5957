/*
 * Callbacks that the shortcomings fragments use to ask their host to start the flow, get pictures
 * or send a report; also a click listener.
 */
package de.mirorix.tools;

import android.view.View;

import java.util.ArrayList;

public interface IShortcomingsDetectiveActionListener extends View.OnClickListener {
	public void onStartDetectiveRequest();
	public void onOpenGalleryRequest();
	public void onTakePictureRequest();
    public void onSendReportRequest(String message, ArrayList<String> images);
}
