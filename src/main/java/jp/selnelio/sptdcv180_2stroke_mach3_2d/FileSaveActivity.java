/*
 * Takes a name from the edit field, makes the SP_TDC folder on external storage if it is missing,
 * and asks Globals to write the working settings there. It finishes with RESULT_OK only after the
 * write succeeds.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Saves the working settings as SP_TDC/<name>.csv under the name the user enters.
 */
public class FileSaveActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mEdit00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filesave);

        mEdit00 = (EditText) findViewById(R.id.edit00);
        findViewById(R.id.button00).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The name is trimmed first, so a name of blanks counts as empty and nothing is created,
        // not even the folder.
        String filename = mEdit00.getText().toString().trim();
        //ファイル名が空欄なら保存しない
        if (filename.equals("")) {
            Toast.makeText(this, "ファイル名を入力してください", Toast.LENGTH_SHORT).show();
            return;
        }

        //フォルダ作成
        File folder = new File(Environment.getExternalStorageDirectory(), "SP_TDC");
        if (!folder.exists()) {
            // The result of mkdir is not checked; if the folder still does not exist,
            // SettingFileSave returns false and the failure toast below shows.
            folder.mkdir();
        }

        Globals Global = (Globals) this.getApplication();
        if (Global.SettingFileSave(new File(folder, filename + ".csv").getPath())) {
            Toast.makeText(this, "セッティングデータを保存しました", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            // The screen stays open after a failed write.
            Toast.makeText(this, "保存できませんでした", Toast.LENGTH_SHORT).show();
        }
    }
}
