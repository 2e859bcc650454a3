/*
 * Displays a camera's status on a read-only screen. onCreate binds ten text views, calls
 * getCameraStatusInfo and shows a cancelable progress dialog. The result arrives as a String array
 * through JniTransInfo, which posts it to mHandler. handleMessage then dismisses the dialog and
 * copies the fields into the views. Only a JNI_REQGETDEVICESTATUS_ID message is acted on; any
 * other id is consumed without effect.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.nordeto.dvrclient.common.CommonTitle;

public class CameraDeviceStatusActivity extends Activity {
	private CommonTitle mCommonTitle;
	private ProgressDialog mProgressDialog = null;

	private TextView camera_type;
	private TextView camera_name;
	private TextView p2pname;
	private TextView hard_version;
	private TextView soft_version;
	private TextView mac_address;
	private TextView ip_addr;
	private TextView ntp_status;
	private TextView batterystatus;
	private TextView batterycapacity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_cameradevicestatus);
		super.onCreate(savedInstanceState);

		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle
				.initView(R.drawable.title_btn_back, 0, R.string.ipcdevice_cameradevicestatus);
		mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
			@Override
			public void onCommonTitleClick(int clickPosition) {
				if (clickPosition == 0) {
					mProgressDialog.dismiss();
					finish();
				}
			}
		});

		camera_type = (TextView)findViewById(R.id.camera_type);
		camera_name = (TextView)findViewById(R.id.camera_name);
		p2pname = (TextView)findViewById(R.id.p2pname);
		hard_version = (TextView)findViewById(R.id.hard_version);
		soft_version = (TextView)findViewById(R.id.soft_version);
		mac_address = (TextView)findViewById(R.id.mac_address);
		ip_addr = (TextView)findViewById(R.id.ip_addr);
		ntp_status = (TextView)findViewById(R.id.ntp_status);
		batterystatus = (TextView)findViewById(R.id.batterystatus);
		batterycapacity = (TextView)findViewById(R.id.batterycapacity);

		getCameraStatusInfo();
		mProgressDialog = ProgressDialog.show(CameraDeviceStatusActivity.this,
				getString(R.string.please_wait),
				getString(R.string.getting_ipc_status), false, true);
	}

	public native int getCameraStatusInfo();

	/**
	 * Wraps the id and result in a Message for mHandler, so view updates run on the thread that
	 * created the activity rather than on the caller's.
	 */
	private void JniTransInfo(int request_id, Object mResult)
	{
		mHandler.obtainMessage(request_id, mResult).sendToTarget();
	}

	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if(message.what == Constants.JNI_REQGETDEVICESTATUS_ID) {
				mProgressDialog.dismiss();
				// Indices 0 to 6 are shown as received, index 7 is an NTP code, and 8 and 9 are
				// optional battery flags, so the array needs at least eight entries.
				String[] deviceinfo = (String[]) message.obj;
				camera_type.setText(deviceinfo[0]);
				camera_name.setText(deviceinfo[1]);
				p2pname.setText(deviceinfo[2]);
				hard_version.setText(deviceinfo[3]);
				soft_version.setText(deviceinfo[4]);
				mac_address.setText(deviceinfo[5]);
				ip_addr.setText(deviceinfo[6]);
				// The NTP code maps 0 to success, 1 to failure and 2 to not used; any other string
				// leaves the view's previous text in place.
				if ("0".equals(deviceinfo[7])) {
					ntp_status.setText(R.string.ntp_success);
				}
				else if ("1".equals(deviceinfo[7])) {
					ntp_status.setText(R.string.ntp_failed);
				}
				else if ("2".equals(deviceinfo[7])){
					ntp_status.setText(R.string.ntp_notuse);
				}
				// Only an array of exactly ten elements fills the battery rows; eight or nine
				// skips them. Here "0" means not charging or not full, and any other string means
				// the opposite.
				if (deviceinfo.length == 10) {
					if ("0".equals(deviceinfo[8])) {
						batterystatus.setText(R.string.batterystatus_notcharging);
					} else {
						batterystatus.setText(R.string.batterystatus_charging);
					}

					if ("0".equals(deviceinfo[9])) {
						batterycapacity.setText(R.string.batterycapacity_notfull);
					} else {
						batterycapacity.setText(R.string.batterycapacity_full);
					}
				}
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
