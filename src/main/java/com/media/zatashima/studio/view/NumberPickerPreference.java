/*
 * A preference that opens a dialog where the user picks a whole number between a lower and an
 * upper bound read from XML attributes, stores it as a persisted int and shows it in the summary.
 * The constructors read the attributes, then the framework calls onSetInitialValue to restore the
 * stored value or apply the default and fill the summary. When the dialog opens,
 * onCreateDialogView builds the shared picker field before onBindDialogView loads the current
 * value into it. A positive close copies the picker value back through setValue and refreshes the
 * summary.
 */
package com.media.zatashima.studio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.appcompat.view.ContextThemeWrapper;

import com.media.zatashima.studio.utils.StudioUtils;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class NumberPickerPreference extends DialogPreference {

	private static final String TAG = NumberPickerPreference.class.getSimpleName();

	private int minValue = 10;
	private int maxValue = 200;
	private String summaryFormat = "%s";
	/**
	 * Field initializers run in order, so this takes the initial minValue of 10, not a minimum
	 * read later from attributes.
	 */
	private int value = minValue;

	private NumberPicker picker;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	/*
	 * Return the EditText inside the picker so a TextWatcher can be attached to it.
	 */
	private EditText findEditText(ViewGroup np) {
		// Searches children depth-first for the picker's text field and returns null when none is
		// found, so callers must check for null.
		int count = np.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = np.getChildAt(i);
			if (view instanceof ViewGroup) {
				return findEditText((ViewGroup) view);
			} else if (view instanceof EditText) {
				return (EditText) view;
			}
		}
		return null;
	}

	private void readAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.NumberPickerPreference);

		// -- set maximum value
		maxValue = a.getInt(1, maxValue);

		// -- set minimum value
		minValue = a.getInt(2, minValue);

		// -- set summary format
		String c = a.getString(0);
		if (c != null)
			summaryFormat = c;

		// Recycling has to come after every read, because the array cannot be used once it is
		// released.
		a.recycle();
	}

	private String getSummaryFormat() {
		return summaryFormat;
	}

	private void updateSummary(int value) {
		// An empty format falls back to the plain number; otherwise the value is formatted, so
		// "%s" with 25 gives "25".
		String summary = getSummaryFormat().length() > 0
				? String.format(getSummaryFormat(), value)
				: Integer.toString(value);
		setSummary(summary);
	}

	// -- getter & setter of value
	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
		// Only the value and its stored copy change here; callers refresh the summary themselves.
		persistInt(this.value);
	}


	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// The picker exists here because onCreateDialogView creates it before the dialog view is
		// bound.
		picker.setValue(getValue());
	}

	@Override
	protected View onCreateDialogView() {

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// The 10dp margin becomes pixels by multiplying by density, so a density of 2 gives a 20px
		// margin.
		params.topMargin = (int) (getContext().getResources().getDisplayMetrics().density * 10);
		params.gravity = Gravity.CENTER;
		// The themed context makes the picker take its text appearance from the NumberPickerText
		// style.
		Context context = new ContextThemeWrapper(getContext(), R.style.NumberPickerText);
		picker = new NumberPicker(context);
		picker.setLayoutParams(params);
		picker.setMinValue(minValue);
		picker.setMaxValue(maxValue);

		FrameLayout dialogView = new FrameLayout(getContext());
		dialogView.addView(picker);

		EditText pickerEditText = findEditText(picker);
		if (pickerEditText != null) {
			pickerEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						// Empty text occurs while the user clears the field, so it is ignored
						// rather than parsed.
						if(s.toString().length() == 0)
							return;
						int newVal = Integer.parseInt(s.toString());
						// Numbers below the minimum are not pushed to the picker, so a partial
						// entry such as "1" typed on the way to "150" is ignored when the minimum
						// is 10.
						if (newVal >= picker.getMinValue()) {
							picker.setValue(newVal);
						}
					} catch (Exception e) {
						// Non-numeric or oversized input makes parseInt throw, and the exception
						// is only logged.
						StudioUtils.logError(e);
					}
				}
			});
		}

		return dialogView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// The picker value is read only on a positive close, so cancelling keeps the previous
			// value.
			int newValue = picker.getValue();

			updateSummary(newValue);
			setValue(newValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// If the default-value attribute is missing, the minimum becomes the default.
		return a.getInt(index, minValue);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		if (restoreValue){
			// Restores the stored int, or uses minValue when nothing has been stored yet.
			setValue(getPersistedInt(minValue));
		} else {
			// A default outside the range is still stored; it only triggers a warning in the log.
			int val = (Integer) defaultValue;
			setValue(val);
			if (val > maxValue) {
				Log.w(TAG, "default value is bigger than maxValue!");
			} else if (val < minValue) {
				Log.w(TAG, "default value is smaller than minValue!");
			}
		}

		updateSummary(getValue());
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Styling runs after super.showDialog because the dialog object exists only once it has
		// been shown.
		StudioUtils.styleDialog(getContext(), getDialog());
	}
}
