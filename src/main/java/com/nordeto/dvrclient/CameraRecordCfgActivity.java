/*
 * Edits a camera's recording schedule: an on/off switch, main or sub stream, file length, and a
 * week grid of half-hour slots that the user taps red (recording) or white. onCreate wires the
 * widgets and asks native code for the current plan with getAVRecordPlanInfo. The reply comes back
 * through JniTransInfo as a Message on mHandler, which unpacks the int array into the fields and
 * the grid. The title's second button packs the same widgets into a 340-int array for
 * setAVRecordPlanInfo, and the later set reply shows a toast. mDayDataHolders is the shared model:
 * the tap, select-all and clear handlers change it, and MyDayAdapter redraws from it.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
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

public class CameraRecordCfgActivity extends Activity {

    private CommonTitle mCommonTitle;
    private RadioGroup videoresolution;
    private RadioGroup avfileduration;
    private TextView planselall;
    private TextView planselclear;
    private ProgressDialog mProgressDialog;

    /**
     * Grid of 384 cells, 48 rows of one time label plus seven day cells, drawn by mDayAdapter from
     * mDayDataHolders.
     */
    private GridView frag_record_gv;
    /**
     * Header grid that shows the entries of WeekStrings through MyWeekAdapter.
     */
    private GridView frag_record_gv_week;
    private MyDayAdapter mDayAdapter;
    /**
     * Flat model for frag_record_gv in row-major order: position p sits in half-hour row p / 8 and
     * column p % 8, where column 0 is the time label and columns 1 to 7 are the days.
     */
    private List<DayDataHolder> mDayDataHolders;
    private String[] WeekStrings;
    private SwitchView switchview;

    /**
     * Set to 1 once a plan reply has been unpacked in mHandler.
     */
    int ngetok=0;
    //0:record plan invalid  1:record plan valid
    int nstatus = 0;
    //0:record off  other:on
    int onoff = 0;
    //stream type: 1:main stream  other:sub stream
    int mainsub = 0;
    //video file time period: uint:second 600:10 minutes 900:15 minutes 1200:20 minutes 1800:30 minutes
    int timediff = 0;

    /**
     * One grid cell: index is its fixed position in mDayDataHolders, and status is 0 for not
     * recording or 1 for recording. Label cells carry a status too, but it is never drawn or sent.
     */
    static class DayDataHolder {
        int index;
        int status;
    }

    /**
     * Caches a recycled cell's views in its tag so getView need not look them up again.
     */
    static class DayViewHolder {
        TextView textView;
        ImageView imageView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_camerarecordset_config);
        super.onCreate(savedInstanceState);

        WeekStrings = getResources().getStringArray(R.array.weekdays);

        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        mCommonTitle.initView(R.drawable.title_btn_back, R.drawable.device_storage_sel, R.string.ipcdevice_camerarecordconfigset);
        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

            @Override
            public void onCommonTitleClick(int id) {
                // Case 0 closes the screen and case 1 sends the current settings; other ids are
                // ignored.
                switch (id) {
                    case 0:

                        // The dialog was created at the end of onCreate, so it exists here;
                        // dismissing it before finish keeps it from outliving the activity's
                        // window.
                        mProgressDialog.dismiss();
                        finish();
                        break;
                    case 1:
                        // Layout: [0] plan valid flag, [1] on/off, [2] stream, [3] file length in
                        // seconds, then 336 = 7 x 48 slot flags in [4] to [339], one day after
                        // another.
                        int planinfo[] = new int[340];
                        // Always sent as 1, marking the plan valid in the same encoding that
                        // nstatus reads back.
                        planinfo[0] = 1;
                        planinfo[1] = 0;
                        planinfo[2] = 0;
                        planinfo[3] = 0;

                        if (switchview.isOpened())
                        {
                            planinfo[1] = 1;
                        }
                        else
                        {
                            planinfo[1] = 0;
                        }
                        if (videoresolution.getCheckedRadioButtonId() == R.id.mainstream)
                        {
                            planinfo[2] = 1;
                        }
                        else
                        {
                            planinfo[2] = 0;
                        }
                        // If no duration button is checked, planinfo[3] keeps the 0 set above.
                        if (avfileduration.getCheckedRadioButtonId() == R.id.file_10min)
                        {
                            planinfo[3] = 600;
                        }
                        else if (avfileduration.getCheckedRadioButtonId() == R.id.file_15min)
                        {
                            planinfo[3] = 900;
                        }
                        else if (avfileduration.getCheckedRadioButtonId() == R.id.file_20min)
                        {
                            planinfo[3] = 1200;
                        }
                        else if (avfileduration.getCheckedRadioButtonId() == R.id.file_30min)
                        {
                            planinfo[3] = 1800;
                        }
                        // grid rows hold a time label cell followed by 7 day cells
                        DayDataHolder fDayDataHolders[][] = new DayDataHolder[7][48];
                        int iIndex = 0;
                        // Regroups the grid by day: cell p with p % 8 != 0 goes to day p % 8 - 1
                        // and slot p / 8. For example p = 17 (row 2, column 1) lands at [0][2].
                        // Label cells at p % 8 == 0 are skipped, so every one of the 7 x 48
                        // entries is filled.
                        for (DayDataHolder dayDataHolder : mDayDataHolders) {
                            if (iIndex % 8 != 0)
                            {
                                fDayDataHolders[iIndex % 8 - 1][iIndex / 8] = dayDataHolder;
                            }
                            ++iIndex;
                        }
                        // iIndex now counts flattened slots, so slot j of day i goes to planinfo[4
                        // + i * 48 + j]. For example day 1, slot 3 goes to planinfo[55].
                        iIndex = 0;

                        for (int i = 0; i < 7; ++i)
                        {
                            for (int j = 0; j < 48; ++j)
                            {
                                if (fDayDataHolders[i][j].status == 0)
                                {
                                    planinfo[iIndex+4]  = 0;
                                }
                                else
                                {
                                    planinfo[iIndex+4] = 1;
                                }
                                ++iIndex;
                            }
                        }
                        // Its int result is ignored; the success toast is shown only when mHandler
                        // later receives JNI_REQSETRECORDPLAN_ID.
                        setAVRecordPlanInfo(planinfo);
                        break;
                }
            }
        });

        frag_record_gv_week = (GridView)

                findViewById(R.id.frag_record_gv_week);
        MyWeekAdapter mWeekAdapter = new MyWeekAdapter(this);
        frag_record_gv_week.setAdapter(mWeekAdapter);
        frag_record_gv_week.setOnItemClickListener(new AdapterView.OnItemClickListener()

                                                   {
                                                       @Override
                                                       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                                       }
                                                   }

        );
        // Built before the adapter is attached, since MyDayAdapter reads mDayDataHolders for its
        // count and for every cell.
        mDayDataHolders = getDayDatas();
        frag_record_gv = (GridView)

                findViewById(R.id.frag_record_gv);
        mDayAdapter = new MyDayAdapter(this);
        frag_record_gv.setAdapter(mDayAdapter);
        frag_record_gv.setOnItemClickListener(new AdapterView.OnItemClickListener()

                                              {
                                                  @Override
                                                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                      // id equals position because MyDayAdapter.getItemId
                                                      // returns the position, so it indexes
                                                      // mDayDataHolders directly.
                                                      DayDataHolder dayDataHolder = mDayDataHolders.get((int) id);
                                                      int status = dayDataHolder.status;
                                                      // Flips between 0 and 1. Label cells flip too, but
                                                      // they stay white and are skipped when saving.
                                                      mDayDataHolders.get((int) id).status = (status == 1) ? 0 : 1;
                                                      // Redraws the grid so the tapped cell turns red or
                                                      // white.
                                                      mDayAdapter.notifyDataSetChanged();
                                                  }
                                              }

        );

        videoresolution = (RadioGroup)

                findViewById(R.id.videoresolution);
        videoresolution.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()

                                                   {
                                                       @Override
                                                       public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                       }
                                                   }

        );
        avfileduration = (RadioGroup)

                findViewById(R.id.avfileduration);
        avfileduration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()

                                                  {
                                                      @Override
                                                      public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                          // Only logs the choice; the length that is sent is
                                                          // read from the checked button at save time.
                                                          if (checkedId == R.id.file_10min) {
                                                              System.out.println("10");
                                                          } else if (checkedId == R.id.file_15min) {
                                                              System.out.println("15");
                                                          } else if (checkedId == R.id.file_20min) {
                                                              System.out.println("20");
                                                          } else if (checkedId == R.id.file_30min) {
                                                              System.out.println("30");
                                                          }
                                                      }
                                                  }

        );
        planselall = (TextView)

                findViewById(R.id.planselall);
        planselall.setOnClickListener(new View.OnClickListener()

                                      {
                                          @Override
                                          public void onClick(View v) {
                                              // Marks every cell, label cells included, as
                                              // recording; labels still draw white.
                                              for (DayDataHolder dayDataHolder : mDayDataHolders) {
                                                  if (dayDataHolder.status == 0)
                                                  {
                                                      dayDataHolder.status = 1;
                                                  }
                                              }
                                              mDayAdapter.notifyDataSetChanged();
                                          }
                                      }

        );
        planselclear = (TextView)

                findViewById(R.id.planselclear);
        planselclear.setOnClickListener(new View.OnClickListener()

                                        {
                                            @Override
                                            public void onClick(View v) {
                                                // Resets every cell to not recording.
                                                for (DayDataHolder dayDataHolder : mDayDataHolders) {
                                                    if (dayDataHolder.status == 1) {
                                                        dayDataHolder.status = 0;
                                                    }
                                                }
                                                mDayAdapter.notifyDataSetChanged();
                                            }
                                        }

        );
        switchview = (SwitchView) findViewById(R.id.recordonoff);

        // Requests the current plan. The reply is queued on mHandler's main-thread Looper, so it
        // is handled only after onCreate returns, by which time mProgressDialog below has been
        // set.
        getAVRecordPlanInfo();

        // The last argument makes the dialog cancelable, so Back can close it before the reply
        // arrives; mHandler dismisses it on any reply.
        mProgressDialog = ProgressDialog.show(CameraRecordCfgActivity.this,
                getString(R.string.please_wait), getString(R.string.getting_camerarecordcfg),
                false, true);

    }

    /**
     * Wraps cmd and its payload in a Message for mHandler, so the reply is handled on the thread
     * of mHandler's Looper, the main thread, and not on the caller's thread.
     */
    private void JniTransInfo(int cmd, Object object) {
        mHandler.obtainMessage(cmd, object).sendToTarget();
    }

    /**
     * Created while the activity is constructed on the main thread, so it binds to that thread's
     * Looper. The callback returns true for every message, so the Handler's own handleMessage
     * never runs.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Any reply, get or set, ends the wait.
            mProgressDialog.dismiss();
            if (msg.what == Constants.JNI_REQGETRECORDPLAN_ID){
                // Same 340-int layout that the save button builds: header in [0] to [3], slot
                // flags from [4].
                int planinfo[] = (int[])msg.obj;

                ngetok= 1;
                nstatus = planinfo[0];
                onoff =  planinfo[1];
                mainsub =  planinfo[2];
                timediff = planinfo[3];

                // When the device reports an invalid plan, the widgets and grid keep their
                // defaults.
                if (nstatus == 1)
                {
                    //set record plan set GUI
                    if (onoff != 0)
                    {
                        switchview.toggleSwitch(true);
                    }
                    else
                    {
                        switchview.toggleSwitch(false);
                    }

                    if (mainsub == 1)
                    {
                        videoresolution.check(R.id.mainstream);
                    }
                    else
                    {
                        videoresolution.check(R.id.substream);
                    }

                    // Lengths other than these four leave the duration group as it was.
                    if (timediff == 600)
                    {
                        avfileduration.check(R.id.file_10min);
                    }
                    else if (timediff == 900)
                    {
                        avfileduration.check(R.id.file_15min);
                    }
                    else if (timediff == 1200)
                    {
                        avfileduration.check(R.id.file_20min);
                    }
                    else if (timediff == 1800)
                    {
                        avfileduration.check(R.id.file_30min);
                    }

                    DayDataHolder fDayDataHolders[][] = new DayDataHolder[7][48];
                    int iIndex = 0;
                    // Same day and slot regrouping as in the save path, run in reverse. planinfo[4
                    // + i * 48 + j] sets day i, slot j; for example planinfo[55] sets cell 26 (row
                    // 3, column 2).
                    for (DayDataHolder dayDataHolder : mDayDataHolders) {
                        if (iIndex % 8 != 0)
                        {
                            fDayDataHolders[iIndex % 8 - 1][iIndex / 8] = dayDataHolder;
                        }
                        ++iIndex;
                    }
                    iIndex = 0;

                    for (int i = 0; i < 7; ++i)
                    {
                        for (int j = 0; j < 48; ++j)
                        {
                            // Any nonzero flag from the device is stored as 1.
                            if (planinfo[iIndex+4] == 0)
                            {
                                fDayDataHolders[i][j].status = 0;
                            }
                            else
                            {
                                fDayDataHolders[i][j].status = 1;
                            }
                            ++iIndex;
                        }
                    }
                    // Redraws the grid from the updated holders.
                    mDayAdapter.notifyDataSetChanged();
                }
            }
            else if (msg.what == Constants.JNI_REQSETRECORDPLAN_ID){
                // Shown for every set reply; msg.obj is not read.
                Toast.makeText(CameraRecordCfgActivity.this, getString(R.string.set_camerarecordcfg_success), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

    });

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Dismisses the dialog before finishing, then still passes the key on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mProgressDialog.dismiss();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Creates every cell as not recording, with index equal to its list position; getView uses
     * that index to pick out label cells.
     */
    private List<DayDataHolder> getDayDatas() {
        List<DayDataHolder> data = new ArrayList<>();

        // 48 half-hour rows of 8 cells each
        for (int i = 0; i < 384; i++) {
            DayDataHolder dayDataHolder = new DayDataHolder();
            dayDataHolder.index = i;
            dayDataHolder.status = 0;
            data.add(dayDataHolder);
        }
        return data;
    }

    /**
     * Serves mDayDataHolders to frag_record_gv; item ids are positions, which the click handler
     * depends on.
     */
    class MyDayAdapter extends BaseAdapter {
        Context context;
        private LayoutInflater mInflater;

        public MyDayAdapter(Context c) {
            context = c;
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return mDayDataHolders.size();
        }

        @Override
        public Object getItem(int position) {
            return mDayDataHolders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView and its cached DayViewHolder when the grid recycles a cell, and
         * inflates a new one otherwise.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DayViewHolder dayViewHolder;
            View view = null;
            if (convertView == null) {
                dayViewHolder = new DayViewHolder();
                view = mInflater.inflate(R.layout.item_grid_record, null);
                dayViewHolder.textView = (TextView) view.findViewById(R.id.item_gv_record_tv);
                dayViewHolder.imageView = (ImageView) view.findViewById(R.id.item_gv_record_iv);
                view.setTag(dayViewHolder);
            } else {
                view = convertView;
                dayViewHolder = (DayViewHolder) view.getTag();
            }
            DayDataHolder dayDataHolder = mDayDataHolders.get(position);

            // Column 0 shows its row's start time. row = index / 8 and hours = index / 16, with
            // :30 on odd rows. For example index 24 is row 3 and shows 01:30, and index 32 is row
            // 4 and shows 02:00.
            if (dayDataHolder.index % 8 == 0) {
                String time = "";
                int hours = dayDataHolder.index / 16;
                if (dayDataHolder.index % 16 == 0)
                {
                    time = String.format("%02d:00", hours);
                }
                else
                {
                    time = String.format("%02d:30", hours);
                }

                dayViewHolder.textView.setText(time);
                // Label cells are always white, whatever their status.
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            } else {
                // Clears any text left over when a recycled view was last a label cell.
                dayViewHolder.textView.setText("");
                if (dayDataHolder.status == 0) {
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
            }
            return view;
        }
    }

    /**
     * One header cell for each entry of WeekStrings, in array order.
     */
    class MyWeekAdapter extends BaseAdapter {
        Context context;

        public MyWeekAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            return WeekStrings.length;
        }

        @Override
        public Object getItem(int position) {
            return WeekStrings[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled view; the text is reset on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_record_week, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.item_gv_record_week_tv);
            tv.setText(WeekStrings[position]);
            return convertView;
        }
    }

    //jni function
    public native int getAVRecordPlanInfo();
    //jni function
    public native int setAVRecordPlanInfo(int planinfo[]);
}
