/*
 * Has no layout of its own: it opens the file list at once. When a name comes back, it loads
 * SP_TDC/<name>.csv on external storage into the shared working settings, then finishes with the
 * list's result code.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;

/**
 * Lets the user choose a setting file in SP_TDC (FileListActivity) and loads it into the working
 * settings; cancelling loads nothing.
 */
public class FileLoadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(getApplicationContext(), FileListActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carries a FileName; a cancel skips the load and just passes the code
        // on.
        if (RESULT_OK == resultCode) {
            File file = new File(new File(Environment.getExternalStorageDirectory(), "SP_TDC"),
                    data.getStringExtra("FileName") + ".csv");
            ((Globals) this.getApplication()).SettingFileLoad(file.getPath());
            Toast.makeText(this, "セッティングデータを読込みました", Toast.LENGTH_SHORT).show();
        }
        setResult(resultCode);
        finish();
    }
}
