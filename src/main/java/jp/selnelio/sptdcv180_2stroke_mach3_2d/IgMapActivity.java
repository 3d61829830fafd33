/*
 * Lets the user edit row 1 of a 20-column IgnAngl table with an on-screen keypad while a graph
 * shows the same values, and sends each edit to a connected device over Bluetooth. Values are kept
 * as tenths: SettingData holds ints, the sheet shows them divided by 10, and Enter writes the
 * typed number times 10 back. A cursor pick in the sheet sets SelectX/SelectY, which SetData and
 * CommandIgnAngleSend then use. onResume sends a 0x33 command and onPause a 0x34 one; mHandler
 * rebuilds incoming packets and passes those whose byte 2 is 0x33 to Monitor, which moves markers
 * on the graph and sheet.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class IgMapActivity extends AppCompatActivity implements SpreadSheet.OnCursorSelectListener, View.OnClickListener {

    //アプリケーションクラス
    private Globals Global;
    /**
     * SetData writes each accepted edit into this object's IgnAngl array, and the sheet and graph
     * are filled from it.
     */
    private SettingData mSettingData;

    private MapGraph mMap;
    private SpreadSheet mSpreadMap;
    private TextView mDsp00;
    private Button mKey0,mKey1,mKey2,mKey3,mKey4,mKey5,mKey6,mKey7,mKey8,mKey9,mKey_dot;
    private ImageButton mKey_bs,mKey_enter;

    /**
     * Digits typed since the last Enter or cursor pick; mDsp00 shows it after every key.
     */
    String mTextbuf = "";
    /**
     * Both are -2 until the first OnCursorSelect, and SetData ignores Enter while SelectX is -2;
     * any other negative SelectX makes SetData fill every column.
     */
    private int SelectX,SelectY;
    private boolean ActivityInit;
    /**
     * Counts Monitor calls modulo 10 so markers move on every tenth packet only.
     */
    private int MonitorCnt;
    private static final int READBUFFERSIZE = 1280;
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    /**
     * Bytes of the current packet stored so far in mReadBuffer; the next byte goes at this index.
     */
    private int mReadBufferCounter = 0;
    /**
     * Expected total length of the current packet, read from its first two bytes once they have
     * arrived.
     */
    private int mReadBufferLen = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_igmap);

            //ハンドル取得
        mMap = (MapGraph)findViewById(R.id.igmap_graph);
        mSpreadMap = (SpreadSheet)findViewById(R.id.spread_map);
        mDsp00 = (TextView)findViewById(R.id.dsp00);
        mKey0 = (Button) findViewById(R.id.key0);
        mKey1 = (Button) findViewById(R.id.key1);
        mKey2 = (Button) findViewById(R.id.key2);
        mKey3 = (Button) findViewById(R.id.key3);
        mKey4 = (Button) findViewById(R.id.key4);
        mKey5 = (Button) findViewById(R.id.key5);
        mKey6 = (Button) findViewById(R.id.key6);
        mKey7 = (Button) findViewById(R.id.key7);
        mKey8 = (Button) findViewById(R.id.key8);
        mKey9 = (Button) findViewById(R.id.key9);
        mKey_dot = (Button) findViewById(R.id.key_dot);
        mKey_bs = (ImageButton) findViewById(R.id.key_bs);
        mKey_enter = (ImageButton) findViewById(R.id.key_enter);

        //アプリケーションクラス
        Global = (Globals)this.getApplication();
        mSettingData = Global.getSettingData();

        // Without this handler the activity gets no Bluetooth packets, so Monitor never runs.
        if( Global.BluetoothService != null) {
            //Bluetoothへハンドラセット
            Global.BluetoothService.setHandler(mHandler);
        }

        //ハンドラセット
        mSpreadMap.setOnOnCursorSelectListener(this);

        //リスナーセット
        mKey0.setOnClickListener(this);
        mKey1.setOnClickListener(this);
        mKey2.setOnClickListener(this);
        mKey3.setOnClickListener(this);
        mKey4.setOnClickListener(this);
        mKey5.setOnClickListener(this);
        mKey6.setOnClickListener(this);
        mKey7.setOnClickListener(this);
        mKey8.setOnClickListener(this);
        mKey9.setOnClickListener(this);
        mKey_dot.setOnClickListener(this);
        mKey_bs.setOnClickListener(this);
        mKey_enter.setOnClickListener(this);

        //スプレッドシート作成
        String[] xtitle = new String[20];
        String[] ytitle = new String[1];
        String[][] data = new String[20][1];

        for( int x = 0; x < 20; x++ ){
            // Column titles are the RpmRange values, one per column.
            xtitle[x] = String.valueOf(mSettingData.RpmRange[x]);
        }
        ytitle[0] = " ";
        for( int x = 0; x < 20; x++ ){
            // Stored tenths are shown as decimals: an IgnAngl value of 125 shows as "12.5".
            data[x][0] = String.valueOf((float)mSettingData.IgnAngl[x][1] / 10.0f);
        }

        mSpreadMap.CreatWorkSheet(20,1,4,xtitle,ytitle);
        mSpreadMap.SetData(data);

        // -2 marks that no cell has been picked yet.
        SelectX = -2;
        SelectY = -2;
        MonitorCnt = 0;
        // Left false so the first window focus builds the graph.
        ActivityInit = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if( !hasFocus ) return;
        // The graph is built only the first time the window gains focus; later focus changes leave
        // it as it is.
        if( ActivityInit ) return;

        //マップグラフセット
        mMap.CreateGraph(20,500,mSettingData.RpmRange);

        int[] data = new int[20];
        for( int x = 0; x < 20; x++ ){
            // The graph gets the same row 1 as the sheet, as raw tenths without the division by
            // 10.
            data[x] = mSettingData.IgnAngl[x][1];
        }
        mMap.SetData(data);
        mMap.SetPoint(-1);

        ActivityInit = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if( Global.BluetoothConnect ){
            // The start command is sent only while Global.BluetoothConnect is set; write() also
            // checks the service.
            CommandStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if( Global.BluetoothConnect ){
            CommandFinish();
        }
    }

    @Override
    public void onClick(View v) {
        Float dt;

        switch( v.getId() ){
            case R.id.key0: mTextbuf += "0"; break;
            case R.id.key1: mTextbuf += "1"; break;
            case R.id.key2: mTextbuf += "2"; break;
            case R.id.key3: mTextbuf += "3"; break;
            case R.id.key4: mTextbuf += "4"; break;
            case R.id.key5: mTextbuf += "5"; break;
            case R.id.key6: mTextbuf += "6"; break;
            case R.id.key7: mTextbuf += "7"; break;
            case R.id.key8: mTextbuf += "8"; break;
            case R.id.key9: mTextbuf += "9"; break;
            case R.id.key_bs:
                // Backspace drops the last character; on an empty buffer it does nothing.
                int len = mTextbuf.length();
                if( len > 0 ){
                    String buf = mTextbuf.substring(0,len - 1);
                    mTextbuf = buf;
                }
                break;
            case R.id.key_dot: mTextbuf += "."; break;
            case R.id.key_enter:
                // An empty buffer or a lone "." is no number, so Enter then does nothing. Values
                // are capped at 50 but not floored.
                try {
                    dt = Float.valueOf(mTextbuf);
                } catch (NumberFormatException e) {
                    break;
                }
                if( dt > 50 ) dt = 50f;
                SetData(dt);
                mTextbuf = "";
                // Set only after a value has parsed and been stored.
                Global.EditMap = true;
                break;
        }

        // Runs after every key, so after Enter the display is cleared.
        mDsp00.setText(mTextbuf);
    }

    @Override
    public void OnCursorSelect(View v, int x, int y) {
        // Shows the picked cell's current value and empties the buffer so the next digits start a
        // new number.
        mDsp00.setText(mSpreadMap.GetData().toString());
        mTextbuf = "";

        //カーソルセット
        mMap.SetPoint(x);

        SelectX = x;
        SelectY = y;
    }

    private void SetData(float dt){
        int[] data = new int[20];

        // With no cell picked nothing is stored or sent.
        if( SelectX == -2 ) return;

        if( Global.BluetoothConnect ){
            // The value goes to the device before the local table changes; 12.5 is sent as 125.
            CommandIgnAngleSend((int)(dt * 10f));
        }

        mSpreadMap.SetData( String.format("%.1f",dt));

        int sx,ex;
        // SelectX 3 gives columns 3 to 3; a negative SelectX gives all columns 0 to 19.
        if( SelectX >= 0 ){
            sx = SelectX;
            ex = SelectX;
        }else{
            sx = 0;
            ex = 20 - 1;
        }

        int sy,ey;
        if( SelectY >= 0 ){
            sy = SelectY;
            ey = SelectY;
        }

        // Each of rows 0 to 11 in the chosen columns gets the same tenths value, so IgnAngl needs
        // at least 12 rows per column.
        for( int y = 0; y < 12; y++ ){
            for( int x = sx; x <= ex; x++ ){
                mSettingData.IgnAngl[x][y] = (int)(dt * 10.0f);
            }
        }

        // Only when both SelectX and SelectY are above 0 is a single graph point redrawn;
        // otherwise, including SelectX 0, the whole graph is rebuilt from row 1.
        if( SelectX > 0 && SelectY > 0 ){
            mMap.SetData(SelectX,mSettingData.IgnAngl[SelectX][1]);
        }else{
            //マップグラフセット
            for( int x = 0; x < 20; x++ ){
                data[x] = mSettingData.IgnAngl[x][1];
            }
            mMap.SetData(data);
        }
    }

    private void Monitor(){
        int rpm,advance;

        // Offsets 3 and 7 lie after the two length bytes and the command byte at 2.
        rpm = Global.BufToShort(mReadBuffer,3);
        advance = Global.BufToSignedShort(mReadBuffer,7);

        MonitorCnt++;
        // The count runs 1 to 9 without an update; the tenth call wraps it to 0 and moves the
        // markers.
        if( MonitorCnt == 10 ) MonitorCnt = 0;
        if( MonitorCnt == 0 ){
            mMap.SetMarker(rpm);
            mSpreadMap.SetMarker(rpm,0); //TODO:動作チェックすること
        }
    }

    //*****************************************************************************************
    //Bluetooth関連
    //*****************************************************************************************

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //Bluetooth状態通知
                case BluetoothService.MESSAGE_STATE:
                    switch( msg.arg1) {
                        //エラーメッセージ表示
                        case BluetoothService.STATE_CONNECT_FAILED: //connectionFailed
                            Toast.makeText(IgMapActivity.this, "Failed to connect to the device.",
                                    Toast.LENGTH_SHORT).show();
                            break;
                            //切断処理
                        case BluetoothService.STATE_END:           //connectionLost
                            //デバイスに接続されていない
                            Global.BluetoothService = null;
                            break;
                    }
                    break;

                //受信完了
                case BluetoothService.MESSAGE_READ:
                    byte[] abyteRead = (byte[])msg.obj;
                    int iCountBuf = msg.arg1;

                    // Bytes are appended one by one, so a packet may span several messages and one
                    // message may hold the end of one packet and the start of the next.
                    for( int i = 0; i < iCountBuf; i++ ){
                        // When the buffer is full the counter resets and the loop breaks, so the
                        // rest of this message is dropped.
                        if( mReadBufferCounter >= READBUFFERSIZE ){
                            //オーバーフロー
                            mReadBufferCounter = 0;
                            break;

                        }else{
                            if( mReadBufferCounter == 0 ){
                                //デフォルト値
                                mReadBufferLen = 2;
                            }

                            mReadBuffer[mReadBufferCounter] = abyteRead[i];
                            mReadBufferCounter++;

                            if( mReadBufferCounter == 2 ){
                                //パケット長合せる
                                mReadBufferLen = Global.BufToShort(mReadBuffer,0);
                            }

                            // With a length of 11, the packet completes on the 11th byte and byte
                            // 2 picks the action; only 0x33 is handled, others are dropped.
                            if( mReadBufferCounter == mReadBufferLen ){
                                //１パケット受信完了
                                switch( mReadBuffer[2] ){
                                    case 0x33: Monitor(); break;
                                }
                                // The next byte in this loop then starts a new packet at index 0.
                                mReadBufferCounter = 0;
                            }
                        }
                    }
                    break;
            }
        }
    };

    private void write(byte[] string) {
        // BluetoothServiceに接続されているか確認、未接続なら戻る
        if (Global.DeviceAddress.equals("") == true) {
            return;
        }
        //Serviceあるか
        if (Global.BluetoothService == null) {
            return;
        }

        // BluetoothService.writeを呼んで文字列を送信する
        Global.BluetoothService.write(string);
    }

    private void CommandStart(){
        // Three-byte packet: total length 3 in byte 0, 0 in byte 1, command in byte 2.
        byte[] SendBuf = new byte[3];

        SendBuf[0] = 3;
        SendBuf[1] = 0;
        SendBuf[2] = 0x33;

        write(SendBuf);
    }

    private void CommandFinish(){
        byte[] SendBuf = new byte[3];

        SendBuf[0] = 3;
        SendBuf[1] = 0;
        SendBuf[2] = 0x34;

        write(SendBuf);
    }

    private void CommandIgnAngleSend(int dt){
        // Nine-byte packet: length 9, command 0x38, SelectX at offset 3, -1 at 5, and 500 minus
        // the tenths value at 7, so 125 is sent as 375.
        byte[] SendBuf = new byte[9];

        SendBuf[0] = 9;
        SendBuf[1] = 0;
        SendBuf[2] = 0x38;
        Global.SignedShortToBuf(SendBuf,3,SelectX);
        Global.SignedShortToBuf(SendBuf,5,-1);
        Global.ShortToBuf(SendBuf,7,500 - dt);

        write(SendBuf);
    }
}
