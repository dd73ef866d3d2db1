/*
 * Shows a modal two-wheel picker for a time pair, either hours and minutes or minutes and seconds,
 * and reports the chosen wheel indices to a listener when OK is pressed. The constructor picks
 * each wheel's item count and label from the dialog type. It fills both wheels through a private
 * adapter that labels item i with the number i, then preselects the given positions. The values
 * passed back are zero-based indices, so hours come back as 0..23 and minutes or seconds as 0..59.
 * setOnTimeSetListener has to be called before the user presses OK, because the OK handler calls
 * the listener directly.
 */
package com.ralvetia.fitapp.util.view;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.ralvetia.fitapp.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.WheelViewAdapter;

public class EnterTimeDialog extends Dialog {

	/**
	 * Wheel sizes: 24 items give hours 0..23, and 60 items give minutes or seconds 0..59.
	 */
	private static final int LIMIT_HOURS = 24;
	private static final int LIMIT_MIN_SECS = 60;

	/**
	 * Type codes for the constructor; they choose which pair of units the two wheels show.
	 */
	public static final int DIALOG_TYPE_HOUR_MIN = 0;
	public static final int DIALOG_TYPE_MIN_SECS = 1;

	private OnTimeSetListener listener;
	private WheelView wheelFirstValue;
	private WheelView wheelSecondValue;

	/**
	 * position1 and position2 are zero-based wheel indices, and they equal the preselected values
	 * because item i shows the number i.
	 */
	public EnterTimeDialog(Context context, final int typeDialog,
			int position1, int position2) {
		super(context, R.style.FittingDialogTheme);
		setContentView(R.layout.time_dialog);
		setCancelable(false);

		int limit1 = 0;
		int limit2 = 0;

		String text1 = "";
		String text2 = "";

		switch (typeDialog) {
		case DIALOG_TYPE_HOUR_MIN:
			limit1 = LIMIT_HOURS;
			limit2 = LIMIT_MIN_SECS;
			text1 = context.getString(R.string.hours);
			text2 = context.getString(R.string.minutes);
			break;
		case DIALOG_TYPE_MIN_SECS:
			limit1 = LIMIT_MIN_SECS;
			limit2 = LIMIT_MIN_SECS;
			text1 = context.getString(R.string.minutes);
			text2 = context.getString(R.string.seconds);
			break;
		// An unknown type leaves both limits at 0 and both labels empty, so both wheels have no
		// items.
		default:
			break;
		}

		TextView introText1 = (TextView) findViewById(R.id.value_enter_text);
		introText1.setText(text1);

		TextView introText2 = (TextView) findViewById(R.id.second_value_enter_text);
		introText2.setText(text2);

		wheelFirstValue = (WheelView) findViewById(R.id.value_enter_wheel);
		// Each wheel shows three rows at a time.
		wheelFirstValue.setVisibleItems(3);
		wheelFirstValue
				.setViewAdapter(new TimeWheelAdapter(limit1, context));
		wheelFirstValue.setCurrentItem(position1);
		wheelFirstValue.requestLayout();

		wheelSecondValue = (WheelView) findViewById(R.id.second_value_enter_wheel);
		wheelSecondValue.setVisibleItems(3);
		wheelSecondValue
				.setViewAdapter(new TimeWheelAdapter(limit2, context));
		wheelSecondValue.setCurrentItem(position2);
		wheelSecondValue.requestLayout();

		Button okButton = (Button) findViewById(R.id.buttonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed first, but the wheel views keep their current items, so
				// the reads below still return the selection.
				dismiss();

				int firstValue = wheelFirstValue.getCurrentItem();
				int secondValue = wheelSecondValue.getCurrentItem();
				
				// The listener receives the raw indices: with DIALOG_TYPE_HOUR_MIN, rows showing 7
				// and 30 deliver onTimeSet(7, 30).
				listener.onTimeSet(firstValue, secondValue);
			}
		});

		Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel only closes the dialog, and the listener is not called.
				cancel();
			}
		});
	}

	public void setOnTimeSetListener(OnTimeSetListener l) {
		listener = l;
	}

	public interface OnTimeSetListener {
		public void onTimeSet(int first, int second);
	}
	
	/**
	 * Wheel adapter with maxCount rows in which row i shows the number i itself, unlike
	 * SimpleWheelAdapter, which shows i + 1.
	 */
	private static class TimeWheelAdapter implements WheelViewAdapter {

		int maxCount;
		int textSize;
		int padding;
		Context context;

		public TimeWheelAdapter(int maxCount, Context context) {
			this.maxCount = maxCount;
			this.context = context;
			
			// The padding is 2 dp converted to pixels: at density 3.0, (int) (2 * 3.0) gives 6 px.
			// The text size of 16 is applied through setTextSize, which treats it as sp.
			float scale = context.getResources().getDisplayMetrics().density;
			textSize = 16;
			padding = (int) (2 * scale);
		}
		
		@Override
		public int getItemsCount() {
			return maxCount;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			TextView text;
			// A recycled convertView already has this styling, so only a newly created view is
			// configured and a reused one just gets new text.
			if (convertView == null) {
				LayoutParams params = new LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				text = new TextView(context);
				text.setLayoutParams(params);
				text.setPadding(0, padding, 0, padding);
				text.setTextSize(textSize);
				text.setTextColor(0xFF000000);
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				text.setEms(3);
			} else {
				text = (TextView) convertView;
			}

			text.setText(Integer.toString(index));

			return text;
		}

		@Override
		public View getEmptyItem(View convertView, ViewGroup parent) {
			// Blank item
			TextView text;
			if (convertView == null) {
				LayoutParams params = new LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				text = new TextView(context);
				text.setLayoutParams(params);
				text.setPadding(padding, padding, padding, padding);
				text.setTextSize(textSize);
				text.setTextColor(0xFF000000);
				text.setShadowLayer(1.5f, 0, 1.5f, 0xFFFFFFFF);
				text.setEms(3);
			} else {
				text = (TextView) convertView;
			}

			text.setText(" ");

			return text;
		}

		/**
		 * No observers are kept, because the item count is fixed at construction and there is
		 * nothing to notify.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

	}

}
