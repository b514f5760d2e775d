/*
 * Drives the app's job list, search, settings, auto-lock, About dialog and DateSlider day view
 * through their real screens, checking what each shows and what it writes to the settings table.
 * Jobs are put straight into the database by job, settings are read back by id with setting and
 * written with setSetting. Screens are reached as a user would: openSettings and openSearch pause
 * the root, tap its button or overflow item and build the started activity, and leaveSettings
 * hands the settings result back to the root and resumes it. A toast count taken before each
 * search lets searchFor wait for the answer of work done off the main thread.
 */
package com.lorvavo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavo.android.DateSlider.TimeObject;
import com.lorvavo.android.DateSlider.timeview.DayTimeLayoutView;
import com.lorvavo.android.audioview.WsNewRecordView;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.jobview.WsJobProfile;
import com.lorvavo.android.setting.WsSetting;
import com.lorvavo.android.view.RootViewActivity;
import com.lorvavo.android.view.SearchJobList;
import com.lorvavo.android.webservice.WsServerCertificateManager;
import com.lorvavo.android2.R;
import com.lorvavo.stubs.ScannerApp;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

/**
 * From the app's start: the job list and its edit mode, search, settings, language,
 * auto-lock, About, and the DateSlider day view. The screen is tall, so the lists show all rows.
 */
@Config(qualifiers = "h1000dp")
public class ListSearchSettingsTest extends AppTestBase {

	@Test
	public void jobListTabsEditModeSendDeleteAndOpen() throws Exception {
		RootViewActivity root = startOnline();
		// Three drafts, one job moved to status 1 (Outbox) and one to status 2 (Sent), which the
		// tab counts show as 3 1 1.
		for (String notes : new String[] {"gamma", "beta", "alpha"})
			job(notes, 0);
		job("queued", 1);
		job("done", 2);
		click(root, R.id.btDraft);
		assertEquals("3 1 1", counts(root));
		// The same ListView shows whichever tab was chosen last, so one reference serves all three
		// tabs.
		ListView list = root.findViewById(R.id.JobListView);
		assertEquals("alpha", rowText(list, 0));
		click(root, R.id.btOutbox);
		assertEquals("queued", rowText(list, 0));
		click(root, R.id.btSent);
		assertEquals("done", rowText(list, 0));
		click(root, R.id.btDraft);

		// long press: edit mode with the pressed row checked; a touch checks another
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		idle();
		// The edit-mode header shows the tab's name and the number of checked rows for Delete and
		// Send; only the long-pressed row is checked so far.
		assertEquals("Draft 1 1", text(root, R.id.lbTitle) + " " + text(root, R.id.DeleteNo) + " " + text(root, R.id.SendNo));
		// touch sends a raw down and up to the row, which toggles it in edit mode: checking row 1
		// gives 2 2, and touching row 0 again unchecks it, leaving only row 1 checked.
		touch(list.getChildAt(1));
		assertEquals("2 2", text(root, R.id.DeleteNo) + " " + text(root, R.id.SendNo));
		touch(list.getChildAt(0));
		assertEquals("1 1", text(root, R.id.DeleteNo) + " " + text(root, R.id.SendNo));
		// Setting 70 is the Confirm end job switch, as settingsRowsReadAndWriteTheirSettings
		// shows; with it on, Send asks the question that confirm answers.
		setSetting(70, "1");
		click(root, R.id.llSend);
		confirm("Send selected jobs.");
		// Sending ends edit mode, so its header view is gone; the checked row moved to Outbox (2 2
		// 1) and the unchecked alpha still heads Draft.
		assertNull(root.findViewById(R.id.lbTitle));
		assertEquals("2 2 1", counts(root));
		assertEquals("alpha", rowText(list, 0));

		// A long press on row 1 checks only that row; Delete then takes Draft from 2 to 1 and
		// leaves Outbox and Sent as they were.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		idle();
		click(root, R.id.llDelete);
		confirm("Delete selected jobs.");
		assertEquals("1 2 1", counts(root));
		assertEquals("alpha", rowText(list, 0));

		// Back from edit mode with a row checked changes nothing: the header goes and the counts
		// stay 1 2 1.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		idle();
		click(root, R.id.btBackParent);
		assertNull(root.findViewById(R.id.lbTitle));
		assertEquals("1 2 1", counts(root));

		// Outside edit mode a tap opens the draft in the recorder; with setting 95, the Profiling
		// row's value, at 1 the same tap opens the job profile instead.
		list.performItemClick(list.getChildAt(0), 0, 0);
		startedActivity(root, WsNewRecordView.class);
		setSetting(95, "1");
		list.performItemClick(list.getChildAt(0), 0, 0);
		startedActivity(root, WsJobProfile.class);
	}

