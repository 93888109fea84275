/*
 * Routes startup through PermissionHelper. onCreate asks for storage access, the helper's
 * onPermissionGranted shows the document, and onRequestPermissionsResult must pass results on, or
 * a request that needed the user would never reach showDocument. showDocument then builds either
 * an SPTurnPageView around a new SPView or an SPView over an SPDocument opened from the "pdf"
 * extra.
 */
package com.sydanor.pdf.example;

import android.Manifest;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.seldebex.commonpageinfo.util.PermissionHelper;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.turnpage.SPTurnPageView;
import com.sydanor.pdf.viewer.SPView;

/**
 * The example host app: asks for READ_EXTERNAL_STORAGE, then shows the PDF named by the extra
 * "pdf" in an SPView or, with the extra "turnpage", the page-turn reader, which reads
 * /sdcard/AndroidBook.pdf.
 */
public class ExampleActivity extends AppCompatActivity {
	/**
	 * Package-visible so that ExampleRunner can answer the request under the same code.
	 */
	static final int REQUEST_STORAGE = 1;
	private final PermissionHelper permissionHelper = new PermissionHelper() {
		@Override
		public void onPermissionGranted() {
			showDocument();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionHelper.requestPermission(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void showDocument() {
		if (getIntent().getBooleanExtra("turnpage", false)) {
			setContentView(new SPTurnPageView(this, new SPView(this)));
		} else {
			SPView view = new SPView(this);
			SPDocument document = new SPDocument();
			// A file that fails to open leaves a document with 0 pages, so the view stays empty.
			document.open(getIntent().getStringExtra("pdf"));
			view.setDocument(document);
			setContentView(view);
		}
	}
}
