/*
 * Starts the app through the base class's helpers and reads the job list's three tab counters. The
 * first test starts online and checks that all counts are zero. It also draws the root window into
 * target/start-screen.png. The second test writes a version 1 SQLite database by hand before the
 * app starts. It then checks that a draft job and a setting survive the start, and that the job
 * can be saved with a column the old schema lacked.
 */
package com.lorvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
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
		// Each pair is a tab's label view and its count view. They are joined as "label count"
		// with two spaces between tabs, so an empty list trims to "Draft 0  Outbox 0  Sent 0".
		int[][] tabs = {{R.id.RVTextDraft, R.id.textDraftNo}, {R.id.RVTextOutbox, R.id.textOutboxNo},
				{R.id.RVTextSent, R.id.textSentNo}};
		for (int[] tab : tabs)
			shown.append(text(root, tab[0])).append(' ').append(text(root, tab[1])).append("  ");
		// Printed before the assertions, so the counts show in the output even when a check fails.
		System.out.println("Job list: " + shown.toString().trim() + (WsAndroidApplication.IsOnLine() ? "  (online)" : "  (offline)"));

		// The bitmap takes the decor view's laid-out width and height, and draw paints the whole
		// screen into it.
		View screen = root.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws when target
		// does not exist.
		try (FileOutputStream out = new FileOutputStream(new File("target/start-screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		assertEquals("Draft 0  Outbox 0  Sent 0", shown.toString().trim());
		assertTrue(WsAndroidApplication.IsOnLine());
	}

	/** The start on a database of version 1 (no attachment table, no J_SRSTATUS) keeps its rows. */
	@Test
	public void startsOnAVersionOneDatabaseWithItsJobsAndSettings() throws Exception {
		// The database is created at the app's own database path before startup, so the app opens
		// these rows instead of making a fresh file.
		File file = app.getDatabasePath("lorvavo.rdb");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Adds JT_UDESC0 to JT_UDESC4, then JT_UTYPE, JT_ULEN and JT_UMASK likewise, giving 20
		// untyped user-field columns.
		StringBuilder jobtype = new StringBuilder("JT_ID INTEGER NOT NULL, JT_DESC NVARCHAR2(50)");
		for (String column : new String[] {"UDESC", "UTYPE", "ULEN", "UMASK"})
			for (int n = 0; n < 5; n++)
				jobtype.append(", JT_").append(column).append(n);
		String[] tables = {"Author (A_ID INTEGER NOT NULL, A_SECCODE, A_SURNAME, A_FNAME, A_TITLE, A_DEPT INTEGER)",
				"dept (D_ID INTEGER NOT NULL, D_DESC NVARCHAR2(100))",
				"depttype (DT_DEPTID INTEGER NOT NULL, DT_JOBTYPE INTEGER NOT NULL, DT_TRANGRP INTEGER)",
				"job (J_LOCALSTATUS INTEGER, J_STATUS INTEGER, J_JNUMBER INTEGER, J_AUTHOR INTEGER, J_TRANS INTEGER, J_DEPT INTEGER,"
						+ " J_JOBTYPE INTEGER, J_PRIORITY INTEGER, J_LENGTH INTEGER, J_USER1, J_USER2, J_USER3, J_USER4, J_USER5,"
						+ " J_NOTES, J_SOURCE, J_CRDATE REAL, J_CLDATE REAL, J_REDATE REAL, J_TRDATE REAL, J_CODATE REAL,"
						+ " J_ATTACHMENTS INTEGER, J_STDATE REAL, J_SRTEXT TEXT)",
				"jobtype (" + jobtype + ", JT_REVIEWF INTEGER)", "setting (S_ID INTEGER NOT NULL, settingValue NVARCHAR2(300))",
				"trans (T_ID INTEGER NOT NULL, T_SURNAME, T_FNAME)", "trangrpm (TGM_GROUP INTEGER NOT NULL, TGM_TRANID INTEGER NOT NULL)"};
		// replaceFirst puts an autoincrement rowid key after the first "(". For example, "dept
		// (D_ID ..." becomes "dept (rowid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, D_ID ...".
		for (String table : tables)
			db.execSQL("CREATE TABLE " + table.replaceFirst("\\(", "(rowid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "));
		db.execSQL("INSERT INTO dept (D_ID, D_DESC) VALUES (1, 'Sample department')");
		db.execSQL("INSERT INTO jobtype (JT_ID, JT_DESC, JT_UDESC0, JT_REVIEWF) VALUES (1, 'Sample job type 1', 'Account number', 1)");
		db.execSQL("INSERT INTO depttype (DT_DEPTID, DT_JOBTYPE, DT_TRANGRP) VALUES (1, 1, 1)");
		db.execSQL("INSERT INTO setting (S_ID, settingValue) VALUES (101, '1234')");
		db.execSQL("INSERT INTO job (J_LOCALSTATUS, J_STATUS, J_JNUMBER, J_AUTHOR, J_DEPT, J_JOBTYPE, J_PRIORITY, J_LENGTH, J_USER1,"
				+ " J_NOTES, J_SOURCE, J_CRDATE) VALUES (0, 0, 0, 1234, 1, 1, 1, 5, 'ACC-1', 'kept', '9', 1700000000000)");
		// Marks the file as schema version 1, so the app sees an older database when it opens it.
		db.setVersion(1);
		db.close();

		RootViewActivity root = startApp();
		// Exactly one draft and no outbox or sent jobs: the single job row inserted above.
		assertEquals("1 0 0", text(root, R.id.textDraftNo) + " " + text(root, R.id.textOutboxNo) + " " + text(root, R.id.textSentNo));
		WsTableJob draft = WsAndroidDbAdapter.getJobDraft().get(0);
		// The user field, notes and author match the inserted row, so the start kept the row's
		// values.
		assertEquals("ACC-1 kept 1234", draft.mUsers[0] + " " + draft.mNotes + " " + draft.mAuthor);
		assertEquals("1234", WsAndroidDbAdapter.getWsTableSetting(101).mSettingValue);
		draft.mSRStatus = 2;	// a column that version 1 lacked
		// Saving must succeed now that the job carries a value for J_SRSTATUS, so the column has
		// to exist after the start.
		assertTrue(draft.Dehydrate());
	}

	private static String text(RootViewActivity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