	@Test
	public void searchFindsLocalAndServerJobsShowsSrTextAndOpensResults() throws Exception {
		RootViewActivity root = startOnline();
		job("knee left", 0);
		job("other", 0);
		// This Outbox job's notes are x, but its first user field holds Knee Clinic, so the search
		// looks at user fields too and ignores case; other matches nowhere, leaving four of five
		// local jobs plus the server's knee follow-up.
		job("x", 1).mUsers[0] = "Knee Clinic";
		job("knee right", 2);
		SearchJobList search = openSearch(root);
		assertEquals("4 results found", searchFor(search, "knee"));
		ListView list = search.findViewById(R.id.SearchListView);
		assertEquals("knee left|x|knee right|knee follow-up", rowText(list, 0) + "|" + rowText(list, 1) + "|"
				+ rowText(list, 2) + "|" + rowText(list, 3));

		// the server job's speech recognition text: Copy, then EMail
		tapSrText(list.getChildAt(3));
		// The tap on the server row's speech-recognition icon opens a dialog with that text; its
		// positive button copies it to the clipboard.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Patient reviewed after surgery.", ((TextView) dialog.findViewById(R.id.sr_text_id)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ClipboardManager clipboard = (ClipboardManager) search.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Patient reviewed after surgery.", clipboard.getText().toString());
		// Opened again, the dialog's negative button starts a chooser whose wrapped EXTRA_INTENT
		// carries the same text as the mail body.
		tapSrText(list.getChildAt(3));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent mail = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Patient reviewed after surgery.", mail.getStringExtra(Intent.EXTRA_TEXT));

		// A local draft row opens the recorder, while the server row at position 3 opens the job
		// profile.
		list.performItemClick(list.getChildAt(0), 0, 0);
		startedActivity(search, WsNewRecordView.class);
		list.performItemClick(list.getChildAt(3), 3, 3);
		startedActivity(search, WsJobProfile.class);
	}

	@Test
	public void searchFindsATermOnALaterLineOfTheNotes() throws Exception {
		RootViewActivity root = startOnline();
		// The term comes only after the newline, so the search must look past the first line of
		// the notes.
		job("Clinic letter\nankle sprain", 0);
		assertEquals("1 results found", searchFor(openSearch(root), "ankle"));
	}

