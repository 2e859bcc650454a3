/*
 * Reads the stored local credentials and saved-login values from the config preferences, then
 * opens the device list at once and finishes without setting a layout. The nested listener classes
 * each hold the activity and act on its fields. The save checkbox sets isSave, the show-key
 * checkbox switches the key field's input type, and the login click stores or clears the saved
 * login based on isSave before checking the entered pair against LocalUserName and LocalUserKey.
 * Close just finishes.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class UserLoginActivity extends Activity {

	String username;
	String userkey;
	String saveusername;
	String saveuserkey;
	int isSave;
	private Button button1;
	private Button button2;
	EditText editText1;
	EditText editText2;
	private CheckBox checkBox1;
	private CheckBox checkBox2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = getSharedPreferences(Constants.CONFIG_FILE,
				MODE_PRIVATE);
		preferences.getInt("CheckLocalAccount", 0);
		username = preferences.getString("LocalUserName", "");
		userkey = preferences.getString("LocalUserKey", "");
		isSave = preferences.getInt("SaveLocalLoginInfo", 0);
		saveusername = preferences.getString("SaveLocalUserName", "");
		saveuserkey = preferences.getString("SaveLocalUserKey", "");
		// Finishing right after starting the device list takes this screen off the back stack, so
		// back from the list does not return here.
		Intent intent = new Intent(this, P2PDevicelistActivity.class);
		startActivity(intent);
		finish();
	}

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		switch (keyCode) {  
		case KeyEvent.KEYCODE_BACK:  
			finish();  
			break;  
		}  
		return super.onKeyDown(keyCode, event);  
	}

	static class SaveLoginCheckedListener
		implements CompoundButton.OnCheckedChangeListener
	{

		SaveLoginCheckedListener(UserLoginActivity loginActivity)
		{
			activity = loginActivity;
		}
	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{

			// isSave mirrors the checkbox as 1 or 0; LoginClickListener reads it to decide whether
			// to keep or clear the saved login.
			if (isChecked) 
			{
				activity.isSave = 1;
			} 
			else 
			{
				activity.isSave = 0;
			}
		}
	
		final UserLoginActivity activity;
	}

	static class ShowKeyCheckedListener
		implements CompoundButton.OnCheckedChangeListener
	{

		ShowKeyCheckedListener(UserLoginActivity loginActivity)
		{
			activity = loginActivity;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (isChecked) 
			{
				// Visible-password shows the typed characters, while the plain password variation
				// masks them. Both are combined with TYPE_CLASS_TEXT because a variation only
				// takes effect together with its class.
				activity.editText2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
			} 
			else 
			{
				activity.editText2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			}
		}
					
		final UserLoginActivity activity;
	}

	static class LoginClickListener
		implements View.OnClickListener 
	{
		@Override
		public void onClick(View v)
		{
			String editText1str = activity.editText1.getText().toString().trim();
			String editText2str = activity.editText2.getText().toString().trim();

			if (activity.isSave == 1) 
			{
				// Writes only when the entered pair differs from the saved pair; commit writes
				// synchronously before the login check below.
				if (!(editText1str.equals(activity.saveusername) && editText2str.equals(activity.saveuserkey))) 
				{
					SharedPreferences setConfig = activity.getSharedPreferences(Constants.CONFIG_FILE, Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = setConfig.edit();
					edit.putInt("SaveLocalLoginInfo", 1);
					edit.putString("SaveLocalUserName", editText1str);
					edit.putString("SaveLocalUserKey", editText2str);
					edit.commit();
				}
			}
			else
			{
				// With saving off, each click resets the saved flag and both saved strings to
				// empty.
				SharedPreferences setConfig = activity.getSharedPreferences(Constants.CONFIG_FILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = setConfig.edit();
				edit.putInt("SaveLocalLoginInfo", 0);
				edit.putString("SaveLocalUserName", "");
				edit.putString("SaveLocalUserKey", "");
				edit.commit();
			}

			// Both values must match exactly and case-sensitively after trimming. Saving above
			// runs before this check, so with isSave at 1 a pair that fails here is still stored.
			if (editText1str.equals(activity.username) && editText2str.equals(activity.userkey))
			{
				Intent intent = new Intent(activity, P2PDevicelistActivity.class);
				activity.startActivity(intent);
				activity.finish();
			} 
			else
			{
				// A failed login clears both fields and stays on this screen.
				activity.editText1.setText("");
				activity.editText2.setText("");
			}
		}
	
		final UserLoginActivity activity;

		LoginClickListener(UserLoginActivity loginActivity)
		{
			activity = loginActivity;
		}
	}

	static class CloseClickListener
		implements View.OnClickListener
	{

		CloseClickListener(UserLoginActivity loginActivity)
		{
			activity = loginActivity;
		}

		@Override
		public void onClick(View v)
		{
			activity.finish();
		}
		final UserLoginActivity activity;
	}
}
