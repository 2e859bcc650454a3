/*
 * Collects a new device's details from a form and returns them to the launching activity as intent
 * extras. onCreate binds the views, hides the mode radio group together with the key and user
 * fields, and wires every listener, so that only the nickname and P2P name can be filled in by
 * hand. The isP2P field, set by the radio group listener, decides whether the port text is parsed
 * and is returned with the other values. A QR scan can fill the P2P name field. Leaving by the
 * title back button, the cancel button or the back key returns RESULT_OK with no data.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsavel.widget.ZXingView;
import com.nordeto.dvrclient.common.CommonTitle;

public class P2PDeviceAddActivity extends Activity {
	private EditText eddevname;
	private EditText edusername;
	private EditText eduserkey;
	private EditText edp2pname;
	private EditText edp2pkey;
	private EditText eddnsname;
	private EditText eddnsport;
	private Button btn_add;
	private Button btn_cancel;
	private Button btn_startQRscan;
	private Button btn_stopQRscan;
	private ZXingView zxing_view;
	private CommonTitle mCommonTitle;
	private RadioGroup radioGroup1;
	private RadioButton radio0;
	private RadioButton radio1;
	private LinearLayout llp2p;
	private LinearLayout lldns;
	private TextView txtp2pkey;
	private TextView txtusername;
	private TextView txtuserkey;
	
	/**
	 * 1 shows the P2P section and 0 shows the port-mapping section; the add button reads it to
	 * decide whether to parse the port and returns it as the "isP2P" extra.
	 */
	private int isP2P=1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p2pdevice_add);
        
        eddevname=(EditText)findViewById(R.id.eddevname);
        edusername=(EditText)findViewById(R.id.edusername);
        eduserkey=(EditText)findViewById(R.id.eduserkey);
        edp2pname=(EditText)findViewById(R.id.edp2pname);
        edp2pkey=(EditText)findViewById(R.id.edp2pkey);
        eddnsname=(EditText)findViewById(R.id.eddnsname);
        eddnsport=(EditText)findViewById(R.id.eddnsport);
        
        txtp2pkey=(TextView)findViewById(R.id.txtp2pkey);
        txtusername=(TextView)findViewById(R.id.txtusername);
        txtuserkey=(TextView)findViewById(R.id.txtuserkey);
        
        llp2p=(LinearLayout)findViewById(R.id.llp2p);
        lldns=(LinearLayout)findViewById(R.id.lldns);
        
        radio0=(RadioButton)findViewById(R.id.radio0);
        radio1=(RadioButton)findViewById(R.id.radio1);
        radioGroup1=(RadioGroup)findViewById(R.id.radioGroup1);
        
        //默认选择P2P方式
		radio0.setVisibility(View.GONE);
		radio1.setVisibility(View.GONE);
		radioGroup1.setVisibility(View.GONE);
        
        btn_add=(Button)findViewById(R.id.btn_add);
        btn_cancel=(Button)findViewById(R.id.btn_cancel);
        
        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        mCommonTitle.initView(R.drawable.title_btn_back, 0,
        		R.string.devices_add_name);        
        
        zxing_view=(ZXingView)findViewById(R.id.zxing_view);
        btn_startQRscan=(Button)findViewById(R.id.btn_startQRscan);
        btn_stopQRscan=(Button)findViewById(R.id.btn_stopQRscan);

		// The second mode button is disabled as well as hidden, so the user cannot pick
		// port-mapping mode even if the group were shown.
		radio1.setEnabled(false);
		edp2pkey.setVisibility(View.GONE);
		edusername.setVisibility(View.GONE);
		eduserkey.setVisibility(View.GONE);
		
		txtp2pkey.setVisibility(View.GONE);
		txtusername.setVisibility(View.GONE);
		txtuserkey.setVisibility(View.GONE);
        

    	// The span sits only on the hint strings, so the placeholder text is drawn at 10dp while
    	// typed text keeps the field's own size.
    	AbsoluteSizeSpan ass = new AbsoluteSizeSpan(10, true);
    	SpannableString ss = new SpannableString(getString(R.string.deviceadd_nickname_tip));
    	//用dp设置字号
    	ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	//设置hint
    	eddevname.setHint(new SpannedString(ss));
    	    	
    	SpannableString ss2 = new SpannableString(getString(R.string.deviceadd_p2pname_tip));
    	ss2.setSpan(ass, 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	edp2pname.setHint(new SpannedString(ss2));

        
        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

			@Override
			public void onCommonTitleClick(int position) {
				// Only position 0 is handled; a click reported with any other position is ignored.
				if (position==0){
					// RESULT_OK carries no intent, so the caller can tell a cancel from an add,
					// which uses its own result code.
					setResult(RESULT_OK);
	                finish();
				}
			}
        	
        });
        
        
        radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{	
			@Override    
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Example: checking radio0 hides the DNS section, shows the P2P section and sets
				// isP2P to 1; any other checked id does the reverse and sets it to 0.
				if (radio0.getId()==checkedId){
					lldns.setVisibility(View.GONE);
					llp2p.setVisibility(View.VISIBLE);
					isP2P=1;
				}
				else{
					llp2p.setVisibility(View.GONE);
					lldns.setVisibility(View.VISIBLE);
					isP2P=0;
				}
			}    		
    	});
        
        btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
                finish();
			}
		});
        
        btn_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int dnsport=0;
				//端口映射方式时才读取端口
				if (isP2P==0){
					// Empty or non-numeric text such as "8o", or a number too large for an int,
					// throws and falls back to port 0 rather than blocking the add.
					try{
						dnsport=Integer.parseInt(eddnsport.getText().toString().trim());
					}
					catch(NumberFormatException ex){
						dnsport=0;
					}
				}

				String devname=eddevname.getText().toString().trim();
				String p2pname=edp2pname.getText().toString().trim();
				String dnsname=eddnsname.getText().toString().trim();

				// Both values are required in either mode; if either is blank after trimming, the
				// tap does nothing and shows no message.
				if (devname.isEmpty() || p2pname.isEmpty()){
					return;
				}
				
				Intent intent=new Intent();
				intent.putExtra("isP2P", isP2P);
				intent.putExtra("name", devname);
				intent.putExtra("p2pname", p2pname);
				// The hidden key and user fields are still read and returned, so the caller always
				// receives all eight extras.
				intent.putExtra("p2pkey", edp2pkey.getText().toString().trim());
				intent.putExtra("dnsname", dnsname);
				intent.putExtra("dnsport", dnsport);
				intent.putExtra("username", edusername.getText().toString().trim());
				intent.putExtra("userkey", eduserkey.getText().toString().trim());
				// This result code, not RESULT_OK, is what marks the returned intent as holding a
				// new device.
				setResult(Constants.P2PDEVICEADDACTIVITY_RESULT, intent);
                finish();
			}
		});
        
        zxing_view.setResultListener(new ZXingView.OnResultListener() {
			
			@Override
			public void handleResult(String result) {
				// The scanned text replaces whatever was typed into the P2P name field, and the
				// scan stops after the first result, so each tap on start yields at most one
				// value.
				edp2pname.setText(result);
				zxing_view.stopScan();
			}
		});
        
        btn_startQRscan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The guard keeps repeated taps from restarting a scan that is already running.
				if (!zxing_view.isScanning()){
					zxing_view.startScan();
				}
				
			}
		});
        
        btn_stopQRscan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zxing_view.stopScan();
				
			}
		});
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The scanner is stopped before finishing so it does not keep running while the
			// activity closes.
			zxing_view.stopScan();
			setResult(RESULT_OK);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}



}
