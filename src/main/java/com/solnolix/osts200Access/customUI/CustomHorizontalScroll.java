/*
 * Turns a horizontal scroll view into a pager that settles on whole pages and keeps a dot
 * indicator in step. Each constructor installs a touch listener that first passes events to a
 * gesture detector. A fast, long enough fling moves one page, and a double tap hides the parent
 * layout. A lifted or cancelled touch that was not a page-turning fling snaps to a page by the 0.3
 * rule in _scroll. staticPosition holds the snapped scroll offset that both paths share, and
 * setParent and then generateIndicator must run before the first touch, because both paths use the
 * indicator and page container they set.
 */
package com.solnolix.osts200Access.customUI;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solnolix.osts200Access.R;
import com.rd.PageIndicatorView;

public class CustomHorizontalScroll extends HorizontalScrollView{

    /**
     * Created after setOnTouchListener in each constructor, which works because the listener only
     * reads it once a touch event arrives.
     */
    private GestureDetector mGestureDetector;
    LinearLayout rootLayout;
    PageIndicatorView pageIndicatorView;
    /**
     * Scroll offset, in pixels, of the page last snapped or flung to; flings add or subtract
     * getWidth(), and the indicator index is this divided by the width.
     */
    public int staticPosition = getScrollX();

    //the threshold needed to consider a swipe occurred
    private static final int SWIPE_MIN_DISTANCE = 130;
    /**
     * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, before
     * onFling turns a page.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    RelativeLayout child;
    LinearLayout nextChild;

    public CustomHorizontalScroll(Context context){
        super(context);

        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // A handled fling consumes the event, so the snap below does not also run for that
                // touch.
                if (mGestureDetector.onTouchEvent(ev)){
                    return true;
                }else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() ==
                        MotionEvent.ACTION_HOVER_EXIT || ev.getAction() == MotionEvent.ACTION_CANCEL){
                    // The finger lifted or the gesture was cancelled without a page-turning fling,
                    // so settle on a page.
                    return _scroll();
                }else {
                    return false;
                }
            }
        });

        //Gesture detection
        mGestureDetector = new GestureDetector(new CustomHorizontalScroll.MyGestureDetector());
    }

    public CustomHorizontalScroll(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Same listener as in the one-argument constructor.
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (mGestureDetector.onTouchEvent(ev))
                    return true;
                else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_HOVER_EXIT
                        || ev.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    return _scroll();
                }
                else
                    return false;
            }
        });

        //Gesture detection
        mGestureDetector = new GestureDetector(new CustomHorizontalScroll.MyGestureDetector());
    }

    public CustomHorizontalScroll(Context context, AttributeSet attrs,
                                          int defStyle)
    {
        super(context, attrs, defStyle);
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (mGestureDetector.onTouchEvent(ev))
                    return true;
                else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_HOVER_EXIT
                        || ev.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    return _scroll();
                }
                else
                    return false;
            }
        });

        //Gesture detection
        mGestureDetector = new GestureDetector(new CustomHorizontalScroll.MyGestureDetector());
    }

    public void setParent(LinearLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    /**
     * Sizes every page to the full display and sets the indicator's page count; this view's first
     * child must be a RelativeLayout whose first child is the LinearLayout of pages, or the casts
     * fail.
     */
    public void generateIndicator() {
        // Size comes from the system display metrics, so each page spans the whole screen rather
        // than this view's own size.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        child= (RelativeLayout) this.getChildAt(0);
        nextChild= (LinearLayout) child.getChildAt(0);
        Log.i("CustomHorizontalScroll","nextChild = " + nextChild);

        for(int i = 0; i <nextChild.getChildCount();i++){
            Log.i("CustomHorizontalScroll","nextChild.getChildAt(i) = " + nextChild.getChildAt(i));
            (nextChild.getChildAt(i)).setLayoutParams(new LinearLayout.LayoutParams(width,height));
            Log.i("CustomHorizontalScroll","width = " + width +"height = " + height);
            nextChild.getChildAt(i).setVisibility(View.VISIBLE);
        }

        int totalPage = nextChild.getChildCount();

        // Looked up inside the layout passed to setParent, so setParent must be called first.
        pageIndicatorView=(PageIndicatorView)rootLayout.findViewById(R.id.page_indicator);
        pageIndicatorView.setCount(totalPage);
    }

    private boolean _scroll()
    {
        int scrollX = this.getScrollX();
        int featureWidth = this.getWidth();
        // Fractional page index, for example scrollX 1500 over width 1080 gives 1.389.
        float CurentPage = scrollX / (float) featureWidth;
        Log.i("CustomHorizontalScroll","CurentPage = " + CurentPage);
        // Being more than 0.3 past a page boundary moves on to the next page: 1.389 has fraction
        // 0.389, so the target is page 2, while scrollX 1300 gives 1.204 and stays on page 1.
        boolean nextPageIsLeft =  CurentPage - (int) CurentPage > 0.3 ;
        int newX = 0;
        if (nextPageIsLeft)
        {
            // The cast applies to CurentPage + 1, so 2.389 becomes 2 and newX = 2 * 1080 = 2160.
            newX = (int) (CurentPage + 1) * featureWidth;
        }
        else
        {
            newX = (int) CurentPage * featureWidth;
        }
        this.smoothScrollTo(newX, 0);
        staticPosition = newX;
        // The indicator gets the target page index: 2160 / 1080 = 2.
        pageIndicatorView.setSelected((int)(staticPosition / (float) featureWidth));
        return true;
    }

    /**
     * Turns one page per qualifying fling and hides the root layout on a double tap.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {

                int i = CustomHorizontalScroll.this.getWidth();
                float f1 = velocityX;
                // right to left swipe
                if((e1.getX()-e2.getX())>(i*0.3) && Math.abs(f1) > SWIPE_THRESHOLD_VELOCITY){
                    int width = CustomHorizontalScroll.this.getMeasuredWidth();
                    // Capped at the last page's offset: with 3 pages of 1080 px the cap is 2160,
                    // so a fling from 2160 stays there, and max(0, ...) keeps the cap at 0 when
                    // there are no pages.
                    staticPosition = Math.min(staticPosition + CustomHorizontalScroll.this.getWidth(),
                            Math.max(0, nextChild.getChildCount() - 1) * CustomHorizontalScroll.this.getWidth());
                    CustomHorizontalScroll.this.smoothScrollTo(staticPosition, 0);
                    // Integer division, because both operands are ints.
                    pageIndicatorView.setSelected((int)(staticPosition / CustomHorizontalScroll.this.getWidth()));
                    return true;
                }else if ((e2.getX()-e1.getX())>(i*0.3) && Math.abs(f1) > SWIPE_THRESHOLD_VELOCITY){
                    int width = CustomHorizontalScroll.this.getMeasuredWidth();
                    staticPosition = Math.max(staticPosition - CustomHorizontalScroll.this.getWidth(), 0);
                    CustomHorizontalScroll.this.smoothScrollTo(staticPosition, 0);
                    pageIndicatorView.setSelected((int)(staticPosition / CustomHorizontalScroll.this.getWidth()));
                    return true;
                }
                else
                {
                    return false;
                }
            } catch (Exception e) {
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Hides the layout given to setParent; INVISIBLE keeps the space it takes up in the
            // layout.
            rootLayout.setVisibility(View.INVISIBLE);
            return true;
        }

    }


}
