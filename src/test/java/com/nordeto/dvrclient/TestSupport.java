package com.nordeto.dvrclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Drives the app's screens the way the app joins them. */
public class TestSupport {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (native replies come from other threads). */
	public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Starts the launcher activity from the manifest and follows it to the screen it opens. */
	public static P2PDevicelistActivity launch() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Activity login = startFrom(launch);
		return (P2PDevicelistActivity) startFrom(shadowOf(login).getNextStartedActivity());
	}

	/** Builds and shows the activity an intent names. */
	@SuppressWarnings("unchecked")
	public static Activity startFrom(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the screen the parent last started for a result. */
	public static Activity openChild(Activity parent) {
		ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
		return startFrom(next.intent);
	}

	/** The device list title's add button, then that item of the add dialog: opens the screen it starts. */
	public static Activity openFromAddDialog(P2PDevicelistActivity list, int item) {
		clickTitle(list, 1);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		return openChild(list);
	}

	/** Waits until the parent starts a screen of that type, passing over those it started before, and shows it. */
	public static Activity next(Activity parent, Class<? extends Activity> type) throws Exception {
		final ComponentName wanted = new ComponentName(context(), type);
		waitFor(type.getSimpleName(), () -> {
			ShadowActivity.IntentForResult next = shadowOf(parent).peekNextStartedActivityForResult();
			if (next == null || wanted.equals(next.intent.getComponent()))
				return next != null;
			shadowOf(parent).getNextStartedActivityForResult();
			return false;
		});
		return startFrom(shadowOf(parent).getNextStartedActivityForResult().intent);
	}

	/** Taps the login button of a device on the list. */
	public static void login(P2PDevicelistActivity list, int row) {
		ListView rows = (ListView) list.findViewById(R.id.list_devices);
		rows.getAdapter().getView(row, null, rows).findViewById(R.id.login_device).performClick();
	}

	/** What the system does once the screen turns (the players handle orientation changes themselves). */
	public static void orientation(Activity activity, int orientation) {
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = orientation;
		activity.onConfigurationChanged(config);
	}

	/** Hands a finished child's result back to its parent, as the system does. */
	public static void returnResult(Activity parent, Activity child) {
		ShadowActivity shadow = shadowOf(child);
		shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	/** What the system does when a player's surface is created or destroyed (Robolectric never does it). */
	public static void surface(Activity activity, boolean created) {
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.surfaceView1);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			if (created)
				callback.surfaceCreated(view.getHolder());
			else
				callback.surfaceDestroyed(view.getHolder());
	}

	/** Presses and releases the back key, as the system sends it. */
	public static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Taps a CommonTitle's left (0) or right (1) button. */
	public static void clickTitle(Activity activity, int position) {
		ViewGroup title = (ViewGroup) activity.findViewById(R.id.title);
		int rule = position == 0 ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;
		for (int i = 0; i < title.getChildCount(); i++) {
			View child = title.getChildAt(i);
			if (((RelativeLayout.LayoutParams) child.getLayoutParams()).getRules()[rule] != 0) {
				child.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no title button " + position);
	}

	/** The texts of the visible TextViews under a view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** The Wi-Fi network the phone is on, with no scan results. */
	public static void setWifi(String ssid) {
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
	}

	public static File devicesFile() {
		return new File(context().getFilesDir(), Constants.P2PDEVICES_XML);
	}

	/** Saves devices as the app does: each {nickname, p2pname} pair, or {nickname, host, port} for port mapping. */
	public static void saveDevices(String[]... devices) throws Exception {
		List<P2PDeviceInfo> list = new ArrayList<P2PDeviceInfo>();
		for (String[] d : devices) {
			boolean p2p = d.length == 2;
			list.add(new P2PDeviceInfo(list.size(), p2p ? 1 : 0, d[0], p2p ? d[1] : d[1] + "_" + d[2], "",
					p2p ? "" : d[1], p2p ? 0 : Integer.parseInt(d[2]), "", ""));
		}
		P2PDeviceXML.saveP2PDevices(list, new FileOutputStream(devicesFile()));
	}
}
