/*
 * Lists the recorded video files for one channel of a remote recorder, one day at a time. onCreate
 * reads the channel id, shows a loading indicator and asks the native layer for the days that have
 * recordings and for today's files. Results reach mHandler through JniTransInfo, which stores the
 * day list or fills the ListView. The title's search button opens a DatePicker, and a picked day
 * is checked against arrDayStrings before a new query is sent. A double tap on a file starts
 * RemotePlayActivity, and nExec blocks further launches until that activity returns.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nordeto.dvrclient.common.CommonTitle;
import com.nordeto.dvrclient.common.DatePicker;
import com.nordeto.dvrclient.common.ProgressDialogEx;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RemoteRecordListActivity extends Activity {
	private ListView mListview = null;
	/**
	 * Position and time of the previous single tap; a second tap on the same position within the
	 * double-tap timeout launches playback.
	 */
	private int nlastClickId = -1;
	private long lastClickTime = -1;
	/**
	 * Set to 1 while a playback activity is open and reset in onActivityResult, so quick repeated
	 * taps cannot start a second player.
	 */
	private long nExec = 0;

	private String[] arrFileStrings;
	private int nChannelId = -1;
	private ProgressDialogEx mProgressDialog;
	private CommonTitle mCommonTitle;
	private LinearLayout mViewContainer;
	private DatePicker mDatePicker;
	/**
	 * Days that have recordings, as yyyyMMdd strings; while this is empty the date check lets
	 * every picked day through.
	 */
	private String [] arrDayStrings;
	/**
	 * Date of the list on screen as a yyyyMMdd number, passed to the player together with the file
	 * name.
	 */
	private int selDate = -1;
	private ImageView mImageNoVideo;
	
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			// The day list is copied element by element into a new array, replacing any earlier
			// list.
			if (msg.what == Constants.JNI_FILESEARCHAVIDATE_ID){
				String [] arrTemp = (String [])msg.obj;
				arrDayStrings = new String[arrTemp.length];
				for (int i =0; i < arrTemp.length; i++){
					arrDayStrings[i] = arrTemp[i];
					
				}
			}else if (msg.what == Constants.JNI_FILEGETSEARCHAVIFILELIST_ID){
				// Stops the loading indicator, then either clears the list and shows the no-video
				// image when the result is empty, or binds the names through a one-line-per-item
				// adapter.
				mProgressDialog.setStop();
				String [] arrTemp = (String [])msg.obj;
				arrFileStrings = new String[arrTemp.length];
				for (int i =0; i < arrTemp.length; i++){
					arrFileStrings[i] = arrTemp[i];
				}
				if (arrTemp.length == 0){
					mListview.setAdapter(null);
					mImageNoVideo.setVisibility(View.VISIBLE);
				}
				else{
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							RemoteRecordListActivity.this, android.R.layout.simple_list_item_1,
							arrFileStrings);
					mListview.setAdapter(adapter);
					mImageNoVideo.setVisibility(View.GONE);
				}
				
			}
			return true;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remoterecord_list);
		
		// Both arrays start empty so the date check and item clicks see zero-length arrays before
		// any native result arrives.
		arrDayStrings = new String[0];
		arrFileStrings = new String[0];
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		nChannelId = bundle.getInt("nChannelId");
		mProgressDialog =  (ProgressDialogEx) findViewById(R.id.query_load);
		mProgressDialog.setStart(this.getString(R.string.common_loading));
		mListview = (ListView) findViewById(R.id.list_records);
		mImageNoVideo = (ImageView) findViewById(R.id.list_records_novideo);
		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle.initView(R.drawable.title_btn_back, R.drawable.title_btn_search, intent.getIntExtra("MEDIA_TITLE", 0));
		
		mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
			
			@Override
			public void onCommonTitleClick(int nItem) {
				switch(nItem){
				case 0:
					finish();
					break;
				case 1:
					// If the picker is already in the container, the search button does nothing,
					// so it is never added twice.
					if (mViewContainer.getChildCount() > 0){
						return;
					}
					// The picker is created and wired only once and reused each time it is opened
					// again.
					if (mDatePicker == null){
						mDatePicker = new DatePicker(getApplicationContext());
						initDatePicker();
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
					mViewContainer.addView(mDatePicker, params);
					break;
					
				}
				
			}
		});
		
		// Looked up after the title listener is registered, which is enough because that listener
		// only reads it when clicked.
		mViewContainer = (LinearLayout) findViewById(R.id.timerContainer);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (nExec == 1)
					return;
				// a second tap on the same item within the double-tap timeout opens playback
				if (position == nlastClickId && Math.abs(lastClickTime - System.currentTimeMillis()) < ViewConfiguration.getDoubleTapTimeout()){
					// Clearing the remembered tap keeps a third quick tap from counting as another
					// double tap.
					nExec = 1;
					nlastClickId = -1;
					lastClickTime = 0;
					Intent intent = new Intent(RemoteRecordListActivity.this, RemotePlayActivity.class);
					intent.putExtra("date", selDate);
					intent.putExtra("file", arrFileStrings[position]);
					startActivityForResult(intent, 0);
				}
				else{
					nlastClickId = position;
					lastClickTime = System.currentTimeMillis();
				}
			}
		});
		
		GetDayInfo();
		
		// Today's date is formatted as yyyyMMdd and parsed to an int, the form the native query
		// takes.
		int nDate = Integer.parseInt((new SimpleDateFormat("yyyyMMdd"))
	    		.format(new Date()));
		
		GetAviFileInfo(nDate, nChannelId);
		selDate = nDate;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the player, whatever its result code, allows a new launch.
		nExec = 0;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void initDatePicker(){ 
		if (mDatePicker == null){
			return;
		}
		mDatePicker.setOnTimeClickListener(new DatePicker.OnTimeClickListener() {
			
			@Override
			public void onCommonTimeClick(int index) {
				// Index 0 closes the picker without a query; any other index queries the selected
				// day.
				if (index == 0){
					mViewContainer.removeView(mDatePicker);
				}
				else{
					Date date = mDatePicker.getSelectedDate();
					String strDate = (new SimpleDateFormat("yyyyMMdd"))
				    		.format(date);
					boolean bFound = false;
					for(int i = 0; i < arrDayStrings.length; i++){
						if (strDate.equals(arrDayStrings[i])){
							bFound = true;
							break;
						}
					}
					
					// A day missing from a non-empty day list is shown as empty without a native
					// query, and the picker stays open; with an empty day list every day is
					// queried.
					if (!bFound && arrDayStrings.length > 0){
						mProgressDialog.setStop();
						mListview.setAdapter(null);
						arrFileStrings = new String[0];
						mImageNoVideo.setVisibility(View.VISIBLE);
						return;
					}
					
					mViewContainer.removeView(mDatePicker);
					mImageNoVideo.setVisibility(View.GONE);
					mProgressDialog.setStart(RemoteRecordListActivity.this.getString(R.string.common_loading));
					int nDate = Integer.parseInt(strDate);
					GetAviFileInfo(nDate, nChannelId);
					selDate = nDate;
				}
				
			}
		});
		
	}
	
	/**
	 * Wraps flag and obj in a Message for mHandler, so handleMessage runs on the thread that
	 * created the handler, the UI thread, whichever thread calls this.
	 */
	private void JniTransInfo(int flag, Object obj){
	    
	    mHandler.obtainMessage(flag,obj).sendToTarget();        
	}
	
	public native int GetAviFileInfo(int nDate, int nChannelId);
	public native int GetDayInfo();
}
