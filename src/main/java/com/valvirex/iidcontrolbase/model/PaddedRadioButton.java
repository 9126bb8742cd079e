/*
 * A radio button whose background is its image wrapped in an InsetDrawable, inset by the stored
 * padding. Each setter rebuilds that background from the current image and padding, so the order
 * in which image and padding are set does not change the result. The constructor drops the radio's
 * default background, so nothing shows until an image is given.
 */
package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.widget.RadioButton;

public class PaddedRadioButton extends RadioButton {

    private final Context theContext;
    private Drawable theImage;
    private int imagePaddingLeft;
    private int imagePaddingTop;
    private int imagePaddingRight;
    private int imagePaddingBottom;

    public PaddedRadioButton(Context theContext) {
        super(theContext);

        this.theContext = theContext;

        // Without this the default radio background would show until an image is set.
        setBackground(null);

        theImage = new ColorDrawable(0);
        imagePaddingLeft = 0;
        imagePaddingTop = 0;
        imagePaddingRight = 0;
        imagePaddingBottom = 0;
    }

    @Override
    public void setBackgroundResource(int resource) {
        // Id 0 gives a transparent image instead of a resource lookup, so passing 0 hides the
        // image but keeps the padding.
        theImage = resource != 0 ? theContext.getDrawable(resource) : new ColorDrawable(0);

        setBackground(new InsetDrawable(theImage, imagePaddingLeft, imagePaddingTop, imagePaddingRight, imagePaddingBottom));
    }

    public void setBackgroundImage(Drawable theImage) {
        this.theImage = theImage;

        setBackground(new InsetDrawable(this.theImage, imagePaddingLeft, imagePaddingTop, imagePaddingRight, imagePaddingBottom));
    }

    public void setImagePadding(int left, int top, int right, int bottom) {
        imagePaddingLeft = left;
        imagePaddingTop = top;
        imagePaddingRight = right;
        imagePaddingBottom = bottom;

        setBackground(new InsetDrawable(theImage, imagePaddingLeft, imagePaddingTop, imagePaddingRight, imagePaddingBottom));
    }

}
