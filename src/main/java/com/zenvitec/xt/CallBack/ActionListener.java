package com.zenvitec.xt.CallBack;

/**
 * GetData calls getActionSuccess once per action byte and getDataSuccess during GpuInfo parsing.
 */
public interface ActionListener {
    void getActionSuccess();

    void getDataSuccess();

    void failed();
}
