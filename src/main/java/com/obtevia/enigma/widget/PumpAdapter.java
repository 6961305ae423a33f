package com.obtevia.enigma.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * Grid cells inflated from one row layout; the size of the first cell lets the screens count the
 * grid's columns.
 */
public class PumpAdapter<T> extends ArrayAdapter<T> {
	protected LayoutInflater inflater;
	protected int layoutId;
	private int width;
	private int height;

	public PumpAdapter(Context context, int layoutId, T[] datas) {
		super(context, layoutId, datas);
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
	}

	/** Measures a cell at its own size. */
	protected void setLayoutSize(View view) {
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		width = view.getMeasuredWidth();
		height = view.getMeasuredHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
