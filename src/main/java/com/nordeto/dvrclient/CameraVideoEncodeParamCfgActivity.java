/*
 * Reads a camera's video encoding settings through the native getVideoParamInfo call and shows
 * them in five spinners. It sends the edited set back through setVideoParamInfo. Replies come in
 * through JniTransInfo as handler messages. A read reply is copied into defaultval and used to
 * position the spinners. Each spinner listener then writes its choice back into defaultval, so
 * that array is the single shared state the set button sends. onCreate issues the read request
 * before showing the progress dialog, and the first reply of either kind dismisses it.
 */
package com.nordeto.dvrclient;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;

public class CameraVideoEncodeParamCfgActivity extends AppCompatActivity {

    private CommonTitle      mCommonTitle;
    private AppCompatSpinner mainvideofpsspinner;
    private AppCompatSpinner mainvideobitratespinner;
    private AppCompatSpinner subvideoresolutionspinner;
    private AppCompatSpinner subvideofpsspinner;
    private AppCompatSpinner subvideobitratespinner;
    private Button           videoparamsetbutton;
    private int              mainvideofps;
    /**
     * Main stream bitrate choices. Spinner position i stands for mainvbt[i], both when reading a
     * reply and when storing a selection.
     */
    private int[]            mainvbt       = { 4096, 3072, 2048, 1536, 1024, 768, 512 };
    /**
     * Sub stream bitrate choices, indexed by spinner position the same way as mainvbt.
     */
    private int[]            subvbt        = { 1024, 768, 512, 384, 256, 128 };
    private ProgressDialog   mProgressDialog;
    /** Values passed to setVideoParamInfo in order: 1 and 5 are frame rates, 3 and 7 bitrates, 4 the sub stream resolution. */
    private int[]            defaultval    = { 1282, 15, 0, 1024, 1281, 15, 0, 512 };

    private Handler mHandler = new Handler(new Handler.Callback() {

        // Runs on the looper of the thread that built the activity, so spinners and toasts can be
        // touched here. Every message dismisses the progress dialog, including set replies.
        @Override public boolean handleMessage(Message msg) {
            boolean bComplete = false;

            mProgressDialog.dismiss();
            if (msg.what == Constants.JNI_REQVEINFO_ID) {
                int[] infos = (int[]) msg.obj;

                // The reply must hold exactly eight values. More would overflow defaultval, and
                // fewer would fail on the reads of indices up to 7 below.
                for (int i = 0; i < infos.length; i++) {
                    defaultval[i] = infos[i];
                    System.out.println("infos[" + i + "]:" + infos[i]);
                }

                // Maps a frame rate to a spinner position as fps/5 - 1, the inverse of the
                // listener's (position + 1) * 5. For example, 15 gives position 2. Integer
                // division sends 17 to position 2 as well.
                mainvideofpsspinner.setSelection(infos[1]/5 - 1);

                // Looks for an exact match in mainvbt. For example, 2048 selects position 2.
                for (int i = 0; i < mainvbt.length; i++) {
                    if (mainvbt[i] == infos[3]) {
                        mainvideobitratespinner.setSelection(i);
                        bComplete = true;
                        break;
                    }
                }
                // When the reported bitrate is not in the list, position 4 (1024) is shown.
                if (!bComplete) {
                    mainvideobitratespinner.setSelection(4);
                }

                // Mirrors the resolution listener: 1280 maps to position 1, and any other value
                // maps to position 0.
                if (infos[4] == 1280) {
                    subvideoresolutionspinner.setSelection(1);
                } else {
                    subvideoresolutionspinner.setSelection(0);
                }

                subvideofpsspinner.setSelection(infos[5]/5 - 1);

                bComplete = false;
                // Same exact-match search as for the main stream, against subvbt. For example, 512
                // selects position 2.
                for (int i = 0; i < subvbt.length; i++) {
                    if (subvbt[i] == infos[7]) {
                        subvideobitratespinner.setSelection(i);
                        bComplete = true;
                        break;
                    }
                }
                if (!bComplete) {
                    // Falls back to position 2 (512) when the sub stream bitrate is not in the
                    // list.
                    subvideobitratespinner.setSelection(2);
                }
            } else if (msg.what == Constants.JNI_SETVEINFO_ID) {
                int[] isOk = (int[]) msg.obj;
                // The set reply carries its result code in the first element.
                int nRet = isOk[0];
                // 1 means the device took the parameters.
                Toast.makeText(CameraVideoEncodeParamCfgActivity.this, getString((nRet == 1)
                        ? R.string.set_cameravideopara_success : R.string.set_camera_failed), Toast.LENGTH_LONG).show();
            }
            return true;
        }
    });

