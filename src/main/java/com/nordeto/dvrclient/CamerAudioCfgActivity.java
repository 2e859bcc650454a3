/*
 * Shows a camera audio settings screen with three seek bars. The external-output coefficient is
 * read and written directly through the return values of getAudioCoeffValue and
 * setAudioCoeffValue. The input and output volumes come from getAudioParamInfo as an int array,
 * delivered later through JniTransInfo and mHandler. The handler caches all nine values in the nR
 * fields and fills the two volume bars only when the status value is 1. On the apply button the
 * coefficient is written if it changed. When status is 1, the whole cached parameter set is resent
 * with only the two volumes replaced.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordeto.dvrclient.common.BubbleSeekBar;
import com.nordeto.dvrclient.common.CommonTitle;

public class CamerAudioCfgActivity extends Activity {
	private CommonTitle mCommonTitle;
	private ProgressDialog mProgressDialog = null;

	private BubbleSeekBar seekBarAudioIn;
	private BubbleSeekBar seekBarAudioOut;
	private BubbleSeekBar seekBarAudioExOut;

	private Button audioparamset;

	/**
	 * Re-read on each click, so the change check compares against the value native code reports
	 * now, not the one loaded in onCreate.
	 */
	private int nAudioCoeffValue = 0;
	/**
	 * Parameter set cached from the last JNI_REQGETAUDIOPARAM_ID message. All fields stay 0 until
	 * that message arrives, and a status of 0 keeps the volume bars out of any write.
	 */
	private int nRtype = 0;
	private int nRin_vol = 0;
	private int nRout_vol = 0;
	private int nRmic_enable = 0;
	private int nRsamplerate = 0;
	private int nRbitwidth = 0;
	private int nRbitrate = 0;
	private int nRchannel = 0;
	private int nRstatus = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_cameraudio_config);
		super.onCreate(savedInstanceState);

		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle
				.initView(R.drawable.title_btn_back, 0, R.string.ipcdevice_cameraudioconfigset);
		mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
			@Override
			public void onCommonTitleClick(int clickPosition) {
				if (clickPosition == 0) {
					mProgressDialog.dismiss();
					finish();
				}
			}
		});

		seekBarAudioIn = (BubbleSeekBar)findViewById(R.id.seekBarAudioIn);
		seekBarAudioOut = (BubbleSeekBar)findViewById(R.id.seekBarAudioOut);
		seekBarAudioExOut = (BubbleSeekBar)findViewById(R.id.seekBarAudioExOut);

		audioparamset = (Button)findViewById(R.id.audioparamset);
		audioparamset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nAudioCoeffValue = getAudioCoeffValue();
				int n = seekBarAudioExOut.getProgress();
				if (nAudioCoeffValue != n) {
					setAudioCoeffValue(n);
				}
				// Example: cached in/out are 5 and 3 and the bars read 7 and 3. The input differs,
				// so both caches update and all eight values are sent with type, mic, rate, width,
				// bitrate and channel unchanged.
				if (nRstatus == 1) {
					int in = seekBarAudioIn.getProgress();
					int out =seekBarAudioOut.getProgress();
					if(in != nRin_vol || out != nRout_vol) {
						nRin_vol = in;
						nRout_vol = out;
						setAudioParamInfo(nRtype, nRin_vol, nRout_vol, nRmic_enable, nRsamplerate, nRbitwidth, nRbitrate, nRchannel);
					}
				}
			}
		});

		getAudioParamInfo();
		nAudioCoeffValue = getAudioCoeffValue();
		seekBarAudioExOut.setProgress(nAudioCoeffValue);

		// The dialog is shown after the request is issued, and handleMessage dismisses it on any
		// message reaching mHandler.
		mProgressDialog = ProgressDialog.show(CamerAudioCfgActivity.this,
				getString(R.string.please_wait),
				getString(R.string.getting_cameraaudiocfg), false, true);
	}

	public native int getAudioParamInfo();

	public native int getAudioCoeffValue();

	public native int setAudioParamInfo(int type, int in_vol, int out_vol, int mic_enable, int samplerate, int bitwidth, int bitrate, int channel);

	public native int setAudioCoeffValue(int n);

	/**
	 * Wraps the id and result in a Message so handleMessage runs on the looper mHandler was built
	 * on, the thread that created the activity.
	 */
	private void JniTransInfo(int request_id, Object mResult)
	{
		mHandler.obtainMessage(request_id, mResult).sendToTarget();
	}

	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			mProgressDialog.dismiss();
			if(message.what == Constants.JNI_REQGETAUDIOPARAM_ID) {
				// Expects at least nine ints in this order; index 8 is the status flag checked
				// below.
				int[] mResult = (int[]) message.obj;
				nRtype = mResult[0];
				nRin_vol = mResult[1];
				nRout_vol = mResult[2];
				nRmic_enable = mResult[3];
				nRsamplerate = mResult[4];
				nRbitwidth = mResult[5];
				nRbitrate = mResult[6];
				nRchannel = mResult[7];
				nRstatus = mResult[8];
				if (nRstatus == 1) {
					seekBarAudioIn.setProgress(nRin_vol);
					seekBarAudioOut.setProgress(nRout_vol);
				}
			}
			else if (message.what == Constants.JNI_REQSETAUDIOPARAM_ID) {
				Toast.makeText(CamerAudioCfgActivity.this, getString(R.string.set_cameraaudio_success), Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mProgressDialog.dismiss();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
