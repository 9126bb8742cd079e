/*
 * Turns and places a gauge needle image along an arc. calculateAbsoluteRect lets the parent record
 * the rect, measures the start and end needle directions, and turns the progress value into a
 * sweep angle. It then rotates the start origin about the pivot with rotateVector, and sizes,
 * moves and turns the inherited arrow view so its anchor sits on the rotated point.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.GPoint;
import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeArcArrowData;

public class GaugeArcArrowView extends GaugeArrowView {
	
	private GaugeArcArrowData arcArrowData;
	
	public GaugeArcArrowView(Context context, GaugeView gaugeView, GaugeArcArrowData arcArrowData) {
		super(context, gaugeView, arcArrowData);
		this.arcArrowData = arcArrowData;
	}

	@Override
	public void calculateAbsoluteRect(GSize canvasSize, GRect rect) {
		
		super.calculateAbsoluteRect(canvasSize, rect);
		
		double angleMin, angleMax;
		
		// Rescaling the design vector to rect pixels keeps the angle true when the rect's aspect
		// differs from the canvas.
		float arrowBasicPosX = (arcArrowData.getStartEnding().x - arcArrowData.getStartOrigin().x) / canvasSize.width * rect.width;
		float arrowBasicPosY = (arcArrowData.getStartEnding().y - arcArrowData.getStartOrigin().y) / canvasSize.height * rect.height;
		// -atan2(-y, x) equals atan2(y, x), the clockwise angle from +x with y pointing down:
		// vector (0, 10) gives 90 degrees.
		angleMin = -Math.atan2(arrowBasicPosX * 0.f - arrowBasicPosY  * 1.f, arrowBasicPosX * 1.f + arrowBasicPosY * 0.f);
		angleMin = radianToDegrees(angleMin);
		
		arrowBasicPosX = (arcArrowData.getEndEnding().x - arcArrowData.getEndOrigin().x) / canvasSize.width * rect.width;
		arrowBasicPosY = (arcArrowData.getEndEnding().y - arcArrowData.getEndOrigin().y) / canvasSize.height * rect.height;
		angleMax = -Math.atan2(arrowBasicPosX * 0.f - arrowBasicPosY  * 1.f, arrowBasicPosX * 1.f + arrowBasicPosY * 0.f);
		angleMax = radianToDegrees(angleMax);
		
		
		double addAngle = angleMax - angleMin;
		
		// Inverted sweeps take the other way round: 90 becomes -270, and -90 becomes 270.
		if (arcArrowData.getDirection() != null && arcArrowData.getDirection().equals("inverted")) {
			
			if (addAngle > 0.) {
				addAngle = -(360. - addAngle);
			} else {
				addAngle += 360.;
			}
		}
		
		// number acts as a percentage of the sweep: 50 of 270 degrees turns the origin by 135.
		double angleRad = number * addAngle / 100. * Math.PI/180.;
		
		// Points go to 0..1 fractions of the design canvas; rotateVector scales them to rect
		// pixels and back, changing the points it is given.
		GPoint arcOrigin = arcArrowData.getStartOrigin().getCopy();
		GPoint arcPivot = arcArrowData.getPivot().getCopy();
		
		arcOrigin.x = arcOrigin.x / canvasSize.width;
		arcOrigin.y = arcOrigin.y / canvasSize.height;
		
		arcPivot.x = arcPivot.x / canvasSize.width;
		arcPivot.y = arcPivot.y / canvasSize.height;
		
		GPoint movedConerPoint = rotateVector(arcOrigin, arcPivot, angleRad, new GSize(rect.width, rect.height));
		
		double angle = angleMin + number * addAngle / 100.;
		
		if (angle > 360.) {
			angle -= 360.;
		}
		
		float arrowSize = (float) Math.sqrt(
				(double) ((arcArrowData.getStartEnding().x - arcArrowData.getStartOrigin().x) / canvasSize.width * rect.width)
				*
				((arcArrowData.getStartEnding().x - arcArrowData.getStartOrigin().x) / canvasSize.width * rect.width)
				+
				(double) ((arcArrowData.getStartEnding().y - arcArrowData.getStartOrigin().y) / canvasSize.height * rect.height)
				*
				((arcArrowData.getStartEnding().y - arcArrowData.getStartOrigin().y) / canvasSize.height * rect.height)
				);
		
		// The vector spans anchor to tip, which is (1 - anchor.x) of the image width, so anchor.x
		// 0.25 and length 60 give width 80; anchor.x must stay below 1.
		arrowSize = arrowSize * (1.f / (1.f - arcArrowData.getAnchor().x));
		
		arrowRect.width = arcArrowData.getArcRatio().width * arrowSize;
		arrowRect.height = arrowSize * arcArrowData.getArcRatio().height;
		
		arrowRect.x = rect.width * movedConerPoint.x - arrowRect.width * arcArrowData.getAnchor().x;
		arrowRect.y = rect.height * movedConerPoint.y - arrowRect.height * arcArrowData.getAnchor().y;
		
		arrow.setPivotX(arrowRect.width * arcArrowData.getAnchor().x);
		arrow.setPivotY(arrowRect.height * arcArrowData.getAnchor().y);
		arrow.setRotation((float) angle);
		
	}
    
    /**
     * Rotating in pixel space keeps the circle round on a non-square rect; with y down a positive
     * angle turns clockwise. original is changed and returned.
     */
    private GPoint rotateVector(GPoint original, GPoint pivot, double radAngle, GSize canvasSize) {
    	
    	double s = Math.sin(radAngle);
        double c = Math.cos(radAngle);
      
        original.x *= canvasSize.width;
        original.y *= canvasSize.height;
        pivot.x *= canvasSize.width;
        pivot.y *= canvasSize.height;
        
        // translate point back to origin:
        original.x -= pivot.x;
        original.y -= pivot.y;

        // rotate point
        double xnew = original.x * c - original.y * s;
        double ynew = original.x * s + original.y * c;

        // translate point back:
        original.x = (float) xnew + pivot.x;
        original.y = (float) ynew + pivot.y;
            
        original.x /= canvasSize.width;
        original.y /= canvasSize.height;
            
        return original;
    }
    
    /**
     * Adds 360 to negative angles, so -pi/2 gives 270.
     */
    private double radianToDegrees(double angle) {
		
		if(angle >= 0.) {
			return (angle * 180/Math.PI);
		} else {
			return (180/Math.PI * (Math.PI + angle) + 180);
		}
	}
}
