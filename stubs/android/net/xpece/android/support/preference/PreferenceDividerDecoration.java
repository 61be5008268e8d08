/*
 * Stand-in for the xpece support-preference library (net.xpece.android:support-preference is not
 * served): draws the theme's list divider under preference rows, inset by a padding. Without
 * drawBetweenItems it draws only above category rows.
 */
package net.xpece.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceDividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private boolean drawBetweenItems = true;
    private int padding;

    public PreferenceDividerDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    public PreferenceDividerDecoration drawBetweenItems(boolean drawBetweenItems) {
        this.drawBetweenItems = drawBetweenItems;
        return this;
    }

    public PreferenceDividerDecoration paddingDp(Context context, float paddingDp) {
        padding = (int) (paddingDp * context.getResources().getDisplayMetrics().density);
        return this;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null || !(parent.getAdapter() instanceof PreferenceGroupAdapter)) {
            return;
        }
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) parent.getAdapter();
        int height = Math.max(1, divider.getIntrinsicHeight());
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (drawBetweenItems || adapter.getItem(position) instanceof PreferenceCategory) {
                int top = child.getTop() - height;
                divider.setBounds(parent.getPaddingLeft() + padding, top,
                        parent.getWidth() - parent.getPaddingRight() - padding, top + height);
                divider.draw(c);
            }
        }
    }
}
