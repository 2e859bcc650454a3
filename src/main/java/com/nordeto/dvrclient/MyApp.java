/*
 * Application object holding a channel list and a first-run flag that every activity can reach;
 * onCreate sets the flag to 1 and creates the list.
 */
package com.nordeto.dvrclient;

import android.app.Application;

import java.util.ArrayList;

public class MyApp extends Application{
	public ArrayList<ChannelInfo> mChannelInfoList;
	public int nFirstRun;

	@Override
	public void onCreate() {
		super.onCreate();

        nFirstRun = 1;
        mChannelInfoList = new ArrayList<ChannelInfo>();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		mChannelInfoList.clear();
		nFirstRun = 0;
	}
}
