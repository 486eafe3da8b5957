package de.mirorix.community;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;

/**
 * Displays two password edittext views which make password input easier by
 * showing the user the safety of the password during input.
 */
public class PasswordView extends LinearLayout {

	/**
	 * Edittext for the password to check and repeat.
	 */
	private EditText mPassword, mPasswordRepeated;

	/**
	 * Describes the password safety in words.
	 */
	private TextView mPasswordDescription;

	/**
	 * Displays the password safety in color.
	 */
	private PasswordSafetyView mSafetyView;

	/**
	 * Creates a new PasswordView instance.
	 * 
	 * @param context
	 *            Context to which the view will be added.
	 */
	public PasswordView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Creates a new PasswordView instance.
	 * 
	 * @param context
	 *            Context to which the view will be added.
	 * @param attrs
	 *            Attributes which might get loaded.
	 */
	public PasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the constructors that take attributes read the hint attributes; the single-argument
		// constructor keeps the hints from the layout.
		init(context, attrs);
	}

	/**
	 * Creates a new PasswordView instance.
	 * 
	 * @param context
	 *            Context to which the view will be added.
	 * @param attrs
	 *            Attributes which might get loaded.
	 */
	public PasswordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Gets the first password.
	 * 
	 * @return The first password.
	 */
	public String getPassword() {
		return mPassword.getText().toString();
	}

	/**
	 * Gets the second password.
	 * 
	 * @return The second password.
	 */
	public String getPasswordRepeated() {
		return mPasswordRepeated.getText().toString();
	}

	/**
	 * Sets the first password.
	 */
	public void setPassword(String password) {
		mPassword.setText(password);
	}

	/**
	 * Sets the second password.
	 */
	public void setPasswordRepeated(String passwordRepeated) {
		mPasswordRepeated.setText(passwordRepeated);
	}

	/**
	 * Setups the view from an XML layout file. Initializes first the
	 * view before loading attributes.
	 * 
	 * @param context
	 *            Context to which the view is added.
	 * @param attrs
	 *            Attributes which will be loaded.
	 */
	private void init(Context context, AttributeSet attrs) {
		// The edit fields must exist before the hints from the attributes can be applied.
		init(context);

		TypedArray attributes = getContext().obtainStyledAttributes(attrs,
				R.styleable.PasswordView);
		// Indexes 0 and 1 follow the attribute order in R.styleable.PasswordView, so reordering
		// that declaration swaps or loses the hints. The array is recycled straight after reading.
		String passwordHint = attributes.getString(0);
		String passwordRepeatedHint = attributes.getString(1);
		attributes.recycle();

		if (passwordHint != null) {
			mPassword.setHint(passwordHint);
		}
		if (passwordRepeatedHint != null) {
			mPasswordRepeated.setHint(passwordRepeatedHint);
		}
	}

	/**
	 * Initializes all controls of the view.
	 * 
	 * @param context
	 *            Context to which the view is added.
	 */
	private void init(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.password_view, this, true);

		// Find all views
		mPassword = (EditText) view.findViewById(R.id.password_edit);
		mPasswordRepeated = (EditText) view
				.findViewById(R.id.password_repeated_edit);
		mPasswordDescription = (TextView) view
				.findViewById(R.id.password_caption);

		// This will get us the height of the password description textview in
		// order to have square which have the same height
		mPasswordDescription.measure(0, 0);

		// Set the height of the safety view to the description height
		mSafetyView = (PasswordSafetyView) view
				.findViewById(R.id.password_safety_view);
		// measure(0, 0) passes UNSPECIFIED for both dimensions, so the result is the caption's
		// natural height for its current text and style.
		mSafetyView.setHeight(mPasswordDescription.getMeasuredHeight());

		// Only the first field drives the indicator; the repeated field never changes it.
		// setPassword also triggers this watcher, so text restored from a bundle updates the
		// indicator too.
		mPassword.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				updatePasswordSafety();
			}
		});
	}

	/**
	 * Updates the safety view and the description of the password.
	 */
	private void updatePasswordSafety() {
		// Until the first text change, the indicator stays at none and the caption keeps its text
		// from the layout.
		PasswordSafety safety = PasswordSafety.getSafety(getPassword());
		mSafetyView.setSafety(safety);
		mPasswordDescription.setText(safety.getDescriptionId());
	}

}
