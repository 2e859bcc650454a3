/*
 * Shows a stored device's details for editing and returns the changed values. The extras from the
 * launching intent fill the fields and are kept as the originals for comparison. The P2P name
 * field is read-only, but its value can be copied to the clipboard. The save button returns
 * P2PDEVICEEDITACTIVITY_RESULT with trimmed values only when the nickname or a user field differs;
 * the back paths return RESULT_OK with no data.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;

public class P2PDeviceEditActivity extends Activity {
	private EditText eddevname;
	private EditText edp2pname;
	private EditText edusername;
	private EditText eduserkey;
	private Button btnEdit;
	private Button copyp2pname;
	private CommonTitle mCommonTitle;


	private String nickname;
	private String p2pname;
	private String p2pkey;
	private String UserName;
	private String UserKey;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p2pdevice_edit);
        
        // getExtras returns null when the intent has no extras, so this activity must be started
        // with a bundle; a missing key stores null.
        Bundle extras = getIntent().getExtras();
        nickname=extras.getString("name");
        p2pname=extras.getString("p2pname");
        p2pkey=extras.getString("p2pkey");
        UserName=extras.getString("username");
        UserKey=extras.getString("userkey");
        eddevname=(EditText)findViewById(R.id.eddevname);
        edp2pname=(EditText)findViewById(R.id.edp2pname);
        edusername=(EditText)findViewById(R.id.edusername);
        eduserkey=(EditText)findViewById(R.id.eduserkey);
        
        eddevname.setText(nickname);
        edp2pname.setText(p2pname);
        edusername.setText(UserName);
        eduserkey.setText(UserKey);
        
        // Together these three calls leave the text visible while stopping the field from taking
        // focus or showing a cursor, so the P2P name returned is the original one.
        edp2pname.setCursorVisible(false);  
        edp2pname.setFocusable(false);
        edp2pname.setFocusableInTouchMode(false);
        
        copyp2pname=(Button)findViewById(R.id.btn_copyp2pname);
        copyp2pname.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				//获取剪贴板服务
				 ClipboardManager clipboard =(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				 // This copies the stored original value, which matches the field because the
				 // field cannot be edited.
				 clipboard.setText(p2pname);
				 Toast.makeText(P2PDeviceEditActivity.this,getString(R.string.p2pdevice_name_copy), Toast.LENGTH_LONG).show();
			}
        	
        });
        
        btnEdit=(Button)findViewById(R.id.btn_add);
        
        btnEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A change to the nickname or either user field produces a result. The check uses
				// the untrimmed text, so adding a trailing space counts as a change even though the
				// saved value is trimmed.
				if (eddevname.getText().toString().equals(nickname)
						&& edusername.getText().toString().equals(UserName)
						&& eduserkey.getText().toString().equals(UserKey))
					return;
				
				Intent intent=new Intent();
				intent.putExtra("name", eddevname.getText().toString().trim());
				// Returned unchanged because the field is read-only.
				intent.putExtra("p2pname", edp2pname.getText().toString().trim());
				intent.putExtra("username", edusername.getText().toString().trim());
				intent.putExtra("userkey", eduserkey.getText().toString().trim());
				setResult(Constants.P2PDEVICEEDITACTIVITY_RESULT, intent);
                finish();
			}
		});
        
        
        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        mCommonTitle.initView(R.drawable.title_btn_back, 0,
        		R.string.p2pdevice_edit);        
        
        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

			@Override
			public void onCommonTitleClick(int position) {
				if (position==0){
					// This is the same RESULT_OK with no data that the back key returns, so the
					// caller treats both as no change.
					setResult(RESULT_OK);
	                finish();
				}
			}
        	
        });

        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
}
