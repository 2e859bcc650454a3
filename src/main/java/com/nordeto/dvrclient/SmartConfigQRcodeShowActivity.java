/*
 * Draws a QR code for the SSID and key passed in its intent on a SurfaceView, using native
 * startQRPreview. onCreate sizes the surface's parent to a square whose side is the shorter screen
 * side, then waits for the surface callbacks. Each surfaceChanged hands the surface to the native
 * code again. Orientation changes only toggle the title and the top margin; the square size stays
 * as set in onCreate.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nordeto.dvrclient.common.CommonTitle;

public class SmartConfigQRcodeShowActivity extends Activity {
    private CommonTitle mCommonTitle;
    private String ssid ;
    private String key ;

    private SurfaceView sfv;
    private ViewGroup mSurfaceParentView;
    private LinearLayout.LayoutParams mLayoutParams;
    private DisplayMetrics metric;
    public native  void startQRPreview(String ssid, String key,int width,Surface surface);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartconfigqrcodeshow);

        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.smartconfig_namebyqrencode);
        // Expects an intent carrying "ssid" and "key" extras, as SmartConfigActivity sends;
        // without extras getExtras returns null.
        Bundle bundle = this.getIntent().getExtras();
        ssid = bundle.getString("ssid");
        key = bundle.getString("key");
        metric = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);

        mSurfaceParentView = (ViewGroup) findViewById(R.id.live_window_content);
        mLayoutParams = (LinearLayout.LayoutParams)mSurfaceParentView.getLayoutParams();
        // In landscape the side is the height: a 1920x1080 screen gives a 1080x1080 square with
        // the title hidden. In portrait 1080x1920 gives the same square with a 10-pixel top
        // margin.
        if(metric.widthPixels>metric.heightPixels)
        {
                mLayoutParams.width = metric.heightPixels;
                mLayoutParams.height = metric.heightPixels;
                mCommonTitle.setVisibility(View.GONE);
                mLayoutParams.setMargins(0,0,0,0);
        }
        else
        {
                mLayoutParams.width = metric.widthPixels;
                mLayoutParams.height = metric.widthPixels;
                mLayoutParams.setMargins(0, 10, 0, 0);
        }
        mSurfaceParentView.setLayoutParams(mLayoutParams);

        sfv = (SurfaceView) findViewById(R.id.surfaceView1);
        sfv.getHolder().setKeepScreenOn(true);
        sfv.getHolder().addCallback(new SurfaceCallback());

        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

            @Override
            public void onCommonTitleClick(int whichItem) {
                if (whichItem == 0)//LEFT
                {
                    setResult(RESULT_OK);
                    finish();
                }

            }
        });
    }

    /**
     * 处理横竖屏界面
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only when the activity handles configuration changes itself; otherwise the activity
        // is recreated and onCreate sizes the view again. The square keeps its original side here,
        // which stays the shorter screen side after rotation.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mCommonTitle.setVisibility(View.GONE);
            mLayoutParams.setMargins(0, 0, 0, 0);
            mSurfaceParentView.setLayoutParams(mLayoutParams);
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mCommonTitle.setVisibility(View.VISIBLE);
            mLayoutParams.setMargins(0,10,0,0);
            mSurfaceParentView.setLayoutParams(mLayoutParams);
        }
    }
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
            // Passes the screen width captured in onCreate, not the width argument, and runs on
            // every surface change, including the first one after creation.
            startQRPreview(ssid,key,metric.widthPixels,holder.getSurface());
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {	}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
    @Override
    protected void onStop(){
        super.onStop();
    }
}
