/*
 * Shows the camera settings menu: each row opens its own configuration screen, and the reboot row
 * asks native code to restart the camera. The cover image string from the starting Intent is kept
 * in strIPCImage and passed on only to the motion detection screen. Leaving by the title's back
 * button or by the Back key returns RESULT_OK to the caller. Native replies posted through
 * JniTransInfo reach mHandler on the main thread.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;

public class CameraSetActivity extends Activity {

    private LinearLayout cameradevicestatus;
    private LinearLayout sdconfig;
    private LinearLayout cameravideoencoderconfig;
    private LinearLayout datetimecfg;
    private LinearLayout cameraviewconfig;
    private LinearLayout cameraudioparamconfig;
    private LinearLayout cameravideorecordconfig;
    private LinearLayout cameravideomotionconfig;
    private TextView reboot;

    private CommonTitle mCommonTitle;

    /**
     * Read from the CoverImage extra in onCreate and handed to CameraVideoMotionDetectActivity
     * under the same key.
     */
    private String strIPCImage = null;

    //开始画面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cameraset_list);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getExtras must return a bundle here, so callers have to start this activity with extras.
        // A missing CoverImage key yields null.
        strIPCImage = bundle.getString("CoverImage");

        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.ipcdevice_remoteset);
        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

            @Override
            public void onCommonTitleClick(int id) {
                switch (id) {
                    case 0:
                        // RESULT_OK is returned on both exit paths here, the title button and the
                        // Back key.
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
            }
        });

        cameradevicestatus = (LinearLayout) findViewById(R.id.devicestatus);
        cameradevicestatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of these rows starts its screen with no extras.
                Intent intent = new Intent(CameraSetActivity.this, CameraDeviceStatusActivity.class);
                startActivity(intent);
            }
        });
        sdconfig = (LinearLayout) findViewById(R.id.sdconfig);
        sdconfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraSetActivity.this, SDCardCfgActivity.class);
                startActivity(intent);
            }
        });
        cameravideoencoderconfig = (LinearLayout) findViewById(R.id.cameravideoencoderconfig);
        cameravideoencoderconfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraSetActivity.this, CameraVideoEncodeParamCfgActivity.class);
                startActivity(intent);
            }
        });
        datetimecfg = (LinearLayout) findViewById(R.id.datetimecfg);
        datetimecfg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraSetActivity.this, CameratimezoneCfgActivity.class);
                startActivity(intent);
            }
        });
        cameraviewconfig = (LinearLayout) findViewById(R.id.cameraviewconfig);
        cameraviewconfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraSetActivity.this, CameraViewCfgActivity.class);
                startActivity(intent);
            }
        });
        cameraudioparamconfig = (LinearLayout) findViewById(R.id.cameraudioparamconfig);
        cameraudioparamconfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraSetActivity.this, CamerAudioCfgActivity.class);
                startActivity(intent);
            }
        });
        cameravideorecordconfig = (LinearLayout) findViewById(R.id.cameravideorecordconfig);
        cameravideorecordconfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraSetActivity.this, CameraRecordCfgActivity.class);
                startActivity(intent);
            }
        });
        cameravideomotionconfig = (LinearLayout) findViewById(R.id.cameravideomotionconfig);
        cameravideomotionconfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraSetActivity.this, CameraVideoMotionDetectActivity.class);
                // Only the motion detection screen receives the cover image.
                intent.putExtra("CoverImage",strIPCImage);
                startActivity(intent);
            }
        });
        reboot = (TextView) findViewById(R.id.rebootipc);
        reboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast follows the call at once, whatever it returns; nothing here waits for
                // a reboot reply.
                rebootipc();
                Toast.makeText(CameraSetActivity.this, getString(R.string.noti_ipc_reboot), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts cmd and its payload onto mHandler so the reply is handled on the main thread.
     */
    private void JniTransInfo(int cmd, Object object) {
        mHandler.obtainMessage(cmd, object).sendToTarget();
    }

    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Returning true marks every message, the reboot reply included, as handled by this
            // callback.
            if (msg.what == Constants.JNI_REBOOTIPC_ID) {

            }
            return true;
        }

    });

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the result before finishing, then still passes the key on to super.
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    public native int rebootipc();
}
