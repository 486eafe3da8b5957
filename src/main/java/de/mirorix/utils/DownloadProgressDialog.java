/*
 * Alert dialog that shows download progress on a custom layout. It holds a message, a progress bar
 * with a primary and a secondary progress, a percentage line, a "loaded / total" byte line and,
 * optionally, three part labels. Callers set the total with setBytesToLoad, then report progress
 * with setLoadedBytes and choose which of the bar's two progress values to move. The percentage is
 * derived from both byte counts, so the total must be set first.
 */
package de.mirorix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;

import java.text.DecimalFormat;

/**
 * This basically is a custom AlertDialog to enable a customized progressbar for the download dialog-box.
 */
public class DownloadProgressDialog extends AlertDialog {
	/**
	 * Selectors for setLoadedBytes: PROGRESS_ONE moves the main progress and any other value moves
	 * the secondary progress of the same bar.
	 */
	public static final int PROGRESS_ONE = 1;
	public static final int PROGRESS_TWO = 2;
	private TextView dialogMessage;
	private ProgressBar progressBar;
	private ProgressBar progressBarSmall;
	private TextView percentTextView;
	private TextView bytesTextView;
	private CheckedTextView partOneTextView;
	private CheckedTextView partTwoTextView;
	private CheckedTextView partThreeTextView;
	/**
	 * Last computed percentage. It is kept when the total is 0, so the display does not jump back.
	 */
	private int percentInt = 0;
	private long bytesToLoad = 0;
	private long loadedBytes = 0;

	/**
	 * One decimal place for the KB, MB and GB values.
	 */
	private static DecimalFormat formatter = new DecimalFormat("0.0");

	/**
	 * @param context
	 *            the AlertDialogs context
	 * @param message
	 *            the message to display in the dialog
	 * @param splitted
	 *            whether the download parts are shown
	 */
	public DownloadProgressDialog(Context context, String message, boolean splitted) {
		super(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = li.inflate(R.layout.custom_dialog, null);
		dialogMessage = (TextView) layout.findViewById(R.id.dialogMessage);
		dialogMessage.setText(message);
		progressBar = (ProgressBar) layout.findViewById(R.id.dialogProgressBar);
		progressBarSmall = (ProgressBar) layout.findViewById(R.id.dialogProgressBarSmall);

		percentTextView = (TextView) layout.findViewById(R.id.dialogPercent);
		percentTextView.setText("0 %");
		bytesTextView = (TextView) layout.findViewById(R.id.dialogBytes);
		bytesTextView.setText(MyApplication.getAppContext().getString(R.string.Initialisiere___));
		partOneTextView = (CheckedTextView) layout.findViewById(R.id.dialogPart01);
		partTwoTextView = (CheckedTextView) layout.findViewById(R.id.dialogPart02);
		partThreeTextView = (CheckedTextView) layout.findViewById(R.id.dialogPart03);
		// The three part labels become visible and take the byte line's text colour, and the first
		// one is bold.
		if (splitted) {
			partOneTextView.setVisibility(View.VISIBLE);
			partOneTextView.setTextColor(bytesTextView.getTextColors());
			partOneTextView.setTypeface(null, Typeface.BOLD);
			partTwoTextView.setVisibility(View.VISIBLE);
			partTwoTextView.setTextColor(bytesTextView.getTextColors());
			partThreeTextView.setVisibility(View.VISIBLE);
			partThreeTextView.setTextColor(bytesTextView.getTextColors());
		}
		setView(layout);
		// The dialog cannot be dismissed by the user. The caller has to close it.
		setCancelable(false);

	}

	public TextView getDialogMessage() {
		return dialogMessage;
	}

	public void setDialogMessage(TextView dialogMessage) {
		this.dialogMessage = dialogMessage;
	}

	public TextView getPercentTextView() {
		return percentTextView;
	}

	public TextView getBytesTextView() {
		return bytesTextView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ProgressBar getProgressBarSmall() {
		return progressBarSmall;
	}

	/**
	 * Updates the byte line and the percentage from the new loaded count and the stored total.
	 */
	public void setLoadedBytes(long loadedBytes, int whichProgress) {
		this.loadedBytes = loadedBytes;
		bytesTextView.setText(DownloadProgressDialog.bytesToString(loadedBytes) + " / " + DownloadProgressDialog.bytesToString(bytesToLoad));
		calculateAndSetPercent(whichProgress);
	}

	private void calculateAndSetPercent(int whichProgress) {
		if (bytesToLoad != 0L) {
			// Rounds to the nearest whole percent. Example: 512 of 2048 bytes gives 25, and 1 of 3
			// gives 33.
			double percentDouble = ((double) loadedBytes * 100) / bytesToLoad;
			percentInt = (int) Math.round(percentDouble);
			percentTextView.setText(Integer.toString(percentInt) + " %");
		} else {
			percentTextView.setText(Integer.toString(percentInt) + " %");
		}
		if (whichProgress == PROGRESS_ONE)
			progressBar.setProgress(percentInt);
		else
			// its PROGRESS_TWO
			progressBar.setSecondaryProgress(percentInt);
	}

	/**
	 * Formats a byte count using 1024 steps, changing units only when the value is strictly
	 * greater than 1024. Example: 1024 gives "1024 Byte", 1536 gives "1.5 KB" and 2097152 gives
	 * "2.0 MB".
	 */
	public static String bytesToString(long bytes) {
		String toReturn = bytes + " Byte";
		if (bytes > 1024) {
			double doubleBytes = bytes / 1024.0;
			if (doubleBytes > 1024) {
				doubleBytes = doubleBytes / 1024;
				if (doubleBytes > 1024) {
					doubleBytes = doubleBytes / 1024;
					toReturn = formatter.format(doubleBytes) + " GB";
				} else
					toReturn = formatter.format(doubleBytes) + " MB";

			} else
				toReturn = formatter.format(doubleBytes) + " KB";
		}
		return toReturn;
	}

	public void setBytesToLoad(long bytesToLoad) {
		this.bytesToLoad = bytesToLoad;
	}

	public CheckedTextView getPartOneTextView() {
		return partOneTextView;
	}

	public CheckedTextView getPartTwoTextView() {
		return partTwoTextView;
	}

	public CheckedTextView getPartThreeTextView() {
		return partThreeTextView;
	}

	/**
	 * Sets the loaded count to 0 and the main progress to 0 %, or keeps the last percentage if the
	 * total is 0.
	 */
	public void resetProgressOne() {
		setLoadedBytes(0L, PROGRESS_ONE);
	}
}
