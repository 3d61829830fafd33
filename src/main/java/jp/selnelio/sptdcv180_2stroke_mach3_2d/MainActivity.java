/*
 * Runs the main screen of a Bluetooth tool: it connects to a device, reads three maps of setting
 * data from it, and lets the user pick the active map or open the monitor, test, write, init, map,
 * file load and file save screens. Clicks go through onClick. An action that would discard pending
 * edits (any of the three Global edit flags) first shows a CheckDialog, and the dialog's tag
 * routes the user's answer back through onDialogPositiveClick or onDialogNegativeClick. Connection
 * states and received bytes arrive from BluetoothService on mHandler, which reassembles frames
 * and, after connecting, drives a request/reply loop that reads maps 0 to 2. Shared state lives in
 * the Globals application object, and ButtonSelect rebuilds the map and screen buttons from it
 * after each change.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener,CheckDialog.CheckDialogListener {

    /**
     * Application-wide state shared with the other screens: edit flags, selected map, map names,
     * device address, connection flag and the BluetoothService instance.
     */
    private Globals Global;
    private FragmentManager flagmentManager;
    /**
     * One dialog instance is reused for every confirmation; the tag passed to show() is what the
     * positive and negative handlers switch on.
     */
    private CheckDialog dialog;

    private SettingData mSettingData;
    /**
     * Per-map setting data, indexed by Global.SelectMap in onMapChange, so it is read at indexes 0
     * to 2.
     */
    private SettingData[] mMapData;

    /**
     * Codes 101 and 102 are handled in onActivityResult, and 103 and 104 in
     * onRequestPermissionsResult; the sub-screens use 1 to 7, which only reach the refresh at the
     * end of onActivityResult.
     */
    private final static int REQUEST_ENABLEBLUETOOTH = 101;
    private final static int REQUEST_CONNECTDEVICE = 102;
    private final static int REQUEST_LOCATION_PERMISSIONS = 103;
    private final static int REQUEST_FILEACCESS_PERMISSIONS = 104;

    private float DisplayDensity;
    private int DisplayWidth;
    private int DisplayHeight;

    private ToggleButton mButton00;
    private Button mButton01;
    private Button mButton02;
    private Button mButton03;
    private Button mButton04;
    private Button mButton05;
    private Button mButton06;
    private Button mButton07;
    private ToggleButton mButton10;
    private ToggleButton mButton11;
    private ToggleButton mButton12;
    private Button mButton99;

    /**
     * Number of the map whose setting data is requested next during the read after connecting;
     * each reply overwrites it, and it goes back to 0 when the link ends.
     */
    private int MapReadNo;

    private float scale;

    /**
     * The receive side holds one frame at a time, so a frame longer than 1280 bytes cannot be
     * assembled.
     */
    private final static int READBUFFERSIZE = 1280;
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    /**
     * Bytes of the current frame stored so far; 0 means the next byte starts a new frame.
     */
    private int mReadBufferCounter = 0;
    /**
     * Expected length of the current frame; it stands at 2 until both length bytes have arrived.
     */
    private int mReadBufferLen = 0;

    /**
     * Read by onCreateOptionsMenu; each change is followed by invalidateOptionsMenu so the spinner
     * matches it.
     */
    private boolean ProgressBarON = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Buttonオブジェクトを取得
        mButton00 = (ToggleButton)findViewById(R.id.button00);
        mButton01 = (Button)findViewById(R.id.button01);
        mButton02 = (Button)findViewById(R.id.button02);
        mButton03 = (Button)findViewById(R.id.button03);
        mButton04 = (Button)findViewById(R.id.button04);
        mButton05 = (Button)findViewById(R.id.button05);
        mButton06 = (Button)findViewById(R.id.button06);
        mButton07 = (Button)findViewById(R.id.button07);
        mButton10 = (ToggleButton) findViewById(R.id.button10);
        mButton11 = (ToggleButton)findViewById(R.id.button11);
        mButton12 = (ToggleButton)findViewById(R.id.button12);
        mButton99 = (Button)findViewById(R.id.button99);

        // リスナー登録
        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);
        mButton02.setOnClickListener(this);
        mButton03.setOnClickListener(this);
        mButton04.setOnClickListener(this);
        mButton05.setOnClickListener(this);
        mButton06.setOnClickListener(this);
        mButton07.setOnClickListener(this);
        mButton10.setOnClickListener(this);
        mButton11.setOnClickListener(this);
        mButton12.setOnClickListener(this);
        mButton99.setOnClickListener(this);

        // The cast requires the app's application class to be Globals.
        Global = (Globals)this.getApplication();
        mSettingData = Global.getSettingData();
        mMapData = Global.getMapData();

        MapReadNo = 0;

        flagmentManager = getSupportFragmentManager();
        // Created once, with this activity registered as its listener before any show() call.
        dialog = new CheckDialog();
        dialog.setOnClickListener(this);

        // Applies the labels, checks and enabled states held in Globals before the user can click
        // anything.
        ButtonSelect();

        // ディスプレイの幅を取得
        DisplayWidth = getResources().getDisplayMetrics().widthPixels;
        DisplayHeight = getResources().getDisplayMetrics().heightPixels;
        DisplayDensity = getResources().getDisplayMetrics().density;

        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        Global.BluetoothAdapter = bluetoothManager.getAdapter();
        // Without an adapter the screen closes, and the return skips the permission request below.
        if(Global.BluetoothAdapter == null){
            Toast.makeText(this,R.string.bluetooth_is_not_supported,Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Runtime permission requests exist only from API 23; earlier versions grant permissions
        // at install.
        if (android.os.Build.VERSION.SDK_INT >= 23){
            requestFileAccessPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the enable-Bluetooth prompt, so an
        // adapter that is still off is prompted again; cancelling that prompt closes the screen in
        // onActivityResult.
        requestBluetoothFeature();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        // The link ends with the screen, and clearing the Global field lets a later connect()
        // build a fresh service.
        super.onDestroy();
        if(Global.BluetoothService != null){
            Global.BluetoothService.disconnect();
            Global.BluetoothService = null;
        }
    }

    // ----------------------------------------------------------
    // キー入力時の処理(戻るキーは無効)
    // ----------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming Back stops the key from closing this screen; other keys get the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    //----------------------------------------
    // ボタン選択時の処理
    //-----------------------------------------
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.button00:
                // The toggle has already flipped when onClick runs, so isChecked() true means the
                // user asked to connect. It stays disabled until the handler reports a result, and
                // it is reset to unchecked here and checked again only on STATE_CONNECTED.
                mButton00.setEnabled(false);
                if (mButton00.isChecked()) {
                    mButton00.setChecked(false);
                    // A pending edit in any of the three Global flags sends the action through the
                    // dialog; the tag names the action that onDialogPositiveClick resumes.
                    if(Global.EditInit || Global.EditIntakeMap || Global.EditMap){
                        dialog.setMessage("編集中のデータがあります."+"接続しますか？");
                        dialog.show(flagmentManager, "connect");
                    }
                    else {
                        ConnectButtonClick();
                    }
                }
                else{
                    // The toggle is re-enabled when STATE_END arrives from the service.
                    disconnect();
                }
                break;
            case R.id.button01:
                // Sub-screens return through onActivityResult, which re-attaches mHandler and
                // refreshes the buttons.
                Intent i01 = new Intent(getApplicationContext(),MonitorActivity.class);
                startActivityForResult(i01,1);
                break;
            case R.id.button02:
                Intent i02 = new Intent(getApplicationContext(),OperationTestActivity.class);
                startActivityForResult(i02,2);
                break;
            case R.id.button03:
                if(Global.EditInit || Global.EditIntakeMap || Global.EditMap){
                    dialog.setMessage("編集中のデータがあります."+"設定データ書込みしますか？");
                    dialog.show(flagmentManager, "ecuwrite");
                }
                else {
                    Intent i03 = new Intent(getApplicationContext(), EcuWriteActivity.class);
                    startActivityForResult(i03, 3);
                }
                break;
            case R.id.button04:
                Intent i04 = new Intent(getApplicationContext(),InitActivity.class);
                startActivityForResult(i04,4);
                break;
            case R.id.button05:
                Intent i05 = new Intent(getApplicationContext(),IgMapActivity.class);
                startActivityForResult(i05,5);
                break;
            case R.id.button06:
                if(Global.EditInit || Global.EditIntakeMap || Global.EditMap){
                    dialog.setMessage("編集中のデータがあります."+"設定データ読込みしますか？");
                    dialog.show(flagmentManager, "fileload");
                }
                else {
                    Intent i06 = new Intent(getApplicationContext(), FileLoadActivity.class);
                    startActivityForResult(i06, 6);
                }
                break;
            case R.id.button07:
                Intent i07 = new Intent(getApplicationContext(),FileSaveActivity.class);
                startActivityForResult(i07,7);
                break;
            case R.id.button10:
                // A click on an unchecked map starts a change, and a click on the checked one is
                // undone, so one map always stays selected. The button stays disabled until the
                // device's '9' reply reaches onMapChange.
                mButton10.setEnabled(false);
                if(mButton10.isChecked()){
                    if(Global.EditInit || Global.EditIntakeMap || Global.EditMap){
                        dialog.setMessage("編集中のデータがあります."+"マップを切り替えますか？");
                        dialog.show(flagmentManager, "mapchange0");
                    }
                    else {
                        MapSelect(0);
                    }
                }
                else{
                    // Clicking the selected map again only restores its checked, enabled state.
                    mButton10.setChecked(true);
                    mButton10.setEnabled(true);
                }
                break;
            case R.id.button11:
                mButton11.setEnabled(false);
                if(mButton11.isChecked()){
                    if(Global.EditInit || Global.EditIntakeMap || Global.EditMap){
                        dialog.setMessage("編集中のデータがあります."+"マップを切り替えますか？");
                        dialog.show(flagmentManager, "mapchange1");
                    }
                    else {
                        MapSelect(1);
                    }
                }
                else{
                    mButton11.setChecked(true);
                    mButton11.setEnabled(true);
                }
                break;
            case R.id.button12:
                mButton12.setEnabled(false);
                if(mButton12.isChecked()){
                    if(Global.EditInit || Global.EditIntakeMap || Global.EditMap){
                        dialog.setMessage("編集中のデータがあります."+"マップを切り替えますか？");
                        dialog.show(flagmentManager, "mapchange2");
                    }
                    else {
                        MapSelect(2);
                    }
                }
                else{
                    mButton12.setChecked(true);
                    mButton12.setEnabled(true);
                }
                break;
            case R.id.button99:
                CommandStop();
                break;
        }
    }

    /**
     * Leaves the chosen toggle unchecked and records the choice in Global.SelectMap before
     * sending, so the check appears only when the device's reply runs onMapChange and
     * ButtonSelect. For example, button11 passes 1, and the frame sent is 4, 0, '9', 1.
     */
    private void MapSelect(int no){
        switch(no){
            case 0:
                mButton10.setChecked(false);
                break;
            case 1:
                mButton11.setChecked(false);
                break;
            case 2:
                mButton12.setChecked(false);
                break;
        }
        Global.SelectMap = no;
        CommandMapChange(Global.SelectMap);
    }

    //----------------------------------------
    // ダイアログOKボタン選択時の処理
    //-----------------------------------------
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The parameter shadows the field; its tag is the string given to show() in onClick.
        String str = dialog.getTag();
        switch(str){
            case "connect":
                // Confirming discards pending edits by clearing all three flags before the action,
                // so the next check in onClick does not ask again.
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                ConnectButtonClick();
                break;
            case "ecuwrite":
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                Intent i03 = new Intent(getApplicationContext(), EcuWriteActivity.class);
                startActivityForResult(i03, 3);
                break;
            case "fileload":
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                Intent i06 = new Intent(getApplicationContext(), FileLoadActivity.class);
                startActivityForResult(i06, 6);
                break;
            case "mapchange0":
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                MapSelect(0);
                break;
            case "mapchange1":
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                MapSelect(1);
                break;
            case "mapchange2":
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                MapSelect(2);
                break;
        }
    }

    //----------------------------------------
    // ダイアログNGボタン選択時の処理
    //-----------------------------------------
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // "connect" and the map buttons disabled a button before showing the dialog. A cancelled
        // map change restores the map buttons to the selected map.
        String str = dialog.getTag();
        // Cancelling "ecuwrite" or "fileload" changes nothing, because those clicks disabled no
        // button.
        switch(str){
            case "connect":
                mButton00.setEnabled(true);
                break;
            case "mapchange0":
            case "mapchange1":
            case "mapchange2":
                ButtonSelect();
                break;
        }
    }

    //----------------------------------------
    // Bluetooth接続ボタン選択時の処理
    //----------------------------------------
    private void ConnectButtonClick(){
        // プログレスバー表示
        ProgressBarON = true;
        // Rebuilds the menu through onCreateOptionsMenu to show the spinner. It stays until a
        // failed connect, a cancelled device choice, a reconnect with data already read, or the
        // end of the setting read clears ProgressBarON.
        invalidateOptionsMenu();

        // デバイスアドレスが登録されていなければ、リスト選択へ
        if(Global.DeviceAddress.equals("")){
            // An empty address means no device is remembered; the list screen returns its choice
            // as DEVICE_ADDRESS under REQUEST_CONNECTDEVICE.
            Intent intent = new Intent(getApplicationContext(),BluetoothListActivity.class);
            startActivityForResult(intent, REQUEST_CONNECTDEVICE);
        }
        else{
            connect();
        }
    }

    //----------------------------------------
    // サブアクティビティーからのリターンの処理
    //----------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each return points the shared service at this activity's handler, so state and read
        // messages arrive here again after a sub-screen.
        if(Global.BluetoothService != null){
            Global.BluetoothService.setHandler(mHandler);
        }
        switch(requestCode) {
            // BluetoothのON/OFFからのリターン
            case REQUEST_ENABLEBLUETOOTH:
                // BluetoothがOFFならば終了
                if (Activity.RESULT_CANCELED == resultCode) {
                    // Cancelling the enable prompt closes the screen; the return skips the button
                    // refresh and the super call.
                    Toast.makeText(this, R.string.bluetooth_is_not_working, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                break;
            case REQUEST_CONNECTDEVICE:
                if (Activity.RESULT_OK == resultCode){
                    // connect() uses this address. On a cancelled choice it is cleared, so the
                    // next connect click opens the list again.
                    Global.DeviceAddress = data.getStringExtra("DEVICE_ADDRESS");
                    connect();
                }
                else{
                    // A cancelled choice undoes what the connect click set up: the toggle is
                    // unchecked and re-enabled, and the spinner goes off.
                    Global.DeviceAddress = "";
                    mButton00.setChecked(false);
                    mButton00.setEnabled(true);
                    ProgressBarON = false;
                    invalidateOptionsMenu();
                }
                break;
        }
        // Runs for every request code, including the sub-screens' 1 to 7, so edit markers and map
        // names changed elsewhere show up on return.
        ButtonSelect();
        super.onActivityResult(requestCode,resultCode,data);
    }

    //----------------------------------------
    // Blootooth設定
    //----------------------------------------
    private void requestBluetoothFeature(){
        // On API 23 and up, location access is requested along with Bluetooth; a denial closes the
        // screen in onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= 23){
            requestLocationPermission();
        }
        // If Bluetooth is already on nothing more happens; otherwise the system prompt reports
        // back under REQUEST_ENABLEBLUETOOTH.
        if(Global.BluetoothAdapter.isEnabled()){
            return;
        }
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent,REQUEST_ENABLEBLUETOOTH);
    }

    // 位置情報のアクセス許可
    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission(){
        // The request is made only while the permission is missing, so resumes after a grant do
        // not prompt again.
        if(checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_LOCATION_PERMISSIONS);
        }
    }
    // 外部ストレージ(ファイル)のアクセス許可
    @TargetApi(Build.VERSION_CODES.M)
    private void requestFileAccessPermission(){
        if(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_FILEACCESS_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode){
            case REQUEST_LOCATION_PERMISSIONS:
                // Each request asks one permission. Empty results mean Android cancelled this request
                // because the file access one, made in onCreate, was pending; it is asked again on
                // the next resume.
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this,R.string.location_is_not_working,Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            case REQUEST_FILEACCESS_PERMISSIONS:
                // Denied file access closes the screen, the same as a location denial.
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this,R.string.fileaccess_is_not_working,Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            default:
                // Any other code goes to the default handling.
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    //----------------------------------------
    // プログレスバーのオプションメニュー設定
    //-----------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called again after each invalidateOptionsMenu. The progress item gets the indeterminate
        // progress layout as its action view while ProgressBarON is true, and none otherwise.
        getMenuInflater().inflate(R.menu.progressbar,menu);
        if(ProgressBarON) {
            menu.findItem(R.id.menuitem_progress).setActionView(R.layout.actionbar_indeterminate_progress);
        }
        else{
            menu.findItem(R.id.menuitem_progress).setActionView(null);
        }
        return  true;
    }

    //----------------------------------------
    // 設定状況によるボタンの選択処理
    //-----------------------------------------
    private void ButtonSelect(){
        // A map name that is blank after trimming falls back to a numbered default label. All
        // three texts are set so the label stays the same whether the toggle is checked or not.
        if(Global.MapName[0].trim().equals("")) {
            mButton10.setText("マップ１");
            mButton10.setTextOn("マップ１");
            mButton10.setTextOff("マップ１");
        }
        else{
            mButton10.setText(Global.MapName[0].trim());
            mButton10.setTextOn(Global.MapName[0].trim());
            mButton10.setTextOff(Global.MapName[0].trim());
        }

        if(Global.MapName[1].trim().equals("")) {
            mButton11.setText("マップ２");
            mButton11.setTextOn("マップ２");
            mButton11.setTextOff("マップ２");
        }
        else{
            mButton11.setText(Global.MapName[1].trim());
            mButton11.setTextOn(Global.MapName[1].trim());
            mButton11.setTextOff(Global.MapName[1].trim());
        }

        if(Global.MapName[2].trim().equals("")) {
            mButton12.setText("マップ３");
            mButton12.setTextOn("マップ３");
            mButton12.setTextOff("マップ３");
        }
        else{
            mButton12.setText(Global.MapName[2].trim());
            mButton12.setTextOn(Global.MapName[2].trim());
            mButton12.setTextOff(Global.MapName[2].trim());
        }

        // The marker drawable on the init and map buttons flags unsaved edits from EditInit and
        // EditMap.
        if(Global.EditInit){
            mButton04.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.bikkuri,0);
        }
        else{
            mButton04.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        if(Global.EditMap){
            mButton05.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.bikkuri,0);
        }
        else{
            mButton05.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        // For SelectMap 0, 1 or 2 exactly one map toggle is checked; any other value leaves the
        // checks as they were.
        switch(Global.SelectMap) {
            case 0:
                mButton10.setChecked(true);
                mButton11.setChecked(false);
                mButton12.setChecked(false);
                break;
            case 1:
                mButton10.setChecked(false);
                mButton11.setChecked(true);
                mButton12.setChecked(false);
                break;
            case 2:
                mButton10.setChecked(false);
                mButton11.setChecked(false);
                mButton12.setChecked(true);
                break;
        }

        // When connected, the device buttons are enabled and file load is disabled, while button05
        // keeps its enabled state and only its background changes. The second and third map
        // toggles are enabled only when their names are not blank; the first is enabled whenever
        // connected.
        if(Global.BluetoothConnect) {
            mButton01.setEnabled(true);
            mButton02.setEnabled(true);
            mButton03.setEnabled(true);
            mButton05.setBackgroundResource(R.drawable.button_o);
            mButton06.setEnabled(false);
            mButton10.setEnabled(true);
            if(Global.MapName[1].trim().equals("")){
                mButton11.setEnabled(false);
            }
            else{
                mButton11.setEnabled(true);
            }
            if(Global.MapName[2].trim().equals("")){
                mButton12.setEnabled(false);
            }
            else{
                mButton12.setEnabled(true);
            }
            mButton99.setEnabled(true);
        }
        else{
            // When disconnected, every button that talks to the device is disabled and loading a
            // file is allowed.
            mButton01.setEnabled(false);
            mButton02.setEnabled(false);
            mButton03.setEnabled(false);
            mButton05.setBackgroundResource(R.drawable.button_g);
            mButton06.setEnabled(true);
            mButton10.setEnabled(false);
            mButton11.setEnabled(false);
            mButton12.setEnabled(false);
            mButton99.setEnabled(false);
        }
    }

    // ----------------------------------------
    // ブルートゥースサービス処理
    // ----------------------------------------
    private void connect(){
        // Returns without doing anything when there is no address or when a service already
        // exists; a second tap is ignored until STATE_END clears Global.BluetoothService.
        if(Global.DeviceAddress.equals("")){
            return;
        }
        if(Global.BluetoothService != null){
            return;
        }

        BluetoothDevice device = Global.BluetoothAdapter.getRemoteDevice(Global.DeviceAddress);
        // The outcome arrives later as MESSAGE_STATE on mHandler, not as a return value.
        Global.BluetoothService = new BluetoothService(this,mHandler,device);
        Global.BluetoothService.connect();
    }

    private void disconnect(){
        // With no service, disconnect does nothing.
        if(Global.BluetoothService == null){
            return;
        }
        Global.BluetoothService.disconnect();
    }

    private void write(byte[] bytes){
        // With no service, the frame is dropped without notice, so commands sent while unconnected
        // are lost.
        if(Global.BluetoothService == null){
            return;
        }
        Global.BluetoothService.write(bytes);
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views directly.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                // 接続状態の変化
                case BluetoothService.MESSAGE_STATE:
                    switch(msg.arg1){
                        // 接続失敗
                        case BluetoothService.STATE_CONNECT_FAILED:
                            // On failure the toggle, left unchecked by onClick, becomes clickable
                            // again, and the spinner goes off.
                            Toast.makeText(MainActivity.this,"接続できませんでした.",Toast.LENGTH_SHORT).show();
                            Global.BluetoothConnect = false;
                            mButton00.setEnabled(true);
                            ButtonSelect();
                            ProgressBarON = false;
                            invalidateOptionsMenu();
                            break;
                        // 接続完了
                        case BluetoothService.STATE_CONNECTED:
                            Global.BluetoothConnect = true;
                            mButton00.setChecked(true);
                            mButton00.setEnabled(true);
                            // The first connection starts the read with map MapReadNo, which is 0,
                            // and the spinner stays on until SettingDataRead handles map 2. If the
                            // data has already been read, this goes straight to the refresh.
                            if(!Global.SettingDataReceive){
                                RequestSettingData();
                            }
                            else {
                                ButtonSelect();
                                ProgressBarON = false;
                                invalidateOptionsMenu();
                            }
                            break;
                        // 接続終了
                        case BluetoothService.STATE_END:
                            mButton00.setEnabled(true);
                            // Clearing the service lets connect() create a new one next time,
                            // because connect() returns early while a service exists.
                            // SettingDataReceive is cleared and MapReadNo restarts at 0 so all
                            // the maps are read again on reconnect.
                            Global.BluetoothService = null;
                            Global.BluetoothConnect = false;
                            Global.SettingDataReceive = false;
                            MapReadNo = 0;
                            ButtonSelect();
                            break;
                        // 切断
                        case BluetoothService.STATE_DISCONNECTED:
                            // Only the toggle is unchecked here; the connection state is cleared
                            // on STATE_END.
                            Toast.makeText(MainActivity.this, "切断されました", Toast.LENGTH_SHORT).show();
                            mButton00.setChecked(false);
                            break;
                    }
                    break;
                // 受信データ
                case BluetoothService.MESSAGE_READ:
                    // One message may carry part of a frame, a whole frame or several frames. The
                    // counters persist across messages, so later messages can complete a frame.
                    byte[] abyteRead = (byte[])msg.obj;
                    final int iCountBuf = msg.arg1;
                    int i;
                    for(i = 0; i < iCountBuf; i++) {
                        // Overflow guard: at 1280 stored bytes the partial frame is discarded and
                        // the rest of this message is dropped. A length field of 0 or 1, or one
                        // above 1280, never matches the counter and ends here.
                        if(mReadBufferCounter >= READBUFFERSIZE) {
                            mReadBufferCounter = 0;
                            break;
                        }
                        if(mReadBufferCounter == 0) {
                            // Until the length bytes arrive, 2 stands as the length, so the
                            // previous frame's value cannot end this frame early; a frame whose
                            // length field is 2 completes right at byte 2.
                            mReadBufferLen = 2;
                        }
                        mReadBuffer[mReadBufferCounter] = abyteRead[i];
                        mReadBufferCounter++;
                        // 先頭2バイトが電文長
                        if(mReadBufferCounter == 2) {
                            // The length counts the whole frame, header included, the same way
                            // outgoing frames do. A 4-byte frame such as 4,0,'9',n carries 4.
                            mReadBufferLen = Global.BufToShort(mReadBuffer,0);
                        }
                        if(mReadBufferCounter == mReadBufferLen) {
                            // 設定データ応答
                            if(mReadBuffer[2] == '1') {
                                // Type '1' is a setting data reply. SettingDataRead returns true
                                // while maps remain, and the next request goes out at once.
                                boolean ret = SettingDataRead(iCountBuf);
                                if(ret) RequestSettingData();
                            }
                            // マップ選択応答
                            if(mReadBuffer[2] == '9'){
                                // Type '9' confirms the map change sent by CommandMapChange.
                                onMapChange();
                            }
                            // Resetting the counter starts the next frame within the same loop, so
                            // bytes after a completed frame are not lost.
                            mReadBufferCounter = 0;
                        }
                    }

                    break;

            }
        }
    };

    //----------------------------------------
    // 設定データ要求
    //-----------------------------------------
    private void RequestSettingData(){
        // The outgoing frame layout is a 2-byte length counting the whole frame (4 here), a
        // command character, and then one parameter byte, which here is the map number.
        byte[] SendBuf = new byte[4];
        SendBuf[0] = 4;
        SendBuf[1] = 0x00;
        SendBuf[2] = '1';
        SendBuf[3] = (byte)MapReadNo;
        write(SendBuf);
    }

    //----------------------------------------
    // マップ選択送信
    //-----------------------------------------
    private void CommandMapChange(int no){
        // Same layout as RequestSettingData, with '9' and the map number 0 to 2 from MapSelect.
        byte[] SendBuf = new byte[4];
        SendBuf[0] = 4;
        SendBuf[1] = 0x00;
        SendBuf[2] = '9';
        SendBuf[3] = (byte) no;
        write(SendBuf);
    }

    //----------------------------------------
    // マップ選択完了
    //-----------------------------------------
    private void onMapChange(){
        // Runs on the device's '9' reply, not on the click; MapSelect has already set SelectMap,
        // so the entry used here is the map the user chose.
        mSettingData.Copy(mMapData[Global.SelectMap]);
        // Re-enables the toggle disabled in onClick; ButtonSelect then checks it and unchecks the
        // others.
        switch(Global.SelectMap){
            case 0:
                mButton10.setEnabled(true);
                break;
            case 1:
                mButton11.setEnabled(true);
                break;
            case 2:
                mButton12.setEnabled(true);
                break;
        }
        ButtonSelect();
    }

    //----------------------------------------
    // 設定データ受信
    //-----------------------------------------
    private boolean SettingDataRead(int len){
        // The map number is taken from byte 3 of the reply rather than from this class's own
        // counter, so the next request follows the device's numbering; Global.GetSettingData then
        // reads the frame.
        MapReadNo = mReadBuffer[3];

        Global.GetSettingData(mReadBuffer);

        // Trace: connect sends a request for 0; reply 0 raises MapReadNo to 1 and returns true, so
        // 1 is requested; reply 1 leads to a request for 2; reply 2 turns the spinner off,
        // refreshes the buttons, sets SettingDataReceive and returns false, so no fourth request
        // follows. That makes three request/reply pairs in all.
        if(MapReadNo == 2) {
            ProgressBarON = false;
            invalidateOptionsMenu();
            ButtonSelect();
            Global.SettingDataReceive = true;
            return false;
        }

        MapReadNo++;
        return true;
    }

    //----------------------------------------
    // 動作停止送信
    //-----------------------------------------
    private void CommandStop(){
        // A 3-byte frame with length 3, 0 and 'Z' and no parameter; button99, which sends it, is
        // enabled only while connected.
        byte[] SendBuf = new byte[3];
        SendBuf[0] = 3;
        SendBuf[1] = 0x00;
        SendBuf[2] = 'Z';
        write(SendBuf);
    }

}
