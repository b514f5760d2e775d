package com.lorvavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

/**
 * Stand-in for the barcode scanner app (ZXing's SCAN intent), which is not here: it installs
 * itself in the host's package manager as that app would, and gives the answer that app returns
 * after reading a code.
 */
public final class ScannerApp {
	public static final String SCAN = "com.google.zxing.client.android.SCAN";

	public static void install(Context context) {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), scanner);
	}

	/** The scanner's answer once it has read the code. */
	public static Intent scanned(String code) {
		return new Intent().putExtra("SCAN_RESULT", code);
	}
}
