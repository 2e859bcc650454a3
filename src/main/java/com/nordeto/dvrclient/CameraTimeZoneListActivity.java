/*
 * Lets the user pick one time zone from a single-choice list and returns the chosen row as the
 * activity's result code. The starting row comes from the zone extra, defaulting to 20, and is
 * checked when the list is shown.
 */
package com.nordeto.dvrclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nordeto.dvrclient.common.CommonTitle;

public class CameraTimeZoneListActivity extends Activity {
    private ListView mylist;
    private String[] contentString;
    private ArrayAdapter<String> arrayAdapter;
    private CommonTitle mCommonTitle;
    /**
     * Row index into the timezonestrs array. It is both the row checked at start and the value
     * returned.
     */
    private int zonepos = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_cameratimezone_list);
        super.onCreate(savedInstanceState);

        mylist = (ListView) findViewById(R.id.lvzone);
        contentString = getResources().getStringArray(R.array.timezonestrs);
        zonepos = this.getIntent().getIntExtra("zone", 20);
        mCommonTitle = (CommonTitle) findViewById(R.id.title);
        mCommonTitle.initView(R.drawable.title_btn_back, 0, R.string.ipcdevice_cameratimezoneconfigset);
        mCommonTitle.setOnTitleClickListener(new CommonTitle.OnTitleClickListener() {

            @Override
            public void onCommonTitleClick(int id) {
                switch (id) {
                    case 0:
                        // The result code is the row position itself; for example, tapping the
                        // fifth row returns 4. No Intent data is attached.
                        setResult(zonepos);
                        finish();
                        break;
                }
            }
        });
        arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, contentString);
        mylist.setAdapter(arrayAdapter);

        mylist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the incoming row so the list opens on the current zone.
        mylist.setItemChecked(zonepos, true);
        mylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only remembers the tap; CHOICE_MODE_SINGLE moves the check mark itself.
                zonepos = position;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns the same position as the title button.
            setResult(zonepos);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
