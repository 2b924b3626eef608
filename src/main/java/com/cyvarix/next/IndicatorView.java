/*
 * Draws a horizontal row of position markers, with the first as a filled square and the rest as
 * filled circles, all in grey, then repaints the marker at the highlighted index in white. init
 * must run before the view is measured or drawn, because onMeasure and onDraw use the count and
 * the paint that it sets. setDisplaySizeAndResize scales the static marker size and spacing by the
 * smaller display side. This scaling happens only on the first call across all instances.
 * setHighlighted repaints the view, while Next and Previous only move the index with wraparound.
 */
package com.cyvarix.next;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {

    private static final int INDICATOR_COL_ACTIVE = 0xFFFFFFFF;
    private static final int INDICATOR_COL_NORMAL = 0xFF555555;

    /**
     * Radius, diameter and gap are static and mutable, so the one-time scaling changes them for
     * every instance.
     */
    private static int INDICATOR_R = 7;
    private static int INDICATOR_HEIGHT = 2 * INDICATOR_R;
    private static int INDICATOR_WIDTH = 2 * INDICATOR_R;
    private static int INDICATOR_INTER = 8;

    /**
     * Static guard against scaling twice. Without it, each call would multiply the already-scaled
     * values again.
     */
    private static boolean resize_done = false;
    
    private Paint mBoxPaint;
    private int mHighlighted = 0;
    private int mIndicatorNum;
    private int viewWidth;
    private int leftOffset = 0;
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;
    
    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(Context ctx, int count){

        mIndicatorNum = count;
        setBackgroundColor(Color.TRANSPARENT);

        mBoxPaint = new Paint();
        mBoxPaint.setAntiAlias(true);
        mBoxPaint.setStyle(Paint.Style.FILL);

    }
    
    private void resize(){
        
        int min = mDisplayHeight;

        if ( mDisplayHeight > mDisplayWidth ) min = mDisplayWidth;

        // Scales against a 480 px reference using integer division. On a 480x800 display the
        // radius stays 7 and the gap stays 8. On 240x320 the radius becomes 1680/480 = 3, the
        // diameter 6 and the gap 4.
        INDICATOR_R = (INDICATOR_R * min)/480;
        INDICATOR_HEIGHT = 2 * INDICATOR_R;
        INDICATOR_WIDTH = 2 * INDICATOR_R;
        INDICATOR_INTER = (INDICATOR_INTER * min)/480; 
              
    }
    
    public void setDisplaySizeAndResize(int width, int height){
        
        mDisplayWidth = width;
        mDisplayHeight = height;

        if ( ! resize_done ){        
            resize();
            resize_done = true;
        }        
    }

    public void setHighlighted(int high){

        // Out-of-range indexes are ignored, so mHighlighted always names an existing marker.
        if (high < 0 || high >= mIndicatorNum) return;
        
        mHighlighted = high;

        invalidate();
    }

    /**
     * Moves from the last index back to 0. It does not invalidate, so the view repaints only when
     * something else triggers a redraw.
     */
    public int Next(){
        if (mHighlighted < mIndicatorNum-1)
            mHighlighted += 1;
        else
            mHighlighted = 0;
        
        return mHighlighted;
    }
    
    /**
     * Moves from index 0 to the last index, with no repaint, like Next.
     */
    public int Previous() {
        if (mHighlighted >0)
            mHighlighted -= 1;
        else
            mHighlighted = mIndicatorNum-1;
        
        return mHighlighted;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

        // The width is n diameters plus n-1 gaps, and the measure specs are ignored. For example,
        // 5 markers at radius 7 with gap 8 give 5*14 + 4*8 = 102 px.
        viewWidth = INDICATOR_WIDTH * mIndicatorNum + (mIndicatorNum-1) * INDICATOR_INTER;

        setMeasuredDimension(viewWidth, INDICATOR_HEIGHT);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){

        mBoxPaint.setColor(INDICATOR_COL_NORMAL);

        for (int i = 0 ; i < mIndicatorNum ; i++){

            // Each slot starts one diameter plus one gap after the previous slot. leftOffset is
            // never changed, so the row starts at x = 0.
            int left = leftOffset + i * (INDICATOR_WIDTH + INDICATOR_INTER);

            // The square covers the same box a circle would, from left to left+2R and from 0 to
            // 2R.
            if (i == 0)//first = square
                canvas.drawRect(left+INDICATOR_R-INDICATOR_WIDTH/2, INDICATOR_R-INDICATOR_HEIGHT/2, left+INDICATOR_R+INDICATOR_WIDTH/2, INDICATOR_R+INDICATOR_HEIGHT/2, mBoxPaint);
            else //rest = anti-alias circle
                canvas.drawCircle(left+INDICATOR_R, INDICATOR_R, INDICATOR_R, mBoxPaint);

        }

        // A second pass draws the highlighted marker again in white, using the same
        // square-or-circle rule, on top of its grey copy.
        int left = leftOffset + mHighlighted * (INDICATOR_WIDTH + INDICATOR_INTER);
        
        mBoxPaint.setColor(INDICATOR_COL_ACTIVE);

        if (mHighlighted == 0)
            canvas.drawRect(left+INDICATOR_R-INDICATOR_WIDTH/2, INDICATOR_R-INDICATOR_HEIGHT/2, left+INDICATOR_R+INDICATOR_WIDTH/2, INDICATOR_R+INDICATOR_HEIGHT/2, mBoxPaint);
        else
            canvas.drawCircle(left+INDICATOR_R, INDICATOR_R, INDICATOR_R, mBoxPaint);

    }

}
