package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the simple-crop-image library's CropImage activity (not served). It crops without
 * asking: the centre of the image at IMAGE_PATH at the ASPECT_X:ASPECT_Y ratio, scaled down to fit
 * OUTPUT_X x OUTPUT_Y when SCALE is set, written back to IMAGE_PATH as JPEG. The result is RESULT_OK
 * with IMAGE_PATH, or RESULT_CANCELED when the image can't be read or written.
 */
public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";
	public static final String OUTPUT_X = "outputX";
	public static final String OUTPUT_Y = "outputY";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String path = in.getStringExtra(IMAGE_PATH);
		Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
		if (image == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int w = image.getWidth(), h = image.getHeight();
		int ax = in.getIntExtra(ASPECT_X, 0), ay = in.getIntExtra(ASPECT_Y, 0);
		if (ax > 0 && ay > 0) {
			if ((long) w * ay > (long) h * ax) {
				w = h * ax / ay;
			} else {
				h = w * ay / ax;
			}
		}
		Bitmap out = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
		int ox = in.getIntExtra(OUTPUT_X, 0), oy = in.getIntExtra(OUTPUT_Y, 0);
		if (in.getBooleanExtra(SCALE, false) && ox > 0 && oy > 0) {
			float f = Math.min((float) ox / w, (float) oy / h);
			out = Bitmap.createScaledBitmap(out, Math.max(1, Math.round(w * f)), Math.max(1, Math.round(h * f)), true);
		}
		try {
			FileOutputStream os = new FileOutputStream(path);
			try {
				out.compress(Bitmap.CompressFormat.JPEG, 90, os);
			} finally {
				os.close();
			}
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		} catch (IOException e) {
			Log.e("CropImage", "cannot write " + path, e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
