/*
 * Builds a small audio player control by inflating a layout into itself and handing out its seek
 * bar, play, forward and backward buttons and the progress and total time labels through getters,
 * so the caller wires up the playback logic. setDuration sets the seek bar's range in
 * milliseconds, so the bar's progress is in milliseconds too, and time labels are formatted as
 * minutes and seconds by the static helper.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;

import java.text.DecimalFormat;

public class MediaPlayerView extends RelativeLayout {
	
	private SeekBar seekBar;
	private Button playButton;
	private Button fwdButton;
	private Button bwdButton;
	private TextView progressTextView;
	private TextView totalTextView;
	/**
	 * Pads each number to at least two digits; it is static because the static formatting helper
	 * uses it.
	 */
	private static DecimalFormat formatter = new DecimalFormat("00");
	
	public MediaPlayerView(Context context) {
		super(context);
		// Passing true attaches the inflated children to this view, which is why findViewById on
		// this view finds them right after; all three constructors repeat these steps.
		LayoutInflater.from(context).inflate(R.layout.mediaplayer, this, true);
		seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
		playButton = (Button) findViewById(R.id.audioPlayerButtonPlay);
		fwdButton = (Button) findViewById(R.id.audioPlayerButtonFwd);
		bwdButton = (Button) findViewById(R.id.audioPlayerButtonBwd);
		progressTextView = (TextView) findViewById(R.id.audioPlayerProgressTextView);
		totalTextView = (TextView) findViewById(R.id.audioPlayerTotalTextView);
	}
	
	/**
	 * The seek bar's maximum is the length in milliseconds, so its progress has to be set in
	 * milliseconds as well.
	 */
	public void setDuration(int millis) {
		seekBar.setMax(millis);
		totalTextView.setText(millisToMinuteString(millis));
	}
	
	public MediaPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.mediaplayer, this, true);
		seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
		playButton = (Button) findViewById(R.id.audioPlayerButtonPlay);
		fwdButton = (Button) findViewById(R.id.audioPlayerButtonFwd);
		bwdButton = (Button) findViewById(R.id.audioPlayerButtonBwd);
		progressTextView = (TextView) findViewById(R.id.audioPlayerProgressTextView);
		totalTextView = (TextView) findViewById(R.id.audioPlayerTotalTextView);
	}
	
	public MediaPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.mediaplayer, this, true);
		seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
		playButton = (Button) findViewById(R.id.audioPlayerButtonPlay);
		fwdButton = (Button) findViewById(R.id.audioPlayerButtonFwd);
		bwdButton = (Button) findViewById(R.id.audioPlayerButtonBwd);
		progressTextView = (TextView) findViewById(R.id.audioPlayerProgressTextView);
		totalTextView = (TextView) findViewById(R.id.audioPlayerTotalTextView);
	}
	
	public SeekBar getSeekBar(){
		return seekBar;
	}
	
	public Button getPlayButton(){
		return playButton;
	}
	
	public Button getFwdButton(){
		return fwdButton;
	}
	
	public Button getBwdButton(){
		return bwdButton;
	}
	
	public TextView getProgressTextView(){
		return progressTextView;
	}
	
	public TextView getTotalTextView(){
		return totalTextView;
	}
	
	/**
	 * Integer division drops fractions: 125999 ms gives 125 s, which is 2 minutes and 5 seconds,
	 * so "02:05". Minutes are not wrapped into hours, so 100 minutes prints as "100:00".
	 */
	public static String millisToMinuteString(int millis){
		return formatter.format(millis / 1000 / 60).concat(":")
				.concat(formatter.format((millis / 1000) % 60));
	}

}
