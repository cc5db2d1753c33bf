package com.zenvitec.xt.CallBack;

/**
 * GetData calls getActionSuccess once per action byte and getDataSuccess after each GpuInfo message is parsed.
 */
public interface ActionListener {
    void getActionSuccess();

    void getDataSuccess();

    void failed();
}
