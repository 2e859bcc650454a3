/*
 * Collects a Wi-Fi SSID and key, passes them to native smartconfig sending, and records the
 * devices that answer in a stored device list. Results arrive through JniTransInfo, which posts
 * them to mHandler on the main thread. The handler dismisses the progress dialog, stops sending,
 * merges the reported names into the list read from the device XML file, and writes the list back.
 * NewDevAdd counts names added this way and picks the result code when the screen closes. The scan
 * receiver is registered in onResume and unregistered in onPause, so it only refreshes scan
 * results while the activity is in the foreground.
 */
package com.nordeto.dvrclient;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nordeto.dvrclient.common.CommonTitle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SmartConfigActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    private Button startButton;
    private Button stopButton;
    private Button QRcodeshowButton;
    private EditText edtSSID;
    private EditText edtKey;

    private CommonTitle mCommonTitle;

    private LinearLayout QRlinearLayout;
    private LinearLayout QRBTNlinearLayout;

    private WifiManager wifiManager;
    private List<ScanResult> results;
    private WifiReceiver receiver;
    private WifiInfo wifiInfo;
    private String mConnectedSsid;
    /**
     * Incremented once per reported name appended to the stored list; any nonzero value makes back
     * or the title's left button return SMARTCONFIGACTIVITY_RESULT instead of RESULT_OK.
     */
    private int NewDevAdd=0;

    /**
     * Filled in onCreate from the scan results then available, in scan order and with any repeated
     * SSIDs kept.
     */
    private List<String> wifilist = new ArrayList<String>();

    public native int mcast_smartconfigStart(String ssid, String key, int wifitype);
    public native int mcast_smartconfigStop();
    public native int broad_smartconfigStart(String ssid, String key, int wifitype);
    public native int broad_smartconfigStop();
    /**
     * The wifitype passed by this class is 2 when the scanned SSID also matches the connected
     * network, 1 when it is only seen in a scan, and 0 when no scan entry matches.
     */
    public native int smartconfigStart(String ssid, String key, int wifitype);
    public native int smartconfigStop();

    public native int getQRencodefile(String ssid, String key, String filepath,int width,int height);

    /**
     * Built during construction on the main thread, so it uses the main looper and touches the
     * views safely; only JNI_SMARTLINKCONFIG_ID is acted on, and every message is reported as
     * handled.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        if(msg.what == Constants.JNI_SMARTLINKCONFIG_ID)
        {
            progressDialog.dismiss();
            smartconfigStop();
            // The message object must be a String array of device names, or this cast throws.
            String[] p2pnames = (String[])msg.obj;
            ArrayList<P2PDeviceInfo> p2pdevices = null;
            File file = new File(getFilesDir(), Constants.P2PDEVICES_XML);
            try {
                // If the file is missing, p2pdevices stays null and an empty list is used below. A
                // file that cannot be read is left as it is and nothing is saved.
                p2pdevices = P2PDeviceXML.getP2PDevices(new FileInputStream(file));
            } catch (Exception e) {
                e.printStackTrace();
                if(file.exists())
                    return true;
            }
            if(p2pdevices==null)
            {
                p2pdevices= new ArrayList<P2PDeviceInfo>();
            }
            // Each reported name is compared exactly against every stored P2P name; a known device
            // only gets a toast with its stored name. Because new entries are added to the same
            // list, a name repeated in one report is added once and shown as known the second
            // time.
            for(int i=0;i<p2pnames.length;i++)
            {
                boolean IsExist = false;
                for(P2PDeviceInfo p2pdevice : p2pdevices)
                {
                    if(p2pdevice.getP2pname().equals(p2pnames[i]))
                    {
                        IsExist = true;
                        Toast.makeText(SmartConfigActivity.this, getString(R.string.wifi_smartconfig_success)+p2pdevice.getName(), Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if(IsExist == false)
                {
                    NewDevAdd++;
                    // The display number is one-based while the stored index is the zero-based
                    // size before the add: with 3 stored devices the new entry gets index 3 and
                    // name "IPC04". %02d pads only up to two digits, so the 100th device becomes
                    // "IPC100".
                    int id = p2pdevices.size() + 1;
                    String  name = String.format("IPC%02d", id);
                    p2pdevices.add(new P2PDeviceInfo(p2pdevices.size(), 1, name, p2pnames[i], "", "", 0, "", ""));
                    Toast.makeText(SmartConfigActivity.this, getString(R.string.wifi_smartconfig_success_1)+p2pnames[i], Toast.LENGTH_LONG).show();
                }
            }
            //更新p2pList
            try {
                // The whole list is rewritten, replacing the file's contents; a write failure is
                // only printed, and NewDevAdd keeps its count.
                P2PDeviceXML.saveP2PDevices(p2pdevices, new FileOutputStream(file));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
            return true;
        }
    });
    // Called from native code to pass results to the UI thread
    private void JniTransInfo(int id,Object data)
    {
        // obtainMessage sets what to id and obj to data, and sendToTarget queues it on mHandler,
        // so the work above runs on the main thread rather than on the native caller's thread.
        mHandler.obtainMessage(id,data).sendToTarget();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartconfig);
        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.smartconfig_name);

        startButton = (Button) findViewById(R.id.smartconfigstart);
        stopButton = (Button) findViewById(R.id.smartconfigstop);
        edtSSID = (EditText) findViewById(R.id.ssid);
        edtKey = (EditText) findViewById(R.id.Password);

        QRlinearLayout = (LinearLayout) findViewById(R.id.QRlinearLayout);
        QRBTNlinearLayout = (LinearLayout) findViewById(R.id.QRBTNlinearLayout);
        QRlinearLayout.setVisibility(View.INVISIBLE);
        QRBTNlinearLayout.setVisibility(View.INVISIBLE);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        receiver = new WifiReceiver();
        // 获取wifi当前状态
        if (!wifiManager.isWifiEnabled()) {
            // 设置wifi 状态为可用
            wifiManager.setWifiEnabled(true);
        }
        wifilist.clear();
        if (wifiManager.isWifiEnabled()) {
            // 开始扫描
            if (wifiManager.startScan()) {
                // getScanResults returns the last completed scan, not the one just requested.
                results = wifiManager.getScanResults();
                for (int i = 0; i < results.size(); i++) {
                    wifilist.add(results.get(i).SSID);
                }
            }
        }
        edtKey.setText("");
        // 获取当前wifi信息
        wifiInfo = wifiManager.getConnectionInfo();
        // getSSID wraps a readable name in double quotes, so a network named Home gives
        // "\"Home\"", which the replace below turns into Home. An empty name falls back to the
        // active network's extra info.
        mConnectedSsid = wifiInfo.getSSID();
        if (mConnectedSsid.equals("")) {
            ConnectivityManager connManager= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            mConnectedSsid = networkInfo.getExtraInfo();
        }
        mConnectedSsid = mConnectedSsid.replace("\"", "");
        edtSSID.setText(mConnectedSsid);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back can cancel the dialog and the positive button does nothing beyond dismissing it.
        // Neither stops the native sending; that happens through the stop button, back, the
        // title's left button, or a reported result.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setMessage(getString(R.string.broadcast_wifiinfo));
        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,getString(R.string.broadcast_wifiinfo_positivebutton_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String ssid = edtSSID.getText().toString().trim();
                String key = edtKey.getText().toString().trim();
                // Both fields must be non-empty after trimming, or the click does nothing.
                if (ssid.length() <= 0 || key.length() <= 0)
                    return;
                System.out.println("ssid:" + ssid);
                if (wifiManager.isWifiEnabled()) {
                    if (wifiManager.startScan()) {
                        results = wifiManager.getScanResults();
                        for (int i = 0; i < results.size(); i++) {
                            ScanResult result = results.get(i);
                            System.out.println("wifi:" + result.SSID);
                            // The first scan entry whose SSID matches the typed one, ignoring
                            // case, wins. Sending then uses the scan's spelling, so typing "home"
                            // with a scanned "Home" sends "Home".
                            if (result.SSID.equalsIgnoreCase(ssid)) {
                                if (result.SSID.equalsIgnoreCase(mConnectedSsid)) {
                                    smartconfigStart(result.SSID, key, 2);
                                    progressDialog.show();
                                } else {
                                    smartconfigStart(result.SSID, key, 1);
                                    progressDialog.show();
                                }

                                return;
                            }
                        }
                    }
                }
                // Reached when Wi-Fi is off, the scan cannot start, or no scan entry matches. The
                // typed SSID is then sent as entered.
                smartconfigStart(ssid, key, 0);
                progressDialog.show();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                smartconfigStop();
            }
        });
        QRcodeshowButton = (Button) findViewById(R.id.smartconfigqrcodestart);

        QRcodeshowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid = edtSSID.getText().toString().trim();
                String key = edtKey.getText().toString().trim();
                if (ssid.length() != 0 && key.length() != 0) {
                    Intent intent = new Intent(SmartConfigActivity.this, SmartConfigQRcodeShowActivity.class);
                    intent.putExtra("ssid", ssid);
                    intent.putExtra("key", key);
                    // The QR screen receives the same trimmed SSID and key; request code 1 gets no
                    // special handling in onActivityResult.
                    startActivityForResult(intent, 1);

                }
            }
        });
        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

            @Override
            public void onCommonTitleClick(int whichItem) {
                // Item 0 is the left (back) title button. It mirrors the back-key path: stop
                // sending, choose the result code from NewDevAdd, finish.
                if (whichItem == 0)//LEFT
                {
                    smartconfigStop();
                    if (NewDevAdd != 0) {
                        setResult(Constants.SMARTCONFIGACTIVITY_RESULT);
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Pairs with unregisterReceiver in onPause; registering without that pairing would leak
        // the receiver when the activity goes to the background.
        registerReceiver(receiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Shares the activity's results and wifiManager fields, so each SCAN_RESULTS_AVAILABLE
     * broadcast overwrites the list the start button also writes.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            results = wifiManager.getScanResults();
            System.out.println("wifi size:" + results.size());
        }

        public List<ScanResult> getResults() {
            return results;
        }

        public WifiManager getManager() {
            return wifiManager;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After the back key stops sending, sets the result and finishes, the event is still
        // passed on to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                smartconfigStop();
                if (NewDevAdd != 0) {
                    setResult(Constants.SMARTCONFIGACTIVITY_RESULT);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
