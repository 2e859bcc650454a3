// Stand-in for the XXPermissions library: asks the activity for what is not yet granted.
package com.hjq.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The answer to a request arrives in the activity's onRequestPermissionsResult, which the app does
 * not handle; so the callback gets, right after asking, what is granted at that moment.
 */
public final class XXPermissions {
	private final Activity mActivity;
	private final List<String> mPermissions = new ArrayList<String>();

	private XXPermissions(Activity activity) {
		mActivity = activity;
	}

	public static XXPermissions with(Activity activity) {
		return new XXPermissions(activity);
	}

	public XXPermissions permission(String... permissions) {
		mPermissions.addAll(Arrays.asList(permissions));
		return this;
	}

	public XXPermissions permission(String[]... groups) {
		for (String[] group : groups)
			permission(group);
		return this;
	}

	public void request(OnPermission callback) {
		List<String> granted = new ArrayList<String>(), denied = new ArrayList<String>();
		for (String permission : mPermissions)
			(mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permission);
		if (!denied.isEmpty())
			mActivity.requestPermissions(denied.toArray(new String[0]), 1);
		if (!granted.isEmpty())
			callback.hasPermission(granted, denied.isEmpty());
		if (!denied.isEmpty())
			callback.noPermission(denied, false);
	}
}
