/*
 * Computes how much to shrink an image when decoding it for a view. A static initializer reads the
 * GL maximum texture size once. computeSampleSize picks an integer subsampling factor for the
 * scale type and then raises it until the result fits that limit. computeScale gives a float
 * factor for scaling after decoding, and resolveTargetSize supplies the target dimensions both
 * need.
 */
package app.image;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public abstract class SampleSizeCalculator {
	
	private static ImageSize maxTextureSize;
	
	static {
		final int[] maxTextureSizeArray = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSizeArray, 0);
		int maxTextureWidth = maxTextureSizeArray[0];
		// GL reports one limit for both axes, so width and height start out equal.
		int maxTextureHeight = maxTextureSizeArray[0];
		// Never assume a maximum texture size below 2048 pixels
		final int minMaxTextureSize = 2048;
		maxTextureWidth = Math.max(maxTextureWidth, minMaxTextureSize);
		maxTextureHeight = Math.max(maxTextureHeight, minMaxTextureSize);
		maxTextureSize = new ImageSize(maxTextureWidth, maxTextureHeight);
	}

	public static int computeSampleSize(ImageSize imageSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOfTwoScale) {
		final int width = imageSize.getWidth();
		final int height = imageSize.getHeight();
		final int targetWidth = targetSize.getWidth();
		final int targetHeight = targetSize.getHeight();

		int scale = 1;
		switch (viewScaleType) {
			case FIT_INSIDE:
				if (powerOfTwoScale) {
					final int halfWidth = width / 2;
					final int halfHeight = height / 2;
					// FIT_INSIDE keeps doubling while either half-dimension exceeds the target.
					// For 4000x3000 into 500x500, the halves are 2000x1500 and the scale goes 2,
					// then 4, stopping at 4 because 500 and 375 no longer exceed 500.
					while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) { // ||
						scale *= 2;
					}
				} else {
					scale = Math.max(width / targetWidth, height / targetHeight); // max
				}
				break;
			case CROP:
				if (powerOfTwoScale) {
					final int halfWidth = width / 2;
					final int halfHeight = height / 2;
					// CROP stops once either half-dimension reaches the target, so the same
					// 4000x3000 into 500x500 also ends at 4, while the linear branch below gives
					// min(8, 6) = 6.
					while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) { // &&
						scale *= 2;
					}
				} else {
					scale = Math.min(width / targetWidth, height / targetHeight); // min
				}
				break;
		}

		// The linear quotients are 0 when the image is smaller than the target, e.g. 300/500.
		if (scale < 1) {
			scale = 1;
		}
		scale = fitToMaxTexture(width, height, scale, powerOfTwoScale);

		return scale;
	}

	public static float computeScale(ImageSize imageSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOfTwoScale) {
		final int width = imageSize.getWidth();
		final int height = imageSize.getHeight();
		final int targetWidth = targetSize.getWidth();
		final int targetHeight = targetSize.getHeight();

		final float widthScale = (float) width / targetWidth;
		final float heightScale = (float) height / targetHeight;

		final int destWidth;
		final int destHeight;
		// Chooses the axis that matches the target exactly. For 1000x750 into 500x500 with
		// FIT_INSIDE, widthScale is 2 and heightScale 1.5, so the destination is 500x375 and the
		// result is 0.5.
		if ((viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) || (viewScaleType == ViewScaleType.CROP && widthScale < heightScale)) {
			destWidth = targetWidth;
			destHeight = (int) (height / widthScale);
		} else {
			destWidth = (int) (width / heightScale);
			destHeight = targetHeight;
		}

		float scale = 1;
		
		// Without power-of-two scaling only shrinking is returned; with it, any size change on
		// both axes is returned, enlargement included.
		if ((!powerOfTwoScale && destWidth < width && destHeight < height)
			|| (powerOfTwoScale && destWidth != width && destHeight != height))
		{
			scale = (float) destWidth / width;
		}

		return scale;
	}

	public static int getMaxSampleSize(ImageSize imageSize) {
		// 5000x3000 against a 2048 limit gives ceil(2.44) = 3 and ceil(1.46) = 2, so 3.
		int maxSampleWidth = (int) Math.ceil((float) imageSize.getWidth() / maxTextureSize.getWidth());
		int maxSampleHeight = (int) Math.ceil((float) imageSize.getHeight() / maxTextureSize.getHeight());
		return Math.max(maxSampleWidth, maxSampleHeight);
	}

	// Raises the sample size until the decoded image fits into the maximum texture size
	private static int fitToMaxTexture(int imageWidth, int imageHeight, int scale, boolean powerOfTwoScale) {
		int targetScale = scale;
		final int maxWidth = maxTextureSize.getWidth();
		final int maxHeight = maxTextureSize.getHeight();

		// Doubling keeps a power-of-two input a power of two: a 9000-pixel width against 2048 goes
		// 1, 2, 4, 8, while the linear loop stops at 5 (1800 pixels).
		if (powerOfTwoScale) {
			while ((imageWidth / targetScale) > maxWidth || (imageHeight / targetScale) > maxHeight) {
				targetScale *= 2;
			}
		} else {
			while ((imageWidth / targetScale) > maxWidth || (imageHeight / targetScale) > maxHeight) {
				targetScale++;
			}
		}

		return targetScale;
	}

	public static ImageSize resolveTargetSize(ImageAware imageAware, ImageSize maxImageSize) {
		int width = imageAware.getWidth();
		// Each axis separately falls back to maxImageSize when the view reports zero or less.
		if (width <= 0) width = maxImageSize.getWidth();

		int height = imageAware.getHeight();
		if (height <= 0) height = maxImageSize.getHeight();

		return new ImageSize(width, height);
    }
}
