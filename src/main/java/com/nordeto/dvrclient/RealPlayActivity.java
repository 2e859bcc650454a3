/*
 * Shows live video from one channel on a SurfaceView and turns taps on its buttons into calls to
 * native methods for camera movement, stream quality, sound, talk, recording and snapshots. The
 * channel id and video size come from the launching intent; the size sets the surface's aspect
 * ratio in portrait. The SurfaceCallback starts the native preview when the surface appears and
 * stops it when the surface goes away. Native results come back as messages on mHandler, which
 * hides the loading view, adds snapshots to the gallery and updates the quality icon. Listeners,
 * the audio-focus callback and the lifecycle methods all share the int flags isOpenSound,
 * isTalking, isRecording and vStrmId.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;
import com.nordeto.dvrclient.common.ProgressDialogEx;

import java.io.File;
import java.util.List;

public class RealPlayActivity extends Activity {
	private CommonTitle mCommonTitle;
	/**
	 * Static, so it is shared by every instance. onStop sets it to false only when the whole app
	 * has left the foreground, and onResume uses it to restart sound only after such a return.
	 */
	public static boolean isActive = true; //app是否在前台运行，是false则放到后台活动

	/**
	 * Each direction has a pair of codes. The _1 code is sent on ACTION_DOWN of that direction's
	 * button and the _2 code on ACTION_UP; both are passed unchanged to controlPTZ.
	 */
	public static final int PTZ_REQ_UP_1 = 0;
	public static final int PTZ_REQ_UP_2 = 19;
	public static final int PTZ_REQ_LEFT_1 = 2;
	public static final int PTZ_REQ_LEFT_2 = 21;
	public static final int PTZ_REQ_RIGHT_1 = 3;
	public static final int PTZ_REQ_RIGHT_2 = 22;
	public static final int PTZ_REQ_DOWN_1 = 1;
	public static final int PTZ_REQ_DOWN_2 = 20;

	public static final int IS_VIDEO_ONLINE = 1; //视频播放在线
	public static final int IS_VIDEO_REMOTE_RECORD = 2; //视频播放远程录像
	public static final int IS_VIDEO_REMOTE_CLOUD_RECORD = 3; //视频播放云录像

	private LinearLayout mLiveMenu,mLiveUseLayout;
	private ImageButton btn_ptz_up,btn_ptz_left,btn_ptz_right,btn_ptz_down;
	private RelativeLayout mLive_ptz_control;
	private ImageView mLiveSound,mLiveTalk,mLiveShot,mLiveRecord,mLiveScale,mLiveMode,mLivePtz;
	private SurfaceView sfv;
	private ProgressDialogEx mProgressDialog;
	private ViewGroup mSurfaceParentView;
	
	int nChannelId = 0;//用户在前一个页面传递进来的通道号
	/**
	 * isOpenSound is the user's sound toggle. nAudioStatus follows whether audio was last started
	 * (1) or stopped (0). A focus loss sets nAudioStatus to 0 but leaves isOpenSound at 1, so the
	 * next tap on the sound button takes its "off" branch.
	 */
	int isOpenSound = 0, nAudioStatus = 0, isTalking = 0;
	int isRecording = 0; //是否在录像
	/**
	 * Starts at 1, the same value surfaceCreated forces, so the quality icon and this field agree
	 * after startup.
	 */
	int vStrmId = 1; //码流ID,0：高清   1：流畅
	/**
	 * Set to 1 only by the quality buttons. mHandler shows a success or failure toast for a stream
	 * change only while it is 1.
	 */
	int vStrmChangeShowTip = 0;//是否设置成码流后显示提示信息
	public AudioManager mAudioManager = null;
	private PopupWindow mQualityPopupWindow = null;
	/**
	 * Read from the intent and replaced by 1280x720 when 0. Their ratio sets the portrait surface
	 * height.
	 */
	private int VideoWidth;
	private int VideoHeight;
	//检测sd的状态
	private boolean sdCardExist;
	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
	 * example, 50dp at density 2.75 gives 137.5 + 0.5 = 138.
	 */
	static public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Wires every control to its native call, reads the channel and video size, and sizes the
	 * video container. The surface itself starts playback later through SurfaceCallback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_real_play);

		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.live_play_name);
		mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
			@Override
			public void onCommonTitleClick(int id) {
				switch (id) {
				case 0:
					// The same result code is set by the back key in portrait, so the caller sees
					// one result for both ways out.
					setResult(Constants.REALPLAYACTIVITY_RESULT);
					finish();
					break;
				}
			}
		});

		Intent intent = this.getIntent();
		// getExtras() must be non-null. Bundle.getInt returns 0 for a missing key, which is why
		// the size is defaulted below.
		nChannelId = intent.getExtras().getInt("nChannelId");
		VideoWidth = intent.getExtras().getInt("width");
		VideoHeight = intent.getExtras().getInt("height");
		System.out.println("nChannelId:"+nChannelId+" VideoWidth:"+VideoWidth+" VideoHeight:"+VideoHeight);
		// Keeps VideoWidth from being 0, because it divides the surface height in onCreate and
		// onConfigurationChanged.
		if(VideoWidth == 0)VideoWidth = 1280;
		if(VideoHeight == 0)VideoHeight = 720;

		//上下左右转动控件
		btn_ptz_up = (ImageButton)this.findViewById(R.id.ptz_up_btn);
		// Returning true consumes the whole gesture, so this view also receives the ACTION_UP that
		// stops the movement started on ACTION_DOWN.
		btn_ptz_up.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() ==MotionEvent.ACTION_UP){
					//停止云台转动
					controlPTZ(nChannelId, PTZ_REQ_UP_2);
				}
				//开始按上，云台向上转动
				if(event.getAction() ==MotionEvent.ACTION_DOWN){
					controlPTZ(nChannelId, PTZ_REQ_UP_1);
				}
				return true;
			}

		});
		/**左边方向转动*/
		btn_ptz_left = (ImageButton)this.findViewById(R.id.ptz_left_btn);
		// Same press-to-start, release-to-stop pattern as the up button.
		btn_ptz_left.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() ==MotionEvent.ACTION_UP){
					//停止云台转动
					controlPTZ(nChannelId, PTZ_REQ_LEFT_2);
				}
				//开始按左，云台向左转动
				if(event.getAction() ==MotionEvent.ACTION_DOWN){
					controlPTZ(nChannelId, PTZ_REQ_LEFT_1);
				}
				return true;
			}

		});

		/**右边方向转动*/
		btn_ptz_right = (ImageButton)this.findViewById(R.id.ptz_right_btn);
		// Same press-to-start, release-to-stop pattern as the up button.
		btn_ptz_right.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() ==MotionEvent.ACTION_UP){
					//停止云台转动
					controlPTZ(nChannelId, PTZ_REQ_RIGHT_2);
				}
				//开始按下，云台向右转动
				if(event.getAction() ==MotionEvent.ACTION_DOWN){
					controlPTZ(nChannelId, PTZ_REQ_RIGHT_1);
				}
				return true;
			}

		});


		/** 下边方向转动**/
		btn_ptz_down = (ImageButton)this.findViewById(R.id.ptz_down_btn);
		// Same press-to-start, release-to-stop pattern as the up button.
		btn_ptz_down.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() ==MotionEvent.ACTION_UP){
					//停止云台转动
					controlPTZ(nChannelId, PTZ_REQ_DOWN_2);
				}
				//开始按下，云台向下转动
				if(event.getAction() ==MotionEvent.ACTION_DOWN){
					controlPTZ(nChannelId, PTZ_REQ_DOWN_1);
				}
				return true;
			}

		});


		sfv = (SurfaceView)this.findViewById(R.id.surfaceView1);
		// Keeps the display awake while this surface is shown.
		sfv.getHolder().setKeepScreenOn(true);
		sfv.getHolder().addCallback(new SurfaceCallback());
		sfv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					int isShow = mLiveMenu.getVisibility();
					// Toggles the menu, but ignores taps when the menu is visible and the tap is
					// no more than 10px above its top. For example, with top 600 and y 595, 605 >=
					// 600, so nothing changes.
					if (!(event.getY()+10 >= mLiveMenu.getTop() && isShow == View.VISIBLE)) {
						if (isShow == View.VISIBLE) {
							mLiveMenu.setVisibility(View.GONE);
						}
						else {
							mLiveMenu.setVisibility(View.VISIBLE);
						}
					}
				}
				return true;
			}
		});

		mProgressDialog = (ProgressDialogEx)this.findViewById(R.id.live_play_load);
		mSurfaceParentView = (ViewGroup)this.findViewById(R.id.live_window);
		mLiveMenu = (LinearLayout) findViewById(R.id.live_menu);
		mLivePtz = (ImageView) findViewById(R.id.live_ptz);
		mLiveSound = (ImageView) findViewById(R.id.live_sound);
		mLive_ptz_control= (RelativeLayout) findViewById(R.id.live_ptz_control);
		mLiveUseLayout = (LinearLayout) findViewById(R.id.live_use_layout);

		mLiveMode = (ImageView) this.findViewById(R.id.live_mode);
		{
			mLiveMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses any earlier popup first, so at most one quality popup is
					// referenced at a time.
					closeQualityPopupWindow();
					
					ViewGroup vg =(ViewGroup)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.realplay_quality_items, null, true);

					Button hdButton = (Button) vg.findViewById(R.id.quality_hd_btn);
					hdButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The native call's outcome comes back as JNI_SETVSTREAMID_ID on
							// mHandler, which updates the icon and shows a toast because the tip
							// flag is set to 1 here.
							setVStreamId(nChannelId, 0);
							closeQualityPopupWindow();
							vStrmId = 0;
							vStrmChangeShowTip = 1;
						}
					});
					Button fluentButton = (Button) vg.findViewById(R.id.quality_flunet_btn);
					fluentButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							setVStreamId(nChannelId, 1);
							closeQualityPopupWindow();
							vStrmId = 1;
							vStrmChangeShowTip = 1;
						}
					});
					hdButton.setVisibility(View.VISIBLE);
					fluentButton.setVisibility(View.VISIBLE);
					// The popup is 50x70dp, converted to pixels for the current density.
					int popupWidth = dip2px(RealPlayActivity.this, 50);
					int popupHeight = dip2px(RealPlayActivity.this, 70);

					// 显示pop
					mQualityPopupWindow = new PopupWindow(vg, popupWidth, popupHeight, true);
					// A non-null background lets the focusable popup close on an outside touch or
					// the back key.
					mQualityPopupWindow.setBackgroundDrawable(new BitmapDrawable());
					mQualityPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							// The field is cleared first, so closeQualityPopupWindow becomes a
							// no-op and does not dismiss the window that is already dismissing.
							mQualityPopupWindow = null;
							closeQualityPopupWindow();
						}
					});
					try {
						// The x offset centres the popup over the button: with popupWidth 100 and
						// a button 60 wide, -50 + 30 = -20. The y offset lifts the popup from
						// below the anchor to just above it.
						mQualityPopupWindow.showAsDropDown(mLiveMode, -popupWidth / 2 + mLiveMode.getWidth() / 2,
			                    -(popupHeight + mLiveMode.getHeight()));
					} catch (Exception e) {
						e.printStackTrace();
						closeQualityPopupWindow();
					}
				}
			});

		}

		mLiveRecord = (ImageView)this.findViewById(R.id.live_record);
		mLiveRecord.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(isRecording==0){
					// Recording starts only when external storage is mounted. Otherwise a toast is
					// shown and isRecording stays 0.
					sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
					if(sdCardExist){
						isRecording = 1;
						mLiveRecord.setImageResource(R.drawable.live_btn_record_on);
						startCapture(nChannelId);
					}else{
						Toast.makeText(RealPlayActivity.this, RealPlayActivity.this.getString(R.string.no_sdcard_forrecord), Toast.LENGTH_SHORT).show();
					}
				}else{
					isRecording = 0;
					mLiveRecord.setImageResource(R.drawable.live_btn_record_off);
					stopCapture(nChannelId);
				}
			}
		});

		mLiveScale = (ImageView)this.findViewById(R.id.live_scale);
		mLiveScale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Any requested orientation other than portrait, including none requested yet,
				// switches to portrait. Only from portrait does it go to reverse landscape.
				if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}else{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
		});

		mLivePtz.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mLive_ptz_control.getVisibility()==View.GONE){
					mLive_ptz_control.setVisibility(View.VISIBLE);
				}else{
					mLive_ptz_control.setVisibility(View.GONE);
				}
			}
		});

		mLiveSound.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isOpenSound==0){
					mLiveSound.setImageResource(R.drawable.live_btn_sound_on);
					isOpenSound=1;
					// Focus is requested before audio starts, so mAudioFocusListener can stop or
					// restart the audio from then on.
					mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
					startRealAudio(nChannelId);
					nAudioStatus = 1;
				}else{
					mLiveSound.setImageResource(R.drawable.live_btn_sound_off);
					isOpenSound=0;
					stopRealAudio(nChannelId);
					nAudioStatus = 0;
					mAudioManager.abandonAudioFocus(mAudioFocusListener);
				}
			}
		});

		mLiveTalk = (ImageView)this.findViewById(R.id.live_talk);
		mLiveTalk.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN toggles talk: it starts when idle and stops when already talking.
				// ACTION_UP always stops it, so press-and-hold talks until release. While talking,
				// pauseRealAudio(..., 1) mutes the monitored sound, and pauseRealAudio(..., 0)
				// resumes it afterwards.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:{
						if(isTalking==0){
							if(isOpenSound==1) {
								//是否在监听声音，在监听声音先静音
								pauseRealAudio(nChannelId, 1);
							}
							//开始对讲
							mLiveTalk.setImageResource(R.drawable.live_btn_talk_on);
							startTalk(nChannelId);
							isTalking = 1;
						}else{
							mLiveTalk.setImageResource(R.drawable.live_btn_talk_off);
							stopTalk(nChannelId);
							isTalking=0;
							//关闭语音对讲后是否是在监听语音
							if(isOpenSound==1) {
								pauseRealAudio(nChannelId, 0);
							}
						}
						break;
					}
					case MotionEvent.ACTION_UP:{
						if(isTalking == 1){
							mLiveTalk.setImageResource(R.drawable.live_btn_talk_off);
							stopTalk(nChannelId);
							isTalking=0;
						}
						if(isOpenSound==1){
							pauseRealAudio(nChannelId,0);
						}
					}
				}
				return true;
			}
		});

		mLiveShot = (ImageView)this.findViewById(R.id.live_screenshot);
		mLiveShot.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The file reaches the gallery only later, when mHandler receives
				// JNI_SNAPJPEGSUCCESS_ID with its path.
				snapJpeg(nChannelId, 100);
				Toast.makeText(RealPlayActivity.this, RealPlayActivity.this.getString(R.string.snap_picture_success), Toast.LENGTH_SHORT).show();
			}
		});

		//程序进入时设置surfaceview显示宽度
		LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams)mSurfaceParentView.getLayoutParams();
		// Fits the video to the screen width at its own aspect ratio, multiplying before dividing.
		// For example, 1080 * 720 / 1280 = 607 (from 607.5).
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mLayoutParams.width = dm.widthPixels;
		mLayoutParams.height = (dm.widthPixels*VideoHeight)/VideoWidth;
		System.out.println("1111mLayoutParams.width:"+mLayoutParams.width+" mLayoutParams.height:"+mLayoutParams.height);
		mLayoutParams.setMargins(0, 10, 0, 0);
		mSurfaceParentView.setLayoutParams(mLayoutParams);

		// Assigned last; the sound listener uses it only on taps, which come after onCreate
		// returns.
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	//获取音频焦点的监听对象
	public AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener(){
		@Override
		public void onAudioFocusChange(int focusChange){
			switch (focusChange){
				case AudioManager.AUDIOFOCUS_GAIN:
					//当其他应用申请焦点之后又释放焦点会触发此回调
					//可重新播放音频
					mLiveSound.setImageResource(R.drawable.live_btn_sound_on);
					startRealAudio(nChannelId);
					nAudioStatus = 1;
					System.out.println("AudioFocus: received AUDIOFOCUS_GAIN");
					break;
				case  AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					//暂时失去AudioFocus,并会很快再次获得。
					//必须停止Audio的播放,但是因为可能会很快再次获得
					//AudioFocus，这里可以不释放Media资源
					mLiveSound.setImageResource(R.drawable.live_btn_sound_off);
					stopRealAudio(nChannelId);
					nAudioStatus = 0;
					System.out.println("AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
					break;
				case  AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					//暂时失去AudioFocus,但是可以继续播放，不过要在降低音量
					//这种情况是为了不中断打断其他应用而又不得不降低音量的音频
					//如闹铃，GPS导航
					//这里直接停止声音监听
					mLiveSound.setImageResource(R.drawable.live_btn_sound_off);
					stopRealAudio(nChannelId);
					nAudioStatus = 0;
					System.out.println("AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					// 永久失去AudioFocus，例如其它应用需要长时间占有音频资源
					//应该在这停止播放
					mLiveSound.setImageResource(R.drawable.live_btn_sound_off);
					stopRealAudio(nChannelId);
					nAudioStatus = 0;
					System.out.println("AudioFocus: received AUDIOFOCUS_LOSS");
					break;
				default:
					mLiveSound.setImageResource(R.drawable.live_btn_sound_off);
					stopRealAudio(nChannelId);
					nAudioStatus = 0;
					System.out.println("Unknown audio focus change code");
			}
		}
	};

	@Override
	protected void onResume() {
		// Runs only after onStop has marked the app as backgrounded. Audio restarts only if the
		// user had sound switched on.
		if(isActive != true) {
			isActive = true;
			if(isOpenSound==1){
				mLiveSound.setImageResource(R.drawable.live_btn_sound_on);
				startRealAudio(nChannelId);
				nAudioStatus = 1;
			}
			System.out.println("RealPlayActivity---->程序从后台唤醒");
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Marks the app as backgrounded only when no process of this package is in the foreground,
		// so moving to another of the app's own screens keeps isActive true.
		if (!isAppOnForeground()) {
			isActive = false;
			System.out.println("RealPlayActivity---->程序进入后台");
		}
		super.onStop();
	}

	/**
	 * Skips the dismiss while the activity is finishing and ignores any exception thrown by
	 * dismiss.
	 */
	private void dismissPopWindow(PopupWindow pw)
	{
        if (pw != null && !isFinishing())
        {
        	try
        	{
        		pw.dismiss();
        	}
        	catch(Exception e)
        	{}
        }
    }

	/**
	 * Clears the field after dismissing, so a second call does nothing.
	 */
	private void closeQualityPopupWindow()
	{
		if(mQualityPopupWindow != null)
		{
			dismissPopWindow(mQualityPopupWindow);
			mQualityPopupWindow = null;
		}
	}

	//改变横竖屏
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Android calls this instead of recreating the activity only for changes the activity
		// declares it handles. Landscape hides the title and controls and fills the screen with
		// zero margins. Portrait restores the aspect-fit height and the 10px top margin used in
		// onCreate.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//横屏
			mCommonTitle.setVisibility(View.GONE);
			mLiveUseLayout.setVisibility(View.GONE);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams)mSurfaceParentView.getLayoutParams();
			mLayoutParams.width = dm.widthPixels;
			mLayoutParams.height = dm.heightPixels;
			mLayoutParams.setMargins(0, 0, 0, 0);
			mSurfaceParentView.setLayoutParams(mLayoutParams);
			mLiveScale.setImageResource(R.drawable.live_btn_smallscreen);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			//竖屏
			mCommonTitle.setVisibility(View.VISIBLE);
			mLiveUseLayout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams)mSurfaceParentView.getLayoutParams();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mLayoutParams.width = dm.widthPixels;
			mLayoutParams.height = (dm.widthPixels*VideoHeight)/VideoWidth;
			System.out.println("mLayoutParams.width:"+mLayoutParams.width+" mLayoutParams.height:"+mLayoutParams.height);
			mLayoutParams.setMargins(0, 10, 0, 0);
			mSurfaceParentView.setLayoutParams(mLayoutParams);
			mLiveScale.setImageResource(R.drawable.live_btn_fullscreen);
		}
	}

	//若为全屏则改为竖屏，若为竖屏则为返回上一个页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from any non-portrait request returns to portrait and consumes the key. Back in
		// portrait finishes with the result code, then passes the key on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return true;
			}else{
				setResult(Constants.REALPLAYACTIVITY_RESULT);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ties the native preview to the surface's lifetime. mHandler hides the loading view that
	 * surfaceCreated shows once the first frame arrives.
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback{
		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
				int arg3) {}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mProgressDialog.setStart(RealPlayActivity.this.getString(R.string.common_loading));//初始化显示加载中
			startPreview(nChannelId, holder.getSurface());
			// Every new surface starts on stream 1 with the tip flag off, so the resulting
			// JNI_SETVSTREAMID_ID updates the icon without a toast.
			setVStreamId(nChannelId, 1);
			vStrmId = 1;
			//创建是否友好提示
			vStrmChangeShowTip = 0;
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			//销毁时如果不是流畅模式，将模式恢复到初始化的流畅模式
			if(vStrmId != 1) {
				setVStreamId(nChannelId, 1);
				vStrmChangeShowTip = 0; //销毁时不显示提示信息
			}
			stopPreview(nChannelId);
		}

	}

	@Override	
	protected void onDestroy()
	{
		//关闭监听时释放音频焦点并且停止语音监听

		if (isOpenSound == 1){
			// Focus is released and audio stopped only when sound was on, and the flags are reset
			// to match.
			mAudioManager.abandonAudioFocus(mAudioFocusListener);//取消获得音频焦点监听
			stopRealAudio(nChannelId);
			nAudioStatus = 0;
			isOpenSound = 0;
		}
		super.onDestroy();
	}

	/**
	 * 该函数用于JNI调用回调
	 * @param msgId  标识类型
	 * @param obj    消息内容
	 */
	private void JniTransInfo(int msgId, Object obj)
	{
		// Posts to mHandler, whose Handler was built on the thread that created the activity, so
		// the handling and its UI updates run there rather than on the calling thread.
		Message msg = mHandler.obtainMessage(msgId, obj);
		msg.sendToTarget();
	}

	public void galleryAddPic(String path)
	{
		// A media-scanner broadcast for the file's URI asks the system to index the saved image so
		// gallery apps can list it.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(path);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == Constants.JNI_REALVIDEOFIRSTFRAME_ID) {
				mProgressDialog.setStop();//收到第一帧后停止加载动画
			}
			else if (msg.what == Constants.JNI_SNAPJPEGSUCCESS_ID)
			{
				String path = (String)msg.obj;
				galleryAddPic(path);
			}
			else if(msg.what == Constants.JNI_SETVSTREAMID_ID){
				// The payload is an int array: [0] is the status, where 1 means success, and [1]
				// is the stream id. This local vStrmId shadows the field and does not update it.
				int []arr = (int[])msg.obj;
				final int nStatus = arr[0];
				int vStrmId = arr[1];
				closeQualityPopupWindow();

				if(vStrmId == 0) {
					mLiveMode.setImageResource(R.drawable.live_btn_hd);
				}
				else if(vStrmId == 1) {
					mLiveMode.setImageResource(R.drawable.live_btn_fluent);
				}
				if(vStrmChangeShowTip == 1) { //标识码流改变后 是否显示友好提示
					if (nStatus == 1) {//成功
						Toast.makeText(RealPlayActivity.this, RealPlayActivity.this.getString(R.string.change_videoresolution_success), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(RealPlayActivity.this, RealPlayActivity.this.getString(R.string.change_videoresolution_failed), Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		}
	});

	/**
	 * Native methods. Each takes the channel id read from the intent, and several of them report
	 * their results through mHandler.
	 */
	public native void startPreview(int nChannelId, Surface surface);
	public native void stopPreview(int nChannelId);
	public native void pausePreview(int nChannelId,int status);

	public native int controlPTZ(int nChannelId, int cmd);

	public native int setVStreamId(int nChannelId, int vStrmID);
	public native int startRealAudio(int nChannelID);
	public native int stopRealAudio(int nChannelID);
	public native int pauseRealAudio(int nChannelID, int pause);

	public native int startTalk(int nChannelID);
	public native int stopTalk(int nChannelID);

	public native int startCapture(int nChannelID);
	public native int stopCapture(int nChannelID);
	public native int snapJpeg(int nChannelID, int quality);

	/**
	 * Returns true only when a running process whose name equals this package name has foreground
	 * importance. It returns false when the process list is null.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
