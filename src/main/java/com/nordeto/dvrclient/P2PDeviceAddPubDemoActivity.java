/*
 * Fetches a list of public demo devices through native search and adds them to the stored device
 * list. The start button begins the native search and shows a cancellable progress dialog; results
 * reach JniTransInfo, which posts them to mHandler so the list is refilled on the handler's
 * thread. The add button merges the found names into the XML file in getFilesDir(), skipping P2P
 * names already stored, and counts additions in NewDevAdd. Each exit path returns
 * P2PDEVICEADDPUBDEMOACTIVITY_RESULT when NewDevAdd is non-zero, otherwise RESULT_OK.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class P2PDeviceAddPubDemoActivity extends Activity {

	private ListView devicesview;
	private Button startlansearch;
	private Button stoplansearch;
	private Button adddevice;
	private CommonTitle mCommonTitle;
	
	/**
	 * Only ever incremented, so any non-zero value means at least one device was added during this
	 * visit and the caller should reload.
	 */
	private int NewDevAdd=0;
	
	/**
	 * Wraps p2pnamelist itself, so the handler changes that list in place and then calls
	 * notifyDataSetChanged.
	 */
	ArrayAdapter<String> adapter = null;
	
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Kept index-parallel with nicknamelist: the nickname at position i belongs to the P2P name at
	 * position i, which the add button relies on.
	 */
	private ArrayList<String> p2pnamelist=new ArrayList<String>();
	private ArrayList<String> nicknamelist=new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_p2pdevice_lansearch);
		
		mCommonTitle=(CommonTitle) findViewById(R.id.title);
		mCommonTitle.initView(R.drawable.title_btn_back, 0,
				R.string.p2pdevice_pubdemodev);
		mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

			@Override
			public void onCommonTitleClick(int position) {
				if (position == 0) {
					// The dialog is dismissed before finishing so its window is not left attached
					// to a closed activity.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					if (NewDevAdd!=0){
						setResult(Constants.P2PDEVICEADDPUBDEMOACTIVITY_RESULT);
					}
					else{
						setResult(RESULT_OK);
					}
					finish();
				}
			}
		});
		
		startlansearch=(Button)findViewById(R.id.startlansearch);
		startlansearch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Cancelling the dialog stops the search, because the dialog is created as
				// cancelable with a cancel listener.
				startPubDemoDevSearch();
				mProgressDialog = ProgressDialog.show(
						P2PDeviceAddPubDemoActivity.this,
						getString(R.string.please_wait),
						getString(R.string.getting_p2pdevicepubdemo), false, true,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface d) {
								stopPubDemoDevSearch();
							}
						});
			}
			
		});
		
		stoplansearch=(Button)findViewById(R.id.stoplansearch);
		stoplansearch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				stopPubDemoDevSearch();
			}
			
		});
		
		adddevice=(Button)findViewById(R.id.adddevice);
		adddevice.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// With no search results yet the tap is ignored and the activity stays open.
				if (p2pnamelist.size()==0)
					return;
				
				File file = new File(getFilesDir(), Constants.P2PDEVICES_XML);
				
				ArrayList<P2PDeviceInfo> devlist=null;
				// A missing file leads to an empty list, so the save below creates the file. A file
				// that cannot be read is left as it is and nothing is saved.
				try {
					FileInputStream fs=new FileInputStream(file);
					devlist=P2PDeviceXML.getP2PDevices(fs);
				} catch (Exception e) {
					e.printStackTrace();
					if (file.exists())
						return;
				}
				if (devlist==null){
					devlist=new ArrayList<P2PDeviceInfo>();
				}
				
				// Example: the file holds "ABC" and the search found "ABC" and "DEF"; "ABC" gets
				// an already-exists toast naming its stored nickname, "DEF" is appended and
				// NewDevAdd becomes 1.
				for (int i=0;i<p2pnamelist.size();i++){
					String p2pname=p2pnamelist.get(i);
					boolean isExist=false;
					for (P2PDeviceInfo dev:devlist){
						if (dev.getP2pname().equals(p2pname)){
							isExist=true;
							String str_adddevexist=getString(R.string.add_p2pdevicepubdemo_1)+dev.getP2pname()+getString(R.string.add_p2pdevicepubdemo_2)+dev.getName();
							Toast.makeText(P2PDeviceAddPubDemoActivity.this,str_adddevexist, Toast.LENGTH_LONG).show();
							break;
						}
					}
					if (!isExist){
						NewDevAdd++;
						String nickname=nicknamelist.get(i);
						// The index is the list size before appending, so new entries are numbered
						// after the existing ones; each gets P2P mode 1, empty key, DNS and user
						// fields, and port 0.
						P2PDeviceInfo dev=new P2PDeviceInfo(devlist.size(),1,
								nickname, p2pname, "", "", 0, "", "");
						devlist.add(dev);
						String str_adddevice=getString(R.string.add_p2pdevicepubdemo_1)+p2pname+getString(R.string.add_p2pdevicepubdemo_3);
						Toast.makeText(P2PDeviceAddPubDemoActivity.this,str_adddevice, Toast.LENGTH_LONG).show();
					}
				}
				
				// The list is written back even when nothing new was added. A failed write is only
				// logged, and the result code below still follows NewDevAdd.
				try {
					FileOutputStream fs=new FileOutputStream(file);
					P2PDeviceXML.saveP2PDevices(devlist, fs);
				} catch (Exception e) {
					e.printStackTrace();
				}
								
				if (NewDevAdd!=0){
					setResult(Constants.P2PDEVICEADDPUBDEMOACTIVITY_RESULT);
				}
				else{
					setResult(RESULT_OK);
				}
				finish();
			}
			
		});

		devicesview=(ListView)findViewById(R.id.devicesview);
		View header=new View(this);		
		// The empty header and footer take list positions, so a ListView position is one more than
		// the adapter index.
		devicesview.addHeaderView(header);
		View tail=new View(this);
		devicesview.addFooterView(tail);
				
		adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,
				p2pnamelist);		
		devicesview.setAdapter(adapter);

	}
	
    //消息处理
    private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Any message closes the progress dialog, whether or not devices were found.
			if(mProgressDialog!=null){
				mProgressDialog.dismiss();
				mProgressDialog=null;
			}
			if (msg.what==Constants.JNI_PUBDEMO_GETP2PNAME_ID){
				//数组中P2P名称与昵称交替存放
				String[] sv=(String[])msg.obj;
				
				// Each result replaces the lists instead of appending to them.
				p2pnamelist.clear();
				nicknamelist.clear();
				// Example: {"P1","Cam A","P2","Cam B"} gives P2P names [P1, P2] and nicknames [Cam
				// A, Cam B]; i advances twice per pass, so the array needs an even length.
				for (int i=0;i<sv.length;i++){
					p2pnamelist.add(sv[i++]);
					nicknamelist.add(sv[i]);
				}
				adapter.notifyDataSetChanged();
			}
			else if (msg.what==Constants.JNI_PUBDEMO_NOGETP2PNAME_ID){
				Toast.makeText(P2PDeviceAddPubDemoActivity.this, getString(R.string.no_p2pdevicepubdemo), Toast.LENGTH_LONG).show();
			}
			return true;
		}    	
    });


	/**
	 * Declared native, so the bodies of both methods live in a JNI library.
	 */
	public native int startPubDemoDevSearch();
	public native int stopPubDemoDevSearch();

	
	/**
	 * Wraps the code and payload in a Message for mHandler, so whichever thread calls this,
	 * handling runs on the thread whose looper mHandler uses, the one that created the activity; a
	 * code other than the two handled ones only closes the dialog.
	 */
	private void JniTransInfo(int what, Object obj)
	{
		mHandler.obtainMessage(what, obj).sendToTarget();
		return;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//通知程序刷新设备
			if(NewDevAdd != 0){
				setResult(Constants.P2PDEVICEADDPUBDEMOACTIVITY_RESULT);
			}
			else{
				setResult(RESULT_OK);
			}
			finish();
		} 

		return super.onKeyDown(keyCode, event);
	}
}
