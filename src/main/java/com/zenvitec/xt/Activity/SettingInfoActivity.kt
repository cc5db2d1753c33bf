/*
 * Shows a list of information strings that is rebuilt each time the data store's flow yields a new
 * SettingInfo. initContent sets up the back handler, the layout and the adapter, then collects the
 * flow in the lifecycle scope. populateList refills the infoItems list that the adapter reads and
 * then notifies the adapter.
 */
package com.zenvitec.xt.activity

import adapter.InfoAdapter
import android.util.Log
import android.widget.ListView
import androidx.lifecycle.lifecycleScope
import com.zenvitec.xt.R
import helper.ActivityHelper
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import util.SettingInfo

class SettingInfoActivity : BaseActivity() {

    /**
     * This list is shared with the adapter and is changed in place. Rows can be null when a map
     * value is null.
     */
    private val infoItems = mutableListOf<String?>()
    private val adapter by lazy { InfoAdapter(this, infoItems) }

    private fun populateList(data: SettingInfo) {
        val allKeys = resources.getStringArray(R.array.infoKeys)
        infoItems.clear()
        val entries = data.infoMap
        // For ARGB-BOX there is only one row, and it comes from dataStore.infos instead of the
        // incoming map.
        if (entries["GpuDescribe"] == "ARGB-BOX") {
            infoItems.add(dataStore.infos["GpuDescribe"])
        } else {
            // Otherwise there is one row for each infoKeys entry, in that order, and keys the map
            // lacks show Unknown. The GPU row gets a one-based prefix, so index 0 gives [1].
            for (key in allKeys) {
                Log.e("SettingInfoActivity", "initView: $key")
                if (entries.containsKey(key)) {
                    if (key == "GpuDescribe") {
                        infoItems.add("[${data.index + 1}]${entries[key]}")
                    } else {
                        infoItems.add(entries[key])
                    }
                } else {
                    infoItems.add("Unknown")
                }
            }
        }
        // The list view shows the new rows only once the adapter is told of them.
        adapter.notifyDataSetChanged()
    }

    override fun initContent() {
        ActivityHelper.setBackPressedHandler(this) { finish() }
        setContentView(R.layout.setting_info)
        findViewById<ListView>(R.id.info_list).adapter = adapter
        lifecycleScope.launch {
            c3.e_2.i(dataStore.flow()).collectLatest { populateList(it) }
        }
    }

    override fun getPageTitle(): String = resources.getString(R.string.title)
}
