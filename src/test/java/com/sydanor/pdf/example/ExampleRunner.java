/*
 * Runs ExampleActivity through Robolectric on a 360 x 640 dp screen with native graphics, then
 * paints its window into a bitmap and writes that bitmap as a PNG. AsyncTask work runs inline, so
 * the renders started by a draw finish without a background executor. The storage request is
 * answered only after its permissions are granted in the shadow application, so the helper finds
 * them held.
 */
package com.sydanor.pdf.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts ExampleActivity as a phone would (see the README), grants its storage request
 * as a user would, and saves what the screen shows as target/example.png.
 * -Dpdf=FILE names the PDF; -Dturnpage=true shows the page-turn reader instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ExampleRunner {
	@Test
	public void run() throws Exception {
		// Inline executor: each page render's doInBackground runs during execute itself.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Boolean.getBoolean reads the system property turnpage and is true only when it equals
		// "true", ignoring case.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra("pdf", System.getProperty("pdf", ""))
				.putExtra("turnpage", Boolean.getBoolean("turnpage"));
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
		// Reads back exactly what the activity requested, so the grant matches the request.
		String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		shadowOf(activity.getApplication()).grantPermissions(permissions);
		// Passing REQUEST_STORAGE makes the helper treat this result as its own request and call
		// showDocument.
		activity.onRequestPermissionsResult(ExampleActivity.REQUEST_STORAGE, permissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = null;
		for (int pass = 0; pass < 2; pass++) { // the first pass starts the page renders
			// Idling runs work posted to the main looper, so layout is done before the first draw
			// and render results land before the second.
			shadowOf(Looper.getMainLooper()).idle();
			bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
		}
		// The path is relative to the working directory, and the target directory must already
		// exist or the stream fails to open.
		File png = new File("target/example.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Example screen: " + png);
	}
}
