/*
 * Shows the entries of a folder on external storage as names with modified times and returns the
 * one the user taps to the calling activity. onCreate sets RESULT_CANCELED first, so leaving
 * without a tap reports a cancel. SetFileList reads the folder named by GetFolder and gives the
 * name and time arrays to FileListAdapter. onItemClick puts the chosen display name in the
 * "FileName" extra, sets RESULT_OK and finishes.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class LogFileListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private ListView mList00;

    /**
     * FileName and TimeStamp line up with FileList by index and stay null when the folder cannot
     * be listed.
     */
    private File[] FileList;
    private String[] FileName;
    private String[] TimeStamp;
    private String FolderName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logfilelist);

        setResult(RESULT_CANCELED);

        //ハンドル取得
        mList00 = (ListView)findViewById(R.id.list_file);
        mList00.setOnItemClickListener(this);

        SetFileList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();

        // This is the display name: ".csv" cut off for files, a trailing "/" for directories.
        String selectfile = FileName[position];
        intent.putExtra("FileName",selectfile);

        setResult(RESULT_OK,intent);
        finish();
    }

    //一覧するフォルダ
    protected String GetFolder(){
        // Folder name under the external storage root; being protected, a subclass can list a
        // different folder.
        return "SP_TDCLOG";
    }

    private void SetFileList(){
        // Modified times are formatted as short date and short time in the device locale.
        DateFormat datef = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
        String buf;
        String fname;
        String date;

        File f = new File(Environment.getExternalStorageDirectory(),GetFolder());
        FolderName = f.getPath();
        FileList = new File(FolderName).listFiles();
        // listFiles returns null when the path is not a readable directory; then no adapter is set
        // and the list stays empty.
        if( FileList == null ) return;

        FileName = new String[FileList.length];
        TimeStamp = new String[FileList.length];

        int count = 0;
        for( File file : FileList ) {
            if( file.isFile() ){
                //ファイル
                buf = file.getName();
                int i = buf.indexOf(".csv");
                // The name is cut at the first ".csv": "run01.csv" becomes "run01" and "a.csv.bak"
                // becomes "a"; names without it stay whole.
                fname = (i >= 0) ? buf.substring(0,i) : buf;
                date = datef.format(new Date(file.lastModified()));

            }else {
                //ディレクトリ
                fname = file.getName();
                // Directories show with a trailing "/" and an empty time.
                fname += "/";
                date = "";
            }

            FileName[count] = fname;
            TimeStamp[count] = date;
            // Each entry fills one slot, so both arrays are full and follow listFiles order, which
            // File does not sort.
            count++;
        }

        BaseAdapter adapter = new FileListAdapter(getApplicationContext(),
                                                R.layout.filelist_item,
                                                FileName,
                                                TimeStamp);
        mList00.setAdapter(adapter);
    }

    private class FileListAdapter extends BaseAdapter{
        private LayoutInflater infLater;
        private int layoutID;
        private String[] FileName;
        private String[] TimeStamp;

        public FileListAdapter(Context context, int itemLayoutId, String[] filename, String[] timestamp){
            infLater = LayoutInflater.from(context);
            layoutID = itemLayoutId;
            FileName = filename;
            TimeStamp = timestamp;
        }

        @Override
        public int getCount(){
            return FileName.length;
        }

        @Override
        public Object getItem(int position){
            // The item is just its position, boxed as an Integer.
            return position;
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder holder;

            // Each row layout is inflated once and its two TextViews kept in a ViewHolder on the
            // tag, so recycled rows skip the lookups.
            if (convertView == null){
                convertView = infLater.inflate(layoutID, null);
                holder = new ViewHolder();
                holder.mText00 = (TextView) convertView.findViewById(R.id.text00);
                holder.mText01 = (TextView) convertView.findViewById(R.id.text01);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            holder.mText00.setText(FileName[position]);
            holder.mText01.setText(TimeStamp[position]);


            return convertView;
        }

        private class ViewHolder {
            TextView mText00;
            TextView mText01;
        }
    }
}
