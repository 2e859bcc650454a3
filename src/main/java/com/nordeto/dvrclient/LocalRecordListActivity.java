/*
 * Lists local recordings and opens one in LocalPlayActivity on a double tap. onCreate shows a
 * loading dialog and calls native GetLocalAviFilesList; the names arrive as a String array message
 * to mHandler, which fills the list or shows the no-video image. A tap is remembered by row
 * position and time, and a second tap on the same row within the double-tap timeout starts the
 * player for a result. nExec blocks further launches until that result comes back.
 */
package com.nordeto.dvrclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.nordeto.dvrclient.common.CommonTitle;
import com.nordeto.dvrclient.common.ProgressDialogEx;

public class LocalRecordListActivity extends Activity {

	private CommonTitle mCommonTitle;
	private ListView mListview = null;
	/**
	 * Position and time of the last single tap; after a double tap they are reset to -1 and 0, so
	 * a third tap starts a new pair.
	 */
	private int nlastClickId = -1;
	private long lastClickTime = -1;
	/**
	 * 1 while a player launched from here is open; set on launch and cleared in onActivityResult
	 * whatever the result code.
	 */
	private long nExec = 0;
	private String[] arrFileStrings;
	private ImageView mImageNoVideo;
	private ProgressDialogEx mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localrecord_list);

		// Starts empty so the array is not null before the search message arrives.
		arrFileStrings = new String[0];

		mProgressDialog = (ProgressDialogEx) findViewById(R.id.query_load);
		mProgressDialog.setStart(getString(R.string.common_loading));

		mListview = (ListView) findViewById(R.id.list_records);
		mImageNoVideo = (ImageView) findViewById(R.id.list_records_novideo);

		// The result comes back later as a message, so the dialog stays up until mHandler handles
		// it.
		GetLocalAviFilesList();

		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle.initView(R.drawable.title_btn_back, 0,
				R.string.local_records_name);
		mCommonTitle
				.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
					@Override
					public void onCommonTitleClick(int id) {
						if (id == 0) {
							// Both the title's back button and the back key finish with result
							// code 100.
							setResult(100);
							LocalRecordListActivity.this.finish();
						}
					}
				});

		mListview
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (nExec == 1) {
							return;
						}
						if (position == nlastClickId
								&& Math.abs(lastClickTime
										- System.currentTimeMillis()) < ViewConfiguration
										.getDoubleTapTimeout()) {
							// doubleClick
							nExec = 1;
							nlastClickId = -1;
							lastClickTime = 0;
							Intent it = new Intent(
									LocalRecordListActivity.this,
									LocalPlayActivity.class);
							it.putExtra("file", arrFileStrings[position]);
							startActivityForResult(it, 0);
						} else {
							nlastClickId = position;
							lastClickTime = System.currentTimeMillis();
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		nExec = 0;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == Constants.JNI_LOCALAVISEARCH_ID) {
				mProgressDialog.setStop();
				String[] svalue = (String[]) msg.obj;
				// The copy lines up index for index with list positions, so the adapter and the
				// double-tap lookup share arrFileStrings.
				arrFileStrings = new String[svalue.length];
				for (int i = 0; i < svalue.length; i++) {
					arrFileStrings[i] = svalue[i];
				}
				// An empty result clears the list and shows the no-video image instead.
				if (svalue.length == 0) {
					mListview.setAdapter(null);
					mImageNoVideo.setVisibility(View.VISIBLE);
				} else {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							LocalRecordListActivity.this,
							android.R.layout.simple_list_item_1, arrFileStrings);
					mListview.setAdapter(adapter);
					mImageNoVideo.setVisibility(View.GONE);
				}
			}
			return true;
		}
	});

	private void JniTransInfo(int type, Object obj) {
		Message message = mHandler.obtainMessage(type, obj);
		message.sendToTarget();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(100);
			LocalRecordListActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	native public int GetLocalAviFilesList();
}
