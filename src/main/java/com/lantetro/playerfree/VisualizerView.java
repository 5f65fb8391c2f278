package com.lantetro.playerfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the last waveform the Visualizer captured. The bytes are 8-bit unsigned samples, 128 being
 * silence, drawn as joined lines across the view with silence on the middle line.
 */
public class VisualizerView extends View {

	private byte[] mBytes;
	private float[] mPoints;
	private Paint mPaint = new Paint();

	public VisualizerView(Context context) {
		super(context);
		mPaint.setStrokeWidth(2f);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(0, 150, 255));
	}

	/** Keeps the waveform and redraws the view with it. */
	public void updateVisualizer(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBytes == null || mBytes.length < 2) {
			return;
		}
		if (mPoints == null || mPoints.length < mBytes.length * 4) {
			mPoints = new float[mBytes.length * 4];
		}
		float width = getWidth();
		float half = getHeight() / 2f;
		// One line from each sample to the next: x spreads the samples over the width, y puts
		// sample 0 at the top, 128 on the middle line and 255 near the bottom.
		for (int i = 0; i < mBytes.length - 1; i++) {
			mPoints[i * 4] = width * i / (mBytes.length - 1);
			mPoints[i * 4 + 1] = half + ((mBytes[i] & 0xFF) - 128) * half / 128;
			mPoints[i * 4 + 2] = width * (i + 1) / (mBytes.length - 1);
			mPoints[i * 4 + 3] = half + ((mBytes[i + 1] & 0xFF) - 128) * half / 128;
		}
		canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mPaint);
	}
}