	@Test
	public void searchLastServerJobsRecentSearchesAndEmptySearch() throws Exception {
		RootViewActivity root = startOnline();
		SearchJobList search = openSearch(root);
		EditText query = search.findViewById(R.id.editSubject);
		// Input of spaces alone counts as empty and gives a message instead of a search.
		assertEquals("The search string is empty!", searchFor(search, "  "));
		// The menu's title typed as text runs the same server query; the server has one job for
		// this author.
		assertEquals("1 results found", searchFor(search, "Last 10 server jobs"));
		assertEquals("knee follow-up", rowText((ListView) search.findViewById(R.id.SearchListView), 0));
		// A typed Last 50 server jobs is shown back in the box as Last 25 server jobs.
		searchFor(search, "Last 50 server jobs");
		assertEquals("Last 25 server jobs", query.getText().toString());
		// With knee searched last, the three most recent searches are, newest first, knee, nothing
		// and Last 25 server jobs.
		searchFor(search, "nothing");
		searchFor(search, "knee");

		// focus on the box offers the last three searches; a tap on one searches it again
		query.clearFocus();
		// Dropping and taking focus again fires the box's focus handling, which fills the scroll
		// view's first child with one row per recent search.
		query.requestFocus();
		ViewGroup offered = (ViewGroup) ((ViewGroup) search.findViewById(R.id.searchScrollViewID)).getChildAt(0);
		assertEquals(3, offered.getChildCount());
		assertEquals("knee", ((TextView) offered.getChildAt(0).findViewById(R.id.txtLabel)).getText().toString());
		// Touching the third offered row, Last 25 server jobs, puts it back in the box and
		// searches again; the new toast marks the end.
		int toasts = ShadowToast.shownToastCount();
		touch(offered.getChildAt(2));
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Last 25 server jobs", query.getText().toString());
		assertEquals("1 results found", ShadowToast.getTextOfLatestToast());

		// the toolbar's third button opens the menu, whose Last 10 server jobs searches them
		ViewGroup toolbar = search.findViewById(R.id.ToolbarWindowID);
		// The toolbar's button at index 2 opens the options menu, which the shadow then hands back
		// for its items.
		toolbar.getChildAt(2).findViewById(R.id.imageButtonID).performClick();
		idle();
		Menu menu = shadowOf(search).getOptionsMenu();
		assertEquals("Last 10 server jobs", menu.findItem(R.id.menu_item_last10_jobs).getTitle().toString());
		int shown = ShadowToast.shownToastCount();
		menu.performIdentifierAction(R.id.menu_item_last10_jobs, 0);
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("Last 10 server jobs", query.getText().toString());
		assertEquals("1 results found", ShadowToast.getTextOfLatestToast());
		setSetting(105, "many");	// a stored maximum that is no number: Last 50 tells so
		menu.performIdentifierAction(R.id.menu_item_last50_jobs, 0);
		assertEquals("Excepton:For input string: \"many\"", ShadowToast.getTextOfLatestToast());

		// the toolbar's New Job starts a job in the recorder
		assertEquals("New Job", ((TextView) toolbar.getChildAt(0).findViewById(R.id.buttonID)).getText().toString());
		// The recorder gets the very job object the app holds as current, not a copy.
		toolbar.getChildAt(0).findViewById(R.id.buttonID).performClick();
		assertSame(app.mJob, startedActivity(search, WsNewRecordView.class).get().m_job);
	}

	@Test
	public void settingsRowsReadAndWriteTheirSettings() throws Exception {
		RootViewActivity root = startOnline();
		setSetting(1020, "");	// the server does not fix the recording quality
		setSetting(1011, "0");	// nor the inactivity timeout
		WsSetting settings = openSettings(root);
		// the author's typist allocation (1008) is 0: only the preferred typist is offered
		assertEquals("General: Letter,Memo = Letter: System Default,Carol Lee = Carol Lee", deptJobTypeTypist(settings));
		setSetting(1008, "1");	// the typists of the group

		// the department chooses the job types, department and job type the typists; a department
		// without the chosen job type gives its first
		select(settings, "Job type", 1);
		// Position 1 of General's Letter,Memo is Memo, stored as job type 3 in setting 20.
		assertEquals("3", setting(20));
		select(settings, "Dept", 1);
		// Radiology has no Memo, so the job type falls back to its first, Clinic Note; with
		// allocation 1 the typist list grows to the group while Carol Lee stays chosen.
		assertEquals("Radiology: Clinic Note,Letter = Clinic Note: System Default,Anna Smith,Carol Lee = Carol Lee", deptJobTypeTypist(settings));
		// Settings 10, 20 and 30 now hold department 2, job type 2 and typist 13, Carol Lee's id
		// among the server's transcriptionists.
		assertEquals("2 2 13", setting(10) + " " + setting(20) + " " + setting(30));
		select(settings, "Recording quality", 1);
		select(settings, "Profiling", 1);
		select(settings, "Network connection", 1);
		select(settings, "Inactivity timeout", 1);
		// Position 1 of each spinner is stored as 1 in its setting, 80, 95, 104 and 108 in the
		// order chosen.
		assertEquals("1 1 1 1", setting(80) + " " + setting(95) + " " + setting(104) + " " + setting(108));
		// Choosing the timeout also sets the app's live timeout to 5 at once.
		assertEquals(5, WsAndroidApplication.mScreenLogonTimeOut.get());

		String[][] toggles = {{"Confirm delete job", "60"}, {"Confirm end job", "70"}, {"Beep for recording", "75"},
				{"Keyfield on recording view", "77"}, {"Background recording", "82"}, {"Mute notifications during recording", "85"}};
		// Each switch must match its stored value both before and after the click, so one click
		// flips the switch and writes the setting together.
		for (String[] toggle : toggles) {
			CompoundButton button = row(settings, toggle[0]).findViewById(R.id.tablerow_switch);
			assertEquals(toggle[0], setting(Integer.parseInt(toggle[1])), button.isChecked() ? "1" : "0");
			button.performClick();
			assertEquals(toggle[0], setting(Integer.parseInt(toggle[1])), button.isChecked() ? "1" : "0");
		}
	}

