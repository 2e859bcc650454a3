/*
 * Shows the saved device list, keeps it in an XML file in app-private storage, and drives the
 * native client library's connection to a chosen device. onCreate loads the list from the file and
 * passes storage paths and the package name to native code. Results from child screens arrive in
 * onActivityResult, which merges, adds or edits entries, and the add, edit and delete paths write
 * the file back. A row's login icon starts a LoginRunnable on a new thread, whose outcome reaches
 * mHandler as a message. On success the handler requests channel info, fills the application's
 * channel list and opens the camera list. The shared state across these steps is isInit, isReInit,
 * loginDevInfo and progressDialog.
 */
package com.nordeto.dvrclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.nordeto.dvrclient.common.CommonTitle;
import com.nordeto.dvrclient.common.RoundImageView;
import com.nordeto.dvrclient.common.SlideMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class P2PDevicelistActivity extends Activity {
	
	/**
	 * Slide-out side menu. It is toggled by title button 0, by every onTabClick, and when the
	 * global settings screen returns.
	 */
	private SlideMenu sm;
	private ListView mListview;
	private CommonTitle mCommonTitle;
    private boolean sdCardExist;
    
    private P2PDeviceInfoAdapter mP2PDevInfoAdapter;
    /**
     * The list the adapter reads directly. After onCreate it is never null, because a failed load
     * is replaced by an empty list.
     */
    private ArrayList<P2PDeviceInfo> mP2PDevInfoList = null;
    /**
     * Set after the first login thread has called InitClientApi. isReInit is set by the handler
     * when the peer disconnects, so the next login tears the API down and initializes it again.
     */
    private boolean isInit = false;
    private boolean isReInit = false;
    /**
     * The device of the latest successful connect. It is stored by the
     * JAVA_CONNECTDEVICESUCCESS_ID branch and read by the channels-info branch.
     */
    private P2PDeviceInfo loginDevInfo = null;
    /**
     * Shown when a login starts. The handler dismisses it on channels info, on peer disconnect, or
     * on any error code.
     */
    private ProgressDialog progressDialog;
    private AddDeviceDialog addDeviceDialog;
    
    private TextView localrecordTextView;
    private TextView localpictureTextView;
    private TextView globalsystemsetTextView;
    private TextView smartconfigTextView;
    
    static {
        System.loadLibrary("rsdk-shared");
    }

    /**
     * Asks in one request for the storage and location groups plus camera and microphone. Both
     * callbacks are empty, so nothing here reacts to a grant or a denial.
     */
    public void requestPermission(Activity activity) {
        XXPermissions.with(this)
                .permission(Permission.Group.STORAGE, Permission.Group.LOCATION)  // 申请多个权限
                .permission(Permission.CAMERA, Permission.RECORD_AUDIO)
                .request(new OnPermission() {

                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                    }
                });
    }
    
    @Override
   	protected void onCreate(Bundle savedInstanceState) {
    	
       	super.onCreate(savedInstanceState);
       	setContentView(R.layout.activity_main);

           	sm = (SlideMenu)findViewById(R.id.sm);
           	localrecordTextView = (TextView)findViewById(R.id.localrecord);
           	localpictureTextView = (TextView)findViewById(R.id.localpicture);
        	globalsystemsetTextView = (TextView)findViewById(R.id.globalsystemset);
        	smartconfigTextView = (TextView)findViewById(R.id.smartconfig);

        	mCommonTitle = (CommonTitle)findViewById(R.id.title);
           	mCommonTitle.initView(R.drawable.common_title_setup, R.drawable.title_btn_deviceadd, R.string.devices_name);
           	mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener(){
           		@Override
           		public void onCommonTitleClick(int Id){
           			// Id 0 toggles the side menu and Id 1 opens the add-device dialog. Any other
           			// id is ignored.
           			switch (Id) {
					case 0:
						sm.switchState();
						break;
					case 1:
						{
							// Kept in a field because each option inside the dialog dismisses it
							// through this field. A fresh dialog is built on every tap.
							addDeviceDialog = new AddDeviceDialog(P2PDevicelistActivity.this, R.style.add_device_dialog);
							addDeviceDialog.setCancelable(true);
							addDeviceDialog.setCanceledOnTouchOutside(true);
							addDeviceDialog.show();
						}
						break;

					default:
						break;
					}
           		}
           	});
        
           	// Any exception, such as a missing file on first run or a parse error, is only
           	// printed. The list then stays null and is replaced just below.
           	try{
           		File file = new File(P2PDevicelistActivity.this.getFilesDir(), Constants.P2PDEVICES_XML);
           		FileInputStream in = new FileInputStream(file);
        	
           		mP2PDevInfoList = P2PDeviceXML.getP2PDevices(in);
           	} catch (Exception e) {
           		e.printStackTrace();
           	}
           	if(mP2PDevInfoList == null){
           		mP2PDevInfoList = new ArrayList<P2PDeviceInfo>();
           	}
           
           getExternalCacheDir();
           // Looks for the first removable volume. Only a non-null, non-empty path is passed to
           // native code.
           String sExtDirectory = getStoragePath(this, true);
           if (sExtDirectory != null && sExtDirectory.length() != 0)
        	   this.setExSDCardPath(sExtDirectory);

           P2PDevicelistActivity.this.setPackageName(P2PDevicelistActivity.this.getPackageName());
           // The internal storage path is handed to native code only when external storage reports
           // MEDIA_MOUNTED.
           sdCardExist=Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
           if(sdCardExist){   
        	   P2PDevicelistActivity.this.setInSDCardPath(Environment.getExternalStorageDirectory().toString());
           }

           // The public DCIM and Pictures directories are passed to native code along with the
           // private files directory below.
           P2PDevicelistActivity.this.setDCIMPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
           P2PDevicelistActivity.this.setPicturePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());

           P2PDevicelistActivity.this.setFilesDir(P2PDevicelistActivity.this.getFilesDir().toString());     

           mListview = (ListView)findViewById(R.id.list_devices);
           mP2PDevInfoAdapter = new P2PDeviceInfoAdapter(this);
           mListview.setAdapter(mP2PDevInfoAdapter);
           
           // nFirstRun lives on the application object. Permissions are requested only while it is
           // 1, and clearing it makes later recreations in the same process skip the request.
           MyApp application = (MyApp)getApplication();
           if(application.nFirstRun == 1) {
        	   requestPermission(this);
        	   application.nFirstRun = 0;
           }
    }

	@Override
	protected void onDestroy() {
		
		System.out.println("UninitClientApi");
		// Tears down the native client API whenever the activity is destroyed.
		P2PDevicelistActivity.UninitClientApi();
		
		super.onDestroy();
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Switches on the child's resultCode rather than requestCode, because every child screen
    	// here is started with requestCode 0.
    	switch (resultCode) {  
    	case Constants.SMARTCONFIGACTIVITY_RESULT:
    	case Constants.P2PDEVICELANSEARCHACTIVITY_RESULT:
        case Constants.P2PDEVICEADDPUBDEMOACTIVITY_RESULT:
    	{
    		// This local list shadows the field. The field is this.mP2PDevInfoList, the one shown
    		// on screen. It stays empty when the file is missing or unreadable.
    		ArrayList<P2PDeviceInfo> mP2PDevInfoList = new ArrayList<P2PDeviceInfo>();
    		try{
    			File file = new File(P2PDevicelistActivity.this.getFilesDir(), Constants.P2PDEVICES_XML);
    			FileInputStream in = new FileInputStream(file);
            	
    			mP2PDevInfoList = P2PDeviceXML.getP2PDevices(in);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		// Merge step for each device read from the file: it is appended only if no shown
    		// device has the same p2pname. For example, with shown [A, B] and file [A, B, C], only
    		// C is appended. This branch does not write the file.
    		for(P2PDeviceInfo info: mP2PDevInfoList)
    		{
    			boolean find = false;
    			for(P2PDeviceInfo devinfo: this.mP2PDevInfoList)
    			{
    				if(devinfo.getP2pname().equals(info.getP2pname()))
    				{
    					find = true;
    				}
    			}
    			if(find == false)
    			{
	    			this.mP2PDevInfoList.add(info);
	    	        // Setting the adapter again makes the ListView re-query getCount and rebuild
	    	        // its rows.
	    	        mListview.setAdapter(mP2PDevInfoAdapter);
    			}
    		}
    	}
    		break; 
    	case Constants.P2PDEVICEADDACTIVITY_RESULT:
    	{
    		// Reads the new device's fields from the result intent, which must be non-null here.
    		// Missing int extras default to 0.
    		int isP2P = data.getIntExtra("isP2P", 0);
        	String name = data.getStringExtra("name");
        	String p2pname = data.getStringExtra("p2pname");
        	String p2pkey = data.getStringExtra("p2pkey");
        	String dnsname = data.getStringExtra("dnsname");
        	int dnsport = data.getIntExtra("dnsport", 0);
        	String username = data.getStringExtra("username");
        	String userkey = data.getStringExtra("userkey");
        	boolean isDeviceRepeat = false;
        	// p2pname acts as the key. A repeat leaves both the list and the file untouched.
        	for(P2PDeviceInfo info: mP2PDevInfoList)
        	{
        		if(info.getP2pname().equals(p2pname))
        		{
        			isDeviceRepeat = true;
        			break;
        		}
        	}
        	if(isDeviceRepeat == true)  break;
        	// The id is the list size at insertion time, so with two devices already listed the
        	// new one gets 2.
        	P2PDeviceInfo info = new P2PDeviceInfo(mP2PDevInfoList.size(), 
            		isP2P, name, p2pname, p2pkey, dnsname, dnsport, username, userkey);
        	mP2PDevInfoList.add(info);
 	        mListview.setAdapter(mP2PDevInfoAdapter);
        	
    		// Rewrites the whole list into the XML file, replacing its previous contents.
    		try{
            	File file = new File(P2PDevicelistActivity.this.getFilesDir(), Constants.P2PDEVICES_XML);
    			FileOutputStream out = new FileOutputStream(file);
            	P2PDeviceXML.saveP2PDevices(mP2PDevInfoList, out);
            } catch (Exception e) {
            	e.printStackTrace();
            }
    	}
    		break;
    	case Constants.P2PDEVICEEDITACTIVITY_RESULT:
    	{
        	// Only name, username and userkey change. The device is found by p2pname, the first
        	// match is updated, and the file is rewritten even when nothing matched.
        	String name = data.getStringExtra("name");
        	String p2pname = data.getStringExtra("p2pname");

        	String username = data.getStringExtra("username");
        	String userkey = data.getStringExtra("userkey");
	    	for(P2PDeviceInfo info: mP2PDevInfoList)
	    	{
	    		if(!info.getP2pname().equals(p2pname))
	    			continue;
	    		info.setName(name);
	    		info.setUsername(username);
	        	info.setUserkey(userkey);
	    		
	    		mP2PDevInfoAdapter.notifyDataSetChanged();
	    		break;
	    	}
	    	
	    	try{
	    			File file = new File(P2PDevicelistActivity.this.getFilesDir(), Constants.P2PDEVICES_XML);
	    			FileOutputStream out = new FileOutputStream(file);
	    			P2PDeviceXML.saveP2PDevices(mP2PDevInfoList, out);
	    	} catch (Exception e) {
	    			e.printStackTrace();
	    	}
    	}
    		break;
        case Constants.CAMERALISTACTIVITY_RESULT:
        	
        	// When the camera list returns, the native peer connection is dropped and rows are
        	// rebound. Each bind calls GetDeviceCoverImage again.
        	this.DisconnectPeer();
        	mP2PDevInfoAdapter.notifyDataSetChanged();
        	
        	break;
        case Constants.GLOBALSYSTEMSETACTIVITY_RESULT:
        	sm.switchState();
        	break;
    	default:  
    		break;  
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirm dialog. Returning true consumes the key, so the activity finishes
		// only when the positive button is pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.exit_app))
	        .setIcon(android.R.drawable.ic_dialog_info)
	        .setPositiveButton(getString(R.string.exit_app_yes), 
	            new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	
	        		finish();
	        	}
	        }).setNegativeButton(getString(R.string.exit_app_cancel), 
	            new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	}
	         })
	         .show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onTabClick(View view) {
		
		// The menu is toggled first. Then the tapped view picks the target screen, and both
		// localrecord and localpicture open LocalRecordListActivity.
		sm.switchState();
		
		Intent intent = null;
		if (view.equals(localrecordTextView)) {
			intent = new Intent(this, LocalRecordListActivity.class);
		}
		else if (view.equals(localpictureTextView)) {
			intent = new Intent(this, LocalRecordListActivity.class);
		}
		else if (view.equals(smartconfigTextView)) {
			intent = new Intent(this, SmartConfigActivity.class);
		}
		else if (view.equals(globalsystemsetTextView)) {
			intent = new Intent(this, GlobalSystemSetActivity.class);
		}
		
		startActivityForResult(intent, 0);

	}
    
	/**
	 * Reads the outer mP2PDevInfoList directly, so any change to that list shows after a refresh
	 * or after the adapter is set again.
	 */
	private class P2PDeviceInfoAdapter extends BaseAdapter {
		 
        private LayoutInflater mInflater;
 
        public P2PDeviceInfoAdapter(Context context) {
        	mInflater = LayoutInflater.from(context);
        }
 
        @Override
        public int getCount() {
	        if(mP2PDevInfoList!=null){
	                return mP2PDevInfoList.size();//返回数组的长度
	        }else{
	                return 0;
	        }
        }
 
        @Override
        public Object getItem(int position) {
            return mP2PDevInfoList.get(position);
        }
 
        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }
 
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            ViewHolder holder;
			// Row recycling: a holder is built only when a row is inflated and is then kept in the
			// view's tag. On reuse the subviews come from the tag and only the data below is
			// rebound.
			if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.activity_p2pdevice_list_item, null);
	            holder = new ViewHolder();
	            holder.mDelete = (LinearLayout) convertView.findViewById(R.id.list_device_delete);
	            holder.mEdit = (LinearLayout) convertView.findViewById(R.id.list_device_edit);
	            holder.mDevNickName= (TextView)convertView.findViewById(R.id.list_devnick_name);
	            holder.mDevice = (FrameLayout)convertView.findViewById(R.id.list_device_info);
	            holder.mDeviceCoverImage = (RoundImageView)convertView.findViewById(R.id.list_device_deviceimage);
	            holder.mLoginDevice = (ImageView)convertView.findViewById(R.id.login_device);
	            convertView.setTag(holder);
		    }
			else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			// mInfo is reassigned on every bind. The click listeners below read holder.mInfo when
			// clicked, so a recycled row acts on the device it currently shows.
			holder.mInfo = mP2PDevInfoList.get(position);
			String dev = null;
			if (holder.mInfo.getIsP2P() == 1) {
				dev = holder.mInfo.getP2pname();
				holder.mDevNickName.setText(holder.mInfo.getName());
			} else {
				dev = holder.mInfo.getDnsname() + "_" + holder.mInfo.getDnsport();
				holder.mDevNickName.setText(holder.mInfo.getName());
			}
			// A null result means no stored cover, so the default drawable is shown.
			String tmpfile = P2PDevicelistActivity.GetDeviceCoverImage(dev);
			if(tmpfile != null)
			{
				holder.mDeviceCoverImage.setlocaljpgfile(tmpfile);
			} else {
				holder.mDeviceCoverImage.setImageResource(R.drawable.img_topbox_bg_r);
	        }
			
			holder.mLoginDevice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v1) {
					ConnectivityManager cm; 
					NetworkInfo netInfo; 
					cm = (ConnectivityManager) P2PDevicelistActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE); 
					netInfo = cm.getActiveNetworkInfo(); 
					// A login starts only when there is an active, available network.
					if (netInfo != null && netInfo.isAvailable()) {
						System.out.println("network available");
						// wifi_3g becomes 1 only when Wi-Fi is connected. It stays 0 on mobile
						// data alone.
						int wifi_3g = 0;
						// A device without a cellular radio has no mobile network info.
						NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if(mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
						{
							System.out.println("gprs is connected");
						}
						NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
						if(wifi == NetworkInfo.State.CONNECTED)
						{
							System.out.println("wifi is connected");
							wifi_3g = 1;
						}
						
						// Indeterminate and not cancelable, so it stays up until mHandler
						// dismisses it.
						progressDialog = ProgressDialog.show(P2PDevicelistActivity.this, 
								getString(R.string.please_wait), getString(R.string.logining_p2pdevice), true, false);
						
						// The connect calls run off the main thread, and every result comes back
						// through mHandler.
						new Thread(new LoginRunnable(holder.mInfo, wifi_3g)).start();
					} else {
						System.out.println("network not available");
						Toast.makeText(P2PDevicelistActivity.this, getString(R.string.no_network_tip), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			holder.mDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One listener serves both buttons, and only the positive button removes the
					// device. The list is then shown again and saved to the file.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == AlertDialog.BUTTON_POSITIVE) {
									mP2PDevInfoList.remove(holder.mInfo);
					  				mListview.setAdapter(mP2PDevInfoAdapter);
					  				try {
					  					File file = new File(P2PDevicelistActivity.this.getFilesDir(), Constants.P2PDEVICES_XML);
					  					FileOutputStream out = new FileOutputStream(file);
					  					P2PDeviceXML.saveP2PDevices(mP2PDevInfoList, out);
					  				} catch (Exception e) {
					  					e.printStackTrace();
					  				}
								}
							}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(P2PDevicelistActivity.this);
					builder.setTitle(getString(R.string.delete_device_title));
					builder.setMessage(getString(R.string.delete_device_message));
					builder.setPositiveButton(getString(R.string.delete_device_positivebutton_text), listener);
					builder.setNegativeButton(getString(R.string.delete_device_negativebutton_text), listener);
					builder.create().show();
				}
			});
			
			holder.mEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Sends every field to the edit screen. The edit branch of onActivityResult
					// reads back name, p2pname, username and userkey.
					P2PDeviceInfo info = holder.mInfo;
					Intent intent = new Intent(P2PDevicelistActivity.this, P2PDeviceEditActivity.class);
					
					intent.putExtra("isP2P", info.getIsP2P()); 
					intent.putExtra("name", info.getName());
					intent.putExtra("p2pname", info.getP2pname());
					intent.putExtra("p2pkey", info.getP2pkey());
					intent.putExtra("dnsname", info.getDnsname());
					intent.putExtra("dnsport", info.getDnsport());
					intent.putExtra("username", info.getUsername());
					intent.putExtra("userkey", info.getUserkey());
					
					P2PDevicelistActivity.this.startActivityForResult(intent, 0);
				}
			});
            
            return convertView;
        }
        
    }
    
    /**
     * Caches a row's subviews. mInfo is the device bound by the most recent getView for that row.
     */
    class ViewHolder {
    	LinearLayout mDelete;
    	LinearLayout mEdit;
    	TextView mDevNickName;
    	FrameLayout mDevice;
    	RoundImageView mDeviceCoverImage;
    	ImageView mLoginDevice;
    	P2PDeviceInfo mInfo;
    }
    
    /**
     * Login work for one tap. It sets up the native API, picks a connect route from the current
     * network and the device type, then reports to mHandler.
     */
    class LoginRunnable implements Runnable{  
    	
    	private int hasrun = 0;
    	
    	int isWIFI = 0;
    	P2PDeviceInfo devInfo = null;
    	public LoginRunnable(P2PDeviceInfo info, int iswifi){
    		devInfo = info;
    		isWIFI = iswifi;
    	}
    	int ret;

        @Override
        public void run() {
        	
        	// Each LoginRunnable instance runs at most once. A new instance is made for every login
        	// tap.
        	if(hasrun == 1)
        		return;
        	hasrun = 1;
        	// The first login initializes the native API. Later logins reinitialize only after a
        	// peer disconnect set isReInit, with a 500 ms pause between uninit and init.
        	if(isInit == false)
        	{
        		P2PDevicelistActivity.InitClientApi(0);
        		isInit = true;
        	} else {
	    		if(isReInit == true) {
	    			P2PDevicelistActivity.UninitClientApi();
	    			SystemClock.sleep(500);
	    			P2PDevicelistActivity.InitClientApi(0);
	    			isReInit = false;
	    		}
        	}
        	WifiManager wifiMgr = (WifiManager) P2PDevicelistActivity.this.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // When the Wi-Fi SSID is empty, the active network's extra info is used instead.
            // Quotes are stripped next, so "\"Home\"" becomes Home.
            String ssid = wifiInfo.getSSID();
            if(ssid.equals("")) {
                ConnectivityManager connManager=(ConnectivityManager)P2PDevicelistActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);    
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                ssid = networkInfo.getExtraInfo();
            }
            ssid = ssid.replace("\"", "");
            // Device's own access point: connect directly to it
            if(ssid.indexOf("T260_C", 0) >= 0)
            {
				// On this network the device is reached at a fixed address and port, whatever the
				// stored device record says.
				ret = P2PDevicelistActivity.ConnectDnsUser("192.168.0.1", 5191);
	        	if(ret != 0) {
	        		mHandler.sendEmptyMessage(ret);
	        		return;
	        	}
            } else {
            
				// When isP2P is 1, the code connects to the NAT server and then to the NAT user
				// named by p2pname. Otherwise it connects by host and port. Any nonzero ret is
				// sent as msg.what and ends the run.
				if(devInfo.getIsP2P() == 1)
				{
					ret = P2PDevicelistActivity.ConnectNATServer();
					if(ret != 0) {
						mHandler.sendEmptyMessage(ret);
						return;
					}
					ret = P2PDevicelistActivity.ConnectNATUser(devInfo.getP2pname());
					if(ret != 0) {
						mHandler.sendEmptyMessage(ret);
						return;
					}
				} else {
					ret = P2PDevicelistActivity.ConnectDnsUser(devInfo.getDnsname(), devInfo.getDnsport());
					if(ret != 0) {
						mHandler.sendEmptyMessage(ret);
						return;
					}
				}
            }
			// Reached only when every connect step returned 0. The device travels in obj so the
			// handler can store it.
			Message msg = new Message();
			msg.obj = devInfo;
			msg.what = Constants.JAVA_CONNECTDEVICESUCCESS_ID;
			mHandler.sendMessage(msg);
        }
    }
    
    // Maps a connection error code to a readable message
    String JavaErrorCode2JString(int ErrorCode)
	{
    	String errorStr;
		// UDF_ERR_USERDEFINE_START maps to an empty string, so its toast is blank. Any code not
		// listed gives "unknown".
		switch (ErrorCode) {
		case Constants.UDF_ERR_USERDEFINE_START:
			errorStr = "";
			break;
		case Constants.UDF_ERR_LOGINNO_USER:
			errorStr = getString(R.string.udf_err_loginno_user);
			break;
		case Constants.UDF_ERR_REGEXIST_USER:
			errorStr = getString(R.string.udf_err_regexist_user);
			break;
		case Constants.UDF_ERR_REGWRITEDB_FAILED:
			errorStr = getString(R.string.udf_err_regwritedb_failed);
			break;
		case Constants.UDF_ERR_CONNECTNO_USER:
			errorStr = getString(R.string.udf_err_connectno_user);
			break;
		case Constants.UDF_ERR_CONNECTUSER_OFFLINE:
			errorStr = getString(R.string.udf_err_connectuser_offline);
			break;
		case Constants.UDF_ERR_REGISTERNATUSER_TIMEOUT:
			errorStr = getString(R.string.udf_err_registernatuser_timeout);
			break;
		case Constants.UDF_ERR_GETNATUSER_TIMEOUT:
			errorStr = getString(R.string.udf_err_getnatuser_timeout);
			break;
		case Constants.UDF_ERR_P2PHOLE_TIMEOUT:
			errorStr = getString(R.string.udf_err_p2phole_timeout);
			break;
		case Constants.UDF_ERR_CONNECTDNSUSER_TIMEOUT:
			errorStr = getString(R.string.udf_err_connectdnsuser_timeout);
			break;
		case Constants.UDF_ERR_LOGINNATSERVER_TIMEOUT:
			errorStr = getString(R.string.udf_err_loginnatserver_timeout);
			break;
		case Constants.UDF_ERR_CONNECTNATSERVER_TIMEOUT:
			errorStr = getString(R.string.udf_err_connectnatserver_timeout);
			break;
		case Constants.UDF_ERR_NATSERVER_NOTCONNECTED:
			errorStr = getString(R.string.udf_err_natserver_notconnected);
			break;
		case Constants.UDF_ERR_NATSERVER_NOTFOUND:
			errorStr = getString(R.string.udf_err_natserver_notfound);
			break;
		case Constants.UDF_ERR_PEER_TIMEOUT:
			errorStr = getString(R.string.udf_err_peer_timeout);
			break;
		case Constants.UDF_ERR_BIND_FAILED:
			errorStr = getString(R.string.udf_err_bind_failed);
			break;
		case Constants.UDF_ERR_SOCKET_FAILED:
			errorStr = getString(R.string.udf_err_socket_failed);
			break;
		case Constants.UDF_ERR_MALLOC_FAILED:
			errorStr = getString(R.string.udf_err_malloc_failed);
			break;
		case Constants.UDF_ERR_NOT_IMPLEMENT:
			errorStr = getString(R.string.udf_err_not_implement);
			break;
		case Constants.UDF_ERR_OTHER_FAILED:
			errorStr = getString(R.string.udf_err_other_failed);
			break;
		case Constants.UDF_ERR_INVALID_PARAMETER:
			errorStr = getString(R.string.udf_err_invalid_parameter);
			break;
		case Constants.UDF_ERR_SUCCESS:
			errorStr = getString(R.string.udf_err_success);
			break;
		default:
			errorStr = "unknown";
			break;
		}
		return errorStr;
	}

    /**
     * These path and name setters are called from onCreate to hand storage locations to native
     * code.
     */
    public native int setDCIMPath(String dcimPath);
    public native int setPicturePath(String picturePath);

    public native int setFilesDir(String FilesDir);
    public native int setPackageName(String PackageName);
    public native int setExSDCardPath(String exSDCardPath);
    public native int setInSDCardPath(String inChePath);
    public native int GetTotalChannels();
    /**
     * Instance method on the activity. Per the handler, the channel data arrives later as
     * JNI_BOARDCHANNELSINFO_ID rather than in this return value.
     */
    public native int GetChannelsInfo();
    public static native int InitClientApi(int loglevel);
    public static native int UninitClientApi();
    public static native int ConnectNATServer();
    public static native int DisconnectPeer();
    public static native int ConnectNATUser(String pclname);
    public static native int ConnectDnsUser(String host, int port);
    public static native String ErrorCode2JString(int ErrorCode);
    public static native String GetDeviceCoverImage(String strname);

    // Called from native code
    @SuppressWarnings("unused")
	private void JniTransInfo(int nKind, Object obj) {
		// Wraps nKind as what and obj as the payload. sendToTarget queues the message on
		// mHandler's looper, which is the main thread that built the activity, so native callbacks
		// from any thread are handled there.
		mHandler.obtainMessage(nKind, obj).sendToTarget();
	}
    
    @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			
			// This runs after LoginRunnable reports a successful connect. It stores the device and asks
			// native code for the channel list. The reply comes back later through JniTransInfo as
			// JNI_BOARDCHANNELSINFO_ID, and that branch reads loginDevInfo, so the device must
			// be stored here first.
			if(msg.what == Constants.JAVA_CONNECTDEVICESUCCESS_ID) {
				loginDevInfo = (P2PDeviceInfo)msg.obj;
			
				GetChannelsInfo();
			} else if (msg.what == Constants.JNI_BOARDCHANNELSINFO_ID) {
				progressDialog.dismiss();
	            // obj holds width and height pairs, so the channel count is length / 2. For
	            // example, [1920,1080,1280,720] gives 2 channels: 0 is 1920x1080 and 1 is
	            // 1280x720. Integer division drops any odd trailing value.
	            int[] sizes = (int[])msg.obj;
	            loginDevInfo.setCount(sizes.length / 2);
	            
	            MyApp application = (MyApp)getApplication();
	            // The list on the application object is cleared first, so it holds only this
	            // login's channels.
	            application.mChannelInfoList.clear();
	            for (int i = 0; i < (sizes.length / 2); i++) {
	            	ChannelInfo info = new ChannelInfo();
	            	info.setIndex(i);
	            	info.setName("test camera" + i);
	            	info.setWidth(sizes[2 * i]);
	            	info.setHeight(sizes[2 * i + 1]);
	            	application.mChannelInfoList.add(info);
	            }

	            // Opens the camera list with the device name and channel count. When it returns
	            // with CAMERALISTACTIVITY_RESULT, onActivityResult disconnects the peer.
	            Intent intent = new Intent(P2PDevicelistActivity.this, CameralistActivity.class);
	            
	            intent.putExtra("name", loginDevInfo.getName());
	            intent.putExtra("cameracount", loginDevInfo.getCount());
	            
	            P2PDevicelistActivity.this.startActivityForResult(intent, 0);
            }
        	else if(msg.what == Constants.JNI_PEERDISCONNECTED_ID) {
        		// Marks the native API for teardown and re-init on the next login.
        		isReInit = true;
        		progressDialog.dismiss();
        		Toast.makeText(P2PDevicelistActivity.this, getString(R.string.login_failed), Toast.LENGTH_LONG).show();
        	}
    		else if(msg.what == Constants.JNI_BOARDGETTOTALCHANNELS_ID) {
    			// nothing to do
            }
            else {	
            	// Every other what value is treated as a connection error code, and that includes
            	// the nonzero ret values sent by LoginRunnable.
            	progressDialog.dismiss();
                String errmsg = JavaErrorCode2JString(msg.what);
                
                Toast.makeText(P2PDevicelistActivity.this, errmsg,Toast.LENGTH_LONG).show();
            }
			return true;
		}});
    
    /**
     * This walks StorageManager.getVolumeList through reflection and returns the path of the first
     * volume whose removable flag equals wantRemovable. It returns null when no volume matches or
     * the reflection fails.
     */
    static private String getStoragePath(Context mContext, boolean wantRemovable) {  
        String path = null;  
        //使用getSystemService(String)检索一个StorageManager用于访问系统存储功能。  
        StorageManager mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);  
        Class<?> storageVolumeClazz = null;  
        try {  
            // getVolumeList is reached through reflection. Any of the four caught exceptions is
            // printed and null is returned, while other runtime exceptions propagate.
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");  
            Method getVolumeList = mStorageManager.getClass().
            		getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(mStorageManager);  
            final int length = Array.getLength(result);  
            for (int i = 0; i < length; i++) {  
                Object storageVolumeElement = Array.get(result, i);  
                path = (String) getPath.invoke(storageVolumeElement);  
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);  
                // path is overwritten for each volume but returned only when its removable flag
                // matches, so e.g. wantRemovable true skips the built-in volume.
                if (wantRemovable == removable) {  
                    return path;
                }  
            }  
        } catch (ClassNotFoundException e) {    
            e.printStackTrace();    
        } catch (InvocationTargetException e) {    
            e.printStackTrace();    
        } catch (NoSuchMethodException e) {    
            e.printStackTrace();    
        } catch (IllegalAccessException e) {    
            e.printStackTrace();    
        }    
        return null;  
    }
    
    /**
     * Offers four ways to add a device. Each option dismisses the dialog and starts a screen with
     * requestCode 0, and onActivityResult handles the returned result code.
     */
    public class AddDeviceDialog extends Dialog {
    	
        public AddDeviceDialog(Context context) {
            super(context);
        }
        /**
         * The content view is set in this constructor, so the option views are present when
         * onCreate looks them up.
         */
        public AddDeviceDialog(Context context, int theme) {
            super(context, theme);
            setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_add_device_layout, null));
        }
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            LinearLayout llConfigNetwork = (LinearLayout)findViewById(R.id.llConfigNetwork);
            llConfigNetwork.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Dismisses through the outer field, which holds the dialog shown from the
					// title click.
					addDeviceDialog.dismiss();
					
					Intent intent = new Intent(P2PDevicelistActivity.this, SmartConfigActivity.class);
					
					P2PDevicelistActivity.this.startActivityForResult(intent, 0);
				}});
            
            LinearLayout llNoConfigNetwork = (LinearLayout)findViewById(R.id.llNoConfigNetwork);
            llNoConfigNetwork.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					addDeviceDialog.dismiss();
					
					Intent intent = new Intent(P2PDevicelistActivity.this, P2PDeviceAddActivity.class);
					
					P2PDevicelistActivity.this.startActivityForResult(intent, 0);
				}});
            
            LinearLayout llSearchNetwork = (LinearLayout)findViewById(R.id.llSearchNetwork);
            llSearchNetwork.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					addDeviceDialog.dismiss();
					
					Intent intent = new Intent(P2PDevicelistActivity.this, P2PDeviceLanSearchActivity.class);
					
					P2PDevicelistActivity.this.startActivityForResult(intent, 0);
				}});
            
            LinearLayout llPubDemoDev = (LinearLayout)findViewById(R.id.llPubDemoDev);
            llPubDemoDev.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					addDeviceDialog.dismiss();
					
					Intent intent = new Intent(P2PDevicelistActivity.this, P2PDeviceAddPubDemoActivity.class);
					
					P2PDevicelistActivity.this.startActivityForResult(intent, 0);
				}});
        }
        
        @Override  
        public boolean onKeyDown(int keyCode, KeyEvent event) {  
            // Only the first back press dismisses the dialog. Repeats and other keys go to the
            // default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
                dismiss();
                return true;  
            }  
            return super.onKeyDown(keyCode, event);  
        }  
    }  
}
