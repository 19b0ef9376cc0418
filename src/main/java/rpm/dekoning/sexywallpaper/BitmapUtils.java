/*
 * Fits a bitmap to the screen in two steps: cropBitmapWallpaper cuts the centred region with the
 * display's aspect ratio, then scaleBitmapWallpaper stretches it to the pixel size read once in
 * the constructor, so scaling after cropping does not distort.
 */
package rpm.dekoning.sexywallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class BitmapUtils {
	private final int mWidth;
	private final int mHeight;
	
	public BitmapUtils(Context context, Context appContext) {
		DisplayMetrics metrics = appContext.getResources().getDisplayMetrics(); //the screen size
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;
	}
	
	public Bitmap cropBitmapWallpaper(Bitmap bitmap) { //cuts the largest centred part with the screen's aspect ratio
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Compares the two ratios by cross-multiplying in long, which avoids int overflow; for
		// example, 300x100 on a 1080x1920 screen gives 576000 > 108000, so width becomes
		// 100*1080/1920 = 56 and the crop starts at x = (300-56)/2 = 122.
		if((long) width * mHeight > (long) height * mWidth) //too wide
			width = (int) ((long) height * mWidth / mHeight);
		else
			height = (int) ((long) width * mHeight / mWidth);
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
	}
	
	public Bitmap scaleBitmapWallpaper(Bitmap bitmap) { //scales to the screen's size
		return Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
	}
	
	public void clearBitmap(Bitmap bitmap) {
		bitmap.recycle();
	}
}
