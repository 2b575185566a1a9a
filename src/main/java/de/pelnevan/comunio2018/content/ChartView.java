/*
 * Draws a clickable chart that switches between two modes on each tap: a line chart of `values`
 * with vertical value labels, and a bar chart of `points` around a zero baseline. Both modes share
 * `bounds`, the two paint sets and `animationProgress`. `onDraw` raises `animationProgress` by 2
 * per frame up to 20 and calls `invalidate()` every time, so the view redraws continuously. The
 * vertical scale grows from flat to full size over the first ten frames after creation or after a
 * tap.
 */
package de.pelnevan.comunio2018.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ChartView extends View implements View.OnClickListener {

	private final Paint textPaint;
	private final Paint[] barPaints;
	
	/**
	 * Groups thousands with the default locale's separator and shows no decimals, so 1500000
	 * prints as 1,500,000 in an English locale.
	 */
	private static final DecimalFormat formatter = new DecimalFormat(",##0");
	
	enum DisplayMode { showValue, showPoints };
	private DisplayMode displayMode;
	
	private RectF bounds;
	/**
	 * Runs from 0 to 20, and the vertical scale is multiplied by sqrt(progress / 20); a tap resets
	 * it to 0.
	 */
	private float animationProgress = 0;
	
	private int totalValue = 1500000;
	private String dateLabel = "01.02.";
	
	private ArrayList<Integer> values = null;
	private ArrayList<String> labels = null;
	private ArrayList<Integer> points = null;
	private ArrayList<Integer> xAxisValues = null;
	
	/**
	 * The lists are stored by reference, so later changes the caller makes to them appear on the
	 * next frame.
	 */
	public ChartView(Context context, 
			ArrayList<Integer> values,
			ArrayList<String> labels,
			ArrayList<Integer> points,
			ArrayList<Integer> xAxisValues,
			int totalValue,
			String dateLabel) {
		super(context);
		// handle clicks on this view
		setOnClickListener(this);
		// make view clickable
		setClickable(true);
		
		// Minimum height in pixels; the bottom 50 pixels are kept for labels below the chart area.
		setMinimumHeight(200);
		
		this.values = values;
		this.labels = labels;
		this.points = points;
		this.xAxisValues = xAxisValues;
		this.totalValue = totalValue;
		this.dateLabel = dateLabel;
		
		displayMode = DisplayMode.showValue;
		
		// Configure bar paints
		barPaints = new Paint[2];
		// Index 0 is used for values at or above `totalValue` and for non-negative points; index 1
		// is used for values below it and for negative points.
		barPaints[0] = new Paint();
		barPaints[0].setAntiAlias(true);
		barPaints[0].setStyle(Paint.Style.FILL);
		barPaints[0].setColor(0xff46893c);
		barPaints[1] = new Paint();
		barPaints[1].setAntiAlias(true);
		barPaints[1].setStyle(Paint.Style.FILL);
		barPaints[1].setColor(0xffdd6262);

		// Stays null until the first `onDraw`, because the view has no width or height yet while
		// it is being constructed.
		bounds = null;
		
		// Configure text paint
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		// Stroke style with width 0 draws a one-pixel hairline, so this paint also draws the frame
		// outline in `drawFrame`.
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(0.0f);
		textPaint.setTextSize(22.0f);
	}
	
	private int colorIndexFor(int totalValue, int value) {
		if (value >= totalValue) {
			return 0;
		} else {
			return 1;
		}
	}
	
	private void drawFrame(Canvas canvas, final RectF bounds) {
		canvas.drawRect(bounds, textPaint);
	}
	
	private void drawValueChart(Canvas canvas, final RectF bounds) {
		// Starts from a large sentinel so that the first value replaces it when the loop finds the
		// minimum.
		int minValue = 90000000;
		int maxValue = 0;
		
		for(int i = 0; i < values.size(); i++) {
			if (values.get(i) < minValue) {
				minValue = values.get(i);
			}
			if (values.get(i) > maxValue) {
				maxValue = values.get(i);
			}
		}
		// When the spread is below 100000, the floor is set a million below the maximum, which
		// avoids dividing by zero. For example, values all equal to 2,000,000 give a floor of
		// 1,000,000, and the line sits at the top of the chart.
		if (maxValue - 100000 < minValue) {
			minValue = maxValue - 1000000;
		}
		
		float pointsPerValue = (float)(bounds.bottom - bounds.top)/(float)(maxValue - minValue);
		float dataStep = bounds.right - bounds.left;
		// The width is split into at least 5 slots, so few values don't stretch out; 500 px with 3
		// values gives a step of 100 and a first x of left+50.
		dataStep /= Math.max(5.0f, values.size());
		
		float currentX = bounds.left + dataStep/2.0f;
		float bottom = bounds.bottom;
		
		float currentPPV = pointsPerValue;
		if(animationProgress > 0.0) {
			// The y formula used below is bottom minus (value minus min) times this scale. At
			// progress 2 the factor is about 0.32, and at 20 it is 1, so points rise from the
			// bottom edge.
			currentPPV = (float)(currentPPV * Math.pow(animationProgress / 20.0f, 0.5));
		} else {
			currentPPV = 0.0f;
		}
		
		// Paint data points
		for (int i = 0; i < values.size(); i++) {
			int colorIndex = colorIndexFor(totalValue, values.get(i));
			canvas.drawCircle(
					currentX + i*dataStep, 
					bottom - values.get(i)*currentPPV + minValue*currentPPV,
					5.0f,
					barPaints[colorIndex]);
		}
		// Paint lines
		for (int i = 0; i < values.size()-1; i++) {
			// Each segment takes the colour of its left-hand value.
			int colorIndex = colorIndexFor(totalValue, values.get(i));
			canvas.drawLine(
					currentX + i*dataStep, 
					bottom - values.get(i)*currentPPV + minValue*currentPPV,
					currentX + (i+1)*dataStep, 
					bottom - values.get(i+1)*currentPPV + minValue*currentPPV,
					barPaints[colorIndex]);
		}
		// Paint values above circles
		for(int i=0; i < values.size(); i++) {
			// About 12 px per character. The path starts this far below the point, but never below
			// bottom-4, and runs up to the top edge, so each label reads upward, rotated alongside
			// its point.
			int hoff = 12 * formatter.format(values.get(i)).length();
			Path path = new Path();
			float pathx = currentX + i*dataStep;
			float pathy = Math.min(bounds.bottom - 4.0f, bottom - values.get(i)*currentPPV + minValue*currentPPV + hoff);
			path.moveTo(pathx, pathy);
			pathy = bounds.top;
			path.lineTo(pathx, pathy);
			canvas.drawTextOnPath(formatter.format(values.get(i)), path, 0.0f, 25.0f, textPaint);
		}
		// Paint day labels below
		for (int i = 0; i < labels.size(); i++) {
			// About 2 px per character shifts the label left to centre it roughly under its point,
			// 22 px below the chart inside the bottom margin.
			int hoff = 2 * (("" + labels.get(i)).length());
			canvas.drawText("" + labels.get(i),
					currentX + i*dataStep - hoff,
					bottom + 22.0f,
					textPaint);
		}
		
		// The total line goes 48 px below the chart, and only when `totalValue` is positive.
		if (totalValue > 0) {
			canvas.drawText(dateLabel + ": " + formatter.format(totalValue), bounds.left + 2.0f, bottom + 48.0f, textPaint);
		}
	}
	
	private void drawPointsChart(Canvas canvas, final RectF bounds) {
		int minPoint = 100;
		int maxPoint = 0;
		
		for(int i = 0; i < points.size(); i++) {
			if (points.get(i) < minPoint) {
				minPoint = points.get(i);
			}
			if (points.get(i) > maxPoint) {
				maxPoint = points.get(i);
			}
		}
		
		// The first 3 adds headroom above the tallest bar. The next line keeps the range at least
		// 4, and the one after it forces the floor to 0 or below so the baseline is always inside.
		// Points from 2 to 8 give max 11 and min 0.
		maxPoint += 3;
		minPoint = (maxPoint - 4 < minPoint) ? maxPoint - 4 : minPoint;
		minPoint = (minPoint > 0) ? 0 : minPoint;
		
		float dataStep = bounds.right - bounds.left;
		// At least 10 slots, so short lists keep narrow bar spacing.
		dataStep /= (float)Math.max(10, points.size());
		float pointsPerValue = (float)(bounds.bottom - bounds.top)/(float)(maxPoint - minPoint);
		
		float currentX = bounds.left + dataStep/2.0f;
		float bottom = bounds.bottom;
		
		float currentPPV = pointsPerValue;
		if(animationProgress > 0.0) {
			currentPPV = (float)(currentPPV * Math.sqrt(animationProgress / 20.0f));
		} else {
			currentPPV = 0;
		}
		
		// This is the y of zero. It uses the unanimated scale, so the baseline stays fixed while
		// bars grow. With min at most 0 it is at or above `bottom`.
		float rectTop = bottom + minPoint*pointsPerValue;
		
		canvas.drawLine(bounds.left, rectTop, bounds.right, rectTop,  textPaint);
		
		for (int i = 0; i < points.size(); i++) {
			int colorIndex = 0;
			// A negative bar runs from the baseline down to its end, so the top edge passed to
			// `drawRect` stays above the bottom edge.
			if (points.get(i) < 0) {
				colorIndex = 1;
				canvas.drawRect(currentX + i*dataStep - 4.0f,
						rectTop, 
						currentX + i*dataStep + 4.0f,
						bottom - points.get(i)*currentPPV + minPoint*currentPPV,
						barPaints[colorIndex]);
			} else {
				canvas.drawRect(currentX + i*dataStep - 4.0f,
						bottom - points.get(i)*currentPPV + minPoint*currentPPV, 
						currentX + i*dataStep + 4.0f,
						rectTop,
						barPaints[colorIndex]);
			}
		}

		for(int i=0; i < points.size(); i++) {
			// About 5 px per character to centre the number. Negative values are labelled 10 px
			// above the baseline, and others 8 px above the top of their bar.
			int hoff = 5 * ("" + String.valueOf(points.get(i))).length();
			if (points.get(i) < 0) {
				canvas.drawText("" + String.valueOf(points.get(i)),
						currentX + i*dataStep - hoff,
						rectTop - 10.0f,
						textPaint);
			} else {
				canvas.drawText("" + String.valueOf(points.get(i)),
						currentX + i*dataStep - hoff,
						bottom - points.get(i)*currentPPV + minPoint*currentPPV - 8.0f,
						textPaint);
			}
		}
		
		// Paint day labels below
		if (xAxisValues.size() > 20) {
			for (int i = 0; i < xAxisValues.size(); i+=2) {
				int hoff = 4 * (("" + String.valueOf(xAxisValues.get(i))).length());
				canvas.drawText("" + String.valueOf(xAxisValues.get(i)),
						currentX + i*dataStep - hoff,
						bottom + 22.0f,
						textPaint);
			}
		} else {
			for (int i = 0; i < xAxisValues.size(); i++) {
				int hoff = 4 * (("" + String.valueOf(xAxisValues.get(i))).length());
				canvas.drawText("" + String.valueOf(xAxisValues.get(i)),
						currentX + i*dataStep - hoff,
						bottom + 22.0f,
						textPaint);
			}
		}
	}

	/**
	 * Resetting the progress makes the newly selected chart grow in from flat on the next frames.
	 */
	public void onClick(View v) {
		animationProgress = 0f;
		displayMode = (displayMode == DisplayMode.showValue) ? DisplayMode.showPoints : DisplayMode.showValue;
	}
	
	@Override
		protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffe2f1e0);
		if (bounds == null) {
			// The chart area is inset 5 px at the left and top, with 10 px free on the right and
			// 50 px at the bottom for labels. It is computed once, from the size at the first
			// draw.
			bounds = new RectF(5.0f, 5.0f, (float)(this.getWidth()-10), (float)(this.getHeight() - 50));
		}
		if (displayMode == DisplayMode.showValue) {
			drawFrame(canvas, bounds);
			drawValueChart(canvas, bounds);
		} else {
			drawFrame(canvas, bounds);
			drawPointsChart(canvas, bounds);
		}
		// Two per frame reaches the cap of 20 after ten frames.
		animationProgress += 2.0f;
		if (animationProgress > 20.0f) {
			animationProgress = 20.0f;
		}
		// Schedules another draw, so animation frames follow each other; it keeps doing so even
		// after progress is capped.
		invalidate();
	}
}
