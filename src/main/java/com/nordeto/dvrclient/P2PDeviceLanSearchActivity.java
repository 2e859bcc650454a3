/*
 * Searches the local network for devices through native code, lists the names it finds, and merges
 * them into the saved device XML file. The start button starts the native search and shows a
 * cancelable progress dialog; cancelling that dialog stops the search. Native results arrive
 * through JniTransInfo, which posts them to mHandler. The handler refills three index-aligned
 * lists (name, DNS name, port) and refreshes the list view, which is backed by the name list. The
 * add button loads the file through P2PDeviceXML, updates or appends entries, saves it, and
 * finishes with a result code that tells the caller whether anything was appended.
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

public class P2PDeviceLanSearchActivity extends Activity{
	private CommonTitle mCommonTitle;
	private Button startlansearch;
	private Button stoplansearch;
	private Button adddevice;
	/**
	 * Counts devices appended by the add button. Any non-zero value makes every exit path return
	 * P2PDEVICELANSEARCHACTIVITY_RESULT instead of RESULT_OK.
	 */
	private int NewDevAdd = 0;
	
	private ListView devicesview;
	ArrayAdapter<String> adapter = null;
	
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * The name, DNS name and port lists are parallel: entry i of each describes the same found
	 * device, and they are only filled together in the handler.
	 */
	private ArrayList<String> p2pnamelist = new ArrayList<String>();
	private ArrayList<String> dnsnamelist = new ArrayList<String>();
	private ArrayList<Integer> dnsportlist = new ArrayList<Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_p2pdevice_lansearch);
		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.p2pdevice_lansearch);
		mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
			@Override  
            public void onCommonTitleClick(int id) {  
                switch (id){  
                case 0:{
                	// The dialog is dismissed before finishing so it does not stay attached to an
                	// activity that is going away.
                	if(mProgressDialog != null){
                		mProgressDialog.dismiss();
						mProgressDialog = null;
					}
                	if(NewDevAdd != 0){
                		setResult(Constants.P2PDEVICELANSEARCHACTIVITY_RESULT);
                	}else{
                		setResult(Activity.RESULT_OK);
                	}
                	finish();
                }break;
                }  
			}
		});
		startlansearch = (Button)findViewById(R.id.startlansearch);
		startlansearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLanSearch();
				// The search is started before the dialog appears. The dialog is not indeterminate
				// and is cancelable, so backing out of it runs the cancel listener, which stops
				// the search.
				mProgressDialog = ProgressDialog.show(P2PDeviceLanSearchActivity.this,
						P2PDeviceLanSearchActivity.this.getString(R.string.please_wait),
						P2PDeviceLanSearchActivity.this.getString(R.string.getting_devicelansearch), false, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						stopLanSearch();
					}
				});
			}
		});
		stoplansearch = (Button)findViewById(R.id.stoplansearch);
		stoplansearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopLanSearch();
			}
		});
		adddevice = (Button)findViewById(R.id.adddevice);
		adddevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(p2pnamelist.size() == 0)
					return;
				// If the file is missing, the merge starts from an empty list and the save below
				// creates it. A file that cannot be read is left as it is and nothing is saved.
				File file = new File(getFilesDir(), Constants.P2PDEVICES_XML);
				ArrayList<P2PDeviceInfo> p2pdevices = null;
				try {
					// getP2PDevices closes the stream it is given, so no stream is left open here.
					p2pdevices = P2PDeviceXML.getP2PDevices(new FileInputStream(file));
				} catch (Exception e) {
					e.printStackTrace();
					if(file.exists())
						return;
				}
				if(p2pdevices == null)
					p2pdevices = new ArrayList<P2PDeviceInfo>();
				// Each found device is looked up by its name among the saved devices. A match only
				// gets its DNS name and port refreshed; a name with no match is appended.
				for(int i = 0; i < p2pnamelist.size(); i++){
					boolean newdevice = true;
					String p2pname = p2pnamelist.get(i);
					for(P2PDeviceInfo p2pinfo:p2pdevices){
						if(p2pinfo.getP2pname().equals(p2pname)){
							newdevice = false;
							p2pinfo.setDnsname(dnsnamelist.get(i));
							p2pinfo.setDnsport(dnsportlist.get(i));
							// The first saved entry with this name is the one updated, and the
							// inner loop stops there.
							Toast.makeText(P2PDeviceLanSearchActivity.this, P2PDeviceLanSearchActivity.this.getString(R.string.add_p2plandevice_1) + p2pinfo.getP2pname() + P2PDeviceLanSearchActivity.this.getString(R.string.add_p2plandevice_2) + p2pinfo.getName(), Toast.LENGTH_LONG).show();
							break;
						}
					}
					if(newdevice){
						NewDevAdd ++;
						// The default name is numbered from the device count. With 2 saved devices
						// the new one becomes "IPC03" with index 2.
						String devname = String.format("IPC%02d", p2pdevices.size()+1);
						P2PDeviceInfo p2pinfo = new P2PDeviceInfo(p2pdevices.size(), 1, devname, p2pname, "", dnsnamelist.get(i), dnsportlist.get(i), "", "");
						p2pdevices.add(p2pinfo);
						Toast.makeText(P2PDeviceLanSearchActivity.this, P2PDeviceLanSearchActivity.this.getString(R.string.add_p2plandevice_1) + p2pname + P2PDeviceLanSearchActivity.this.getString(R.string.add_p2plandevice_3), Toast.LENGTH_LONG).show();
					}
				}
				try {
					P2PDeviceXML.saveP2PDevices(p2pdevices, new FileOutputStream(file));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(NewDevAdd != 0){
            		setResult(Constants.P2PDEVICELANSEARCHACTIVITY_RESULT);
            	}else{
            		setResult(Activity.RESULT_OK);
            	}
				finish();
			}
		});
		
		devicesview = (ListView)findViewById(R.id.devicesview);
		devicesview.addHeaderView(new View(this));
		devicesview.addFooterView(new View(this));
		// The adapter wraps p2pnamelist itself, so the handler can change that list in place and
		// then call notifyDataSetChanged to redraw it.
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, p2pnamelist);
		devicesview.setAdapter(adapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result code is set before finishing, so a back press reports added devices the same
		// way the title button does.
		if (KeyEvent.KEYCODE_BACK == keyCode) {  
			if(NewDevAdd != 0){
        		setResult(Constants.P2PDEVICELANSEARCHACTIVITY_RESULT);
        	}else{
        		setResult(Activity.RESULT_OK);
        	}
			finish();  
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//回调接口
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == Constants.JNI_LANSEARCH_GETP2PNAME_ID){
				String[] p2pdevs = (String[])msg.obj;
				// Each result replaces the previous lists rather than adding to them.
				p2pnamelist.clear();
				dnsnamelist.clear();
				dnsportlist.clear();
				for(int i = 0; i < p2pdevs.length; i++){
					// Each entry must hold at least three "|"-separated fields with a numeric
					// third field, or the indexing or parseInt throws. For example,
					// "abc|dns1|8000" gives name abc, DNS name dns1 and port 8000.
					String[] p2pdev = p2pdevs[i].split("\\|");
					p2pnamelist.add(p2pdev[0]);
					dnsnamelist.add(p2pdev[1]);
					Integer dport = Integer.parseInt(p2pdev[2]);
					dnsportlist.add(dport);
				}
				adapter.notifyDataSetChanged();
			}
        	return true;
		}
	});
	// JNI回调接口
	private void JniTransInfo( int EventNum, Object object ) {
		// Posting through the handler moves the list update onto the thread that created the
		// activity, where the adapter may be touched.
		Message m = mHandler.obtainMessage(EventNum, object);
		m.sendToTarget(); 
	}
	
	/**
	 * The int results of both native calls are ignored by every caller here.
	 */
	public native int startLanSearch();
	public native int stopLanSearch();
}
