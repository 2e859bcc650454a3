/*
 * Plays the local file named by the "file" intent extra on a SurfaceView through native SHX_PlayM4
 * calls, and sizes the video frame to the screen. The file is opened and started when the surface
 * is created and closed when it is destroyed, so playback follows the surface's life. Progress and
 * video size arrive as Messages to mHandler, which runs on the main thread and updates the seek
 * bar, the end-time label and the frame layout. The pause and seek controls call the native
 * methods directly on port 0. The scale button requests an orientation change, and
 * onConfigurationChanged then resizes the frame for the new orientation.
 */
package com.nordeto.dvrclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;
import com.nordeto.dvrclient.common.ProgressDialogEx;

public class LocalPlayActivity extends Activity {

	/**
	 * Path from the "file" extra, null if the extra is absent, passed unchanged to
	 * SHX_PlayM4_OpenFile.
	 */
	private String file;
	private CommonTitle mCommonTitle;
	private SurfaceView sfv;

	private ViewGroup mSurfaceParentView;
	private ImageView mRecordPlayPause;
	private LinearLayout mRecordMenu;
	private TextView record_endTime;
	private ImageView mRecordScale;
	/**
	 * 1 means playing, with the pause icon shown, and 2 means paused; it is reset to 1 whenever
	 * the surface is recreated.
	 */
	private int status = 1;
	/**
	 * 1 while the loading dialog is up; the first progress message stops the dialog and sets this
	 * to 0, so later messages skip setStop.
	 */
	private int isLoading = 1;
	/**
	 * Aspect ratio used for the portrait frame height; it stays 1280x720 until a
	 * JNI_LOCALFILEWIDTHEIGHT_ID message reports a different positive size.
	 */
	private int VideoWidth = 1280;
	private int VideoHeight = 720;

	private SeekBar seekBar1;

