/*
 * Draws a loading gauge over a black backdrop. A theme-coloured pie slice sweeps clockwise from
 * the top by the current percentage. A black disc on top turns it into a ring, with the percentage
 * in the centre and two description lines below. updateDownloadProgress turns the application's
 * day and packet counters into a percentage, and setPercentage posts the change to the UI thread.
 * The view consumes every touch, so views underneath cannot be touched while it shows.
 */
package com.solnolix.osts200Access;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LoadingView extends View {

    public static final String TAG = "LoadingView";

    private Context context;

    private int viewWidthHalf;
    private int viewHeightHalf;


    private float percentage;
    private String percentageText;
    private Paint circlePaint;

    private int circleColor;
    private String description1;
    private String description2;

    View that = this;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        circlePaint = new Paint();

        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.LoadingView, 0, 0);

        try {

            // Attributes are read by index. If unset, the colour defaults to 0 and the
            // descriptions to null.
            circleColor = attributes.getInteger(0, 0);
            description1 = attributes.getString(1);
            description2 = attributes.getString(2);

            percentage = 0;

        } finally {

            // A TypedArray must be recycled after use; finally does this even if a read throws.
            attributes.recycle();
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

    }






    @Override
    protected void onDraw(Canvas canvas) {

        // Sizes come from the measured size on every draw, so the gauge scales with the view.
        viewWidthHalf = this.getMeasuredWidth()/2;
        viewHeightHalf = this.getMeasuredHeight()/2;

        // Example: width 800 gives half 400, radius 160 and text size 40.
        int radius = (int)(viewWidthHalf * 0.4);
        int textSize = (int)(viewWidthHalf * 0.1);

        RectF gaugeInfoRect = new RectF(viewWidthHalf - radius, viewHeightHalf - radius, viewWidthHalf + radius, viewHeightHalf + radius);


        circlePaint.setColor(Color.BLACK);

        // Fills the whole view black before drawing the gauge.
        canvas.drawRect(0, 0, viewWidthHalf*2, viewHeightHalf*2, circlePaint);


        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);

        // For theme values other than 0–2 the paint stays black from the backdrop, so the slice is
        // invisible against it.
        int themeType = AppApplication.getInstance().getThemeColor();

        // Theme 0: pink, 1: green, 2: purple
        if(themeType == 0) {
            circlePaint.setARGB(255, 243, 136, 142);
        }
        else if(themeType == 1) {
            circlePaint.setARGB(255, 90, 215, 177);
        }
        else if(themeType == 2) {
            circlePaint.setARGB(255, 175, 158, 225);
        }

        // The sweep is percentage × 3.6 degrees, so 25% gives 90°, starting at -90 (the top).
        // useCenter true draws a filled pie slice.
        canvas.drawArc(gaugeInfoRect, -90, (float)(percentage / 100f * 360), true, circlePaint);


        circlePaint.setColor(Color.BLACK);
        // A disc at 90% of the radius leaves a ring one tenth of the radius thick: with radius
        // 160, the disc is 144 and the ring 16 pixels.
        canvas.drawCircle(viewWidthHalf, viewHeightHalf, (int)(radius*0.90), circlePaint);


        circlePaint.setColor(Color.WHITE);
        circlePaint.setTextAlign(Paint.Align.CENTER);
        circlePaint.setTextSize(textSize);
        // Shows one decimal place, for example 37.5%. String.format uses the default locale, so
        // the decimal mark may be a comma.
        percentageText = String.format("%.1f", percentage) + "%";
        // The baseline is shifted down half the text size so the text sits near the centre.
        canvas.drawText(percentageText, viewWidthHalf, viewHeightHalf + textSize/2, circlePaint);


        // Draw Text
        circlePaint.setTextSize((int)(textSize*0.75));
        // The descriptions sit 70 pixels below the ring, the second one a full text size lower.
        canvas.drawText(description1, viewWidthHalf, viewHeightHalf + radius + 70, circlePaint);
        canvas.drawText(description2, viewWidthHalf, viewHeightHalf + radius + 70 + textSize, circlePaint);
    }










    /**
     * Casts the context to Activity, so the view must be created with an Activity context. Both
     * the assignment and the redraw run on the UI thread.
     */
    public void setPercentage(final float percent) {

        ((Activity)context).runOnUiThread(new Runnable() {

            public void run() {


                percentage = percent;

                invalidate();
                requestLayout();

            }
        });
    }



    /**
     * Unlike setPercentage, this runs on the calling thread, so it belongs on the UI thread.
     */
    public void setDescription(String desc1, String desc2) {
        this.description1 = desc1;
        this.description2 = desc2;

        invalidate();
        requestLayout();
    }




    /**
     * Counts five days, each worth 20%, and measures partial progress within a day against 125
     * packets. Example: 2 days loaded and 50 packets give 40 + 20 × 0.4 = 48%. The result is
     * capped at 100.
     */
    public void updateDownloadProgress() {

        double dayStep = AppApplication.totalDayLoaded;
        int packetCount = AppApplication.packetCount;
        double totalDaysToDownload = 5;
        double dayProgress = 100/totalDaysToDownload;

        double p = (dayStep/totalDaysToDownload) * 100 + dayProgress * ((double)packetCount/125);

        if(p >= 100) {
            p = 100;
        }

        setPercentage((float)p);
    }


}
