/*
 * Shows the global system settings screen with only a back action. Both the title back button and
 * the back key finish it with GLOBALSYSTEMSETACTIVITY_RESULT.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.nordeto.dvrclient.common.CommonTitle;

public class GlobalSystemSetActivity extends Activity 
{
	private CommonTitle mCommonTitle;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_global_systemset);
		
		mCommonTitle = (CommonTitle) findViewById(R.id.title);
		mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.global_systemset);
		mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {
			
			@Override
			public void onCommonTitleClick(int id) {
				// 0 is the left (back) title button
				if(id==0)
				{
					// Always returns 20, never RESULT_OK, so the caller gets this screen's own
					// code whichever way the user leaves.
					setResult(Constants.GLOBALSYSTEMSETACTIVITY_RESULT);
					finish();
				}
			}
		});
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         switch (keyCode) {
         case KeyEvent.KEYCODE_BACK:
        	setResult(Constants.GLOBALSYSTEMSETACTIVITY_RESULT);
 	        finish();
             break;
         }
         
         // After finish(), the back key is still passed on to the default handling.
         return super.onKeyDown(keyCode, event);
    }
}
