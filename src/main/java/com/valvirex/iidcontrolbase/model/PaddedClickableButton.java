/*
 * A radio button that paints its image itself instead of using the view background: onDraw draws
 * the stored image inside the padding rectangle and then lets the radio button draw its text on
 * top of it. The image follows the checked and pressed states through drawableStateChanged, and
 * the toggle override lets a click uncheck a checked button, which a plain RadioButton does not
 * allow. Each image setter clears the real background and swaps the radio mark for a transparent
 * drawable, so only the padded image and the text remain visible.
 */
package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RadioButton;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class PaddedClickableButton extends RadioButton {

    private Context theContext;
    private Drawable theImage;
    private int imagePaddingLeft;
    private int imagePaddingTop;
    private int imagePaddingRight;
    private int imagePaddingBottom;

    public PaddedClickableButton(Context context) {
        super(context);

        theContext = context;

        // The red background color stays until one of the image setters clears it with resource id
        // 0.
        setBackground(null);
        setBackgroundColor(GlobalFunctions.colorForRed());

        theImage = new ColorDrawable(0);
        imagePaddingLeft = 0;
        imagePaddingTop = 0;
        imagePaddingRight = 0;
        imagePaddingBottom = 0;
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Clearing the view background leaves only the image painted in onDraw.
        super.setBackgroundResource(0);
        // Resource id 0 clears the image, as it clears a View's background.
        theImage = resid == 0 ? new ColorDrawable(0) : theContext.getResources().getDrawable(resid);

        // Replaces the radio circle so it is not drawn beside the text.
        setButtonDrawable(android.R.color.transparent);
    }

    public void setBackgroundImage(Drawable theImage) {
        super.setBackgroundResource(0);
        this.theImage = theImage;

        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // setBackgroundImage can store null, so state updates are skipped then.
        if(theImage == null)  {
            return;
        }

        // The empty state is what remains when the button is neither checked nor pressed; the
        // branches below replace it in every other case.
        theImage.setState(new int[]{});

        if(isChecked()) {
            if(isPressed()) {
                theImage.setState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed});
            } else {
                theImage.setState(new int[]{android.R.attr.state_checked});
            }
        } else {
            if(isPressed()) {
                theImage.setState(new int[]{android.R.attr.state_pressed});
            }
        }

        // Forces onDraw to repaint the image in its new state.
        invalidate();
    }

    /**
     * Unlike the other padded buttons, this does not trigger a redraw; the new padding is used at
     * the next onDraw.
     */
    public void setImagePadding(int left, int top, int right, int bottom) {
        imagePaddingLeft = left;
        imagePaddingTop = top;
        imagePaddingRight = right;
        imagePaddingBottom = bottom;
    }

    @Override
    public void toggle() {
        // Flips both ways, so a second click on a checked button unchecks it.
        setChecked(!isChecked());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 100x40 button with padding 5 on every side gives bounds (5,5)-(95,35). The
        // image is drawn before super.onDraw, so the text appears on top of it.
        Rect bounds = new Rect(imagePaddingLeft, imagePaddingTop, getWidth() - imagePaddingRight, getHeight() - imagePaddingBottom);

        theImage.setBounds(bounds);
        theImage.draw(canvas);

        super.onDraw(canvas);
    }

}
