/*
 * Paints the background of one segment in a horizontal segmented control: a rounded left end, a
 * plain middle or a rounded right end, chosen by the SegmentedRadioButtonType given at
 * construction. Each instance holds one fill colour and one border colour, so a caller wanting
 * colours per state builds one drawable per state. Each branch strokes the outline first and then
 * overpaints inner lines with the fill, so the order of the calls inside a branch matters.
 */
package com.valvirex.iidcontrolbase.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class SegmentedBackgroundDrawable extends Drawable {
    Paint backgroundPaint, strokePaint;
    RectF drawRect;

    /**
     * Border width in pixels from GlobalFunctions.getDIP(context, 2); shapes are inset by half of
     * it because a stroke is centred on its path, which keeps the border inside the bounds.
     */
    float thickness;
    SegmentedRadioButtonType type;

    public SegmentedBackgroundDrawable(Context context, int strokeColor, int backgroundColor, SegmentedRadioButtonType type){
        thickness = GlobalFunctions.getDIP(context, 2);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(thickness);
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        strokePaint.setStyle(Paint.Style.STROKE);

        drawRect = new RectF();

        this.type = type;
    }

    @Override
    public void setAlpha(int alpha){

    }

    @Override
    public void setColorFilter(ColorFilter cf){

    }

    @Override
    public int getOpacity(){
        // Translucent because the shapes leave the rounded-off corners of the bounds unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas){
        // Left segment traced for bounds 0,0,200,60 and thickness 4: the circle centre is (30,30)
        // with radius 28, the outline rectangle runs from 30,2 to 198,58, and the fill runs from
        // 27,4 to 198,56. Starting the fill 3 px left of the circle centre hides the rectangle's
        // left edge at x 28 to 32 and the circle stroke inside the rectangle, leaving one D-shaped
        // outline.
        if(type == SegmentedRadioButtonType.LEFT){
            canvas.drawCircle(getBounds().left + getBounds().height() / 2.0f,
                    getBounds().top + getBounds().height() / 2.0f,
                    getBounds().height() / 2.0f - thickness / 2, backgroundPaint);

            canvas.drawCircle(getBounds().left + getBounds().height() / 2.0f,
                    getBounds().top + getBounds().height() / 2.0f,
                    getBounds().height() / 2.0f - thickness / 2,
                    strokePaint);

            drawRect.set(getBounds().left + getBounds().height() / 2.0f,
                    getBounds().top + thickness / 2,
                    getBounds().right - thickness / 2,
                    getBounds().bottom - thickness / 2);

            canvas.drawRect(drawRect, strokePaint);

            drawRect.set(getBounds().left + getBounds().height() / 2.0f - thickness / 2 - 1,
                    getBounds().top + thickness,
                    getBounds().right - (thickness / 2),
                    getBounds().bottom - thickness);

            canvas.drawRect(drawRect,backgroundPaint);
        }

        if(type == SegmentedRadioButtonType.CENTER){
            // Middle segment: the fill is inset by thickness/2 at the sides but by thickness at
            // top and bottom, so the top and bottom borders keep full width while each side border
            // shows only its outer half.
            drawRect.set(getBounds().left + thickness / 2,
                    getBounds().top + thickness / 2,
                    getBounds().right - thickness / 2,
                    getBounds().bottom - thickness / 2);

            canvas.drawRect(drawRect, strokePaint);
            drawRect.set(getBounds().left + thickness / 2,
                    getBounds().top + thickness,
                    getBounds().right - thickness / 2,
                    getBounds().bottom - thickness);

            canvas.drawRect(drawRect, backgroundPaint);
        }

        // Mirror of the left case: the circle sits at the right end, the outline rectangle stops
        // at the circle centre, and the fill reaches thickness/2 + 1 px past that centre to hide
        // the rectangle's right edge.
        if(type == SegmentedRadioButtonType.RIGHT){
            canvas.drawCircle(getBounds().left + getBounds().width() - getBounds().height() / 2.0f,
                    getBounds().top + getBounds().height() / 2.0f,
                    getBounds().height() / 2.0f - thickness / 2, backgroundPaint);

            canvas.drawCircle(getBounds().left + getBounds().width() - getBounds().height() / 2.0f,
                    getBounds().top + getBounds().height() / 2.0f,
                    getBounds().height() / 2.0f - thickness / 2,
                    strokePaint);

            drawRect.set(getBounds().left + thickness / 2,
                    getBounds().top + thickness / 2,
                    getBounds().right - getBounds().height() / 2.0f,
                    getBounds().bottom - thickness / 2);

            canvas.drawRect(drawRect, strokePaint);

            drawRect.set(getBounds().left + thickness / 2,
                    getBounds().top + thickness,
                    getBounds().right - getBounds().height() / 2.0f + thickness / 2 + 1,
                    getBounds().bottom - thickness);

            canvas.drawRect(drawRect, backgroundPaint);
        }
    }
}
