/*
 * Lets the user read and change a camera's tip language and time zone. onCreate asks the native
 * side for the current values and shows a progress dialog. Replies come in through JniTransInfo,
 * which posts a Message to mHandler; the handler dismisses the dialog and either stores langchoice
 * and zonepos or shows the outcome of a set. The language and zone pickers are started for a
 * result and return their choice as the result code. The set button sends both values through
 * settzInfo.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;

public class CameratimezoneCfgActivity extends Activity{
    private CommonTitle mCommonTitle;
    private LinearLayout cameratiplanguage;
    private LinearLayout cameratimezone;
    private Button timezoneset;
    /**
     * These defaults (zone 20, language 0) are used until the device reply replaces them, and each
     * is passed to its picker as the current choice.
     */
    private int zonepos = 20;
    private int langchoice = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.activity_cameratimezone_config);
    	super.onCreate(savedInstanceState);
    	
    	mCommonTitle = (CommonTitle) findViewById(R.id.title);
    	mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.ipcdevice_cameratimezoneconfigset);
    	mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
    		
			@Override
			public void onCommonTitleClick(int id) {
				// 0 is the left (back) title button
				if(id==0)
				{
			        // The progress dialog is dismissed before finishing. It was created in
			        // onCreate, so it exists by the time the title can be clicked.
			        mProgressDialog.dismiss();
					setResult(RESULT_OK);
					finish();
				}
			}
		});

        cameratiplanguage = (LinearLayout) findViewById(R.id.cameratiplanguage);
        cameratiplanguage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CameratimezoneCfgActivity.this,
						CameraTipLangCfgActivity.class);

				intent.putExtra("lang", langchoice);
				startActivityForResult(intent, 1);
				
			}
		});
        
        cameratimezone = (LinearLayout) findViewById(R.id.cameratimezone);
        cameratimezone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CameratimezoneCfgActivity.this,
						CameraTimeZoneListActivity.class);
				
				intent.putExtra("zone", zonepos);
				startActivityForResult(intent, 2);
			}
		});
        
                
        timezoneset=(Button) findViewById(R.id.timezoneset);
        timezoneset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // The toast follows the set reply.
                settzInfo(langchoice, zonepos);
			}
		});

        gettzInfo();
        // The last two arguments make the dialog not indeterminate and cancelable. It is dismissed
        // by the first message the handler receives.
        mProgressDialog = ProgressDialog.show(this, 
        		getString(R.string.please_wait), getString(R.string.getting_cameratimezonecfg), false,true);
	}
	
	protected void onActivityResult(int requestCode, final int resultCode,   
            final Intent data) 
    {  
    	// the child activities return the chosen value as their result code
    	// Request 1 is the language picker and request 2 is the time zone picker. This matches the
    	// request codes used in onCreate.
    	if(requestCode == 1)
    	{
    		// Here the result code is the chosen language index, e.g. a picker that returns 2 sets
    		// langchoice to 2.
    		langchoice = resultCode;
    	}
    	else if(requestCode == 2)
    	{
    		zonepos = resultCode;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    } 
	
	 private ProgressDialog mProgressDialog;
	 /**
	  * Handles messages on the looper of the thread that constructs the activity. Every message,
	  * of either kind, dismisses the progress dialog first. The payload is expected to be an int
	  * array.
	  */
	 private Handler mHandler = new Handler(new Handler.Callback() {
         @Override
         public boolean handleMessage(Message msg) {
     		mProgressDialog.dismiss();
         	if(msg.what == Constants.JNI_REQTZINFO_ID)
         	{
	 			int obj[] = (int []) msg.obj;
	 			
	 			// The reply array holds the language index at 0 and the zone index at 1.
	 			langchoice = obj[0];
	 			zonepos = obj[1];
         	}
         	else if(msg.what == Constants.JNI_SETTZINFO_ID)
            {
	 			int obj[] = (int []) msg.obj;
	 			
	 			int nSetResult = obj[0];
	 			// 1 means the device took the setting.
	 			Toast.makeText(CameratimezoneCfgActivity.this, getString((nSetResult == 1)
	 					? R.string.set_cameratimezone_success : R.string.set_camera_failed), Toast.LENGTH_LONG).show();
            }
         	return true;
         }
     });
	/**
	 * Packs the id and payload into a Message so mHandler processes them on its own looper rather
	 * than on the caller's thread.
	 */
	private void JniTransInfo(int msgwhat, Object obj) {  
    	mHandler.obtainMessage(msgwhat, obj).sendToTarget();
    }
	
    public native int gettzInfo();    
    /**
     * The return value is not used; the outcome arrives later as a JNI_SETTZINFO_ID message.
     */
    public native int settzInfo(int language, int time_zone);   
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         switch (keyCode) {
         case KeyEvent.KEYCODE_BACK:
 	        mProgressDialog.dismiss();
        	setResult(RESULT_OK);
 	        finish();
             break;
         }
         
         return super.onKeyDown(keyCode, event);
    }
}
