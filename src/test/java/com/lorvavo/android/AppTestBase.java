package com.lorvavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableSetting;
import com.lorvavo.android.view.RootViewActivity;
import com.lorvavo.android.webservice.UploadJobIntentService;
import com.lorvavo.android.webservice.WsPPCServer;
import com.lorvavo.stubs.DictationServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does (the manifest's application, then its launcher activity) on a
 * fresh database, and plays the host's part: it runs the services the app starts and idles the
 * main looper. The app keeps state in statics, which outlive one test in Robolectric's sandbox;
 * they are put back to their first values before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** An author of stubs/server-data.txt. */
	protected static final String AUTHOR_ID = "44", AUTHOR_PASSWORD = "dictate44";
	protected WsAndroidApplication app;
	protected DictationServerStub server;
	protected ActivityController<RootViewActivity> rootController;

	@Before
	public void resetStatics() throws Exception {
		setStatic(RootViewActivity.class, "m_stackCount", 0);
		RootViewActivity.m_autoLockDialog = null;
		RootViewActivity.m_allowUntructCertificateDialog = null;
		RootViewActivity.mSettingCheckNetworkConnection = null;
		WsAndroidApplication.mWsAndroidTabView = null;
		WsAndroidApplication.SetIsOnLine(false);
		WsAndroidApplication.mSyncWithServe = new WsSyncWithServer();
		WsAndroidApplication.mAppStarting = true;
		WsAndroidApplication.m_foreground.set(false);
		WsAndroidApplication.mScreenLogonTimeOut.set(0);
		WsAndroidApplication.mLogonScreenDialogShow.set(false);
		WsAndroidApplication.mAllowUntructCertificateDialogShow.set(false);
		WsAndroidApplication.mTopActivity = null;
		WsAndroidApplication.mActiveJobAdapter = null;
		WsPPCServer.IsServerSupportHashedPwd.set(0);
		WsPPCServer.ResetServerCertificateManager();
		AutoLockDialog.mIsShowing = false;
		app = (WsAndroidApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServerAndLockChecker() {
		if (server != null)
			server.stop();
		// With no timeout, the app's own call ends the auto-lock checker thread that the start began.
		WsAndroidApplication.mScreenLogonTimeOut.set(0);
		if (rootController != null)
			rootController.get().CheckAudoLockScreen();
	}

	/** Starts the server stand-in; setSetting points the app at it once its database is open. */
	protected DictationServerStub startServer(boolean https) throws Exception {
		server = DictationServerStub.start(new File("stubs/server-data.txt"), https);
		return server;
	}

	/** The launcher activity, created and shown; with a running server, the settings point at it and its author. */
	protected RootViewActivity startApp() {
		rootController = Robolectric.buildActivity(RootViewActivity.class);
		rootController.create();
		if (server != null) {
			setSetting(103, server.url());
			setSetting(101, AUTHOR_ID);
			setSetting(102, AUTHOR_PASSWORD);
		}
		rootController.start().resume().visible();
		idle();
		return rootController.get();
	}

	/** The start with the server stand-in running, and the sync that the start asks for run. */
	protected RootViewActivity startOnline() throws Exception {
		startServer(false);
		RootViewActivity root = startApp();
		runStartedServices();
		return root;
	}

	protected static void setSetting(int id, String value) {
		WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(id);
		setting.mSettingValue = value;
		setting.Dehydrate();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work that the app does on other threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	/** Runs each UploadJobIntentService start the app asked for, as Android would, to its end. */
	protected void runStartedServices() throws InterruptedException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!UploadJobIntentService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			ServiceController<UploadJobIntentService> service =
					Robolectric.buildService(UploadJobIntentService.class, intent).create().startCommand(0, 1);
			waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
			service.destroy();
		}
		idle();
	}

	/** The activity that the given one started last, created and shown. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> startedActivity(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("not started: " + type.getSimpleName() + " (got " + intent + ")");
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view == null)
			throw new AssertionError("no view " + id);
		view.performClick();
		idle();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
