/*
 * Shows a single-wheel picker for a positive whole number and reports the chosen value to a
 * listener when OK is pressed. The upper bound depends on the dialog type and, for measures and
 * weights, on the units preference. The wheel uses SimpleWheelAdapter, which displays index + 1.
 * For that reason the constructor turns the incoming value into an index by subtracting 1, and the
 * OK handler adds 1 back. setOnValueSetListener has to be called before OK is pressed.
 */
package com.ralvetia.fitapp.util.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.Utils;

import kankan.wheel.widget.WheelView;

public class EnterValueDialog extends Dialog {
	
	private static final int LIMIT_WEIGHT_KG = 500;
	private static final int LIMIT_WEIGHT_LBS = 1100;
	
	private static final int LIMIT_MEASURE_CM = 300;
	private static final int LIMIT_MEASURE_IN = 120;
	
	private static final int LIMIT_FOOD_GRS = 1000;
	private static final int LIMIT_PERCENT = 100;
	
	/**
	 * The number picker offers only the values 1..3.
	 */
	private static final int LIMIT_NUMBER_PICKER = 3;

	public static final int DIALOG_TYPE_FOOD = 0;
	public static final int DIALOG_TYPE_MEASURE = 1;
	public static final int DIALOG_TYPE_WEIGHT = 2;
	public static final int DIALOG_TYPE_PERCENT = 3;
	public static final int DIALOG_TYPE_NUMBER_PICKER = 4;

	private OnValueSetListener listener;
	private WheelView wheelValue;

	public EnterValueDialog(Context context, final int typeDialog, int valueSelected) {
		super(context, R.style.FittingDialogTheme);
		setContentView(R.layout.values_dialog);
		setCancelable(false);

		int limit = 0;
		boolean metric = true;
		String text = "";
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The units mode is stored as a string and parsed here, with "0" used when the preference
		// is missing. Any mode other than Utils.UNITS_KG_CM selects the imperial limits.
		int unitsMode = Integer.valueOf(prefs.getString(
				context.getString(R.string.preference_units_key), "0"));
		if (unitsMode == Utils.UNITS_KG_CM) {
			metric = true;
		} else {
			metric = false;
		}

		// Each type sets only the item count, and the label stays empty. For example, a weight in
		// pounds gives 1100 items showing 1..1100.
		switch (typeDialog) {
		case DIALOG_TYPE_FOOD:
			text = "";
			limit = LIMIT_FOOD_GRS;
			break;
		case DIALOG_TYPE_MEASURE:
			if (metric) {
				text = "";
				limit = LIMIT_MEASURE_CM;
			} else {
				text = "";
				limit = LIMIT_MEASURE_IN;
			}
			break;
		case DIALOG_TYPE_WEIGHT:
			if (metric) {
				text = "";
				limit = LIMIT_WEIGHT_KG;
			} else {
				text = "";
				limit = LIMIT_WEIGHT_LBS;
			}
			break;
		case DIALOG_TYPE_PERCENT:
			text = "";
			limit = LIMIT_PERCENT;
			break;
		case DIALOG_TYPE_NUMBER_PICKER:
			text = "";
			limit = LIMIT_NUMBER_PICKER;
			break;
		// An unknown type leaves the limit at 0, so the wheel has no items.
		default:
			break;
		}

		TextView introText = (TextView) findViewById(R.id.value_enter_text);
		introText.setText(text);

		wheelValue = (WheelView) findViewById(R.id.value_enter_wheel);
		wheelValue.setVisibleItems(3);
		wheelValue.setViewAdapter(new SimpleWheelAdapter(limit,
				context));
		// valueSelected is one-based: a value of 70 selects index 69, and that row shows "70".
		wheelValue.setCurrentItem(valueSelected - 1);
		wheelValue.requestLayout();

		Button okButton = (Button) findViewById(R.id.buttonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				
				// Converts back to the displayed value: index 69 is reported as 70.
				int value = wheelValue.getCurrentItem() + 1;
				listener.onValueSet(value);
			}
		});

		Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}

	public void setOnValueSetListener(OnValueSetListener l) {
		listener = l;
	}

	public interface OnValueSetListener {
		public void onValueSet(int value);
	}

}
