/*
 * Wraps a CompoundButton inflated from a layout. It forwards the checked state and the
 * checked-change listener to that button. When built from XML, it also copies the view's text
 * attribute onto the button.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import de.mirorix.alpregio.Deuter.R;

/**
 * A switch that wraps a CompoundButton inflated from a layout and directly allows
 * setting its text from xml.
 */
public class SupportSwitch extends FrameLayout {
    private CompoundButton mCompoundButton;

    public SupportSwitch(Context context) {
        super(context);
        init(context);
    }

    public SupportSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SupportSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public boolean isChecked() {
        return mCompoundButton.isChecked();
    }

    public void setChecked(boolean checked) {
        mCompoundButton.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCompoundButton.setOnCheckedChangeListener(listener);
    }

    /**
     * Inflates the button first, because the text from the attributes is applied to it.
     */
    private void init(Context context, AttributeSet attrs) {
        init(context);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SupportSwitch);
        // Index 0 is the first attribute of the SupportSwitch styleable. A null result means the
        // attribute is missing, and then the layout's own text is left as it is.
        String text = ta.getString(0);
        ta.recycle();

        if (text != null) {
            mCompoundButton.setText(text);
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mCompoundButton = (CompoundButton) inflater.inflate(R.layout.support_switch, this, true)
                .findViewById(R.id.support_switch_compound_button);
        // A new switch always starts checked. No listener is attached yet at this point, so
        // setting it here fires no callback.
        mCompoundButton.setChecked(true);
    }
}
