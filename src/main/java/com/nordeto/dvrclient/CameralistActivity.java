/*
 * Shows the channels kept in the application-wide channel list as rows, each with a cover image
 * and buttons that open live play, remote records or settings for that channel. The list is the
 * same object MyApp holds, and the adapter reads it on every redraw. When live play returns
 * REALPLAYACTIVITY_RESULT, a flag is set and the rows are redrawn, so each row asks the native
 * GetIPCCoverImage for its cover path again. On leaving, the flag decides whether the caller gets
 * CAMERALISTACTIVITY_RESULT or RESULT_OK.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordeto.dvrclient.common.CommonTitle;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CameralistActivity extends Activity {
	/**
	 * Starts at 0 and becomes 1 once live play returns REALPLAYACTIVITY_RESULT. After that, both
	 * exit paths report CAMERALISTACTIVITY_RESULT instead of RESULT_OK.
	 */
	private int UpdateCoverImage = 0;
	/**
	 * Holds the path from the most recent getView call and is shared by all rows. Each bind
	 * therefore copies it into a local so a row's settings click keeps its own path.
	 */
	private String strIPCImage = null;

	private CommonTitle mCommonTitle;
	private ListView mListview;
	private ChannelAdapter mChnlAdapter;
	private ArrayList<ChannelInfo> mChannelInfoList;
	private MyApp myApp;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_list);
		
		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.camera_name);
		mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
			
			@Override
			public void onCommonTitleClick(int id) {
				// 0 is the left (back) title button
				if(id==0)
				{
					if(UpdateCoverImage ==1)
						setResult(Constants.CAMERALISTACTIVITY_RESULT);
					else
					setResult(RESULT_OK);
					
					finish();
				}
			}
		});
		
		myApp = (MyApp)CameralistActivity.this.getApplication();
		// Refers to the same list object as MyApp, not a copy, so changes made there appear after
		// the next redraw.
		mChannelInfoList = myApp.mChannelInfoList;
				
		mListview = (ListView)findViewById(R.id.list_devices);
		mChnlAdapter = new ChannelAdapter(this);
		mListview.setAdapter(mChnlAdapter);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Chooses the result the same way as the title back button, so both ways out report
        	// the same code.
        	if(UpdateCoverImage ==1)
	        	setResult(Constants.CAMERALISTACTIVITY_RESULT);
	        else
	        	setResult(RESULT_OK);

        	finish();
            break;

        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Only live play is started for a result here, so the request code is not checked, only the
     * result code.
     */
    protected void onActivityResult(final int requestCode, final int resultCode,   
            final Intent data) 
    {  
    	// Redrawing the rows makes getView fetch the cover image paths again.
    	if(resultCode == Constants.REALPLAYACTIVITY_RESULT)
    	{
    		UpdateCoverImage =1;
    		mChnlAdapter.notifyDataSetChanged();
    	}
    } 
	/**
	 * Caches one row's views so a recycled row skips the findViewById lookups. mInfo is rebound on
	 * every bind, so the click listeners read the channel the row currently shows.
	 */
	static class ViewHolder {  
	    TextView mChannelName;  
	    ImageView mDelete;
	    ImageView mLiveVideo;
	    ImageView mLocalVideo;
	    ImageView mCloudVideo;
	    ImageView mMessage;
	    ImageView mSetting;
	    ImageView mIPCCoverImage;
	    LinearLayout mListShade;
	    ChannelInfo mInfo;
	}
	
	private class ChannelAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public ChannelAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		//获得数据列表个数
		@Override
		public int getCount() {
			// With no list, the adapter reports zero rows instead of failing.
			return (mChannelInfoList != null)?mChannelInfoList.size():0;
		}

		@Override
		public Object getItem(int i) {
			return mChannelInfoList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		//为列表内容赋值
		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) { 
            final ViewHolder viewHolder;  
            // A null convertView means there is no recycled row, so the row is inflated and its
            // views are looked up once and stored as the view's tag.
            if (convertView == null) { 
            	convertView = mInflater.inflate(R.layout.activity_camera_list_item,null); 
                viewHolder = new ViewHolder();  
                viewHolder.mChannelName = (TextView) convertView.findViewById(R.id.list_channel_name);
                viewHolder.mDelete = (ImageView)convertView.findViewById(R.id.list_device_delete);
                viewHolder.mLiveVideo = (ImageView)convertView.findViewById(R.id.list_device_livevideo);
                viewHolder.mLocalVideo = (ImageView)convertView.findViewById(R.id.list_device_localvideo);
                viewHolder.mCloudVideo = (ImageView)convertView.findViewById(R.id.list_device_cloudvideo);
                viewHolder.mMessage = (ImageView)convertView.findViewById(R.id.list_device_message);
                viewHolder.mSetting = (ImageView)convertView.findViewById(R.id.list_device_setting);
                viewHolder.mListShade = (LinearLayout)convertView.findViewById(R.id.list_shade);
                viewHolder.mIPCCoverImage = (ImageView) convertView.findViewById(R.id.list_device_ipcimage);
                convertView.setTag(viewHolder);  
            }  
            else { 
                viewHolder = (ViewHolder)convertView.getTag();  
            } 
            
            // Rebinding is needed because a recycled view may have shown a different channel.
            viewHolder.mInfo = mChannelInfoList.get(position);
     		// Returns a file path or null. On null, or if the file is missing, the row shows the
     		// default image.
     		strIPCImage = GetIPCCoverImage(viewHolder.mInfo.getIndex());
     		final String coverImage = strIPCImage;
     		// The default is set before loading, so a recycled row does not keep the previous
     		// channel's bitmap when the new path is null or cannot be opened.
     		viewHolder.mIPCCoverImage.setImageResource(R.drawable.img_topbox_bg_r);
     		
     		if(strIPCImage != null)
     		{
     			try {
     				FileInputStream in = new FileInputStream(strIPCImage);
     				Bitmap bitmap = BitmapFactory.decodeStream(in);
     				in.close();
     				viewHolder.mIPCCoverImage.setImageBitmap(bitmap);
     			} catch (IOException e) {
     			}
     		}
            
     		// Listeners are replaced on each bind. They read viewHolder.mInfo at click time, so
     		// they act on whichever channel was bound last.
     		viewHolder.mLiveVideo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CameralistActivity.this,
							RealPlayActivity.class);
					// Passes the channel index and its video size. MEDIA_TITLE carries a string
					// resource id, not the text itself.
					intent.putExtra("nChannelId", viewHolder.mInfo.getIndex());
					intent.putExtra("width", viewHolder.mInfo.getWidth());
					intent.putExtra("height", viewHolder.mInfo.getHeight());
					intent.putExtra("MEDIA_TITLE", R.string.live_play_name);
					// Started for a result so that onActivityResult can see
					// REALPLAYACTIVITY_RESULT and refresh the cover images.
					startActivityForResult(intent, 0);
				}
			});
     		
     		viewHolder.mCloudVideo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CameralistActivity.this,
							RemoteRecordListActivity.class);
					intent.putExtra("nChannelId", viewHolder.mInfo.getIndex());
					intent.putExtra("MEDIA_TITLE", R.string.cloud_records_name);
					startActivity(intent);
				}
			});
     		
     		viewHolder.mSetting.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CameralistActivity.this,
							CameraSetActivity.class);
					intent.putExtra("nChannelId", viewHolder.mInfo.getIndex());
					intent.putExtra("MEDIA_TITLE", R.string.ipcdevice_remoteset);
					// This is the path captured when the row was bound, and it can be null.
					intent.putExtra("CoverImage",coverImage);
					startActivity(intent);
				}
			});
     		
            

            return convertView;  
		}
  
	}
	
	/**
	 * Implemented in native code and called once per row bind on the thread running getView.
	 */
	public static native String GetIPCCoverImage(int nChannelId);
	
}
