/*
 * Maps a GpuInfo flow to a flow of FanState results. Each collect call collects the upstream again
 * and sends every item through a new GpuFanCollector.
 */
package com.zenvitec.xt.activity

import bean.GpuInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import model.FanState

internal class GpuFanFlow(
    private val upstream: Flow<GpuInfo>,
    private val activity: MainActivity
) : Flow<Result<FanState>> {

    override suspend fun collect(collector: FlowCollector<Result<FanState>>) {
        upstream.collect(GpuFanCollector(collector, activity))
    }
}
