/*
 * A GridView that paints a tiled bookshelf behind its items and uses a spotlight selector. The
 * attribute constructors decode the shelf background and the left and right end bitmaps from the
 * ShelvesView styleable. init then builds a selector whose pressed state holds a
 * TransitionDrawable made of two SpotlightDrawables. dispatchDraw tiles the shelves from the first
 * child's top so they move with scrolling, and setPressed starts or resets the transition.
 */
package com.evvano.biblestoryforchildren.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.evvano.biblestoryforchildren.R;

public class BookGridView extends GridView {
	
    private Bitmap mShelfBackground;
    private Bitmap mShelfLeft;
    private Bitmap mShelfRight;

    /**
     * Size of the background tile; it is the step for both loops in dispatchDraw.
     */
    private int mShelfWidth;
    private int mShelfHeight;
    
    private int mShelfLeftWidth;
    private int mShelfRightWidth;

    /**
     * This constructor skips load, so no shelf bitmaps are set and the shelf sizes stay 0.
     */
    public BookGridView(Context context) {
        super(context);
        init(context);
    }

    public BookGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        load(context, attrs, 0);
        init(context);        
    }

    public BookGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        load(context, attrs, defStyle);
        init(context);
    }

    private void load(Context context, AttributeSet attrs, int defStyle) {
        // Each attribute falls back to resource id 0 when it is not set; a null decode result
        // leaves the matching bitmap field and its size unset.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShelvesView,
                defStyle, 0);

        Resources resources = getResources();
        int drawableId;
        Bitmap background;
        
        // Attribute indices: 0 = background, 1 = left shelf end, 2 = right shelf end
        drawableId = a.getResourceId(0, 0);
        background = BitmapFactory.decodeResource(resources, drawableId);
        if (background != null) {
           mShelfWidth = background.getWidth();
           mShelfHeight = background.getHeight();
           mShelfBackground = background;
        }
        
        Bitmap bmpLeft;
        drawableId = a.getResourceId(1, 0);            
        bmpLeft = BitmapFactory.decodeResource(resources, drawableId);
        if (bmpLeft != null) {
        	mShelfLeft = bmpLeft;
        	mShelfLeftWidth = bmpLeft.getWidth();
        }            
        
        Bitmap bmpRight;
        drawableId = a.getResourceId(2, 0);           
        bmpRight = BitmapFactory.decodeResource(resources, drawableId);
        if (bmpRight != null) { 
        	mShelfRight = bmpRight;
        	mShelfRightWidth = bmpRight.getWidth();
        }
        
        // Recycling hands the TypedArray back for reuse, so it has to come after the last read.
        a.recycle();
    }

    private void init(Context context) {
        StateListDrawable sld = new StateListDrawable();

        SpotlightDrawable spotlight = new SpotlightDrawable(context, this);
        spotlight.disableOffset();

        SpotlightDrawable spotlightBlue = new SpotlightDrawable(context, this, R.drawable.spotlight_blue);
        spotlightBlue.disableOffset();

        TransitionDrawable dt = new TransitionDrawable(spotlight, spotlightBlue);
        // StateListDrawable picks the first entry that matches, so the pressed entry comes first
        // and the empty state set, which matches anything, is added after it.
        sld.addState(new int[] { android.R.attr.state_pressed }, dt);

        SpotlightDrawable spotlight2 = new SpotlightDrawable(context, this);
        sld.addState(new int[] { }, spotlight2);
        
        spotlight2.setParent(sld);
        dt.setParent(sld);

        setSelector(sld);        
        
        // The selector is drawn under the item views rather than over them.
        setDrawSelectorOnTop(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Starting rows at the first child's top makes the shelves follow scrolling; the value is
        // 0 or negative once the grid has scrolled.
        int top = 0;
        
        if (getChildCount() > 0) {
            top = getChildAt(0).getTop();
        }
        
        final int shelfWidth = mShelfWidth;
        final int shelfHeight = mShelfHeight;

        final int width = getWidth();
        final int height = getHeight();
        
        final Bitmap background = mShelfBackground;
         

        // Example: width 720, tile 300, left end 20. At x 0 the left end and a tile at 20 are
        // drawn. At x 300 a middle tile goes at 320. At x 600, 900 reaches 720, so a tile goes at
        // 620 and the right end is drawn flush with the right edge.
        for (int x = 0; x < width; x += shelfWidth) {

        	for (int y = top; y < height; y += shelfHeight) {
        		
        	    if (x == 0 && mShelfLeft != null) {
        	    	canvas.drawBitmap(mShelfLeft, x, y, null);
        	    	canvas.drawBitmap(background, x + mShelfLeftWidth, y, null);
        	    }
        	    else if (x + shelfWidth >= (width)) {
        	    	canvas.drawBitmap(background, x + mShelfLeftWidth, y, null);
        	    	canvas.drawBitmap(mShelfRight, width - mShelfRightWidth, y, null);
                }                
        	    else {
        	    	canvas.drawBitmap(background, x + mShelfLeftWidth, y, null);
        	    }
        	}
        }

        // Children are drawn after the shelves, so the items sit on top of them.
        super.dispatchDraw(canvas);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // getCurrent returns the drawable for the present state, so the transition is only started
        // or reset while the pressed entry is active.
        final Drawable drawable = getSelector().getCurrent();
        if (drawable instanceof TransitionDrawable) {
            if (pressed) ((TransitionDrawable) drawable).startTransition(ViewConfiguration.getLongPressTimeout());
            else ((TransitionDrawable) drawable).resetTransition();            
        }
    }

}
