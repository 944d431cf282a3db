package com.rscja.ht.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling line chart of the signal (RSSI): the x axis is a time window (xMin..xMax, split
 * into xAxisCount ticks) that moves on by one tick per tick interval while running; each tick
 * takes the last signal set. The label above the plot shows the last signal; a signal below yMin
 * (e.g. -200) means no signal.
 */
public class ChartView extends LinearLayout {

	private long xMax;
	private long xMin;
	private int xAxisCount = 60;
	private double yMax = -20;
	private double yMin = -100;
	private long tickMillis = 1000;
	private int signal = -200;
	private boolean running;
	private final List<Integer> samples = new ArrayList<Integer>();
	private final TextView label;
	private final PlotView plot;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			xMin += tickMillis;
			xMax += tickMillis;
			addSample(signal);
			postDelayed(this, tickMillis);
		}
	};

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		label = new TextView(context);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		plot = new PlotView(context);
		addView(plot, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setxMax(long xMax) {
		this.xMax = xMax;
	}

	public void setxMin(long xMin) {
		this.xMin = xMin;
	}

	public void setxAxisCount(int xAxisCount) {
		this.xAxisCount = xAxisCount;
	}

	public void setyMax(double yMax) {
		this.yMax = yMax;
	}

	public void setyMin(double yMin) {
		this.yMin = yMin;
	}

	/** Starts an empty chart over the window set before; one tick = window / xAxisCount. */
	public void initChart() {
		samples.clear();
		tickMillis = Math.max(1, (xMax - xMin) / Math.max(1, xAxisCount));
		showSignal();
		plot.invalidate();
	}

	public void setSignal(int rssi) {
		signal = rssi;
		showSignal();
	}

	public void pauseChart() {
		running = false;
		removeCallbacks(tick);
	}

	public void resumeChart() {
		if (!running) {
			running = true;
			postDelayed(tick, tickMillis);
		}
	}

	private void showSignal() {
		label.setText(signal < yMin ? "-- dBm" : signal + " dBm");
	}

	private void addSample(int value) {
		samples.add(value);
		while (samples.size() > xAxisCount) {
			samples.remove(0);
		}
		plot.invalidate();
	}

	private class PlotView extends View {
		private final Paint grid = new Paint();
		private final Paint line = new Paint();

		PlotView(Context context) {
			super(context);
			grid.setColor(Color.LTGRAY);
			line.setColor(Color.BLUE);
			line.setStrokeWidth(3);
			line.setAntiAlias(true);
		}

		private float yOf(int value, int height) {
			double v = Math.max(yMin, Math.min(yMax, value));
			return (float) ((yMax - v) / (yMax - yMin) * height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int w = getWidth();
			int h = getHeight();
			for (double y = yMin; y <= yMax; y += 20) {
				float py = yOf((int) y, h);
				canvas.drawLine(0, py, w, py, grid);
			}
			float step = xAxisCount > 1 ? (float) w / (xAxisCount - 1) : w;
			// Newest sample at the right edge.
			int offset = xAxisCount - samples.size();
			for (int i = 1; i < samples.size(); i++) {
				canvas.drawLine((offset + i - 1) * step, yOf(samples.get(i - 1), h),
						(offset + i) * step, yOf(samples.get(i), h), line);
			}
		}
	}
}
