/*
 * Receives text and action bytes from SocketClient and keeps what it learns in state that other
 * threads can read. Print parses GpuInfo messages into initData and Info messages into data, both
 * concurrent maps. Action updates the lock and enable flags. Action always notifies the optional
 * listener, and Print does so only after a GpuInfo message. initSync can also set the flags
 * directly.
 */
package com.zenvitec.xt.CallBack;

import android.util.Log;

import com.zenvitec.xt.Utils.SocketClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GetData extends SocketClient.SocketCallBack {

    public Map<String, String> data = new ConcurrentHashMap<>();
    public Map<String, String> initData = new ConcurrentHashMap<>();
    private boolean isLock = false, isEnable = false, isInit = true;
    private ActionListener actionListener;

    @Override
    public void Print(String msg) {
        Log.v("TcpMessage", msg);

        if (msg.contains("<GpuInfo>") && msg.contains("</GpuInfo>")) {
            // The text between the tags is split on '<', and each piece without a '/' or a newline
            // is split on '>' into key and value. For example, <Temp>65</Temp> gives the piece
            // Temp>65, stored as Temp to 65, while /Temp> is dropped; a value that contains '/' is
            // dropped as well.
            String[] initDataMsg = msg.substring(msg.indexOf("<GpuInfo>") + 9, msg.indexOf("</GpuInfo>")).split("<");
            for (String s : initDataMsg) {
                if (!s.contains("/") && !s.contains("\n")) {
                    String[] infoStr = s.split(">");
                    if (infoStr.length > 1)
                        initData.put(infoStr[0], infoStr[1]);
                    // Cleared by any piece that passes the filter, even one that has no value.
                    isInit = false;
                }
            }
            // Fires once the whole message is stored, so listeners read complete data.
            if (actionListener != null)
                actionListener.getDataSuccess();

        }


        if (msg.contains("<Info>") && msg.contains("</Info>")) {

            String[] infoMsg = msg.substring(msg.indexOf("<Info>") + 6, msg.indexOf("</Info>")).split("<");
            for (String s : infoMsg) {
                if (!s.contains("/") && !s.contains("\n")) {
                    String[] infoStr = s.split(">");
                    if (infoStr.length > 1)
                        data.put(infoStr[0], infoStr[1]);
                }
            }

        }

    }

    @Override
    public void Action(byte msg) {
        // Any byte other than these four leaves both flags unchanged but still notifies the
        // listener.
        switch (msg) {
            case 0x73:
                isLock =false;
                isEnable =false;
                break;
            case 0x72:
                isEnable =true;
                break;
            case 0x75:
                isLock =false;
                break;
            case 0x74:
                isLock =true;
                break;
        }
        if (actionListener != null)
            actionListener.getActionSuccess();

    }

    public boolean isInit() {
        return isInit;
    }

    public boolean isLock() {
        return isLock;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void initSync(boolean isLock, boolean isEnable) {
        this.isLock = isLock;
        this.isEnable = isEnable;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
