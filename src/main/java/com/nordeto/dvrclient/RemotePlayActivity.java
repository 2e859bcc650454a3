/*
 * Plays a recorded file from a device through native calls, drawing onto a SurfaceView with pause
 * and resume, seeking, and a portrait/landscape toggle. The "date" and "file" intent extras are
 * passed to openAVIFile. The surface's life cycle drives playback: creation starts a thread that
 * opens and plays on the new surface, and destruction waits for that thread and then closes.
 * Native code reports back through JniTransInfo (progress) and JniTransInfoEx (size and duration).
 * Both post to mHandler, which hides the loading indicator, moves the seek bar, sets the end-time
 * label and resizes the video area to the reported aspect ratio. Every native call uses handle 0.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;
import com.nordeto.dvrclient.common.ProgressDialogEx;

public class RemotePlayActivity extends Activity{
	private CommonTitle mCommonTitle;
	
	private int date;
	private String file;
	
	private SurfaceView sfv;
	private ViewGroup mSurfaceParentView;
	private SeekBar seekBar1;
	private TextView record_endTime;
	private ImageView mRecordPlayPause;
	private LinearLayout mRecordMenu;
	private ProgressDialogEx mProgressDialog;
	private ImageView  mRecordScale;
	
	/**
	 * 1 means playing and 2 means paused. The play/pause button flips it, and surfaceCreated
	 * resets it to 1.
	 */
	private int status = 1;
	/**
	 * 1 until the first progress message after a surface is created. That message hides the
	 * loading indicator and clears the flag.
	 */
	private int isLoading = 1;
	/**
	 * Assumed video size, used only for the aspect ratio of the video area until native code
	 * reports the real size.
	 */
	private int VideoWidth = 1280;
	private int VideoHeight = 720;
	/**
	 * Opens and starts playback for the current surface; its close waits for it.
	 */
	private Thread openThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_play);
		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.record_play_name);
		mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
			@Override  
            public void onCommonTitleClick(int id) {  
                switch (id){  
                case 0:  
                {  
                	setResult(Activity.RESULT_OK);
					finish(); 
                }  
                break;  
                }  
			}
		});
		
		Intent intent = getIntent();
		date = intent.getIntExtra("date", 0);
		file = intent.getStringExtra("file");
		
		sfv = (SurfaceView)findViewById(R.id.surfaceView1);
		// The screen stays on while this surface is shown.
		sfv.getHolder().setKeepScreenOn(true);
		sfv.getHolder().addCallback(new SurfaceCallback());
		sfv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					boolean show = true;
					int visible = mRecordMenu.getVisibility();
					// touches on the visible menu area don't toggle it
					if (event.getY()+20 >= mRecordMenu.getTop()
							&& visible == View.VISIBLE) {
						show = false;
					}
					if(show){
						if (visible == View.VISIBLE) {
							mRecordMenu.setVisibility(View.GONE);
						} else {
							mRecordMenu.setVisibility(View.VISIBLE);
						}
					}
				}
				// Every touch is consumed, including moves and releases that do nothing here.
				return true;
			}
		});
		
		mRecordPlayPause = (ImageView) findViewById(R.id.record_play_pause);  
		mRecordPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (status == 1) {
					pauseAVIFile(0);
					mRecordPlayPause.setImageResource(R.drawable.record_btn_play);
					status = 2;
				} else {
					resumeAVIFile(0);
					mRecordPlayPause.setImageResource(R.drawable.record_btn_pause);
					status = 1;
				}
			}
		});
		mRecordScale = (ImageView)findViewById(R.id.record_scale);
		mRecordScale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any orientation other than portrait, including the unset one at start, switches
				// to portrait. Only from portrait does it switch to reverse landscape, so the
				// first tap may change nothing on a portrait screen.
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { //设置成竖屏  
					RemotePlayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
				} else { //横屏  
					RemotePlayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); 
				}
			}
		});
		
		seekBar1 = (SeekBar) findViewById(R.id.record_seekbar);
		// The progress track is tinted white.
		seekBar1.getProgressDrawable().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
		seekBar1.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Seeking happens only when the thumb is released, and the position is in
						// seconds, the same unit as the progress messages.
						int pos = seekBar1.getProgress();
						setAVIFilePos(0, pos);
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		
		record_endTime = (TextView)findViewById(R.id.record_endTime);
		
		mSurfaceParentView = (ViewGroup) findViewById(R.id.record_window);
		mRecordMenu = (LinearLayout) findViewById(R.id.record_menu);
		mProgressDialog = (ProgressDialogEx) findViewById(R.id.record_play_load);
		
		LinearLayout.LayoutParams mLayoutParams = (android.widget.LinearLayout.LayoutParams)mSurfaceParentView.getLayoutParams();
		
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mLayoutParams.width = dm.widthPixels;
		// The height keeps the video's aspect ratio at full screen width. For example, a
		// 1080-pixel-wide screen gives 1080*720/1280 = 607 pixels after integer division.
		mLayoutParams.height = dm.widthPixels*VideoHeight/VideoWidth;
		
		System.out.println("1111"+"mLayoutParams.width:"+mLayoutParams.width+" mLayoutParams.height:"+mLayoutParams.height);
		
		mLayoutParams.setMargins(0, 10, 0, 0);
		mSurfaceParentView.setLayoutParams(mLayoutParams);
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
        // In landscape the title is hidden and the video area takes the whole display with no
        // margin. Portrait restores the title and the aspect-ratio height with the 10-pixel top
        // margin.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {  
                  
            mCommonTitle.setVisibility(View.GONE);
            
            DisplayMetrics dm = new DisplayMetrics();  
    		getWindowManager().getDefaultDisplay().getMetrics(dm);
    		LinearLayout.LayoutParams mLayoutParams = (android.widget.LinearLayout.LayoutParams)mSurfaceParentView.getLayoutParams();
    		mLayoutParams.width = dm.widthPixels;
    		mLayoutParams.height = dm.heightPixels;
    		mLayoutParams.setMargins(0, 0, 0, 0);
    		mSurfaceParentView.setLayoutParams(mLayoutParams);
            
            // The scale button's icon shows which way the next tap will switch.
            mRecordScale.setImageResource(R.drawable.record_btn_smallscreen);
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        	mCommonTitle.setVisibility(View.VISIBLE);
        	
        	LinearLayout.LayoutParams mLayoutParams = (android.widget.LinearLayout.LayoutParams)mSurfaceParentView.getLayoutParams();
    		
    		DisplayMetrics dm = new DisplayMetrics();  
    		getWindowManager().getDefaultDisplay().getMetrics(dm);
    		mLayoutParams.width = dm.widthPixels;
    		mLayoutParams.height = dm.widthPixels*VideoHeight/VideoWidth;
    		
    		mLayoutParams.setMargins(0, 10, 0, 0);
    		mSurfaceParentView.setLayoutParams(mLayoutParams);
    		
            mRecordScale.setImageResource(R.drawable.record_btn_fullscreen);
        }  
    } 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {  
			setResult(Activity.RESULT_OK);
			finish();  
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class SurfaceCallback implements SurfaceHolder.Callback {
		public void surfaceCreated(final SurfaceHolder holder) {
			// The flag is reset so that the next progress message hides the indicator shown here
			// again.
			isLoading = 1;
			mProgressDialog.setStart(getString(R.string.common_loading));
			// The file is opened again and plays, so the pause button shows again.
			status = 1;
			mRecordPlayPause.setImageResource(R.drawable.record_btn_pause);
			openThread = new Thread(new Runnable(){
				@Override
				public void run() {
					// Open and play run one after the other on this thread, so play starts only
					// after open returns. The holder's surface is the one that surfaceDestroyed
					// waits on before closing.
					openAVIFile(0, date, file, holder.getSurface(), 0, 1);
					playAVIFile(0);
				}
			});
			openThread.start();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// The surface given to openAVIFile goes away after this, so playback is closed here,
			// once the open and play have run.
			try {
				// An interrupted wait is ignored and the file is closed anyway.
				openThread.join();
			} catch (InterruptedException e) {
			}
			closeAVIFile(0);
		}
	}
	
	//回调接口
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == Constants.JNI_FILESHOWPROGRESS_ID){
            	int pos = (Integer) msg.obj;
            	if(isLoading == 1){
    				mProgressDialog.setStop();
    				isLoading = 0;
    			}
            	// A position of -1 means the file could not be opened. The user sees a message and
            	// the activity finishes without touching the seek bar.
            	if(pos == -1){
            		Toast.makeText(getApplicationContext(),getString(R.string.remoteavifile_open_failed), Toast.LENGTH_LONG).show();
            		setResult(Activity.RESULT_OK);
    				finish();  
    				return true;
            	}
            	seekBar1.setProgress(pos);
			}else if(msg.what == Constants.JNI_REMOTEFILEWIDTHEIGHT_ID){
				// The array holds the width, height and last second of the recording, in that
				// order.
				int[] whe = (int[])msg.obj;
				int w = whe[0];
				int h = whe[1];
				int e = whe[2];
				// Progress comes in seconds, so the bar spans up to the last second.
				seekBar1.setMax(e);
				// The label shows the duration, one more than the last second. For example, e =
				// 125 gives a bar maximum of 125 and a label of 126 seconds, "02:06".
				e = e + 1;
				int min = e/60;
				int sec = e%60;
				String str = String.format("%02d:%02d", min, sec);
				record_endTime.setText(str);
				System.out.println("w = "+w+",h = "+h);
				// The layout is resized only when a positive size differs from the one in use. The
				// height is recomputed from the screen width with the same formula as the portrait
				// layout.
				if((w != VideoWidth || h != VideoHeight) && w > 0 && h > 0){
					VideoWidth = w;
					VideoHeight = h;
					LinearLayout.LayoutParams mLayoutParams = (android.widget.LinearLayout.LayoutParams)mSurfaceParentView.getLayoutParams();
		    		DisplayMetrics dm = new DisplayMetrics();  
		    		getWindowManager().getDefaultDisplay().getMetrics(dm);
		    		mLayoutParams.width = dm.widthPixels;
		    		mLayoutParams.height = dm.widthPixels*VideoHeight/VideoWidth;
		    		
		    		System.out.println("1111"+"mLayoutParams.width:"+mLayoutParams.width+" mLayoutParams.height:"+mLayoutParams.height);
		    		
		    		mLayoutParams.setMargins(0, 10, 0, 0);
		    		mSurfaceParentView.setLayoutParams(mLayoutParams);
				}
			}
        	return true;
		}
	});
	// JNI回调接口
	private void JniTransInfo( int EventNum, int wParam ) {
		// The int is boxed to an Integer as the message object, which the handler casts back for
		// progress.
		Message m = mHandler.obtainMessage(EventNum, wParam);
		m.sendToTarget(); 
	}
	private void JniTransInfoEx( int EventNum, Object object ) {
		// Used for objects such as the int array with the width, height and end time.
		Message m = mHandler.obtainMessage(EventNum, object);
		m.sendToTarget(); 
	}
	
	public native void openAVIFile(int handle, int startdate, String filedir, Surface surface, int renderType, double ratio);
	public native void closeAVIFile(int handle);
	public native void playAVIFile(int handle);
	public native void pauseAVIFile(int handle);
	public native void resumeAVIFile(int handle);
	public native void setAVIFilePos(int handle, int totalsecond);
	public native void setAVIFileRatio(int handle, double ratio);
}
