/*
 * Shows a dialog whose message and positive button depend on the permission extra. The button asks
 * Android for the matching runtime permission or permissions, and the result sent back to the
 * calling activity reports whether they were all granted. Cancel, back, or a missing extra finish
 * without setting a result, which reaches the caller as RESULT_CANCELED. An extra that matches
 * none of the seven names shows only the title and the cancel button.
 */
package com.dorroto.phototrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * This activity exists only to show a dialog explaining the permission named by the "permission"
 * extra, and answers its caller with the user's grant.
 */
public class PermissionDialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String permission = getIntent().getStringExtra("permission");
		if (permission == null) {
			finish();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		if (permission.equals("phonestate")) {
			builder.setMessage(getString(R.string.phonestatepermission));
			builder.setPositiveButton(getString(R.string.grantpermission), (DialogInterface dialog, int which) -> {
				// Each request uses its own code, from 93 to 99. The user's answer comes to
				// onRequestPermissionsResult.
				requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 99);
			});
		} else if (permission.equals("readsms")) {
			builder.setMessage(getString(R.string.readsmspermission));
			builder.setPositiveButton(getString(R.string.grantpermission), (DialogInterface dialog, int which) -> {
				requestPermissions(new String[]{"android.permission.READ_SMS"}, 94);
			});
		} else if (permission.equals("sendsms")) {
			builder.setMessage(getString(R.string.sendsmspermission));
			builder.setPositiveButton(getString(R.string.grantpermission), (DialogInterface dialog, int which) -> {
				requestPermissions(new String[]{"android.permission.SEND_SMS"}, 93);
			});
		} else if (permission.equals("file")) {
			builder.setMessage(getString(R.string.externalstoragepermission));
			builder.setPositiveButton(getString(R.string.grantpermission), (DialogInterface dialog, int which) -> {
				requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 98);
			});
		} else if (permission.equals("audiovideo")) {
			builder.setMessage(getString(R.string.audiovideopermission));
			builder.setPositiveButton(getString(R.string.grantpermission), (DialogInterface dialog, int which) -> {
				// Both permissions go in one request, so RESULT_OK needs the camera and the
				// microphone granted together.
				requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, 97);
			});
		} else if (permission.equals("audio")) {
			builder.setMessage(getString(R.string.audiopermission));
			builder.setPositiveButton(getString(R.string.grantpermission), (DialogInterface dialog, int which) -> {
				requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 96);
			});
		} else if (permission.equals("video")) {
			builder.setMessage(getString(R.string.videopermission));
			builder.setPositiveButton(getString(R.string.grantpermission), (DialogInterface dialog, int which) -> {
				requestPermissions(new String[]{"android.permission.CAMERA"}, 95);
			});
		}
		builder.setNegativeButton(getString(R.string.cancel), (DialogInterface dialog, int which) -> finish());
		builder.setOnCancelListener((DialogInterface dialog) -> finish());
		builder.create().show();
	}

	/**
	 * Answers the caller with RESULT_OK when every requested permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Starting from length > 0 makes an empty result, which the system returns when the
		// request is interrupted, count as denied; after that, any single denial clears the flag.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		// requestCode is not read, so the result carries only granted or not, with no sign of
		// which permission was asked.
		setResult(granted ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

}
