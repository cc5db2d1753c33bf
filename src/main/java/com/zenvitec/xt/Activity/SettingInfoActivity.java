/*
 * Lists product information: for each key in R.array.setting_key it shows the matching value from
 * ReceiveData.initData, or "Unknown" when the key is absent, in key order through
 * SettingInfoAdapter.
 */
package com.zenvitec.xt.Activity;

import android.widget.ListView;

import com.zenvitec.xt.Adapter.SettingInfoAdapter;
import com.zenvitec.xt.R;

import java.util.ArrayList;
import java.util.List;

public class SettingInfoActivity extends GetDataActivity {
    @Override
    public String setActivityName() {
        return getResources().getString(R.string.product_information);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_setting_info);
        List<String> data = new ArrayList<>();
        // One row per key keeps rows lined up with the key array even when data is missing.
        for (String s : getResources().getStringArray(R.array.setting_key)) {
            if (ReceiveData.initData.containsKey(s)) {
                data.add(ReceiveData.initData.get(s));
            } else {
                data.add("Unknown");
            }
        }
        ListView lv_main = findViewById(R.id.lv_main);
        lv_main.setAdapter(new SettingInfoAdapter(this, data));
    }
}
