/*
 * Draws a selector highlight: a mutated spotlight drawable stretched to these bounds and shifted
 * down by the host view's top padding, unless disableOffset was called. Alpha and colour filter
 * changes go to the spotlight, then invalidate the parent if one was set, otherwise this drawable.
 */
package com.evvano.biblestoryforchildren.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.evvano.biblestoryforchildren.R;

/**
 * A selector light: the spotlight image stretched over the selected cell. Unless the offset is
 * disabled, it is moved down by the view's top padding.
 */
public class SpotlightDrawable extends Drawable {

	private final Drawable spotlight;
	private final View view;
	private boolean offset = true;
	private Drawable parent;

	public SpotlightDrawable(Context context, View view) {
		this(context, view, R.drawable.spotlight);
	}

	public SpotlightDrawable(Context context, View view, int drawableId) {
		this.view = view;
		// mutate() gives this instance its own drawable state, so its alpha and filter changes do
		// not reach other users of the same resource.
		spotlight = context.getResources().getDrawable(drawableId).mutate();
	}

	public void disableOffset() {
		offset = false;
	}

	public void setParent(Drawable drawable) {
		parent = drawable;
	}

	@Override
	public void draw(Canvas canvas) {
		// Example: top padding 8 with bounds 0,0,100,50 draws the spotlight at 0,8,100,58. Both
		// edges move, so its height is kept.
		int dy = offset ? view.getPaddingTop() : 0;
		spotlight.setBounds(getBounds().left, getBounds().top + dy, getBounds().right, getBounds().bottom + dy);
		spotlight.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		spotlight.setAlpha(alpha);
		invalidate();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		spotlight.setColorFilter(colorFilter);
		invalidate();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	private void invalidate() {
		(parent != null ? parent : this).invalidateSelf();
	}
}