	private ProgressDialogEx mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_local_play);
		super.onCreate(savedInstanceState);

		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle.initView(R.drawable.title_btn_back, 0,
				R.string.localrecord_play_name);
		mCommonTitle
				.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
					@Override
					public void onCommonTitleClick(int id) {
						// Only id 0 is handled; it closes the player with RESULT_OK, as the back
						// key does.
						if (id == 0) {
							setResult(RESULT_OK);
							LocalPlayActivity.this.finish();

						}
					}
				});

		Intent intent = getIntent();
		file = intent.getStringExtra("file");

		sfv = (SurfaceView) findViewById(R.id.surfaceView1);
		sfv.getHolder().setKeepScreenOn(true);
		// Opening and closing the file is driven from this callback, so playback starts only once
		// a Surface exists.
		sfv.getHolder().addCallback(new SurfaceCallback());

		sfv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN toggles the menu, but returning true for every event keeps the
				// whole gesture with this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int now_status = mRecordMenu.getVisibility();
					// A tap counts as on the menu when its y plus 20 reaches the menu's top; with
					// the top at 500, a tap at y 480 or more leaves the menu shown, while y 479
					// hides it.
					if (event.getY() + 20 >= mRecordMenu.getTop()
							&& now_status == View.VISIBLE) {
						// touches on the visible menu leave it shown
					} else {
						if (now_status == View.VISIBLE) {
							mRecordMenu.setVisibility(View.GONE);
						} else {
							mRecordMenu.setVisibility(View.VISIBLE);
						}
					}
				}
				return true;
			}
		});

		mRecordPlayPause = (ImageView) findViewById(R.id.record_play_pause);
		mRecordPlayPause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon shows the action the next tap will take, so while paused the play icon
				// is displayed.
				if (status == 1) {
					SHX_PlayM4_Pause(0, true);
					mRecordPlayPause.setImageResource(R.drawable.record_btn_play);
					status = 2;
				} else {
					SHX_PlayM4_Pause(0, false);
					mRecordPlayPause.setImageResource(R.drawable.record_btn_pause);
					status = 1;
				}
			}
		});

		mRecordScale = (ImageView) findViewById(R.id.record_scale);
		mRecordScale.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int now_orientation = getRequestedOrientation(); // 获取当前是哪个方向
				// Any requested orientation other than portrait, including the initial
				// unspecified one, switches to portrait; portrait switches to reverse landscape.
				if (now_orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
		});

		seekBar1 = (SeekBar) findViewById(R.id.record_seekbar);
		// SRC mode replaces the progress drawable's own colors with plain white.
		seekBar1.getProgressDrawable().setColorFilter(Color.WHITE,Mode.SRC);
		seekBar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek is sent only when the thumb is released, because onProgressChanged does
				// nothing; the value is in the seek bar's own units.
				int progress = seekBar1.getProgress();
				SHX_PlayM4_SetProgress(0, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		record_endTime = (TextView) findViewById(R.id.record_endTime);
		mSurfaceParentView = (ViewGroup) findViewById(R.id.record_window);
		mRecordMenu = (LinearLayout) findViewById(R.id.record_menu);
		mProgressDialog = (ProgressDialogEx) findViewById(R.id.record_play_load);
		// Frame width is the screen width and height follows the video ratio: width 1080 gives
		// 1080 * 720 / 1280 = 607 after integer division. The cast requires the parent to be a
		// LinearLayout.
		LayoutParams mLayoutParams = (LayoutParams) mSurfaceParentView
				.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mLayoutParams.width = dm.widthPixels;
		mLayoutParams.height = dm.widthPixels * VideoHeight / VideoWidth;
		System.out.println("1111mLayoutParams.width:" + mLayoutParams.width
				+ " mLayoutParams.height:" + mLayoutParams.height);
		mLayoutParams.setMargins(0, 10, 0, 0);
		mSurfaceParentView.setLayoutParams(mLayoutParams);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the title and makes the frame fill the whole display with no margin,
		// ignoring the video aspect ratio.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mCommonTitle.setVisibility(View.GONE);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			LayoutParams mLayoutParams = (LayoutParams) mSurfaceParentView
					.getLayoutParams();
			mLayoutParams.width = dm.widthPixels;
			mLayoutParams.height = dm.heightPixels;
			mLayoutParams.setMargins(0, 0, 0, 0);
			mSurfaceParentView.setLayoutParams(mLayoutParams);
			mRecordScale.setImageResource(R.drawable.record_btn_smallscreen);

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mCommonTitle.setVisibility(View.VISIBLE);
			LayoutParams mLayoutParams = (LayoutParams) mSurfaceParentView
					.getLayoutParams();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mLayoutParams.width = dm.widthPixels;
			mLayoutParams.height = dm.widthPixels * VideoHeight / VideoWidth;
			mLayoutParams.setMargins(0, 10, 0, 0);
			mSurfaceParentView.setLayoutParams(mLayoutParams);
			mRecordScale.setImageResource(R.drawable.record_btn_fullscreen);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_OK and finishes, and the key is still passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			LocalPlayActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Built in a field initializer, so it binds to the Looper of the thread that constructs the
	 * activity, and its handling runs on that thread, where the views may be touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// obj is the Integer boxed by JniTransInfo; the first progress message ends the
			// loading dialog, whatever its value.
			if (msg.what == Constants.JNI_LOCALFILESHOWPROGRESS_ID) {
				int nShowProgress = (Integer) msg.obj;
				if (isLoading == 1) {
					mProgressDialog.setStop();
					isLoading = 0;
				}
				// -1 means the file could not be opened; the player closes with RESULT_OK.
				if (nShowProgress == -1) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.open_localavifile_failed),
							Toast.LENGTH_LONG).show();
					LocalPlayActivity.this.setResult(RESULT_OK);
					LocalPlayActivity.this.finish();
				} else {
					seekBar1.setProgress(nShowProgress);
				}
			} else if (msg.what == Constants.JNI_LOCALFILEWIDTHEIGHT_ID) {
				// obj must hold at least width, height and length in seconds; the length is shown
				// as minutes and seconds, e.g. 125 gives 02:05 and 3725 gives 62:05, since minutes
				// are not capped.
				int[] data = (int[]) msg.obj;
				int w = data[0];
				int h = data[1];
				int a = data[2];
				String str = String.format("%02d:%02d", a/60,a%60);
				record_endTime.setText(str);
				System.out.println("local video w = " + w + ",h = " + h);
				// The frame is relaid only when the size changed and both sides are positive,
				// which also keeps zero out of the division below.
				if (w != VideoWidth || h != VideoHeight) {
					if (w > 0 && h > 0) {
						VideoWidth = w;
						VideoHeight = h;
						LayoutParams mLayoutParams = (LayoutParams) mSurfaceParentView
								.getLayoutParams();
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						mLayoutParams.width = dm.widthPixels;
						mLayoutParams.height = dm.widthPixels * VideoHeight
								/ VideoWidth;
						System.out.println("1111mLayoutParams.width:"
								+ mLayoutParams.width + " mLayoutParams.height:"
								+ mLayoutParams.height);
						mLayoutParams.setMargins(0, 10, 0, 0);
						mSurfaceParentView.setLayoutParams(mLayoutParams);
					}
				}
			}
			return true;
		}
	});

	/**
	 * autoboxing turns intdata into the Integer that the progress branch casts back; posting
	 * through mHandler moves the handling onto its thread, whichever thread calls this.
	 */
	private void JniTransInfo(int type, int intdata) {
		Message message = mHandler.obtainMessage(type, intdata);
		message.sendToTarget();
	}

	/**
	 * Like JniTransInfo but passes any object, such as the int array read by the width/height
	 * branch.
	 */
	private void JniTransInfoEx(int type, Object obj) {
		Message message = mHandler.obtainMessage(type, obj);
		message.sendToTarget();
	}

	/**
	 * Each creation shows the loading dialog and opens and starts the file; each destruction
	 * closes it.
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Marks loading again, so the next progress message stops the dialog shown here.
			isLoading = 1;
			mProgressDialog.setStart(getString(R.string.common_loading));
			// The reopened file plays, so the pause button shows again.
			status = 1;
			mRecordPlayPause.setImageResource(R.drawable.record_btn_pause);
			// Open comes before Start; both use port 0, the same port the pause and seek calls
			// use.
			SHX_PlayM4_OpenFile(0, file, holder.getSurface());
			SHX_PlayM4_Start(0);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Pairs with the open in surfaceCreated, so each surface gets one open and one close.
			SHX_PlayM4_CloseFile(0);
		}
	}

	/**
	 * Native methods implemented outside Java; each takes the player port as its first argument.
	 */
	native public int SHX_PlayM4_SetPicQuality(int nPort, boolean bHighPicQuality);

	native public int SHX_PlayM4_OpenFile(int nPort, String sFileName, Surface surface);

	native public int SHX_PlayM4_CloseFile(int nPort);

	native public int SHX_PlayM4_Start(int nPort);

	native public int SHX_PlayM4_Play(int nPort, double speed);

	native public int SHX_PlayM4_Stop(int nPort);

	native public int SHX_PlayM4_Pause(int nPort, boolean bIsPause);

	native public int SHX_PlayM4_EnableSound(int nPort, boolean bEnable);

	native public int SHX_PlayM4_SetProgress(int port,int progress);
}
