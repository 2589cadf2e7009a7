package ralveno.videojoiner;

import android.graphics.Bitmap;

/** A picked clip's thumbnail, as the grid shows it. */
public class Thumbnail {

	private Bitmap bitmap;

	public Thumbnail(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
