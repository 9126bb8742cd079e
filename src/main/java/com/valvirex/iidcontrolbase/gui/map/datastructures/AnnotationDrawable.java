/*
 * Draws a round count badge, a white disc under an orange disc with the number in white text, and
 * can render it into a new square bitmap whose size comes from that number.
 */
package com.valvirex.iidcontrolbase.gui.map.datastructures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class AnnotationDrawable extends Drawable {

    private final Paint textPaint;
    private final Paint circlePaint;
    private final int size;
    private final int nbr;

    public AnnotationDrawable(int nbr, int size) {
        this.nbr = nbr;
        this.size = size;
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(size);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
    }

    public Bitmap getBitmap(){
        // The side length grows slowly with nbr. For nbr 0, d = 2000 - 400 = 1600, so the side is
        // 160 - 100 = 60 pixels; for nbr 100, d = 2100 - 441 = 1659, so the side is 65 pixels. The
        // height argument repeats the same formula, which keeps width and height equal.
        double d = -0.0001*Math.pow((nbr+2000),2) + (nbr+2000);
        Bitmap bitmap = Bitmap.createBitmap((int)(d/10)-100,
                (int)((-0.0001*Math.pow((nbr+2000),2) + (nbr+2000.0))/10)-100, Bitmap.Config.ARGB_8888);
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

        String text = "" + nbr;

        //draw circle white
        circlePaint.setColor(Color.WHITE);
        // Using width/2 as the radius relies on the canvas being square, as getBitmap makes it.
        canvas.drawCircle(width/2, height/2, width/2, circlePaint);

        //draw circle color
        circlePaint.setColor(Color.rgb(255, 128, 0));
        // A radius of (width - 10)/2 leaves a 5-pixel white ring showing round the orange disc.
        canvas.drawCircle(width/2, height/2, (width - 10)/2, circlePaint);

        //draw text
        canvas.drawText(text, width/2, (height+size-6)/2, textPaint);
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
