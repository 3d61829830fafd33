package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth serial (SPP) link to the ECU. connect() opens the socket on its own thread, which then
 * reads; the current Handler gets each state (what 1, arg1) and each chunk read (what 2, the bytes
 * in obj, their count in arg1).
 */
public class BluetoothService {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final int MESSAGE_STATE = 1;
    static final int MESSAGE_READ = 2;

    //状態
    static final int STATE_CONNECT_FAILED = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_DISCONNECTED = 4;
    static final int STATE_END = 6;

    private final BluetoothDevice mDevice;
    private volatile Handler mHandler;
    private volatile BluetoothSocket mSocket;
    private volatile OutputStream mOutStream;

    public BluetoothService(Context context, Handler handler, BluetoothDevice device) {
        mHandler = handler;
        mDevice = device;
    }

    //表示中の画面のハンドラに切替え
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    //接続 (受信スレッド)
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Connected();
            }
        }).start();
    }

    private void Connected() {
        InputStream in;
        try {
            mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
            in = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();
        } catch (IOException e) {
            disconnect();
            SendState(STATE_CONNECT_FAILED);
            SendState(STATE_END);
            return;
        }
        SendState(STATE_CONNECTED);

        //受信ループ: 切断されるまで
        byte[] buf = new byte[1024];
        try {
            int len;
            while ((len = in.read(buf)) > 0) {
                mHandler.obtainMessage(MESSAGE_READ, len, -1, Arrays.copyOf(buf, len)).sendToTarget();
            }
        } catch (IOException e) {
            // The link dropped or disconnect() closed the socket.
        }
        disconnect();
        SendState(STATE_DISCONNECTED);
        SendState(STATE_END);
    }

    private void SendState(int state) {
        mHandler.obtainMessage(MESSAGE_STATE, state, -1).sendToTarget();
    }

    //送信
    public void write(byte[] buf) {
        if (mOutStream == null) return;
        try {
            mOutStream.write(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //切断: 受信スレッドが終了を通知する
    public void disconnect() {
        if (mSocket == null) return;
        try {
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
