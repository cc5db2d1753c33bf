/*
 * Keeps one TCP connection to a server and exchanges frames made of an 11-byte header plus an
 * optional text payload. start connects and then loops on a background thread, handing status
 * lines and received text to the callback's Print and command bytes to its Action. send builds and
 * writes a frame on another thread and arms a five-second timer that reports a disconnect through
 * the handler unless the write succeeds. The socket field is shared by these threads, and
 * disconnect or a read error sets it back to null.
 */
package com.zenvitec.xt.Utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient {
    /**
     * Null until a connection succeeds, and null again after disconnect or a read error; start
     * creates a new socket only while this is null.
     */
    public Socket socket;
    public SocketCallBack call;
    public String ipString = "192.168.0.178";//设置默认IP
    public int port = 34000;//设置默认Socket端口

    //用于传递接收到的Socket通讯数据。
    static public abstract class SocketCallBack {
        public abstract void Print(String msg);

        public abstract void Action(byte msg);
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates this SocketClient, and OnDisconnect runs on that thread; any message it handles
     * counts as a disconnect.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (onDisconnectListener != null) {
                onDisconnectListener.OnDisconnect();
            }
        }
    };

    public SocketClient(SocketCallBack call, String ipString) {
        this.call = call;
        if (ipString != null)
            this.ipString = ipString;
    }

    public void setOnDisconnectListener(OnDisconnectListener onDisconnectListener) {
        this.onDisconnectListener = onDisconnectListener;
    }

    public OnDisconnectListener onDisconnectListener;

    public static abstract class OnDisconnectListener {
        public abstract void OnDisconnect();
    }

    //开始对服务器链接
    public void start() {
        // Returns at once while a socket exists and reports being connected.
        if (socket != null && socket.isConnected()) return;
        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                //ip地址设置
                try {
                    if (socket == null) {
                        InetAddress inetAddress = InetAddress.getByName(ipString);
                        socket = new Socket(inetAddress, port);
                        if (call != null)
                            call.Print("服务器已连接 -> " + inetAddress + ":" + port);
                        // The first frame after connecting is header-only and carries code 0x05.
                        send(null, (byte) 0x05);
                    }
                } catch (Exception e) {
                    if (call != null)
                        call.Print("连接服务器失败 " + e.toString());
                }

                //接收服务端信息部分
                try {
                    if (socket != null) {
                        InputStream inputStream = socket.getInputStream();
                        // One 3 MiB buffer is reused for the whole connection, so a single read
                        // yields at most 3,145,728 bytes.
                        byte[] bytes = new byte[1024 * 1024 * 3];
                        int length;
                        if (socket != null) {
                            // isConnected stays true after the peer closes, so the loop ends only
                            // through the -1 return or an exception.
                            while (socket.isConnected()) {
                                length = inputStream.read(bytes);
                                if (length == -1) {
                                    // The PC closed the connection: this end is closed and cleared,
                                    // so the next start() opens a new one.
                                    disconnect();
                                    return;
                                }

                                // 11, 0, 0, 0 指令头 0xa, 0, 0, 0 数据头
                                if (length == 11)
                                    if (bytes[0] == 0xb && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0 && bytes[4] == 0xa && bytes[5] == 0 && bytes[7] == 0 && bytes[8] == 0 && bytes[9] == 0 && bytes[10] == 0 && call != null) {
                                        call.Action(bytes[6]);
                                    }

                                // Every read, command frames included, is decoded whole with the
                                // platform default charset, header bytes and all.
                                String strbuf = new String(bytes, 0, length);

                                // The 0x60 reply goes out only when both GpuInfo tags arrive
                                // within the same read.
                                if (strbuf.contains("<GpuInfo>") && strbuf.contains("</GpuInfo>"))
                                    send(null, (byte) 0x60);

                                if (call != null)
                                    call.Print("接收信息 -> " + strbuf);
                            }


                        }
                    }
                } catch (Exception e) {
                    if (call != null)
                        call.Print("接收socket信息失败" + e.toString());
                    // Clearing the field lets a later start open a fresh connection.
                    socket = null;
                }
            }
        });

    }

    // 发送给服务器 数据：data，功能码：code
    public void send(String data, byte code) {
        // Each send runs on its own new pool, so frames from calls made close together may be
        // written in either order.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                //如果5秒内未发送成功，则通知断开。
                handler.sendEmptyMessageDelayed(0, 5000);

                try {
                    if (socket != null && socket.isConnected()) {
                        byte[] buf;
                        if (data == null) {
                            // A header-only frame: byte 0 holds the total length 11, byte 4 holds
                            // 16 and byte 6 holds the code, while the payload length bytes stay
                            // zero.
                            buf = new byte[11];
                            buf[0] = 11;

                            buf[4] = 16;
                            buf[6] = code;
                        } else {
                            //data数据转换为Bytes数组
                            byte[] dataBuf = data.getBytes();

                            // Lengths count encoded bytes, not characters, and are little-endian;
                            // for data abc the frame is 14 bytes, so byte 0 is 14, byte 7 is 3 and
                            // the payload starts at index 11.
                            buf = new byte[11 + dataBuf.length];
                            //表示长度 将byte转换为无符号
                            buf[0] = (byte) ((buf.length) & 0xff);
                            buf[1] = (byte) ((buf.length >> 8) & 0xff);
                            buf[2] = (byte) ((buf.length >> 16) & 0xff);
                            buf[3] = (byte) ((buf.length >> 24) & 0xff);

                            //头部
                            buf[4] = 0x10;
                            buf[6] = code;

                            //buf[7]起为数据长度
                            buf[7] = (byte) ((buf.length - 11) & 0xff);
                            buf[8] = (byte) ((buf.length - 11 >> 8) & 0xff);
                            buf[9] = (byte) ((buf.length - 11 >> 16) & 0xff);
                            buf[10] = (byte) ((buf.length - 11 >> 24) & 0xff);
                            System.arraycopy(dataBuf, 0, buf, 11, dataBuf.length);
                        }

                        OutputStream os = socket.getOutputStream();

                        os.write(buf);
                        if (call != null)
                            call.Print("发送信息 -> " + data);

                        handler.removeMessages(0);
                    } else {
                        // No write happened, so the timer stays armed and OnDisconnect follows
                        // five seconds later.
                        if (call != null)
                            call.Print("未连接服务器！清先连接后，再发送。");
                    }
                } catch (Exception e) {
                    if (call != null)
                        call.Print("发送socket信息失败！");
                }


            }
        });

    }

    //断开Socket通讯
    public void disconnect() {
        try {
            // Does nothing when there is no socket; closing makes the reading loop's blocked read
            // fail, which ends that loop.
            if (socket != null && socket.isConnected()) {
                socket.close();
                socket = null;
                if (call != null)
                    call.Print("服务器已断开！ ");
            }
        } catch (Exception e) {
            if (call != null)
                call.Print("断开socket失败!");
        }
    }

}
