package com.nordeto.dvrclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Login button handler. Input is trimmed before it is compared or stored.
 */
class UserLoginActivity$3
	implements View.OnClickListener 
{
	@Override
	public void onClick(View v)
	{
		String editText1str = activity.editText1.getText().toString().trim();
		String editText2str = activity.editText2.getText().toString().trim();

		if (activity.isSave == 1) 
		{
			// With saving on, preferences are written only when the typed pair differs from the
			// saved pair. With saving off, the saved pair is cleared on every click.
			if (!(editText1str.equals(activity.saveusername) && editText2str.equals(activity.saveuserkey))) 
			{
				SharedPreferences setConfig = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = setConfig.edit();
				edit.putInt("SaveLocalLoginInfo", 1);
				edit.putString("SaveLocalUserName", editText1str);
				edit.putString("SaveLocalUserKey", editText2str);
				edit.commit();
			}
		}
		else
		{
			SharedPreferences setConfig = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = setConfig.edit();
			edit.putInt("SaveLocalLoginInfo", 0);
			edit.putString("SaveLocalUserName", "");
			edit.putString("SaveLocalUserKey", "");
			edit.commit();
		}

		// A match opens the device list. A mismatch clears both fields and stays on this screen.
		if (editText1str.equals(activity.username) && editText2str.equals(activity.userkey))
		{
			Intent intent = new Intent(activity, P2PDevicelistActivity.class);
			activity.startActivity(intent);
			activity.finish();
		} 
		else
		{
			activity.editText1.setText("");
			activity.editText2.setText("");
		}
	}
	
	final UserLoginActivity activity;

	UserLoginActivity$3(UserLoginActivity useractivitylogin)
	{
		activity = useractivitylogin;
	}
}
