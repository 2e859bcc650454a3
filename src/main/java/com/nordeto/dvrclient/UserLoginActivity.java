package com.nordeto.dvrclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Reads the stored login settings, then goes straight to P2PDevicelistActivity and finishes. No
 * layout or listeners are set up here.
 */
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

		SharedPreferences preferences = getSharedPreferences("config",
				MODE_PRIVATE);
		preferences.getInt("CheckLocalAccount", 0);
		username = preferences.getString("LocalUserName", "");
		userkey = preferences.getString("LocalUserKey", "");
		isSave = preferences.getInt("SaveLocalLoginInfo", 0);
		saveusername = preferences.getString("SaveLocalUserName", "");
		saveuserkey = preferences.getString("SaveLocalUserKey", "");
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
}