    @Override protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cameravideoencodeparam_config);
        super.onCreate(savedInstanceState);

        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        // Passes 0 for the second title icon. Only index 0 (back) is handled below.
        mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.ipcdevice_videoencoderconfigset);
        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

            @Override public void onCommonTitleClick(int index) {
                if (index == 0) {
                    // The dialog is dismissed before finishing so it does not outlive the
                    // activity.
                    mProgressDialog.dismiss();
                    CameraVideoEncodeParamCfgActivity.this.setResult(RESULT_OK);
                    finish();
                }
            }
        });

        mainvideofpsspinner = (AppCompatSpinner) findViewById(R.id.mainvideofpsspinner);
        mainvideofpsspinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {

            @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Stores the frame rate as (position + 1) * 5. Position 0 gives 5, and position 2
                // gives 15.
                defaultval[1] = (position + 1) * 5;
            }

            @Override public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mainvideobitratespinner = (AppCompatSpinner) findViewById(R.id.mainvideobitratespinner);
        mainvideobitratespinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {

            @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Stores the bitrate value itself, not the position. For example, position 1
                // stores 3072.
                defaultval[3] = mainvbt[position];
            }

            @Override public void onNothingSelected(AdapterView<?> arg0) {
            }
        });



        subvideoresolutionspinner = (AppCompatSpinner) findViewById(R.id.subvideoresolutionspinner);
        subvideoresolutionspinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {

            @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Only positions 0 and 1 are mapped. Any other position leaves defaultval[4]
                // unchanged.
                if (position == 0) {
                    defaultval[4] = 1281;
                } else if (position == 1) {
                    defaultval[4] = 1280;
                }
            }

            @Override public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        subvideofpsspinner = (AppCompatSpinner) findViewById(R.id.subvideofpsspinner);
        subvideofpsspinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {

            @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Same frame rate mapping as the main stream: position 0 gives 5.
                defaultval[5] = (position + 1) * 5;
            }

            @Override public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        subvideobitratespinner = (AppCompatSpinner) findViewById(R.id.subvideobitratespinner);
        subvideobitratespinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {

            @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Stores subvbt[position]. For example, position 5 stores 128.
                defaultval[7] = subvbt[position];
            }

            @Override public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        videoparamsetbutton = (Button) findViewById(R.id.videoparamset);
        videoparamsetbutton.setOnClickListener(new View.OnClickListener() {

            // Sends defaultval in parameter order. The toast follows the set reply.
            @Override public void onClick(View v) {
                setVideoParamInfo(defaultval[0], defaultval[1], defaultval[2], defaultval[3],
                        defaultval[4], defaultval[5], defaultval[6], defaultval[7]);

            }
        });



        // Sends the read request and then opens a cancelable progress dialog. The read reply fills
        // the spinners and closes the dialog.
        getVideoParamInfo();
        mProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.getting_cameravideoparacfg), false, true);
    }

    /**
     * Wraps a message type and payload into a message for mHandler, so the result is handled in
     * handleMessage.
     */
    private void JniTransInfo(int msgtype, Object infos) {
        mHandler.obtainMessage(msgtype, infos).sendToTarget();
    }

    /**
     * On back, closes the dialog, returns RESULT_OK and finishes. The key event is still passed on
     * to super.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mProgressDialog.dismiss();
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requests the current encode settings. The values come back as a JNI_REQVEINFO_ID message.
     */
    public native int getVideoParamInfo();

    /**
     * Sends all eight values in the order kept by defaultval. The outcome comes back as a
     * JNI_SETVEINFO_ID message.
     */
    public native int setVideoParamInfo(int bstartrecnoset, int mainvideofps, int mainvideoflag, int mainvideobitrate,
            int subvideoresolution, int subvideoframerate, int aflag, int subvideobitrate);

}
