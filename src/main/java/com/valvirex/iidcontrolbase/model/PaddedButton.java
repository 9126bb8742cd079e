/*
 * A button whose background is its image inset by four padding values, and which keeps a list of
 * views it reports as ones whose focus should be ignored. Each of the three setters rebuilds the
 * background as a new InsetDrawable from the current image and padding, so the padding applies
 * whether it is set before or after the image. The ButtonStyle is only stored and returned.
 */
package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.valvirex.iidcontrolbase.framework.ButtonStyle;

import java.util.ArrayList;

public class PaddedButton extends AppCompatButton implements IgnoreFocus {

    private final Context theContext;
    private Drawable theImage;
    private int imagePaddingLeft;
    private int imagePaddingTop;
    private int imagePaddingRight;
    private int imagePaddingBottom;

    private ButtonStyle style;

    private final boolean ignoreFocus = false;
    private final ArrayList<View> viewsToIgnore;

    public PaddedButton(Context theContext) {
        super(theContext);

        this.theContext = theContext;

        // A transparent placeholder, so setImagePadding has an image to wrap even before one is
        // set.
        theImage = new ColorDrawable(0);
        imagePaddingLeft = 0;
        imagePaddingTop = 0;
        imagePaddingRight = 0;
        imagePaddingBottom = 0;

        viewsToIgnore = new ArrayList<>();
    }

    @Override
    public void setBackgroundResource(int resource) {
        // The id must resolve to a drawable; unlike the radio variant, this setter does not map 0
        // to a transparent image.
        theImage = theContext.getDrawable(resource);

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

    public ButtonStyle getButtonStyle() {
        return style;
    }

    public void setButtonStyle(ButtonStyle style) {
        this.style = style;
    }

    @Override
    public void addViewToIgnore(View view) {
        // Duplicates are stored again, which does not change any answer from shouldIgnoreFocus.
        viewsToIgnore.add(view);
    }

    @Override
    public boolean shouldIgnoreFocus(View view) {
        // List.contains compares with equals, which for views is identity unless a subclass
        // overrides it.
        return viewsToIgnore.contains(view);
    }

}
