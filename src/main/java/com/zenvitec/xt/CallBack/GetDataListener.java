/*
 * Single-method callback that hands over one piece of data as a string.
 */
package com.zenvitec.xt.CallBack;

public interface GetDataListener {
    void data(String dataString);
}
