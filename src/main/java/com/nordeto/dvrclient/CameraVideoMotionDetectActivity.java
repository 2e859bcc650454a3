/*
 * Edits a camera's motion detection settings: an on/off switch, four sensitivity levels, an alarm
 * duration of 10, 20, 30 or 60 seconds, an audio-out switch, and a grid of 240 cells that can each
 * be marked. getVideoMotionAreaInfo requests the current values, and a JNI_REQGETMOTIONAREA_ID
 * message carries them back through JniTransInfo to mHandler, which sets the controls. Both that
 * reply and the array sent by setVideoMotionAreaInfo use one layout: a flag at 0, on/off at 1,
 * sensitivity at 2, duration at 3, audio at 4, and cell states from 5 onward. mAreaDataHolders
 * holds the cell states and is shared by the grid adapter, the tap and select-all/clear handlers,
 * and the save path. The grid background is the image at the CoverImage path if one is given.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;
import com.nordeto.dvrclient.common.SwitchView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraVideoMotionDetectActivity extends Activity {

    private CommonTitle    mCommonTitle;
    private GridView       motion_area_gv;
    private TextView       motionselall;
    private TextView       motionselclear;
    private SwitchView     motiononoff;
    private RadioGroup     videomotion;
    private RadioGroup     motionduration;
    private SwitchView     motionaudiooutonoff;
    private ProgressDialog mProgressDialog;

    private List<AreaDataHolder> mAreaDataHolders;
    private MyAreaAdapter        mAreaAdapter;
    private String strIPCImage = null;
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override public boolean handleMessage(Message msg) {
            // Any reply closes the progress dialog, including set replies.
            mProgressDialog.dismiss();
            if (msg.what == Constants.JNI_REQGETMOTIONAREA_ID) {
                int[] infos = (int[]) msg.obj;
                // Settings are applied only when the first value is 1. Otherwise the controls keep
                // their layout defaults.
                if (infos[0] == 1) {
                    if (infos[1] == 0) {
                        motiononoff.toggleSwitch(false);
                    } else {
                        motiononoff.toggleSwitch(true);
                    }

                    // A sensitivity outside 0 to 3 leaves the radio group as it was.
                    if (infos[2] == 0) {
                        videomotion.check(R.id.sensitive_1);
                    } else if (infos[2] == 1) {
                        videomotion.check(R.id.sensitive_2);
                    } else if (infos[2] == 2) {
                        videomotion.check(R.id.sensitive_3);
                    } else if (infos[2] == 3) {
                        videomotion.check(R.id.sensitive_4);
                    }

                    // Only 10, 20, 30 and 60 select a duration. Any other value leaves the group
                    // unchanged.
                    if (infos[3] == 10) {
                        motionduration.check(R.id.motion_10sec);
                    } else if (infos[3] == 20) {
                        motionduration.check(R.id.motion_20sec);
                    } else if (infos[3] == 30) {
                        motionduration.check(R.id.motion_30sec);
                    } else if (infos[3] == 60) {
                        motionduration.check(R.id.motion_60sec);
                    }

                    if (infos[4] == 1) {
                        motionaudiooutonoff.toggleSwitch(true);
                    } else {
                        motionaudiooutonoff.toggleSwitch(false);
                    }

                    // Cell i takes infos[5 + i], so the reply must hold at least 245 values for
                    // the 240 cells.
                    int i = 0;
                    for (AreaDataHolder areaDataHolder : mAreaDataHolders) {
                        areaDataHolder.status = infos[5 + i++];
                    }
                    mAreaAdapter.notifyDataSetChanged();
                }
            } else if (msg.what == Constants.JNI_REQSETMOTIONAREA_ID) {
                // Shows the success text for any set reply. msg.obj is not read here.
                Toast.makeText(CameraVideoMotionDetectActivity.this,
                        getString(R.string.set_cameravideomotion_success), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    });

    @Override protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cameramotiondetect_config);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Expects the launching intent to carry extras. A missing CoverImage entry gives null,
        // which selects the default background below.
        strIPCImage = extras.getString("CoverImage");

        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        // Two title icons are shown. Index 0 goes back, and index 1 saves.
        mCommonTitle.initView(R.drawable.title_btn_back, R.drawable.device_storage_sel,
                R.string.ipcdevice_cameramotiondetectset);
        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

            @Override public void onCommonTitleClick(int index) {
                if (index == 0) {
                    mProgressDialog.dismiss();
                    finish();
                } else if (index == 1) {
                    // 245 slots: five settings followed by the 240 grid cells, in the same layout
                    // as the read reply.
                    int[] infos = new int[245];
                    int i = 0;

                    // Sets the same flag that the read path checks before applying values.
                    infos[0] = 1;
                    if (motiononoff.isOpened()) {
                        infos[1] = 1;
                    } else {
                        infos[1] = 0;
                    }

                    // If no button is checked, the id is -1, none of the branches match, and
                    // infos[2] stays 0, the array default. The same holds for the duration below.
                    int videomotionselectid = videomotion.getCheckedRadioButtonId();
                    if (videomotionselectid == R.id.sensitive_1) {
                        infos[2] = 0;
                    } else if (videomotionselectid == R.id.sensitive_2) {
                        infos[2] = 1;
                    } else if (videomotionselectid == R.id.sensitive_3) {
                        infos[2] = 2;
                    } else if (videomotionselectid == R.id.sensitive_4) {
                        infos[2] = 3;
                    }

                    int videomotionselectduration = motionduration.getCheckedRadioButtonId();
                    if (videomotionselectduration == R.id.motion_10sec) {
                        infos[3] = 10;
                    } else if (videomotionselectduration == R.id.motion_20sec) {
                        infos[3] = 20;
                    } else if (videomotionselectduration == R.id.motion_30sec) {
                        infos[3] = 30;
                    } else if (videomotionselectduration == R.id.motion_60sec) {
                        infos[3] = 60;
                    }

                    if (motionaudiooutonoff.isOpened()) {
                        infos[4] = 1;
                    } else {
                        infos[4] = 0;
                    }

                    // Cells are written in grid order, so infos[5 + k] is grid position k.
                    for (AreaDataHolder areaDataHolder : mAreaDataHolders) {
                        infos[5 + i++] = areaDataHolder.status;
                    }
                    setVideoMotionAreaInfo(infos);
                }
            }
        });



        // The cell list must exist before the adapter is attached, because getCount and getView
        // read it.
        mAreaDataHolders = getAreaDatas();
        mAreaAdapter = new MyAreaAdapter(this);
        motion_area_gv = (GridView) findViewById(R.id.motion_area_gv);
        motion_area_gv.setAdapter(mAreaAdapter);
        // A transparent selector keeps the press highlight from covering the red marking of
        // selected cells.
        motion_area_gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        motion_area_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                int status = mAreaDataHolders.get(position).status;
                // Toggles the cell: 1 becomes 0, and any other value becomes 1.
                int selstatus = (status == 1) ? 0 : 1;
                mAreaDataHolders.get(position).status = selstatus;
                mAreaAdapter.notifyDataSetChanged();
            }
        });

        motionselall = (TextView) findViewById(R.id.motionselall);
        motionselall.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                for (AreaDataHolder areaDataHolder : mAreaDataHolders) {
                    areaDataHolder.status = 1;
                }
                mAreaAdapter.notifyDataSetChanged();
            }
        });

        motionselclear = (TextView) findViewById(R.id.motionselclear);
        motionselclear.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                for (AreaDataHolder areaDataHolder : mAreaDataHolders) {
                    areaDataHolder.status = 0;
                }
                mAreaAdapter.notifyDataSetChanged();
            }
        });

        // These controls are bound before the read request below, because the reply handler writes
        // to them.
        motiononoff = (SwitchView) findViewById(R.id.motiononoff);
        videomotion = (RadioGroup) findViewById(R.id.videomotion);
        motionduration = (RadioGroup) findViewById(R.id.motionduration);
        motionaudiooutonoff = (SwitchView) findViewById(R.id.motionaudiooutonoff);

        if (strIPCImage != null)
        {
            // Drawable.createFromPath returns null when the file cannot be decoded, which leaves
            // the grid with no background.
            motion_area_gv.setBackground(Drawable.createFromPath(strIPCImage));
        }
        else{
            motion_area_gv.setBackgroundResource(R.drawable.img_topbox_bg_r);
        }

        // Sends the read request, then opens a cancelable progress dialog that the reply closes.
        getVideoMotionAreaInfo();
        mProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.getting_cameravideomotioncfg), false, true);
    }

    /**
     * Posts the message type and payload to mHandler, so the result is processed in handleMessage.
     */
    private void JniTransInfo(int msgtype, Object infos) {
        mHandler.obtainMessage(msgtype, infos).sendToTarget();
    }

    /**
     * On back, closes the dialog and finishes. The key event is still passed on to super.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mProgressDialog.dismiss();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows one grid cell per entry in mAreaDataHolders. A cell is red when its status is 1 and
     * transparent otherwise.
     */
    class MyAreaAdapter extends BaseAdapter {

        Context          context;
        private LayoutInflater mInflater;

        public MyAreaAdapter(Context mContext) {
            context = mContext;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override public int getCount() {
            return mAreaDataHolders.size();
        }

        @Override public Object getItem(int position) {
            return mAreaDataHolders.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled views through the tag holder. Only the background colour changes with
         * the cell's status.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            AreaViewHolder holder = null;
            if (convertView == null) {
                holder = new AreaViewHolder();
                convertView = mInflater.inflate(R.layout.item_grid_motionarea, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_gv_motionarea_iv);
                convertView.setTag(holder);
            } else {
                holder = (AreaViewHolder) convertView.getTag();
            }

            int status = mAreaDataHolders.get(position).status;
            if (status == 1) {
                convertView.setBackgroundColor(Color.RED);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }
    }

    static class AreaViewHolder {

        ImageView imageView;
    }

    /**
     * One grid cell. index is its position, and status is 1 when marked and 0 when clear.
     */
    static class AreaDataHolder {

        int index;
        int status;
    }

    /**
     * Builds the 240 cells, all clear, with index equal to position.
     */
    private List<AreaDataHolder> getAreaDatas() {
        List<AreaDataHolder> areaDataHolders = new ArrayList<AreaDataHolder>();
        for (int i = 0; i < 240; i++) {
            AreaDataHolder areaDataHolder = new AreaDataHolder();
            areaDataHolder.index = i;
            areaDataHolder.status = 0;
            areaDataHolders.add(areaDataHolder);
        }
        return areaDataHolders;
    }

    /**
     * The current settings come back as a JNI_REQGETMOTIONAREA_ID message.
     */
    public native int getVideoMotionAreaInfo();

    /**
     * The reply comes back as a JNI_REQSETMOTIONAREA_ID message.
     */
    public native int setVideoMotionAreaInfo(int[] infos);

}
