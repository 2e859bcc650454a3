/*
 * Lets the user choose between the langcn and langen radio buttons and returns the choice as the
 * activity's result code, 0 for langcn and 1 for langen. The starting value comes from the lang
 * extra, defaulting to 0. Both the title's back button and the Back key return the current choice.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.nordeto.dvrclient.common.CommonTitle;

public class CameraTipLangCfgActivity extends Activity {
    private RadioButton langcn;
    private RadioButton langen;
    private CommonTitle mCommonTitle;
    /**
     * 0 means langcn and 1 means langen; this is the value returned when the screen closes.
     */
    private int langchoice = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_cameratiplanguage_config);
        super.onCreate(savedInstanceState);
        langcn = (RadioButton) findViewById(R.id.langcn);
        langen = (RadioButton) findViewById(R.id.langen);

        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.ipcdevice_cameratimezoneconfigset);

        langchoice = this.getIntent().getIntExtra("lang", 0);
        // Any incoming value other than 0 checks langen.
        if (langchoice == 0) {
            langen.setChecked(false);
            langcn.setChecked(true);
        } else {
            langcn.setChecked(false);
            langen.setChecked(true);
        }

        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

            @Override
            public void onCommonTitleClick(int id) {
                switch (id) {
                    case 0:
                        // The choice is returned as the result code, not as Intent data.
                        setResult(langchoice);
                        finish();
                        break;
                }
            }
        });

        langcn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click unchecks the other button itself, so exactly one stays checked and
                // langchoice matches it.
                langen.setChecked(false);
                langcn.setChecked(true);
                langchoice = 0;
            }
        });
        langen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                langcn.setChecked(false);
                langen.setChecked(true);
                langchoice = 1;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns the same choice as the title button.
            setResult(langchoice);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


}
