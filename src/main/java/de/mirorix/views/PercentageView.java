/*
 * Draws a bar split into a green part and a red part, with a centred white label on top. A
 * horizontal LinearLayout holds the two coloured views, and their layout weights come from one
 * percentage. setPercent stores the weights, sets the label and then applies new layout params to
 * both views. Because of that, the child views must exist before setPercent runs. Each constructor
 * therefore calls initChildViews first and then sets 30 percent as the starting value.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PercentageView extends FrameLayout {

	private LinearLayout percentBar;
	private View positiveView;
	private View negativeView;

	private TextView textView;
	/**
	 * The two weights always add up to 100, since setPercent derives one from the other.
	 */
	private int weightGreen;
	private int weightRed;

	public PercentageView(Context context) {
		super(context);
		initChildViews(context);
		setPercent(30, null);
	}

	public PercentageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initChildViews(context);
		setPercent(30, null);
	}

	public PercentageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initChildViews(context);
		setPercent(30, null);
	}

	/**
	 * The bar is added before the label, and the FrameLayout draws later children on top, so the
	 * text stays visible over the colours.
	 */
	public void initChildViews(Context context) {
		percentBar = new LinearLayout(context);

		LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		percentBar.setLayoutParams(lp);
		percentBar.setOrientation(LinearLayout.HORIZONTAL);

		positiveView = new View(context);
		negativeView = new View(context);

		// Each part gets a top-to-bottom gradient built by getGradientDrawable; the set...Color
		// and set...Background methods can replace it later.
		negativeView.setBackgroundDrawable(getGradientDrawable(
				Color.rgb(240, 197, 202), Color.rgb(223, 200, 204)));
		positiveView.setBackgroundDrawable(getGradientDrawable(
				Color.rgb(142, 223, 105), Color.rgb(57, 133, 19)));
		
		// Adding the positive view first puts green at the start of the horizontal bar and red
		// after it.
		percentBar.addView(positiveView);
		percentBar.addView(negativeView);

		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(12);

		addView(percentBar);
		addView(textView);
		
		// At this point both weights are still 0; the setPercent call in each constructor then
		// applies the real values.
		updateChildViews();
	}

	/**
	 * New LayoutParams objects are set on every call, so a change in the weights takes effect on
	 * the next layout pass.
	 */
	private void updateChildViews() {
		LinearLayout.LayoutParams pVLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, weightGreen);
		positiveView.setLayoutParams(pVLp);
		LinearLayout.LayoutParams nVLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, weightRed);
		negativeView.setLayoutParams(nVLp);
	}

	/**
	 * For example, percentRed 30 gives green weight 70 and red weight 30, and with str null the
	 * label reads "30% offen".
	 */
	public void setPercent(int percentRed, String str) {
		weightGreen = 100 - percentRed;
		weightRed = percentRed;
		if (str != null) {
			textView.setText(str);
		} else {
			// Only exactly 0 shows "Geschlossen"; every other value is shown as a percentage.
			if (percentRed == 0) {
				textView.setText("Geschlossen");
			} else {
				textView.setText(percentRed + "% offen");
			}
		}
		updateChildViews();
	}
	
	public void setTextSize(int size){
		textView.setTextSize(size);
	}
	
	public void setText(String text){
		textView.setText(text);
	}
	
	public void setPositiveColor(int color){
		positiveView.setBackgroundColor(color);
	}
	
	public void setPositiveBackground(Drawable draw){
		positiveView.setBackgroundDrawable(draw);
	}
	
	public void setNegativeBackground(Drawable draw){
		negativeView.setBackgroundDrawable(draw);
	}
	
	public void setNegativeColor(int color){
		negativeView.setBackgroundColor(color);
	}

	public static GradientDrawable getGradientDrawable(int topColor, int bottomColor) {
		return new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor});
	}

}
