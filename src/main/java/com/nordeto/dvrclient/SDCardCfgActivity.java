/*
 * Shows the status and size of a remote device's SD card and lets the user refresh, format or
 * remove it. Each action calls a native method and then opens a modal progress dialog. Results
 * arrive through JniTransInfo, and mHandler dismisses the dialog and either updates the labels or
 * shows a toast. Format and remove stay disabled until an info update reports a present card.
 * onCreate sends the first info query itself, so mProgressDialog holds a dialog by the time the
 * back or title handlers dismiss it.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;

public class SDCardCfgActivity extends Activity {
	private Button sdflush;
	private Button sdformat;
	private Button sdremove;
	private TextView sdstatus, sdtotalsize, sdfreesize;
	private ProgressDialog mProgressDialog;
	private CommonTitle mCommonTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_sdcard_config);
		super.onCreate(savedInstanceState);
		
		sdflush = (Button)findViewById(R.id.sdflush);
		sdformat = (Button)findViewById(R.id.sdformat);
		sdremove = (Button)findViewById(R.id.sdremove);
		sdstatus = (TextView)findViewById(R.id.sdstatus);
		sdtotalsize = (TextView)findViewById(R.id.totalsize);
		sdfreesize = (TextView)findViewById(R.id.freesize);
		
		
		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.ipcdevice_sdconfigset);
		
		mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
			
			@Override
			public void onCommonTitleClick(int nItem) {
				switch(nItem){
				case 0:
					// The dialog is dismissed before finishing so it does not outlive the
					// activity's window.
					mProgressDialog.dismiss();
					setResult(Activity.RESULT_OK);
					finish();
				}
				
			}
		});
		
		sdflush.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getSDInfo();
				// The new dialog replaces the field's reference; a reply dismisses whichever
				// dialog the field holds when it arrives.
				mProgressDialog = ProgressDialog.show(SDCardCfgActivity.this, SDCardCfgActivity.this.getString(R.string.please_wait), SDCardCfgActivity.this.getString(R.string.getting_sdcard_info), false, true);
			}
		});
		
		sdformat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Formatting asks for confirmation first: only the positive button calls SDFormat,
				// and the negative button just closes the dialog.
				new AlertDialog.Builder(SDCardCfgActivity.this).setTitle(SDCardCfgActivity.this.getString(R.string.sdcard_format_title))
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setPositiveButton(SDCardCfgActivity.this.getString(R.string.sdcard_format_positivebutton_text),
		                      new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	SDFormat();
		        		mProgressDialog = ProgressDialog.show(SDCardCfgActivity.this, SDCardCfgActivity.this.getString(R.string.please_wait), 
		        				SDCardCfgActivity.this.getString(R.string.sdcard_formating), false, true);
		            }
		        })
		        .setNegativeButton(SDCardCfgActivity.this.getString(R.string.sdcard_format_negativebutton_text), 
		                      new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        })
		        .show();
				
			}
		});
		
		sdremove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SDRemove();
				mProgressDialog = ProgressDialog.show(SDCardCfgActivity.this, SDCardCfgActivity.this.getString(R.string.please_wait), SDCardCfgActivity.this.getString(R.string.sdcard_removing), false, true);
			}
		});
		
		
		// Both stay disabled until an info reply reports cardStatus 1.
		sdformat.setEnabled(false);
		sdremove.setEnabled(false);
		getSDInfo();
		mProgressDialog = ProgressDialog.show(this, this.getString(R.string.please_wait), this.getString(R.string.sdcard_new_status), false, true);
	}
	
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			// Every reply dismisses the current dialog, whatever kind of reply it is.
			mProgressDialog.dismiss();
			if (msg.what == Constants.JNI_SDINFOUPDATE_ID){
				// status flag, total size (MB), free size (MB)
				int [] nData = (int[])msg.obj;
				// nData must hold at least three ints; for example {1, 7600, 3200} shows the
				// normal status, enables both actions and displays 7600MB and 3200MB.
				int cardStatus = nData[0];
				int totalMB = nData[1];
				int freeMB = nData[2];
				if (cardStatus == 1){
					sdstatus.setText(SDCardCfgActivity.this.getString(R.string.sdcard_status_normal));
					sdformat.setEnabled(true);
					sdremove.setEnabled(true);
				}else {
					// Any status other than 1 is treated as no card and disables format and
					// remove.
					sdstatus.setText(SDCardCfgActivity.this.getString(R.string.sdcard_notfound));
					sdformat.setEnabled(false);
					sdremove.setEnabled(false);
				}
				sdtotalsize.setText(totalMB+"MB");
				sdfreesize.setText(freeMB+"MB");
				
			}else if (msg.what == Constants.JNI_SDFORMAT_ID){
				int [] nData = (int[])msg.obj;
				// Only a result of 1 counts as success; any other value shows the failure toast,
				// and removal below follows the same rule.
				int result = nData[0];
				if (result == 1){
					Toast.makeText(SDCardCfgActivity.this, SDCardCfgActivity.this.getString(R.string.sdcard_format_success), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(SDCardCfgActivity.this, SDCardCfgActivity.this.getString(R.string.sdcard_format_failed), Toast.LENGTH_LONG).show();
				}
			}else if (msg.what == Constants.JNI_SDREMOVE_ID){
				int [] nData = (int[])msg.obj;
				int result = nData[0];
				if (result == 1){
					Toast.makeText(SDCardCfgActivity.this, SDCardCfgActivity.this.getString(R.string.sdcard_remove_success), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(SDCardCfgActivity.this, SDCardCfgActivity.this.getString(R.string.sdcard_remove_failed), Toast.LENGTH_LONG).show();
				}				
			}
			return true;
		}
	});
	
	/**
	 * Wraps flag and obj in a Message for mHandler, so handleMessage runs on the UI thread that
	 * created the handler, whichever thread calls this.
	 */
	private void JniTransInfo(int flag, Object obj){
	    
	    mHandler.obtainMessage(flag,obj).sendToTarget();        
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// Same exit path as the title's back button: dismiss the dialog, report RESULT_OK and
			// finish.
			mProgressDialog.dismiss();
			setResult(Activity.RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Their int return values are ignored here; the screen changes only when a message reaches
	 * mHandler.
	 */
	public native int getSDInfo();
	public native int SDFormat();
	public native int SDRemove();

}
