/*
 * Runs one native request chosen by the "type" extra and then finishes. A share opens the system
 * chooser and finishes at once, while camera and album start another app for a result and finish
 * in onActivityResult. A picture that comes back is scaled to the "width" and "height" extras and
 * written as a PNG under getFilesDir(), using the "fileName" extra as its name.
 */
package com.selvevik.bitmangoext;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Started by bitmangoext to share text, take a photo or pick one from the album; a picture is saved
 * as a PNG of width x height under the app's files folder.
 */
public class NativeProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String type = intent.getStringExtra("type");

		if ("share".equals(type)) {
			// The chooser reuses the caller's MIME type from intent.getType(), and the "title"
			// extra serves as both the subject and the chooser title.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType(intent.getType());
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra("title"));
			sendIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("text"));
			startActivity(Intent.createChooser(sendIntent, intent.getStringExtra("title")));
			finish();
		}
		else if ("camera".equals(type)) {
			// No output file is requested, so the camera app returns its picture as a small bitmap
			// in the "data" extra, which onActivityResult reads.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), bitmangoext.OPEN_CAMERA_APP);
		}
		else if ("album".equals(type)) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), bitmangoext.OPEN_GALLERY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancel or null data skips saving, but finish() below still runs, so the proxy does not
		// stay on screen.
		if (resultCode == RESULT_OK && data != null) {
			try {
				Bitmap picture;
				// Any request code other than the camera one is handled as a gallery pick, and its
				// Uri is read through the content resolver.
				if (requestCode == bitmangoext.OPEN_CAMERA_APP) {
					picture = (Bitmap) data.getExtras().get("data");
				}
				else {
					InputStream in = getContentResolver().openInputStream(data.getData());
					picture = BitmapFactory.decodeStream(in);
					in.close();
				}
				savePicture(picture);
			}
			catch (IOException e) {
				Log.e("NativeProxyActivity", "Failed to save picture: " + e.getMessage());
			}
		}
		finish();
	}

	private void savePicture(Bitmap picture) throws IOException {
		Intent intent = getIntent();
		// Scaling does not keep the aspect ratio. For example, a 200x100 photo with width 40 and
		// height 30 becomes exactly 40x30.
		Bitmap scaled = Bitmap.createScaledBitmap(picture, intent.getIntExtra("width", 0), intent.getIntExtra("height", 0), true);
		// FileOutputStream creates the file, or overwrites it if it exists, in the app's private
		// files folder.
		FileOutputStream out = new FileOutputStream(new File(getFilesDir(), intent.getStringExtra("fileName")));
		try {
			scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally {
			// Closing in finally releases the file even when compress throws.
			out.close();
		}
	}
}
