package com.solnolix.osts200Access.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the recorder's amplitudes as a wave of vertical lines, centred on the middle of the view.
 * The newest amplitude is at the right edge; older ones scroll off the left.
 */
public class AudioVisualWave extends View {

	private static final int LINE_WIDTH = 4;
	private static final int LINE_SPACING = 2;
	/** The largest value MediaRecorder.getMaxAmplitude reports. */
	private static final float MAX_AMPLITUDE = 32767f;

	private List<Integer> amplitudes = new ArrayList<Integer>();
	private Paint linePaint;

	public AudioVisualWave(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(LINE_WIDTH);
	}

	/** Adds one amplitude at the right edge, dropping those that no longer fit. */
	public void addAmplitude(int amplitude) {
		amplitudes.add(amplitude);
		int maxLines = getWidth() / (LINE_WIDTH + LINE_SPACING);
		while (amplitudes.size() > maxLines) {
			amplitudes.remove(0);
		}
	}

	public void clear() {
		amplitudes.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int middle = getHeight() / 2;
		float x = getWidth() - amplitudes.size() * (LINE_WIDTH + LINE_SPACING);
		for (int amplitude : amplitudes) {
			float half = Math.min(amplitude / MAX_AMPLITUDE, 1f) * middle;
			canvas.drawLine(x, middle - half, x, middle + half, linePaint);
			x += LINE_WIDTH + LINE_SPACING;
		}
	}
}
