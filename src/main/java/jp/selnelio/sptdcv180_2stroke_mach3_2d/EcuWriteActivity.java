/*
 * Lets the user pick up to three setting files by name and writes them one at a time over the
 * shared Bluetooth service, or asks the device to clear map 2 or map 3. Picking opens
 * FileListActivity with request codes 1 to 3 and puts the returned name in the matching edit box.
 * One reused CheckDialog confirms each action, and its tag chooses the branch in
 * onDialogPositiveClick. A write sends the first map, and each complete received packet with
 * command '9' triggers the next send through WriteNo. When no maps remain, the activity closes and
 * onPause reports success.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

public class EcuWriteActivity extends AppCompatActivity implements View.OnClickListener, CheckDialog.CheckDialogListener {

    private Button mButton00;
    private Button mButton01;
    private Button mButton02;
    private Button mButton03;
    private Button mButton04;
    private Button mButton05;
    private EditText mEdit00,mEdit01,mEdit02;
    private TextView mText00,mText01,mText02;
    private FragmentManager flagmentManager;
    /**
     * A single instance is reused for all three confirmations; its tag, not its message, decides
     * what a positive click does.
     */
    private CheckDialog dialog;
    private SettingData mSettingData;
    /**
     * Path of the SP_TDC folder set by SetupDirectry; every selected name is resolved as
     * FolderName/name.csv.
     */
    private String FolderName;
    /**
     * Index 0 to 2 of the next map to consider; 3 means every map has been handled, and further
     * write calls return false.
     */
    private int WriteNo;
    /**
     * Set only when the last write completes through the handler, so onPause shows the success
     * message only then.
     */
    private boolean WriteFinish;

    /**
     * Caps one assembled receive packet; mWriteBuffer has the same size, so whatever
     * SetSettingData writes must fit in 1280 bytes.
     */
    private static final int READBUFFERSIZE = 1280;
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    /**
     * Reset to 0 after each complete packet and on overflow, so bytes later in the same message
     * begin a new packet.
     */
    private int mReadBufferCounter = 0; //バッファカウンタ
    private int mReadBufferLen = 0; //現在の受信バッファ長(先頭ShortをLen扱い)

    private Globals Global;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecuwrite);

        mText00   = (TextView)findViewById(R.id.text00);
        mText01   = (TextView)findViewById(R.id.text01);
        mText02   = (TextView)findViewById(R.id.text02);
        mEdit00   = (EditText)findViewById(R.id.edit00);
        mEdit01   = (EditText)findViewById(R.id.edit01);
        mEdit02   = (EditText)findViewById(R.id.edit02);
        mButton00 = (Button)findViewById(R.id.button00);
        mButton01 = (Button)findViewById(R.id.button01);
        mButton02 = (Button)findViewById(R.id.button02);
        mButton03 = (Button)findViewById(R.id.button03);
        mButton04 = (Button)findViewById(R.id.button04);
        mButton05 = (Button)findViewById(R.id.button05);

        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);
        mButton02.setOnClickListener(this);
        mButton03.setOnClickListener(this);
        mButton04.setOnClickListener(this);
        mButton05.setOnClickListener(this);

        // The Application object holds the shared Bluetooth service, device address, map names and
        // setting data that this activity reads and changes.
        Global = (Globals)this.getApplication();

        mSettingData = Global.getSettingData();

        //Bluetoothサービスにハンドラを設定
        if(Global.BluetoothService != null){
            // Routes received data and state changes to mHandler; with no service, no handler is
            // set and ButtonSelect disables every button that sends.
            Global.BluetoothService.setHandler(mHandler);
        }

        //マップ名を表示
        mText00.setText(Global.MapName[0].trim());
        mText01.setText(Global.MapName[1].trim());
        mText02.setText(Global.MapName[2].trim());

        flagmentManager = getSupportFragmentManager();
        dialog = new CheckDialog();
        //コールバックを登録
        dialog.setOnClickListener(this);

        // A new activity always starts writing from map 1.
        WriteNo = 0;
        WriteFinish = false;

        //ボタン無効化処理
        this.ButtonSelect();

        //外部ストレージにアクセス可能か否かの判定
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            //外部ストレージを読み込みできなければメッセージを表示して終了
            Toast.makeText(EcuWriteActivity.this, "ファイル読込できません。USBを外してください", Toast.LENGTH_SHORT).show();
            // finish() only schedules closing, so the folder setup below still runs.
            finish();

        }

        //フォルダ作成
        this.SetupDirectry();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        //書込みが完了していたら終了時に表示
        if(WriteFinish) {
            // WriteFinish is set only after the final map's reply, so a write that sent nothing or
            // never finished shows no message.
            Toast.makeText(EcuWriteActivity.this, "セッティングデータを書込みました", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.button00: //マップ1ファイル検索

                Intent intent = new Intent(getApplicationContext(), FileListActivity.class);
                // Request codes 1, 2 and 3 map back to mEdit00, mEdit01 and mEdit02 in
                // onActivityResult.
                startActivityForResult(intent, 1);
                break;

            case R.id.button01: //マップ2ファイル検索

                Intent intent_1 = new Intent(getApplicationContext(), FileListActivity.class);
                startActivityForResult(intent_1, 2);
                break;

            case R.id.button02: //マップ3ファイル検索

                Intent intent_2 = new Intent(getApplicationContext(), FileListActivity.class);
                startActivityForResult(intent_2, 3);
                break;

            case R.id.button03: //ECUデータ書込み

                dialog.setMessage("セッティングデータを書込みますか？");
                // The tag is the key that onDialogPositiveClick switches on; the message is only
                // displayed text.
                dialog.show(flagmentManager, "write");
                break;

            case R.id.button04: //マップ2クリア

                dialog.setMessage("マップ２:"+mText01.getText().toString().trim()+"を解除しますか？");
                dialog.show(flagmentManager, "delete2");
                break;

            case R.id.button05: //マップ3クリア

                dialog.setMessage("マップ３:"+mText02.getText().toString().trim()+"を解除しますか？");
                dialog.show(flagmentManager, "delete3");
                break;

        }


    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

        // Thirty-two spaces, matching the space padding SettingDataWrite uses for the 32-byte file
        // name; a cleared map name therefore shows as blank after trim.
        byte[]  StringNULL = new byte[32];
        boolean ret;

        //処理を振り分け
        Arrays.fill(StringNULL, (byte) 0x20);
        // The parameter shadows the dialog field; its tag is the one passed to show in onClick.
        String comment = dialog.getTag();

        switch (comment){

            case "write":

                ret = this.SettingDataWrite();
                // False on the first call means no selected file exists, so nothing was sent and
                // the activity closes without the success message.
                if(ret != true){
                    finish();
                }
                break;

            case "delete2":

                // Map numbers are zero-based in the packet: index 1 clears map 2 and index 2
                // clears map 3.
                this.CommandMapDelete(1); //マップ2の解除
                mText01.setText("");
                Global.MapName[1] = new String(StringNULL);
                break;

            case "delete3":

                this.CommandMapDelete(2); //マップ3の解除
                mText02.setText("");
                Global.MapName[2] = new String(StringNULL);
                break;

            default:
                break;
        }


    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String filename;

        // 各インテントからの応答を確認する
        switch (requestCode) {

            case 1: //マップ1
                if (RESULT_OK == resultCode) {

                    // 選択されたファイル名を取り出す
                    filename = data.getStringExtra("FileName");
                    // The name is stored as the picker returned it; SettingDataWrite trims it and
                    // appends .csv when it looks the file up.
                    mEdit00.setText(filename);
                }
                break;

            case 2: //マップ2
                if (RESULT_OK == resultCode) {

                    // 選択されたファイル名を取り出す
                    filename = data.getStringExtra("FileName");
                    mEdit01.setText(filename);
                }
                break;

            case 3: //マップ3
                if (RESULT_OK == resultCode) {

                    // 選択されたファイル名を取り出す
                    filename = data.getStringExtra("FileName");
                    mEdit02.setText(filename);
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * The file pick buttons stay enabled; only the write button and the two clear buttons need a
     * live service.
     */
    private void ButtonSelect(){

        if(Global.BluetoothService != null) {

            mButton03.setEnabled(true);
            mButton04.setEnabled(true);
            mButton05.setEnabled(true);

        }
        else {

            mButton03.setEnabled(false);
            mButton04.setEnabled(false);
            mButton05.setEnabled(false);

        }
    }

    //ハンドラー
    private final Handler mHandler = new Handler() {
        // Runs on the thread that created the handler. Message code 2 carries received bytes in
        // obj with their count in arg1, and code 1 carries a state code in arg1.
        @Override
        public void handleMessage(Message msg) {
            boolean ret;

            switch (msg.what) {

                case BluetoothService.MESSAGE_READ: //受信データ

                    //取得文字列の編集(受信バッファを1280バイトまで)
                    byte[] abyteRead = (byte[])msg.obj;
                    // Bytes may arrive split across messages or several packets to one message, so
                    // packets are assembled across calls using the counter and length fields.
                    int iCountBuf = msg.arg1;
                    for(int i = 0; i < iCountBuf; i++){
                        // If a packet would pass 1280 bytes, the partial packet is discarded and
                        // the rest of this message is dropped.
                        if(mReadBufferCounter >= READBUFFERSIZE){
                            mReadBufferCounter = 0;
                            break;
                        }

                        //最初の１バイト目だったら2の長さをセット
                        if(mReadBufferCounter == 0){
                            // A placeholder length of 2 keeps the completeness check from firing
                            // on the first byte; it is replaced as soon as the second byte
                            // arrives.
                            mReadBufferLen = 2;
                        }

                        //受信データバッファへコピー
                        mReadBuffer[mReadBufferCounter] = abyteRead[i];
                        mReadBufferCounter++;

                        //2バイト目が格納されたら実際の長さをセット
                        if(mReadBufferCounter == 2){
                            // Example: header bytes that BufToShort reads as 5 make the packet
                            // complete after its fifth byte, with index 2 holding the command.
                            mReadBufferLen = Global.BufToShort(mReadBuffer,0);
                        }

                        //受信バッファが受信パケット長なら処理へ
                        if(mReadBufferCounter == mReadBufferLen){

                            //コマンド別の処理
                            switch (mReadBuffer[2]){
                                // Command '9' reports that the previous setting write is done;
                                // answering it with the next SettingDataWrite chains the maps one
                                // reply at a time.
                                case '9':
                                    //SPEC-TDC設定データ書き込み完了
                                    ret = SettingDataWrite();

                                    //次のデータを書込んでいるのであれば処理しない
                                    if(ret != true){
                                        //次のデータが無いので完了
                                        WriteFinish = true; //完了フラグを立てる
                                        // Example: names only in boxes 2 and 3, with both files
                                        // present. The confirm sends index 1, its reply sends
                                        // index 2, and the next reply finds WriteNo at 3 and ends
                                        // here.
                                        finish();
                                    }
                                    break;

                                default:
                                    break;
                            }

                            // Reset after each packet so that following bytes in the same message
                            // start a new packet.
                            mReadBufferCounter = 0;
                        }
                    }
                    break;

                case BluetoothService.MESSAGE_STATE: //状態変化

                    switch(msg.arg1) {

                        case BluetoothService.STATE_CONNECT_FAILED: //接続失敗

                            Toast.makeText(EcuWriteActivity.this, "Failed to connect to the device.", Toast.LENGTH_SHORT).show();
                            break;

                        case BluetoothService.STATE_CONNECTED:

                            ButtonSelect();
                            break;

                        case BluetoothService.STATE_END:

                            // Dropping the shared service also makes write ignore later sends
                            // until a service is set again.
                            Global.BluetoothService = null;
                            ButtonSelect();
                            break;

                        default:
                            break;

                    }
                    break;

                default:
                    break;
            }
        }
    };

    //フォルダ作成
    private void SetupDirectry() {
        // The folder is created on first use, and FolderName is set whether or not mkdir succeeds.
        File file = new File(Environment.getExternalStorageDirectory(), "SP_TDC");
        if (!file.exists()) {
            file.mkdir();
        }
        FolderName = file.getPath();
    }

    //セッティングデータ作成&セッティングデータ書き込み
    private boolean SettingDataWrite(){

        int      i, j;
        String   filename = new String();
        boolean  search = false;
        byte[]   SendBuf;

        //全マップ処理済み
        if(WriteNo >= 3){
            // Also ends the chain when a reply arrives after the last map was sent.
            return false;
        }

        //ファイルの有無を確認
        for(i=WriteNo; i<3; i++){

            //ファイル名を取得
            switch (i){
                case 0: //マップ1
                    filename = mEdit00.getText().toString().trim();
                    break;

                case 1: //マップ2
                    filename = mEdit01.getText().toString().trim();
                    break;

                case 2: //マップ3
                    filename = mEdit02.getText().toString().trim();
                    break;

                default:
                    break;
            }

            //文字列が空欄の場合、無視する
            if(filename.equals("")){
                // Blank boxes are skipped rather than ending the scan, so later maps are still
                // written.
                continue;
            }

            //ファイルの検索
            File file = new File(FolderName + "/" + filename + ".csv");
            // A name whose file is missing is also skipped; the first existing file fixes WriteNo
            // at its index.
            if (file.exists()) {
                //ファイルあり
                WriteNo = i;     //Activity内カウンタにセット
                search = true;   //見つかり
                break;
            }
        }

        //見つからなかった場合は終了
        if(!search){
            // Marks every map as handled, so later replies cannot restart the scan.
            WriteNo = 3;    //書込み完了
            return false;
        }

        //該当ファイルの設定値を設定データのバッファへ
        Global.SettingFileLoad(FolderName + "/" + filename + ".csv");

        //設定データに書込むファイル名のセット
        byte[] fname = filename.getBytes();
        // The name field is filled with spaces, then up to 32 bytes of the name are copied in;
        // longer names are cut off.
        Arrays.fill(mSettingData.FileName, (byte) 0x20);//ファイル名にスペースをセットする
        j = fname.length;
        if(j > 32){
            j = 32; //32バイトまで
        }
        System.arraycopy(fname, 0, mSettingData.FileName, 0, j);

        //日付をセッティングデータに保存
        byte[] date = DateFormat.format("yyyy/MM/dd", Calendar.getInstance()).toString().getBytes();
        // The pattern yields 10 characters, exactly the bytes copied into Date.
        System.arraycopy(date, 0, mSettingData.Date, 0, 10);

        //時間をセッティングデータに保存
        byte[] time = DateFormat.format("kk:mm", Calendar.getInstance()).toString().getBytes();
        // kk is the hour from 01 to 24, so a value such as 09:30 fills the 5-byte Time field.
        System.arraycopy(time, 0, mSettingData.Time, 0, 5);

        //セッティングデータをインデックス付きでコピー
        j = Global.SetSettingData(WriteNo, mWriteBuffer);

        //送信
        SendBuf = new byte[j];
        // Only the j bytes that SetSettingData filled are sent, not the whole 1280-byte buffer.
        System.arraycopy(mWriteBuffer, 0, SendBuf, 0, j);
        write(SendBuf);

        // Moving past the map just sent makes the next call, triggered by the '9' reply, resume
        // the scan after it.
        WriteNo++;

        // True means one packet has been handed to write and the next step waits for a reply.
        return true;
    }

    //マップ解除
    private void CommandMapDelete(int no){
        byte[] SendBuf = null;

        // Same framing as received packets: a two-byte total length, the command byte at index 2
        // ('2' for a map clear), then the map index and 'D'.
        SendBuf = new byte[5];

        SendBuf[0] = 5;
        SendBuf[1] = 0;
        SendBuf[2] = '2';
        SendBuf[3] = (byte)no;
        SendBuf[4] = 'D'; //Delete

        write(SendBuf);

    }

    //文字列送信
    private void write(byte[] string) {

        //接続確認
        if (Global.DeviceAddress.equals("")) {
            // Sends are dropped with no error when DeviceAddress is empty or no service exists; a
            // write chain then gets no reply and goes no further.
            return;
        }
        if (Global.BluetoothService == null) {
            return;
        }

        //送信
        Global.BluetoothService.write(string);

    }

}
