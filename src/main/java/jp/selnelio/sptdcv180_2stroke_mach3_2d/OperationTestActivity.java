/*
 * Runs operation tests on a device reached through the application's shared Bluetooth service.
 * Each toggle button sends a four-byte frame. CommandSend carries test number 1 to 4 under code
 * 0x35, CommandPickup carries a start flag under code 0x36, and an argument of 0 stops the test.
 * Replies arrive on mHandler, which rebuilds length-prefixed frames in mReadBuffer. A finished
 * 0x39 frame resets the test buttons, and a finished 0x36 frame shows the pickup result. The
 * handler is attached to the service in onCreate, and onPause sends stop frames for any test still
 * checked.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class OperationTestActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Application object cast to Globals; it holds the shared BluetoothService, DeviceAddress,
	 * settings and the short/buffer conversion helpers.
	 */
	private Globals Global;
	private SettingData mSettingData;

	private ToggleButton	mButton00;
	private ToggleButton	mButton01;
	private ToggleButton	mButton02;
	private ToggleButton	mButton03;
	private ToggleButton	mButton05;

	private ProgressBar		mProgress00;
	private ProgressBar		mProgress01;
	private ProgressBar		mProgress03;

	private ImageView		mImageOk;
	private TextView		mTacho;
	private TextView		mRpm;

	private final static int READBUFFERSIZE = 32 * 40;

	private boolean EditFLG;

	private byte[]	mReadBuffer = new byte[READBUFFERSIZE];
	private byte[]	mWriteBuffer = new byte[READBUFFERSIZE];

	/**
	 * Number of bytes of the current incoming frame stored so far; set back to 0 after each
	 * complete frame and on overflow.
	 */
	private int		mReadBufferCounter = 0;
	/**
	 * Expected total length of the current frame. It stays 2 until the two-byte length field has
	 * been read.
	 */
	private int		mReadBufferLen = 0;
	private int[]	LoadValue = new int[10];
	private int		LoadCnt;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operationtest);


		//ボタンの取得とリスナーの登録
		mButton00 = (ToggleButton) findViewById(R.id.button00);
		mButton01 = (ToggleButton) findViewById(R.id.button01);
		mButton02 = (ToggleButton) findViewById(R.id.button02);
		mButton03 = (ToggleButton) findViewById(R.id.button03);
		mButton05 = (ToggleButton) findViewById(R.id.button05);

		mProgress00 = (ProgressBar) findViewById(R.id.progress00);
		mProgress01 = (ProgressBar) findViewById(R.id.progress01);
		mProgress03 = (ProgressBar) findViewById(R.id.progress03);

		mImageOk = (ImageView) findViewById(R.id.image_ok);
		mTacho = (TextView) findViewById(R.id.text_tacho);
		mRpm = (TextView) findViewById(R.id.text_rpm);


		mButton00.setOnClickListener(this);
		mButton01.setOnClickListener(this);
		mButton02.setOnClickListener(this);
		mButton03.setOnClickListener(this);
		mButton05.setOnClickListener(this);


		Global = (Globals)this.getApplication();

		mSettingData = Global.getSettingData();

		// Bluetooth service
		if (Global.BluetoothService != null)
		{
			// Sends the service's state and read messages to this activity's mHandler; without
			// this, replies and disconnects never reach this screen.
			Global.BluetoothService.setHandler(mHandler);
		}


		//プログレスバーを消す
		mProgress00.setVisibility(View.INVISIBLE);
		mProgress01.setVisibility(View.INVISIBLE);
		mProgress03.setVisibility(View.INVISIBLE);


		mImageOk.setVisibility(View.INVISIBLE);
		mTacho.setVisibility(View.INVISIBLE);
		mRpm.setVisibility(View.INVISIBLE);

		EditFLG = false;


		// The buttons start enabled only if a service already exists; later STATE_CONNECTED or
		// STATE_END messages call this again.
		ButtonSelect();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();

		// One stop frame covers all four buttons because they share code 0x35 and differ only in
		// the argument.
		if(mButton00.isChecked() || mButton01.isChecked()|| mButton02.isChecked()|| mButton03.isChecked())
		{
			CommandSend(0);
		}

		if(mButton05.isChecked())
		{
			CommandPickup(0);
		}

	}


	public void onClick(View v)
	{
		// Checking a button sends its test number and shows an indicator. Unchecking sends 0 but
		// leaves the indicator visible for buttons 00 to 03; only a 0x39 reply hides those.
		switch(v.getId())
		{
			case R.id.button00:
				if(mButton00.isChecked())
				{
					CommandSend(1);
					mProgress00.setVisibility(View.VISIBLE);
				}
				else
				{
					CommandSend(0);
				}
				break;

			case R.id.button01:
				if(mButton01.isChecked())
				{
					CommandSend(2);
					mProgress00.setVisibility(View.VISIBLE);
				}
				else
				{
					CommandSend(0);
				}
				break;

			case R.id.button02:
				if(mButton02.isChecked())
				{
					CommandSend(3);
					mProgress00.setVisibility(View.VISIBLE);
				}
				else
				{
					CommandSend(0);
				}
				break;

			case R.id.button03:
				if(mButton03.isChecked())
				{
					CommandSend(4);
					mProgress01.setVisibility(View.VISIBLE);
					mTacho.setVisibility(View.VISIBLE);
				}
				else
				{
					CommandSend(0);
				}
				break;

			case R.id.button05:
				if(mButton05.isChecked())
				{
					CommandPickup(1);
					mProgress03.setVisibility(View.VISIBLE);
					// Hides the previous result so the OK image only marks a pickup test that has
					// just finished.
					mImageOk.setVisibility(View.INVISIBLE);
				}
				else
				{
					CommandPickup(0);
					mProgress03.setVisibility(View.INVISIBLE);
					mImageOk.setVisibility(View.INVISIBLE);
				}
				break;
		}
	}


	private void ButtonSelect()
	{
		if(Global.BluetoothService != null)
		{
			mButton00.setEnabled(true);
			mButton01.setEnabled(true);
			mButton02.setEnabled(true);
			mButton03.setEnabled(true);
			mButton05.setEnabled(true);
		}
		else
		{
			mButton00.setEnabled(false);
			mButton01.setEnabled(false);
			mButton02.setEnabled(false);
			mButton03.setEnabled(false);
			mButton05.setEnabled(false);
		}
	}


	private void write(byte[] out)
	{
		// Frames are dropped silently when DeviceAddress is empty or no service exists, so a
		// command may never reach the device.
		if (Global.DeviceAddress.equals("")) return;

		// Check that we're actually connected before trying anything
		if (Global.BluetoothService == null) return;

		// Perform the write to the Device
		Global.BluetoothService.write(out);
	}


	private void CommandSend(int cmd)
	{
		final byte[] SendBuf = new byte[4];

		// Frame layout: bytes 0 and 1 are the two-byte total length (here 4), which the receive
		// side reads with BufToShort; byte 2 is the command code; byte 3 is the argument, cast so
		// only its low 8 bits are kept.
		SendBuf[0] = 4;
		SendBuf[1] = 0;
		SendBuf[2] = 0x35;
		SendBuf[3] = (byte)cmd;

		write(SendBuf);
	}


	private void CommandPickup(int cmd)
	{
		final byte[] SendBuf = new byte[4];

		SendBuf[0] = 4;
		SendBuf[1] = 0;
		SendBuf[2] = 0x36;
		SendBuf[3] = (byte)cmd;

		write(SendBuf);
	}


	/**
	 * Reads the RPM from bytes 3 and 4 of the completed frame in mReadBuffer, so it must run
	 * before mReadBufferCounter is reset. setChecked does not trigger onClick, so unchecking the
	 * button here sends no stop frame.
	 */
	private void PickupTestFinish()
	{
		//ピックアップテスト完了
		int rpm = Global.BufToShort(mReadBuffer, 3);
		mRpm.setText(String.valueOf(rpm) + " RPM");

		mButton05.setChecked(false);

		mProgress03.setVisibility(View.INVISIBLE);
		mImageOk.setVisibility(View.VISIBLE);
		mRpm.setVisibility(View.VISIBLE);
	}


	private void CommandMonitorStart()
	{
		final byte[] SendBuf = new byte[3];

		// Resets LoadCnt before the start frame is sent.
		LoadCnt = 0;

		SendBuf[0] = 3;
		SendBuf[1] = 0;
		SendBuf[2] = 0x33;

		write(SendBuf);
	}


	private void CommandMonitorFinish()
	{
		final byte[] SendBuf = new byte[3];

		SendBuf[0] = 3;
		SendBuf[1] = 0;
		SendBuf[2] = 0x34;

		write(SendBuf);
	}


	private void CommandLoadValueSend(int max)
	{
		final byte[] SendBuf = new byte[5];

		SendBuf[0] = 5;
		SendBuf[1] = 0;
		SendBuf[2] = 0x37;
		// ShortToBuf places max in bytes 3 and 4, which fills the five-byte frame declared in byte
		// 0.
		Global.ShortToBuf(SendBuf, 3, max);

		write(SendBuf);
	}


	// The Handler that gets information back from the BluetoothService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case BluetoothService.MESSAGE_STATE:
					switch (msg.arg1) {
						case BluetoothService.STATE_CONNECT_FAILED:
							Toast.makeText(OperationTestActivity.this, "Failed to connect to the device.", Toast.LENGTH_SHORT).show();
							break;
						case BluetoothService.STATE_CONNECTED:
							ButtonSelect();
							break;
						case BluetoothService.STATE_END:
							// Dropping the shared reference disables every button and makes write
							// return early until a new service is assigned.
							Global.BluetoothService = null;
							ButtonSelect();
							break;
					}
					break;
				case BluetoothService.MESSAGE_READ:
					byte[] readBuf = (byte[]) msg.obj;
					int readBytes = msg.arg1;

					// Frames may be split across messages or several may arrive in one chunk, so
					// bytes are handled one at a time with the state kept in the fields.
					for (int cnt = 0; cnt < readBytes; cnt++) {
						//バッファサイズを超えたとき
						if (mReadBufferCounter >= READBUFFERSIZE) {
							mReadBufferCounter = 0;
							break;
						}
						//バッファサイズが２バイトを超えていないときは取り合えず２バイトを最大にする
						if (mReadBufferCounter == 0) mReadBufferLen = 2;

						mReadBuffer[mReadBufferCounter] = readBuf[cnt];

						mReadBufferCounter++;

						//２バイトまで貰ったのでレングスを取得する
						if (mReadBufferCounter == 2) {
							mReadBufferLen = Global.BufToShort(mReadBuffer, 0);
						}
						//レングス分読み込んだ場合
						if (mReadBufferCounter == mReadBufferLen) {
							// Byte 2 is the command code. Frames with any other code are consumed
							// and ignored.
							switch (mReadBuffer[2]) {
								case 0x39:
									mButton00.setChecked(false);
									mButton01.setChecked(false);
									mButton02.setChecked(false);
									mButton03.setChecked(false);

									mProgress00.setVisibility(View.INVISIBLE);
									mProgress01.setVisibility(View.INVISIBLE);
									mTacho.setVisibility(View.INVISIBLE);
									break;
								case 0x36:
									PickupTestFinish();
									break;
							}
							mReadBufferCounter = 0;
						}
					}
					break;
			}
		}
	};

}
