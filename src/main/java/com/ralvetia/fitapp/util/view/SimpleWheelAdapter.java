/*
 * Supplies a wheel with maxCount rows labelled 1..maxCount. Each row is built as a centred black
 * TextView, and views the wheel hands back are reused. EnterValueDialog relies on these one-based
 * labels and converts its values to zero-based indices and back. The observer methods do nothing
 * because the count is fixed at construction.
 */
package com.ralvetia.fitapp.util.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class SimpleWheelAdapter implements WheelViewAdapter {

	int maxCount;
	int textSize;
	int padding;
	Context context;

	/**
	 * limitMeasure becomes the row count. The padding is 2 dp in pixels, for example 4 px at
	 * density 2.0.
	 */
	public SimpleWheelAdapter(int limitMeasure, Context context) {
		this.maxCount = limitMeasure;
		this.context = context;
		
		float scale = context.getResources().getDisplayMetrics().density;
		textSize = 16;
		padding = (int) (2 * scale);
	}

	public int getItemsCount() {
		return maxCount;
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView text;
		// Only a newly created view is styled; a recycled one keeps its styling and just gets new
		// text.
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
		
		// Values shown start at 1
		text.setText(Integer.toString(index + 1));
		
		return text;
	}

	/**
	 * Blank row whose text is a single space; unlike the value rows it has padding on every side
	 * and a white shadow.
	 */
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
	 * The observer methods do nothing, since the item count never changes after construction.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {}

	public void unregisterDataSetObserver(DataSetObserver observer) {}
}
