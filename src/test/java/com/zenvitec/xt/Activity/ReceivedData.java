package com.zenvitec.xt.Activity;

import java.util.Map;

/** Test access to what the screens share: the data received from the PC. */
public class ReceivedData {
    public static Map<String, String> info() {
        return GetDataActivity.ReceiveData.data;
    }

    public static Map<String, String> gpuInfo() {
        return GetDataActivity.ReceiveData.initData;
    }
}
