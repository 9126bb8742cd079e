/*
 * Draws amenity logos spaced evenly on a circle, each joined to the centre by a red spoke, and can
 * render the result into a new bitmap. getBitmap sizes a square canvas from the number of entries,
 * sets the bounds to that canvas and calls draw. draw looks up each entry's logo by its
 * subcategory in the shared map, and an entry with no logo still gets its spoke.
 */
package com.valvirex.iidcontrolbase.gui.map.datastructures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.gui.map.AmenityData;

import java.util.ArrayList;
import java.util.HashMap;

public class AmenitiesDrawable extends Drawable  {

    private final Paint textPaint;
    private final Paint circlePaint;

    private final ArrayList<AmenityData> data;
    private HashMap<String, Bitmap> amenitiesLogos;
    private final int subImgSize = 75;

    public AmenitiesDrawable(HashMap<String, Bitmap> amenitiesLogos, ArrayList<AmenityData> data) {
        this.data = data;
        this.amenitiesLogos = amenitiesLogos;
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
    }

    public Bitmap getBitmap(){
        // Adjacent points on a circle of radius r with n entries are 2r·sin(π/n) apart, and this
        // sets that gap to one logo diagonal (√2·75 ≈ 106.07). For example, 4 entries give 106.07
        // / 1.414 ≈ 75, so the bitmap is 75 + 150 = 225 pixels square.
        int radius = (int) ((Math.sqrt(2)*subImgSize)/(2 * Math.sin(Math.PI/data.size()))) ;
        Bitmap bitmap = Bitmap.createBitmap(subImgSize + radius*2, subImgSize + radius*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        draw(canvas);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {

        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        setBounds(0, 0, width, height);

        double sector = (2.0 * Math.PI) / data.size();
        circlePaint.setStrokeWidth(5);

        for (int i = 0; i <= data.size()-1; i++) {
            AmenityData m = data.get(i);
            Bitmap image = amenitiesLogos.get(m.getSubCategory());

            float screenOriginX = width/2;
            float screenOriginY = height/2;

            // Entry 0 sits straight below the centre, because sin 0 = 0, cos 0 = 1 and canvas y
            // grows downward, and each later entry steps one sector round. In a 225-pixel canvas
            // the offset is (225 - 75) / 2 = 75, matching the radius that getBitmap chose, so each
            // logo's centre lands on that circle.
            float pointPosX = screenOriginX + (float)((Math.sin(i * sector) * (width - subImgSize) / 2.0));
            float pointPosY = screenOriginY + (float)((Math.cos(i * sector) * (height - subImgSize) / 2.0));

            circlePaint.setColor(Color.rgb(255, 0, 0));
            canvas.drawLine(screenOriginX,screenOriginY,pointPosX,pointPosY,circlePaint);
            if(image != null) {
                canvas.drawBitmap(image, pointPosX-subImgSize/2,pointPosY-subImgSize/2, circlePaint);
            }
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
    }

}
