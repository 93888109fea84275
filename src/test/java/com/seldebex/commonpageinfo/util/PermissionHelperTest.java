/*
 * Drives PermissionHelper through Robolectric with a real AppCompat activity, and in one test a
 * support fragment, as its host. CountingHelper replaces the granted callback with a counter. Each
 * host forwards onRequestPermissionsResult to its helper, as an app must, so the tests can see
 * what the helper requested, which dialog or toast it showed and whether it granted. JUnit makes a
 * new instance per test, so every test gets a freshly built activity.
 */
package com.seldebex.commonpageinfo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
	private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE };
	private static final int[] DENIED = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };

	static class CountingHelper extends PermissionHelper {
		int granted;

		@Override
		public void onPermissionGranted() {
			granted++;
		}
	}

	/** A host Activity as an app writes it: results go on to the helper. */
	public static class HostActivity extends AppCompatActivity {
		final CountingHelper helper = new CountingHelper();

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// The super call lets FragmentActivity route results meant for a fragment, and the
			// fragment test depends on it.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public static class HostFragment extends Fragment {
		final CountingHelper helper = new CountingHelper();

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

	@Test
	public void fromAnActivityGrantsOrRequestsThenExplainsARefusal() {
		// With both permissions held, the helper grants at once and makes no request.
		shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
		activity.helper.requestPermission(activity, PERMISSIONS, 5);
		assertEquals(1, activity.helper.granted);

		// A single refused permission makes the helper request the whole array under the caller's
		// code 5.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		activity.helper.requestPermission(activity, PERMISSIONS, 5);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
		assertEquals(5, request.requestCode);

		// A result under a different request code is ignored, so no dialog appears.
		activity.onRequestPermissionsResult(6, PERMISSIONS, DENIED);
		assertNull(ShadowDialog.getLatestDialog());
		activity.onRequestPermissionsResult(5, PERMISSIONS, DENIED);
		// Refused results do not grant; instead the helper shows an explanation dialog whose
		// message names both permissions.
		assertEquals(1, activity.helper.granted);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("授权提示", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		assertEquals("该操作需要您授予使用摄像头/读取手机状态等权限，点击“去授权”进行权限设置",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		// The positive button opens this app's details page in system settings and finishes the
		// activity. Idling the main looper lets the work posted by the click run before the
		// checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fromAFragmentTheRequestAndItsResultGoThroughTheFragment() {
		HostFragment fragment = new HostFragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		// Requested through the fragment, the code that reaches the activity carries a fragment
		// marker in the upper 16 bits, here (1 << 16) | 7.
		fragment.helper.requestPermission(fragment, PERMISSIONS, 7);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals((1 << 16) | 7, request.requestCode);

		// Granted before the result is delivered, so the permissions are actually held when the
		// helper handles it.
		shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
		// Delivered to the activity as the system would deliver it; FragmentActivity passes the
		// low 16 bits, 7, on to the fragment.
		activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals(1, fragment.helper.granted);
		// The activity's helper also receives the encoded code, but having made no request it
		// counts nothing.
		assertEquals(0, activity.helper.granted);
	}

	@Test
	public void whereTheSystemAsksForARationaleTheDialogShowsInsteadOfARequest() {
		// When a rationale is due for a permission, the helper shows its dialog and makes no
		// request.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		activity.helper.requestPermission(activity, PERMISSIONS, 5);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aGrantedPermissionWhoseAppOpIsIgnoredCountsAsRefused() {
		// The permissions are granted, but with the camera app op set to ignored the helper treats
		// camera as refused, shows a toast and requests again under code 5.
		shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
		AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_CAMERA, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
		activity.helper.requestPermission(activity, PERMISSIONS, 5);
		assertEquals("权限已被拒绝", ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.helper.granted);
		assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
	}
}
