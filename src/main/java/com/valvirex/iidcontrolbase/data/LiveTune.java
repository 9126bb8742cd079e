/*
 * Models one tune with a name, Base64-encoded full and thumbnail image strings, a shown flag and
 * an index. The images are decoded lazily into Android drawables: the thumbnail is always cached
 * once decoded, while caching the full image is the caller's choice.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dd.plist.Base64;

public class LiveTune {
	private String tuneName;
	private String imageData;
	private String thumbImageData;
	private Drawable image;
	private Drawable thumbImage;
	
	// whether or not the tune has been displayed
	private boolean shown;
	private int index;
	
	public String getTuneName() {
		return tuneName;
	}
	public void setTuneName(String tuneName) {
		this.tuneName = tuneName;
	}
	public String getImageData() {
		return imageData;
	}
	public void setImageData(String imageData) {
		this.imageData = imageData;
	}
	public void setThumbImageData(String thumbImageData) {
		this.thumbImageData = thumbImageData;
	}
	
	// drops the cached image; other holders of the Drawable keep their reference
	public void freeImage() {
		image = null;
	}
	
	// decodes the image at half size; cacheImage keeps the decoded drawable for later calls
	public Drawable getImage(Context context, boolean cacheImage) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 2 halves each dimension, so 800x600 decodes to 400x300, and RGB_565
		// stores 2 bytes per pixel.
		opts.inSampleSize = 2;
		opts.inDither = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// A cached image is returned without decoding. Without a cache, every call decodes again.
		// On failure the error is logged and the method falls through to return image, which is
		// null at that point.
		if (image == null) {
			try {
				byte[] data = Base64.decode(imageData);
				BitmapDrawable dr = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(data,0, data.length, opts));
				dr.setCallback(null);
				if (cacheImage)
					image = dr;
				return dr;
			}
			catch (Exception e) {
				Log.d("----->", "CATCH FAILED");
				e.printStackTrace();
			}
		}
		return image;
	}
	
	public Drawable getThumbImage(Context context) {
		// Decoded at full size with default options and cached on success. Decode errors are
		// swallowed, so the result stays null and the next call retries.
		if (thumbImage == null) {
			try {
				byte[] data = Base64.decode(thumbImageData);
				Bitmap map = BitmapFactory.decodeByteArray(data,0, data.length);
				if (map != null)
					thumbImage = new BitmapDrawable(context.getResources(), map);
			}
			catch (Exception e) {}
		}
		return thumbImage;
	}
	
	public void setImage(Drawable d) {
		image = d;
	}
	
	public void setThumbImage(Drawable d) {
		thumbImage = d;
	}

	public boolean isShown() {
		return shown;
	}
	public void setShown(boolean shown) {
		this.shown = shown;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
}
