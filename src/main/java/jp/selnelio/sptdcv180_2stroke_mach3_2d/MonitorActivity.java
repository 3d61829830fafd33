/*
 * Gauge screen that asks the Bluetooth device for a data stream and shows what it sends back. It
 * parses length-prefixed frames into RPM, ignition angle, voltage and two load values, and
 * animates a needle, two bars and text labels from them. Each reading can also be appended to a
 * CSV file on external storage. Shared state lives in the Globals application object: the
 * Bluetooth service, the device address and the latest readings. Layout scale is computed on first
 * window focus, and two BackgroundTimer callbacks, given 500 and 1500, run the opening sweep and
 * then start monitoring. onPause stops the stream and closes any log; onResume restarts the stream
 * once MonitorStart is set.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class MonitorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Upper bound for one received frame; a frame that reaches it is dropped and reception
     * restarts.
     */
    private static final int READBUFFERSIZE = 1280;

    private float DisplayDensity;
    private int DisplayWidth;
    private int DisplayHeight;

    private Globals Global;                             // グローバルクラスを設定

    private SettingData mSettingData;                   //設定データ
    private boolean MonitorStart;
    private boolean ActivityInit;

    private ImageView mPanel;
    private ImageView mPanelLight;
    private ImageView mRpmPonter;
    private ImageView mIgnitionBar;
    private ImageView mVoltsBar;
    private TextView mIgnition;
    private TextView mRpm;
    private TextView mVolts;

    private ToggleButton mButton00;
    private Button mButton99;

    /**
     * Design-to-screen factor set in onWindowFocusChanged; the layout and pivot code in the
     * opening timer multiplies by it.
     */
    private float scale;

    /**
     * Accumulates one frame across MESSAGE_READ messages: mReadBufferCounter counts bytes so far
     * and mReadBufferLen holds the expected total.
     */
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    private int mReadBufferCounter = 0;
    private int mReadBufferLen = 0;

    private String FolderName;
    private String LogFilePath;
    private FileWriter LogFile;
    private BufferedWriter LogFileBuf;
    private int LogCnt;
    /**
     * True only while the log file is open; it gates WriteLOG in setMeter and StopLOG in onPause.
     */
    private boolean LogFlg = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_monitor );

        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        //コントロール取得
        mPanel = ( ImageView )findViewById( R.id.imageView_Panel );
        mPanelLight = ( ImageView )findViewById( R.id.imageView_PanelLight );
        mRpmPonter = ( ImageView )findViewById( R.id.imageView_rpmpointer );
        mIgnitionBar = ( ImageView )findViewById( R.id.imageView_ignitionbar );
        mVoltsBar = ( ImageView )findViewById( R.id.imageView_voltsbar );
        mIgnition =( TextView ) findViewById( R.id.textView_ignition );
        mRpm =( TextView ) findViewById( R.id.textView_rpm );
        mVolts =( TextView ) findViewById( R.id.textView_volts );
        mButton00 = ( ToggleButton )findViewById( R.id.button00 );
        mButton99 = ( Button )findViewById( R.id.button99 );

        //イベントリスナをボタンに登録（リスナを作ってボタンを紐づけ）
        mButton00.setOnClickListener(this);               //ログ開始停止
        mButton99.setOnClickListener(this);               //戻る

        DisplayWidth = getResources().getDisplayMetrics().widthPixels;
        DisplayHeight = getResources().getDisplayMetrics().heightPixels;
        DisplayDensity = getResources().getDisplayMetrics().density;

        Global = ( Globals )this.getApplication();           // アプリケーションのグローバル変数にアクセス

        //設定データ読込み
        mSettingData = Global.getSettingData();

        //外部ボリューム利用不可
        if( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {

            Toast.makeText( this, "ファイル読込できません。USBを外してください", Toast.LENGTH_SHORT ).show();

            //終了
            finish();
        }

        //格納先フォルダ確認
        SetupDirectry();

        MonitorStart = false;
        ActivityInit = false;

        //Bluetoothサービス Handler
        if( Global.BluetoothService != null ) {

            // Routes the shared service's messages to this screen, so received data arrives in
            // mHandler.
            Global.BluetoothService.setHandler( mHandler );
        }

        //オープニングアニメーション
        BackgroundTimer tmr1 = new BackgroundTimer();
        tmr1.setonTimerListener( new BackgroundTimer.onTimerListener() {

            @Override
            public void onTimer() {

                // Coordinates are in design units of the 1184x602 panel, multiplied by scale to
                // match the actual panel size.
                mRpmPonter.layout( ( int )( 186 * scale ), ( int )( 321 * scale ), ( int )( 430 * scale ), ( int )( 333 * scale ) );
                mIgnitionBar.layout( ( int )( 700.5f * scale ), ( int )( 49 * scale ), ( int )( 900.5f * scale ), ( int )( 73 * scale ) );
                mVoltsBar.layout( ( int )( 960.5f * scale ), ( int )( 49 * scale ), ( int )( 1120.5f * scale ), ( int )( 73 * scale ) );
                mRpmPonter.setAlpha( 1.0f );                                // アルファ
                mIgnitionBar.setAlpha( 1.0f );                                // アルファ
                mVoltsBar.setAlpha( 1.0f );                                // アルファ

                // Pivot is set before any rotation so the needle turns about design point (244, 6)
                // and the bars grow from their left edge.
                setPivot( mRpmPonter, 244.0f * scale, 6.0f * scale );
                setPivot( mIgnitionBar, 0.0f * scale, 0.0f * scale );
                setPivot( mVoltsBar, 0.0f * scale, 0.0f * scale );
                // Sweeps across the same -44 to 180 degree range that setMeter clamps to, then
                // returns.
                OpenningAnimation( mRpmPonter, -44, 180 );
                OpenningAnimationBar( mIgnitionBar );
                OpenningAnimationBar( mVoltsBar );
                OpenningText( mIgnition );
                OpenningText( mRpm );
                OpenningText( mVolts );
                OpenningAlpha( mPanelLight );
            }
        });
        tmr1.execute( 500 );                //500ms

        //モニター開始
        BackgroundTimer tmr2 = new BackgroundTimer();
        tmr2.setonTimerListener( new BackgroundTimer.onTimerListener() {

            @Override
            public void onTimer() {

                // Lets onResume resend the start command after a pause; before this the first
                // start is left to this timer.
                MonitorStart = true;

                if( Global.BluetoothService != null ) {

                    CommandStart();
                }
            }
        });
        tmr2.execute( 1500 );                //1500ms
    }

    public void onWindowFocusChanged( boolean hasFocus ) {

        super.onWindowFocusChanged( hasFocus );

        if( hasFocus == false ) {

            return;
        }

        // Layout runs only once, on the first focus gain, because view sizes are known only after
        // layout.
        if( ActivityInit == true ) {

            return;
        }

        //パネル基準の倍率
        float sw = ( float )mPanel.getWidth();
        float sh = ( float )mPanel.getHeight();

        float sx = sw / 1184;
        float sy = sh / 602;

        // The smaller axis factor keeps the design's aspect; e.g. a 2368x1400 panel gives sx 2.0
        // and sy about 2.33, so scale is 2.0.
        scale = Math.min( sx, sy );

        mButton00.setTranslationY( 50 * scale );
        // Places the button's bottom edge at design y 580.
        mButton99.setTranslationY( 580 * scale - mButton99.getHeight() );

        mIgnition.setTranslationX( 700 * scale );
        mIgnition.setTranslationY( 78 * scale );
        mIgnition.setTextSize( TypedValue.COMPLEX_UNIT_PX, 40 * scale );
        mIgnition.setWidth( ( int )( 220 * scale ) );

        mRpm.setTranslationX( 296 * scale );
        mRpm.setTranslationY( 375 * scale );
        mRpm.setTextSize( TypedValue.COMPLEX_UNIT_PX, 60 * scale );
        mRpm.setWidth( ( int )( 290 * scale ) );

        mVolts.setTranslationX( 985 * scale );
        mVolts.setTranslationY( 78 * scale );
        mVolts.setTextSize( TypedValue.COMPLEX_UNIT_PX, 40 * scale );
        mVolts.setWidth( ( int )( 120 * scale ) );

        mIgnition.setText( "BTDC  0.0 ");
        mRpm.setText( "0rpm " );
        mVolts.setText( "8.0V " );

        ActivityInit = true;
    }

    private void setPivot( ImageView iv, float pivotX, float pivotY ) {

        PropertyValuesHolder anmPVHpivotX;
        PropertyValuesHolder anmPVHpivotY;
        ObjectAnimator anm;

        //回転中心
        anmPVHpivotX = PropertyValuesHolder.ofFloat( "pivotX", pivotX );
        anmPVHpivotY = PropertyValuesHolder.ofFloat( "pivotY", pivotY );
        anm = ObjectAnimator.ofPropertyValuesHolder( iv, anmPVHpivotX, anmPVHpivotY );

        // A zero-duration animator applies the pivot values at once.
        anm.setDuration( 0 );
        anm.start();
        iv.invalidate();
    }

    /**
     * アニメーション
     */
    private void OpenningAnimation( ImageView iv, float st, float en ) {

        ObjectAnimator anm1;
        ObjectAnimator anm2;
        AnimatorSet anmset;

        // 500 ms out to en and 500 ms back, played one after the other.
        anm1 = ObjectAnimator.ofFloat( iv, "rotation", st, en );
        anm1.setDuration( 500 );

        anm2 = ObjectAnimator.ofFloat( iv, "rotation", en, st );
        anm2.setDuration( 500 );

        anmset = new AnimatorSet();
        anmset.playSequentially( anm1, anm2 );
        anmset.start();
    }

    private void OpenningAnimationBar( ImageView iv ) {

        ObjectAnimator anm1;
        ObjectAnimator anm2;
        AnimatorSet anmset;

        // Bar grows to full width and shrinks back to zero, 1 s in total.
        anm1 = ObjectAnimator.ofFloat( iv, "scaleX", 0.0f, 1.0f );
        anm1.setDuration( 500 );

        anm2 = ObjectAnimator.ofFloat( iv, "scaleX", 1.0f, 0.0f );
        anm2.setDuration( 500 );

        anmset = new AnimatorSet();
        anmset.playSequentially( anm1, anm2);
        anmset.start();
    }

    private void OpenningAlpha( ImageView iv ) {

        ObjectAnimator anm1;
        AnimatorSet anmset;

        // Fade-in from transparent over 1 s.
        anm1 = ObjectAnimator.ofFloat( iv, "alpha", 0.0f, 1.0f );
        anm1.setDuration( 1000 );

        anmset = new AnimatorSet();
        anmset.playSequentially( anm1 );
        anmset.start();
    }

    private void OpenningText( TextView tv ) {

        ObjectAnimator anm1;
        AnimatorSet anmset;

        anm1 = ObjectAnimator.ofFloat( tv, "alpha", 0.0f, 1.0f );
        anm1.setDuration( 1000 );

        anmset = new AnimatorSet();
        anmset.playSequentially( anm1 );
        anmset.start();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // False on the first resume, so only resumes after the start timer has fired resend the
        // start command.
        if( MonitorStart ) {

            CommandStart();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        //モニター停止
        CommandFinish();

        if( LogFlg ) {

            StopLOG();
        }
    }

    @Override
    public void onClick( View v ) {
        // タッチしたViewのIDを取得
        int id = v.getId();

        switch( id ) {

            case R.id.button00:

                // Chooses the action from LogFlg, not from the toggle's checked state.
                if( LogFlg == false ) {

                    StartLOG();
                } else {

                    StopLOG();
                }
                break;

            case R.id.button99:

                finish();
                break;
        }
    }

    //
    //Blutooth通信
    //
    //
    private final Handler mHandler =  new Handler() {

        public void handleMessage( Message msg ) {

            switch( msg.what ) {

                case BluetoothService.MESSAGE_STATE:

                    switch( msg.arg1 ) {

                        case BluetoothService.STATE_CONNECT_FAILED:

                            //接続エラー
                            Toast.makeText( MonitorActivity.this, "Failed to connect to the device.", Toast.LENGTH_SHORT ).show();
                            break;

                        // Clearing the shared service makes write() and the start timer skip
                        // sending from then on.
                        case BluetoothService.STATE_END:

                            //切断
                            // BluetoothSerialService破棄
                            Global.BluetoothService = null;
                            break;
                    }
                    break;

                case BluetoothService.MESSAGE_READ:
                    // バッファから受信したデータを変換

                    byte[] abyteRead = ( byte[] )msg.obj;

                    int iCountBuf = msg.arg1;

                    // Bytes are copied one at a time so a frame may span several messages and one
                    // message may hold the end of one frame and the start of the next.
                    for( int m = 0; m < iCountBuf; m++ ) {

                        //バッファオーバー
                        if(mReadBufferCounter >= READBUFFERSIZE ){

                            // Overflow drops the partial frame and the rest of this chunk; the
                            // next chunk starts a new frame.
                            mReadBufferCounter = 0;

                            break;
                        }

                        //受信初めの時 データ長
                        if( mReadBufferCounter == 0 ){

                            // Placeholder until both length bytes are in; it cannot match the
                            // counter of 1 that follows.
                            mReadBufferLen = 2;
                        }

                        mReadBuffer[ mReadBufferCounter ] = abyteRead[ m ];

                        mReadBufferCounter++;

                        //データ長 セット
                        if( mReadBufferCounter == 2 ){

                            // The first two bytes give the frame's total length, header included.
                            mReadBufferLen = Global.BufToShort( mReadBuffer, 0 );
                        }

                        //受信完了
                        if( mReadBufferCounter == mReadBufferLen ){

                            // Byte 2 is the frame type; only 0x33 frames, the type also sent by
                            // CommandStart, update the meters.
                            if( mReadBuffer[ 2 ] == 0x33 ) {

                                setMeter( iCountBuf );
                            }

                            // Resetting here lets any bytes left in this chunk start the next
                            // frame.
                            mReadBufferCounter = 0;
                        }
                    }
                    break;
            }
        }
    };

    // メーター表示
    private void setMeter( int len ) {

        // Fields are read at fixed offsets 3, 5, 7, 9 and 11 of the completed frame.
        Global.RPM = Global.BufToShort( mReadBuffer, 3 );
        // Stored in tenths of a degree, as the /10 below shows; e.g. a raw 380 gives 120, shown as
        // BTDC12.0.
        Global.IgnitionAngle = 500 - Global.BufToShort( mReadBuffer, 5 );
        Global.LoadFactorValue = Global.BufToSignedShort( mReadBuffer, 7 );
        Global.VoltageValue = Global.BufToShort( mReadBuffer, 9 );
        Global.LoadValue = Global.BufToSignedShort( mReadBuffer, 11 );

        //再描画
        mRpm.setText( String.valueOf( Global.RPM ) + "rpm " );
        mIgnition.setText( "BTDC" + String.format( "%.1f", Global.IgnitionAngle / 10.0f ) + " " );
        // Raw voltage over 61; e.g. 488 gives 8.0V.
        mVolts.setText( String.format( "%.1f", Global.VoltageValue / 61.0f ) + "V " );

        //アニメーション
        float deg;
        // 0 rpm maps to -44 degrees and 14000 to 180; e.g. 7000 gives 7000/14000*224-44 = 68.
        deg = ( ( float )Global.RPM / 14000 * 224 - 44 );                           //針角度
        if( deg < -44 ) deg = -44;
        if( deg > 180 ) deg = 180;
        PointerAnimation( mRpmPonter, deg );

        float per;
        // Full bar at 400, i.e. 40.0 degrees; e.g. 120 gives a scaleX of 0.3.
        per = ( float )Global.IgnitionAngle / 400;                                  //進角
        BarAnimation( mIgnitionBar, per );

        // 8 V gives an empty bar and 16 V a full one; e.g. raw 732 is 12.0 V, giving 0.5.
        per = ( ( float )Global.VoltageValue / 61 - 8.0f ) / 8;                      //電圧
        BarAnimation( mVoltsBar, per );

        //モニター ログ書き込み
        if( LogFlg ){

            WriteLOG();
        }
    }

    // メーターポインター アニメーション
    private void PointerAnimation( ImageView iv, float deg ) {

        ObjectAnimator anm1;

        // Animates from the current rotation to the new angle over 50 ms so updates ease rather
        // than jump.
        anm1 = ObjectAnimator.ofFloat( iv, "rotation", deg );
        anm1.setDuration( 50 );
        anm1.start();
        iv.invalidate();
    }

    // メーターバー アニメーション
    private void BarAnimation( ImageView iv, float per ) {

        ObjectAnimator anm;

        anm = ObjectAnimator.ofFloat( iv, "scaleX", per );
        anm.setDuration( 50 );
        anm.start();
        iv.invalidate();
    }

    // 送信
    private void write( byte[] string ){

        //Bluetoothデバイス接続先未設定
        if( Global.DeviceAddress.equals( "" ) ) return;

        //Bluetoothサービス未接続
        if( Global.BluetoothService == null ) return;

        Global.BluetoothService.write( string );
    }

    //
    //モニター
    // データ送信
    //
    private void CommandStart() {

        //モニタースタート
        byte[] SendBuf ={ 3, 0, 0x33 };

        write( SendBuf );
    }
    //
    //
    //モニター
    // データ送信
    //
    private void CommandFinish() {

        //モニター停止
        byte[] SendBuf ={ 3, 0, 0x34 };

        write( SendBuf );
    }

    /**
     ***************************************************************************
     *
     * 格納先フォルダ
     *
     ***************************************************************************
     */
    private void SetupDirectry() {

        //フォルダ
        File FolderFile = new File( Environment.getExternalStorageDirectory(), "SP_TDCLOG" );

        //なければ作成
        if( FolderFile.exists() != true ){

            FolderFile.mkdir();
        }

        //物理パス
        FolderName = FolderFile.getPath();
    }

    /**
     ***************************************************************************
     *
     * ログ開始
     *
     ***************************************************************************
     */
    private void StartLOG(){

        // Set before opening the file; the catch below reverts it if the open fails.
        LogFlg = true;

        //ログファイル名
        String buf = "";

        buf += FolderName;
        buf += "/LOG";
        buf += DateFormat.format("yyyyMMdd", Calendar.getInstance()).toString();
        // Names the file to the minute, so a second start within the same minute reuses the name
        // and FileWriter truncates the earlier file.
        buf += DateFormat.format("kkmm", Calendar.getInstance()).toString();
        buf += ".csv";

        //ログパス
        LogFilePath = buf;

        //ログファイル Open
        try {

            LogFile = new FileWriter( buf );

        } catch ( IOException e ) {

            e.printStackTrace();
            // No file, no log: the toggle goes back off.
            LogFlg = false;
            mButton00.setChecked( false );
            return;
        }

        //ログファイル バッファ
        LogFileBuf = new BufferedWriter( LogFile );

        //フィールド
        buf = "";
        // Column order here must match the value order written by WriteLOG.
        buf += "RPM";
        buf += ",";
        buf += "VC%";
        buf += ",";
        buf += "BTDC";
        buf += ",";
        buf += "VOLTS";
        buf += ",";
        buf += "VC";

        //書き込み
        try {

            LogFileBuf.write( buf );
            LogFileBuf.newLine();

        } catch ( IOException e ) {

            e.printStackTrace();
        }
    }

    /**
     ***************************************************************************
     *
     * ログ記録
     *
     ***************************************************************************
     */
    private void WriteLOG(){

        String buf = "";
        String sep = ",";

        // One CSV row per completed meter frame, using the same units as the display.
        buf += String.valueOf( Global.RPM );
        buf += sep;
        buf += String.valueOf( Global.LoadFactorValue );
        buf += sep;
        buf += String.valueOf( Global.IgnitionAngle / 10.0f );
        buf += sep;
        buf += String.valueOf( Global.VoltageValue / 61.0f );
        buf += sep;
        buf += String.valueOf( Global.LoadValue );

        //書き込み
        try {

            LogFileBuf.write( buf );
            LogFileBuf.newLine();

        } catch ( IOException e ) {

            e.printStackTrace();
        }
    }

    /**
     ***************************************************************************
     *
     * ログ停止
     *
     ***************************************************************************
     */
    private void StopLOG(){

        // Cleared first so setMeter stops calling WriteLOG before the writer is closed.
        LogFlg = false;

        //ログファイル クローズ
        try {

            LogFileBuf.flush();
            LogFileBuf.close();

        } catch ( IOException e ) {

            e.printStackTrace();
        }

        //ログパスをメディアスキャン
        String[] path = { LogFilePath };

        // Registers the finished CSV with the media scanner so it shows up in the device's media
        // store.
        MediaScannerConnection.scanFile( getApplicationContext(), path, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted( String path, Uri uri ) {

                        Toast.makeText( MonitorActivity.this, "スキャン完了", Toast.LENGTH_SHORT ).show();

                    }
                });
    }
}
