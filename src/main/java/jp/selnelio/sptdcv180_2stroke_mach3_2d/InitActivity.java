/*
 * Edits base settings: the 20 RpmRange entries in a one-row sheet and three numbers in EditText
 * fields, all typed on an on-screen digit keypad. GlobalRead copies mSettingData into the views in
 * onCreate, and GlobalWrite parses the views back into mSettingData on every onPause. mFocusID
 * names the target of Enter: a field index 0 to 2, 101 for the sheet (with mFocusX naming the
 * cell), or -1 for none. Focus and cursor callbacks set it and onClick reads it.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class InitActivity extends AppCompatActivity implements View.OnClickListener
                                , View.OnFocusChangeListener, SpreadSheet.OnCursorSelectListener{

    //アプリケーションクラス
    private Globals Global;
    private SettingData mSettingData;

    private SpreadSheet mSpreadRpm;
    private TextView mDsp00;
    private Button mKey0,mKey1,mKey2,mKey3,mKey4,mKey5,mKey6,mKey7,mKey8,mKey9;
    private ImageButton mKey_bs,mKey_enter;

    /**
     * Only indexes 0 to 2 are filled in onCreate; GlobalRead and GlobalWrite use just those three.
     */
    private EditText[] mEdit = new EditText[6];

    private String mTextbuf = "";
    /**
     * 0 to 2 is a field index taken from its tag, 101 is the sheet, and -1 means nothing is
     * focused.
     */
    private int mFocusID = -1;
    /**
     * Sheet column picked in OnCursorSelect; -1 until a cell is picked or after focus is lost.
     */
    private int mFocusX = -1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        //Editハンドル取得
        for( int i = 0; i <= 2; i++ ) {
            // Fields are looked up by name, edit00 to edit02; the tag holds the index later used
            // as mFocusID.
            String id_name = "edit" + String.format("%02d",i);
            int res_id = getResources().getIdentifier(id_name, "id", getPackageName());
            mEdit[i] = (EditText) findViewById(res_id);

            mEdit[i].setTag(i);
            // With no key listener the fields take no typed input, so only the on-screen keypad
            // changes them.
            mEdit[i].setKeyListener(null);

            mEdit[i].setOnFocusChangeListener(this);
        }

        //ハンドル取得
        mSpreadRpm = (SpreadSheet)findViewById(R.id.spread_rpm);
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
        mKey_bs = (ImageButton) findViewById(R.id.key_bs);
        mKey_enter = (ImageButton) findViewById(R.id.key_enter);

        //ハンドラセット
        mSpreadRpm.setOnOnCursorSelectListener(this);
        // The sheet reports focus too, so focusing it sets mFocusID to 101.
        mSpreadRpm.setOnFocusChangeListener(this);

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
        mKey_bs.setOnClickListener(this);
        mKey_enter.setOnClickListener(this);

        //アプリケーションクラス
        Global = (Globals)this.getApplication();
        mSettingData = Global.getSettingData();

        //スプレッドシート作成
        String[] xtitle_rpm = new String[20];
        String[] ytitle_rpm = new String[1];

        for (int i = 0; i < 20; i++) {
            // Columns are numbered 1 to 20.
            xtitle_rpm[i] = String.valueOf(i + 1);
        }
        ytitle_rpm[0] = "RPM";

        mSpreadRpm.CreatWorkSheet(20, 1, 5, xtitle_rpm, ytitle_rpm);
        GlobalRead();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause writes all values back, even when nothing was edited; a value that does not
        // parse throws here.
        GlobalWrite();
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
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
                int len = mTextbuf.length();
                if( len > 0 ){
                    String buf = mTextbuf.substring(0,len - 1);
                    mTextbuf = buf;
                }
                break;
            case R.id.key_enter:
                // Enter does nothing with an empty buffer, which GlobalWrite could not parse, or
                // with nothing focused (mFocusID -1).
                if( mTextbuf.equals("") || mFocusID < 0 ) break;
                // A field gets the buffer directly; the sheet needs a picked cell (mFocusX 0 or
                // more), otherwise Enter does nothing and the buffer is kept.
                if( mFocusID != 101 ) {
                    mEdit[mFocusID].setText(mTextbuf);
                    mTextbuf = "";
                    Global.EditInit = true;

                }else if( mFocusX >= 0){
                    mSpreadRpm.SetData(mTextbuf);
                    mTextbuf = "";
                    Global.EditInit = true;
                }
                break;
        }

        //Textに表示
        mDsp00.setText(mTextbuf);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String id_name;

        // Losing focus clears both, so Enter is ignored until a field or sheet cell is focused
        // again.
        if( hasFocus == false ) {
            mFocusID = -1;
            mFocusX = -1;
            return;
        }

        if( v.getId() == R.id.spread_rpm ){
            // Focusing the sheet leaves mFocusX at -1 until a cell is picked.
            mFocusID = 101;

        }else{
            // Other views are matched by resource entry name, and only those starting with "edit"
            // change the focus.
            id_name = getResources().getResourceEntryName(v.getId());

            if (id_name.startsWith("edit") == true) {
                //mFocusIDにタグ設定
                mFocusID = (int) v.getTag();

                //テキストよみこみ
                mDsp00.setText( mEdit[mFocusID].getText().toString() );
                mTextbuf = "";
            }
        }
    }

    @Override
    public void OnCursorSelect(View v, int x, int y) {
        if( v.getId() == R.id.spread_rpm ){
            mFocusID = 101;
            mFocusX = x;
            // Shows the picked cell's value and empties the buffer so the next digits start fresh.
            mDsp00.setText(mSpreadRpm.GetData().toString());
            mTextbuf = "";
        }
    }

    private void GlobalRead(){
        //スプレッドシートデータセット

        String[][] data_rpm = new String[20][1];
        for( int i = 0; i < 20; i++ ){
            data_rpm[i][0] = String.valueOf(mSettingData.RpmRange[i]);
        }
        mSpreadRpm.SetData(data_rpm);


        //エディットへ代入
        mEdit[0].setText(String.valueOf( mSettingData.IGcoilOnTime ));
        // PickupBase is shown divided by 10 and written back times 10: 1230 shows as "123" and
        // returns as 1230.
        mEdit[1].setText(String.valueOf( mSettingData.PickupBase / 10 ));
        mEdit[2].setText(String.valueOf( mSettingData.RevLimit ));
    }

    private void GlobalWrite(){
        //スプレッドデータ取得
        for( int i = 0; i < 20; i++ ){
            // parseInt throws NumberFormatException on text that is not a whole number or does not
            // fit in an int, such as a very long digit string.
            mSettingData.RpmRange[i] = Integer.parseInt(mSpreadRpm.GetData(i,0));
        }

        //エディットから取得
        mSettingData.IGcoilOnTime = Integer.parseInt(mEdit[0].getText().toString());
        mSettingData.PickupBase = Integer.parseInt(mEdit[1].getText().toString()) * 10;
        mSettingData.RevLimit = Integer.parseInt(mEdit[2].getText().toString());
    }
}
