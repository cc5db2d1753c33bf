/*
 * Holds the data receiver and socket client as statics, so every subclass sees the same connection
 * and data.
 */
package com.zenvitec.xt.Activity;

import com.zenvitec.xt.CallBack.GetData;
import com.zenvitec.xt.Utils.SocketClient;

/**
 * Socket的管理
 */

public abstract class GetDataActivity extends BaseActivity{
    protected static GetData ReceiveData = new GetData();
    public static SocketClient socketClient;

    @Override
    public abstract void initView();

    @Override
    public abstract String setActivityName();
}
