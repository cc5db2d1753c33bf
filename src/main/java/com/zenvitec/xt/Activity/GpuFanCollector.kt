/*
 * Turns each GpuInfo into a FanState read as JSON from saved preferences and passes it downstream
 * in a Result. A missing or unparsable entry then becomes a failure item instead of an exception
 * thrown into the flow.
 */
package com.zenvitec.xt.activity

import bean.GpuInfo
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json
import model.FanState
import util.PrefsUtil

internal class GpuFanCollector(
    private val downstream: FlowCollector<Result<FanState>>,
    private val activity: MainActivity
) : FlowCollector<GpuInfo> {

    override suspend fun emit(value: GpuInfo) {
        val result = runCatching {
            // The key depends on the GPU index, so index 2 reads gpu_fan_2.
            val json = PrefsUtil.getStringData(activity, "gpu_fan_${value.index}")
            Json.decodeFromString<FanState>(json)
        }
        downstream.emit(result)
    }
}
