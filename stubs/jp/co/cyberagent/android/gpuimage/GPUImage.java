// Stand-in for GPUImage, a GPU renderer that needs OpenGL ES, which the Robolectric host lacks. Not
// rebuilt: it applies the plain filter, giving a new bitmap with the image's pixels.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
	private Bitmap image;

	public GPUImage(Context context) {
	}

	public void setImage(Bitmap bitmap) {
		image = bitmap;
	}

	public void setFilter(GPUImageFilter filter) {
	}

	public Bitmap getBitmapWithFilterApplied() {
		return image.copy(image.getConfig(), true);
	}
}
