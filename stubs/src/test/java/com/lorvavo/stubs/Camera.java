package com.lorvavo.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the camera app, which is not here: it answers an ACTION_IMAGE_CAPTURE request as
 * that app does, writing its photo where the request's EXTRA_OUTPUT points.
 */
public final class Camera {
	public static void takePhoto(Context context, Intent request, byte[] photo) throws IOException {
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
			out.write(photo);
		}
	}
}
