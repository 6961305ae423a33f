/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): draws a
 * ChartModel as a line chart, written from its callers in this app.
 */
package com.obtevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtevia.android.model.ChartModel;

/**
 * The model's points joined by a line over its axis ranges, with the range ends written at the
 * axes and a note under the x axis and beside the y axis.
 */
public class LineChartView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ChartModel model;
	private int fontSize = 24;
	private int noteSize = 24;
	private String xAxisNote = "";
	private String yAxisNote = "";

	public LineChartView(Context context) {
		super(context);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setModel(ChartModel model) {
		this.model = model;
		invalidate();
	}

	public void setFontSize(int size) {
		fontSize = size;
		invalidate();
	}

	public void setAxisNoteTextSize(int size) {
		noteSize = size;
		invalidate();
	}

	public void setXAxisNote(String note) {
		xAxisNote = note;
		invalidate();
	}

	public void setYAxisNote(String note) {
		yAxisNote = note;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (model == null) return;
		float left = noteSize * 1.5f + fontSize * 3;
		float top = fontSize;
		float right = getWidth() - fontSize;
		float bottom = getHeight() - fontSize * 1.5f - noteSize * 1.5f;
		if (right <= left || bottom <= top) return;

		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(2);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		paint.setColor(Color.DKGRAY);
		paint.setTextSize(fontSize);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(String.valueOf(model.getMaxY()), left - 4, top + fontSize / 2f, paint);
		canvas.drawText(String.valueOf(model.getMinY()), left - 4, bottom, paint);
		canvas.drawText(String.valueOf(model.getMaxX()), right, bottom + fontSize, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(String.valueOf(model.getMinX()), left, bottom + fontSize, paint);

		paint.setTextSize(noteSize);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(xAxisNote, (left + right) / 2, getHeight() - noteSize / 2f, paint);
		canvas.save();
		canvas.rotate(-90, noteSize, (top + bottom) / 2);
		canvas.drawText(yAxisNote, noteSize, (top + bottom) / 2, paint);
		canvas.restore();

		float spanX = Math.max(1, model.getMaxX() - model.getMinX());
		float spanY = Math.max(1, model.getMaxY() - model.getMinY());
		paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
		paint.setStrokeWidth(4);
		float lastX = 0;
		float lastY = 0;
		for (int i = 0; i < model.getPointCount(); i++) {
			float x = left + (model.getX(i) - model.getMinX()) * (right - left) / spanX;
			float y = bottom - (model.getY(i) - model.getMinY()) * (bottom - top) / spanY;
			if (i > 0) canvas.drawLine(lastX, lastY, x, y, paint);
			canvas.drawCircle(x, y, 5, paint);
			lastX = x;
			lastY = y;
		}
	}
}
