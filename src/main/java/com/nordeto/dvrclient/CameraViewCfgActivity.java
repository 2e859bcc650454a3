/*
 * Shows a camera's top-bottom and left-right view settings as two check boxes, reading them with
 * getCameraViewInfo and writing them with setCameraViewInfo. Replies come in through JniTransInfo
 * to mHandler. A JNI_REQCAMERAVIEW_ID reply sets the boxes, and a JNI_SETCAMERAVIEW_ID reply shows
 * a result toast. The read request goes out at the end of onCreate, and the first reply closes the
 * progress dialog.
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
import android.widget.CheckBox;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;

public class CameraViewCfgActivity extends Activity {

    private CommonTitle    mCommonTitle;
    private CheckBox       topbottom;
    private CheckBox       leftright;
    private Button         setButton;
    private ProgressDialog mProgressDialog;

    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override public boolean handleMessage(Message msg) {
            // Every reply closes the progress dialog.
            mProgressDialog.dismiss();
            if (msg.what == Constants.JNI_REQCAMERAVIEW_ID) {
                int[] infos = (int[]) msg.obj;
                // The reply holds the top-bottom value first and the left-right value second. Only
                // 1 checks a box.
                int toptobottom = infos[0];
                int lefttoright = infos[1];

                topbottom.setChecked(toptobottom==1);
                leftright.setChecked(lefttoright==1);
                
            } else if (msg.what == Constants.JNI_SETCAMERAVIEW_ID) {
                int[] isOk = (int[]) msg.obj;
                int nRet = isOk[0];
                // 1 means the device took the change.
                Toast.makeText(CameraViewCfgActivity.this, getString((nRet == 1) ? R.string.set_cameraview_success
                        : R.string.set_camera_failed), Toast.LENGTH_LONG).show();
            }
            return true;
        }
    });

    @Override protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cameraview_config);
        super.onCreate(savedInstanceState);

        topbottom = (CheckBox) findViewById(R.id.viewtopbottom);
        leftright = (CheckBox) findViewById(R.id.viewleftright);

        setButton = (Button) findViewById(R.id.cameraviewset);
        setButton.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // A checked box is sent as 1 and an unchecked one as 0, the same encoding the read
                // reply uses.
                int toptobottom = (topbottom.isChecked()) ? 1 : 0;
                int lefttoright = (leftright.isChecked()) ? 1 : 0;

                // The toast follows the set reply.
                setCameraViewInfo(toptobottom, lefttoright);
            }
        });

        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.ipcdevice_cameraviewconfigset);
        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

            @Override public void onCommonTitleClick(int index) {
                if (index == 0) {
                    mProgressDialog.dismiss();
                    CameraViewCfgActivity.this.setResult(RESULT_OK);
                    finish();
                }
            }
        });



        // Sends the read request, then opens a cancelable progress dialog that the reply closes.
        getCameraViewInfo();
        mProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.getting_cameraviewcfg), false, true);
    }

    /**
     * Posts the message type and payload to mHandler for handleMessage.
     */
    private void JniTransInfo(int msgtype, Object infos) {
        mHandler.obtainMessage(msgtype, infos).sendToTarget();
    }

    /**
     * On back, closes the dialog, returns RESULT_OK and finishes. The key event still reaches
     * super.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mProgressDialog.dismiss();
            CameraViewCfgActivity.this.setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public native int getCameraViewInfo();

    public native int setCameraViewInfo(int toptobottom, int lefttoright);

}
