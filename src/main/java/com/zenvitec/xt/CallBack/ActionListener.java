package com.zenvitec.xt.CallBack;

/**
 * GetData calls getActionSuccess once per action byte and getDataSuccess once each GpuInfo
 * message is parsed.
 */
public interface ActionListener {
    void getActionSuccess();

    void getDataSuccess();

    void failed();
}
