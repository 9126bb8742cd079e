/*
 * Draws a possibly multi-line text centered in whatever canvas it is drawn on. Each line is
 * measured, and the font shrinks when a line is wider than the canvas. The lines are then spaced
 * evenly over at least four fifths of the canvas height and centered vertically.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class TextDrawable extends Drawable {
  
  private final String text;
  private final Paint paint;
  private int size;

  public TextDrawable(Context context, String text, int pixelSize, int color) {

    this.text = text;
    // The requested size is converted through GlobalFunctions.getDIP before it becomes the paint's
    // text size.
    this.size= GlobalFunctions.getDIP(context, pixelSize);
    
    this.paint = new Paint();
    this.paint.setColor(color);
    this.paint.setAntiAlias(true);
    this.paint.setTextSize(this.size);
    this.paint.setStyle(Style.FILL);
    // Center alignment makes drawText treat its x coordinate as the middle of each line.
    this.paint.setTextAlign(Align.CENTER);
   
  }

  @Override
  public void draw(Canvas canvas) {
	  int maxWidth= canvas.getWidth();
	  int maxHeight= canvas.getHeight();
	  Rect bounds= new Rect();
	      // The bounds are reset to the full canvas on every draw, so whatever bounds a caller set
	      // beforehand are replaced.
	      setBounds(0, 0, maxWidth, maxHeight);
	      String[] subStrings= this.text.split("\n");
	      int height=100000;
	      for(String s:subStrings)
	      {
	    	  // The size field keeps any shrink, so later lines and later draws start from the
	    	  // reduced size. For example, on a 200-pixel-wide canvas a 400-pixel line at size 40
	    	  // becomes 40 × 180 / 400 = 18.
	    	  paint.getTextBounds(s, 0, s.length(), bounds);
	          if(bounds.width()>canvas.getWidth())
	    	  {
	    		  // shrink the font so the line fits in 90% of the width
	    		  this.size=(int) (this.size*((canvas.getWidth()*0.9)/bounds.width()));
	    		  paint.setTextSize(this.size);
	    		  paint.getTextBounds(s, 0, s.length(), bounds);
	    	  }
	          height= height>bounds.height()? bounds.height() : height;
	      }
	      
	      int maxTotal= maxHeight*4/5;
	      // After the loop, bounds holds the last line's measurements, and its height serves as
	      // the line height for the layout below.
	      int totalHeight= Math.max(subStrings.length*bounds.height(), maxTotal);
	      int interval= Math.max(bounds.height(), totalHeight / subStrings.length);
	      // Puts the first baseline so the block is centered. For a canvas 100 high, 2 lines and
	      // line height 10: total is 80, interval is 40, and startY is 80 + 10 − 40 − 15 = 35, so
	      // the baselines fall at 35 and 75.
	      float startY= totalHeight+ (maxHeight - totalHeight) / 2F - (subStrings.length-1) * interval - (interval-bounds.height())/2;
	      // draw the text
	      for(String s:subStrings)
	      {
	    	  canvas.drawText(s, maxWidth / 2, startY, paint);
	    	  startY+=interval;
	      }
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    // Reported as translucent, because only the glyph pixels are painted and the rest of the
    // bounds stay see-through.
    return PixelFormat.TRANSLUCENT;
  }
}
