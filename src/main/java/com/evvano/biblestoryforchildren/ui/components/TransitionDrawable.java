/*
 * Cross-fades between two drawables that share this drawable's bounds. startTransition records the
 * start time and the duration, and each draw works out the progress from the uptime clock and
 * invalidates again until the progress reaches 1. resetTransition snaps straight back to the first
 * drawable, and a set parent receives the invalidations instead of this drawable.
 */
package com.evvano.biblestoryforchildren.ui.components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Fades from one drawable to another over the time given to startTransition, and back to the first
 * at once on resetTransition.
 */
public class TransitionDrawable extends Drawable {

	private final Drawable from;
	private final Drawable to;
	private Drawable parent;
	private long startTime;
	private int duration;
	private boolean running;

	public TransitionDrawable(Drawable from, Drawable to) {
		this.from = from;
		this.to = to;
	}

	public void setParent(Drawable drawable) {
		parent = drawable;
	}

	public void startTransition(int durationMillis) {
		duration = durationMillis;
		startTime = SystemClock.uptimeMillis();
		running = true;
		invalidate();
	}

	public void resetTransition() {
		running = false;
		invalidate();
	}

	/**
	 * How far the fade has gone, from 0 (all from) to 1 (all to).
	 */
	private float getProgress() {
		if (!running) {
			return 0f;
		}
		if (duration <= 0) {
			return 1f;
		}
		// Example: 150 ms into a 300 ms fade gives 0.5, and any later time stays at 1. A zero or
		// negative duration jumps straight to the second drawable.
		return Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration);
	}

	@Override
	public void draw(Canvas canvas) {
		float progress = getProgress();
		// At progress 0.5, alpha is 127, so from gets 128 and to gets 127. A side at zero alpha is
		// not drawn at all.
		int alpha = (int) (255 * progress);
		if (alpha < 255) {
			from.setAlpha(255 - alpha);
			from.draw(canvas);
		}
		if (alpha > 0) {
			to.setAlpha(alpha);
			to.draw(canvas);
		}
		// Each frame requests the next one, and this is what animates the fade; once it ends, or
		// after a reset, no further redraw is requested.
		if (progress < 1f && running) {
			invalidate();
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		from.setBounds(bounds);
		to.setBounds(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		from.setColorFilter(colorFilter);
		to.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	private void invalidate() {
		(parent != null ? parent : this).invalidateSelf();
	}
}