	@Test
	public void settingsTextFieldsAreClampedAndSavedOnLeavingAndTheUrlCanBeScanned() throws Exception {
		// a scanner app is installed: it answers the SCAN intent
		ScannerApp.install(app);
		// No server runs here, so startApp leaves the settings as the fresh database has them.
		RootViewActivity root = startApp();
		WsSetting settings = openSettings(root);
		edit(settings, "Author ID").setText("45");
		edit(settings, "Password").setText("Pa&ss<45>");
		// Out-of-range numbers are clamped when saved: 9999 max sent jobs becomes 5000 in setting
		// 90, and 2 max search records becomes 5 in setting 105.
		edit(settings, "Max sent jobs").setText("9999");
		edit(settings, "Max search records").setText("2");

		EditText url = edit(settings, "Lorvavo Dictation Web Server URL");
		// A long press on the URL field offers a list whose item 0 starts the scanner's SCAN
		// intent; receiveResult plays the scanner's answer back into the settings screen.
		url.performLongClick();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);	// Scan barcode
		Intent scan = shadowOf(settings).getNextStartedActivity();
		assertEquals(ScannerApp.SCAN, scan.getAction());
		shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, ScannerApp.scanned("http://127.0.0.1:9/wsppcserver"));
		assertEquals("http://127.0.0.1:9/wsppcserver", url.getText().toString());

		// Cancel still saves: the typed author, the password with its & and angle brackets
		// unchanged and the scanned URL are all in the settings table afterwards.
		click(settings, R.id.btCancelParent);
		assertTrue(settings.isFinishing());
		assertEquals("45|Pa&ss<45>|http://127.0.0.1:9/wsppcserver|5000|5",
				setting(101) + "|" + setting(102) + "|" + setting(103) + "|" + setting(90) + "|" + setting(105));
		// A changed URL is reported to the caller as RESULT_OK with a URLChanged extra.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertTrue(shadowOf(settings).getResultIntent().hasExtra("URLChanged"));
	}

	@Test
	public void settingsShowTheUntrustedConnectionUntilDontAllow() throws Exception {
		RootViewActivity root = startApp();
		WsSetting settings = openSettings(root);
		// The untrusted row stays hidden while no certificate has been accepted.
		assertEquals(View.GONE, row(settings, "This connection is untrusted").getVisibility());
		click(settings, R.id.btCancelParent);

		WsServerCertificateManager.AcceptCurrentCertificate();	// the user allowed an untrusted certificate
		settings = openSettings(root);
		View untrusted = row(settings, "This connection is untrusted");
		assertEquals(View.VISIBLE, untrusted.getVisibility());
		// Don't allow hides the row at once and withdraws the accepted certificate.
		untrusted.findViewById(R.id.tablerow_dont_allow).performClick();
		assertEquals(View.GONE, untrusted.getVisibility());
		assertFalse(WsServerCertificateManager.IsCertificateGrandfathered());
	}

	@Test
	public void languageTranslatesTheScreensAfterLeavingSettings() throws Exception {
		RootViewActivity root = startApp();
		// Each pass picks the language at position (i + 1) % 3, so French, German and then English
		// again, and checks the root's tab labels and the settings title in that language.
		String[][] languages = {{"Brouillon Boîte d'envoi Envoyées", "Paramètres", "Langue"},
				{"Entwurf Postausgang Gesendet", "Einstellungen", "Sprache"}, {"Draft Outbox Sent", "Settings", "Language"}};
		String label = "Language";
		for (int i = 0; i < 3; i++) {
			WsSetting settings = openSettings(root);
			select(settings, label, (i + 1) % 3);
			leaveSettings(root, settings);
			assertEquals(languages[i][0], text(root, R.id.RVTextDraft) + " " + text(root, R.id.RVTextOutbox) + " " + text(root, R.id.RVTextSent));
			settings = openSettings(root);
			assertEquals(languages[i][1], text(settings, R.id.tvSettingViewTitle));
			// The Language row's label is itself translated, so the next pass must find it by its
			// new name; row fails if it is missing.
			label = languages[i][2];
			row(settings, label);
			leaveSettings(root, settings);
		}
	}

	@Test
	public void autoLockAtTheStartAndAfterTheTimeout() throws Exception {
		// an earlier run left a 5 minute inactivity timeout (setting 108) in the database
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));	// the wrong-password sound
		// The settings are written with the database opened and closed by hand, so the start reads
		// them as stored ones.
		app.OpenDBAndWebService();
		setSetting(108, "1");
		setSetting(103, "http://127.0.0.1:9/wsppcserver");	// no server: the password is checked offline
		app.CloseDB();
		// The lock shows as soon as the app starts, on the root activity.
		RootViewActivity root = startApp();
		AutoLockDialog lock = RootViewActivity.m_autoLockDialog;
		assertTrue(lock != null && lock.isShowing());
		assertSame(root, lock.mContext);
		EditText password = lock.findViewById(R.id.password_edit);
		TextView message = lock.findViewById(R.id.lbMessage);
		// A wrong password keeps the dialog up and shows the incorrect-password message; the next
		// one closes it.
		password.setText("wrong");
		lock.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(lock.isShowing());
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals("Your author ID or password is incorrect", message.getText().toString());
		password.setText("0000");
		lock.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(lock.isShowing());

		// inactive for longer than the timeout, while the settings are on top
		WsSetting settings = openSettings(root);
		// Moving the last activity six minutes back passes the five minute timeout; the new lock
		// belongs to the settings screen, the one on top.
		WsAndroidApplication.mLastActivityTime.addAndGet(-6 * 60 * 1000);
		root.CheckIfNeedToShowAudoLock();
		idle();
		lock = RootViewActivity.m_autoLockDialog;
		assertTrue(lock != null && lock.isShowing());
		assertSame(settings, lock.mContext);
	}

	@Test
	public void aboutShowsTheVersionAndTheSoftwareLicenses() throws Exception {
		RootViewActivity root = startApp();
		click(root, R.id.ActionOverflowParent);
		// About sits in the overflow popup, reached through the latest popup window's content.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.action_about).performClick();
		idle();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 1.0.1", ((TextView) about.findViewById(R.id.appVersionInfo)).getText().toString());
		about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();	// Software Licenses
		idle();
		AlertDialog licenses = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(about, licenses);
		// The licence dialog must show the asset file verbatim, read here as UTF-8.
		String expected = new String(Files.readAllBytes(Paths.get("src/main/assets/licenses3rd.txt")), StandardCharsets.UTF_8);
		assertEquals(expected, shadowOf(licenses).getMessage().toString());
	}

	@Test
	public void dateSliderColoursSundayApartFromWorkdays() {
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 3, 12, 0);	// a Sunday
		DayTimeLayoutView center = new DayTimeLayoutView(app, true, 100, 60, 20f);
		center.setVals(new TimeObject("Sun 3", day.getTimeInMillis() - 1000, day.getTimeInMillis()));
		TextView top = (TextView) center.getChildAt(0), bottom = (TextView) center.getChildAt(1);
		assertEquals("Sun|3|ff553333|ff773333", top.getText() + "|" + bottom.getText() + "|" + colours(top, bottom));

		// The side view, made with false, copies the centre through setVals, keeps the whole label
		// and has colours of its own.
		DayTimeLayoutView side = new DayTimeLayoutView(app, false, 100, 60, 20f);
		side.setVals(center);
		assertEquals("Sun 3|ff553333|ff442222", side.getTimeText() + "|" + colours((TextView) side.getChildAt(0), (TextView) side.getChildAt(1)));

		// Monday takes the workday colours in both views, and the side view also takes the
		// centre's end time.
		day.add(Calendar.DAY_OF_MONTH, 1);	// Monday
		center.setVals(new TimeObject("Mon 4", day.getTimeInMillis() - 1000, day.getTimeInMillis()));
		assertEquals("Mon|4|ff333333|ff444444", top.getText() + "|" + bottom.getText() + "|" + colours(top, bottom));
		side.setVals(center);
		assertEquals(day.getTimeInMillis(), side.getEndTime());
		assertEquals("ff666666|ff666666", colours((TextView) side.getChildAt(0), (TextView) side.getChildAt(1)));
	}

	/**
	 * Each colour as ARGB hex from getCurrentTextColor, an opaque grey 0xff333333 giving ff333333.
	 */
	private static String colours(TextView top, TextView bottom) {
		return Integer.toHexString(top.getCurrentTextColor()) + "|" + Integer.toHexString(bottom.getCurrentTextColor());
	}

	/**
	 * Robolectric does not deliver an activity result by itself, so the settings result is handed
	 * to the root before it is resumed.
	 */
	private void leaveSettings(RootViewActivity root, WsSetting settings) {
		click(settings, R.id.btCancelParent);
		shadowOf(root).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		rootController.resume();
		idle();
	}

	/**
	 * Read straight from the settings table, not from the screen.
	 */
	private static String setting(int id) {
		return WsAndroidDbAdapter.getWsTableSetting(id).mSettingValue;
	}

	/**
	 * The spinner's selection listener runs through the main looper, hence the idle.
	 */
	private static void select(Activity settings, String label, int position) {
		spinner(settings, label).setSelection(position);
		idle();
	}

	private static EditText edit(Activity settings, String label) {
		return row(settings, label).findViewById(R.id.tablerow_edit);
	}

	/**
	 * Gives Dept: items = chosen for Job type, then Typist; only the chosen department is named.
	 */
	private static String deptJobTypeTypist(Activity settings) {
		return spinner(settings, "Dept").getSelectedItem() + ": " + show(settings, "Job type") + ": " + show(settings, "Typist");
	}

	private static String show(Activity settings, String label) {
		Spinner spinner = spinner(settings, label);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++)
			items.append(i > 0 ? "," : "").append(spinner.getItemAtPosition(i));
		return items + " = " + spinner.getSelectedItem();
	}

	/**
	 * Finds a settings row by the exact text of its label; rows without a label view are passed
	 * over.
	 */
	private static View row(Activity settings, String label) {
		ViewGroup rows = settings.findViewById(R.id.LinearLayout01);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView l = rows.getChildAt(i).findViewById(R.id.txtLabel);
			if (l != null && l.getText().toString().equals(label))
				return rows.getChildAt(i);
		}
		throw new AssertionError("no row " + label);
	}

	private static Spinner spinner(Activity settings, String label) {
		return row(settings, label).findViewById(R.id.rowspinner);
	}

	/**
	 * The root is paused first, as Android does when another activity covers it, so leaveSettings
	 * can resume it.
	 */
	private WsSetting openSettings(RootViewActivity root) {
		rootController.pause();
		click(root, R.id.ActionOverflowParent);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.action_setting).performClick();
		idle();
		return startedActivity(root, WsSetting.class).get();
	}

	private SearchJobList openSearch(RootViewActivity root) {
		rootController.pause();
		click(root, R.id.btSearchParent);
		return startedActivity(root, SearchJobList.class).get();
	}

	/** Types the text and taps Go; returns the toast that follows. */
	private static String searchFor(SearchJobList search, String text) throws InterruptedException {
		// The toast count is taken before typing, so a toast from an earlier search cannot end the
		// wait.
		int toasts = ShadowToast.shownToastCount();
		((EditText) search.findViewById(R.id.editSubject)).setText(text);
		click(search, R.id.button_go);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Checks that the latest alert is showing with the given message, then answers yes.
	 */
	private static void confirm(String question) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String counts(Activity root) {
		return text(root, R.id.textDraftNo) + " " + text(root, R.id.textOutboxNo) + " " + text(root, R.id.textSentNo);
	}

	/**
	 * The tall screen keeps every row laid out as a child, so any position can be read.
	 */
	private static String rowText(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.userValue1)).getText().toString();
	}

	/**
	 * A 5000 ms job of type 3 with the given notes; status 0 leaves it a draft, 1 and 2 move it to
	 * Outbox and Sent, as the counts 3 1 1 show.
	 */
	private WsTableJob job(String notes, int status) {
		WsTableJob job = app.mDbHelper.createNewJob();
		job.mNotes = notes;
		job.mLength = 5000;
		job.setNewJobType(3);
		job.Dehydrate();
		if (status > 0)
			WsAndroidDbAdapter.UpdateJobStatusQueue(job, status);
		return job;
	}

	/**
	 * The icon shows only for a job with speech-recognition text, so the row must have some.
	 */
	private static void tapSrText(View row) {
		View button = row.findViewById(R.id.srstatusicon);
		assertTrue(button.isShown());
		button.performClick();
	}

	/**
	 * A down and an up at (1, 1), both at time 0, then the looper is run so the toggle shows.
	 */
	private static void touch(View row) {
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
