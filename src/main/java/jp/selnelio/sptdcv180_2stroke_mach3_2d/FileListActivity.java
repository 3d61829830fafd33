package jp.selnelio.sptdcv180_2stroke_mach3_2d;

/**
 * Lists the setting files in the SP_TDC folder and returns the chosen name as "FileName".
 */
public class FileListActivity extends LogFileListActivity {

    @Override
    protected String GetFolder() {
        return "SP_TDC";
    }
}
