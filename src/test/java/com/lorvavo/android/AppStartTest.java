package com.lorvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.lorvavo.android.view.RootViewActivity;
import com.lorvavo.android2.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: the app as Android starts it, online with the server stand-in. It prints
 * what the job list shows and leaves a picture of the screen in target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

	@Test
	public void startsOnTheJobListWithItsThreeTabs() throws Exception {
		RootViewActivity root = startOnline();

		StringBuilder shown = new StringBuilder();
		int[][] tabs = {{R.id.RVTextDraft, R.id.textDraftNo}, {R.id.RVTextOutbox, R.id.textOutboxNo},
				{R.id.RVTextSent, R.id.textSentNo}};
		for (int[] tab : tabs)
			shown.append(text(root, tab[0])).append(' ').append(text(root, tab[1])).append("  ");
		System.out.println("Job list: " + shown.toString().trim() + (WsAndroidApplication.IsOnLine() ? "  (online)" : "  (offline)"));

		View screen = root.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/start-screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		assertEquals("Draft 0  Outbox 0  Sent 0", shown.toString().trim());
		assertTrue(WsAndroidApplication.IsOnLine());
	}

	private static String text(RootViewActivity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
