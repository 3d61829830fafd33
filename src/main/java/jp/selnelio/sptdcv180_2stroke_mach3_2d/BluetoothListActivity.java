/*
 * Builds a list of the adapter's bonded devices taken from the shared Globals, shows each row's
 * name and address through a SimpleAdapter, and on a tap returns that row's two values to the
 * caller and finishes. The rows live in mDevices, which both the adapter and the click handler
 * read, so a list position is also an index into it.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the paired devices by name and address and returns the chosen one as DEVICE_NAME and
 * DEVICE_ADDRESS with RESULT_OK; Back leaves RESULT_CANCELED.
 */
public class BluetoothListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private List<Map<String, String>> mDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logfilelist);
        // This is set before anything else, so leaving by Back, or with no devices to pick,
        // reports a cancel.
        setResult(RESULT_CANCELED);

        //ペアリング済みデバイス
        Globals Global = (Globals) this.getApplication();
        // Only already paired devices appear; with none bonded, the list stays empty.
        for (BluetoothDevice device : Global.BluetoothAdapter.getBondedDevices()) {
            Map<String, String> item = new HashMap<>();
            item.put("DEVICE_NAME", device.getName());
            item.put("DEVICE_ADDRESS", device.getAddress());
            mDevices.add(item);
        }

        ListView list = (ListView) findViewById(R.id.list_file);
        String[] from = { "DEVICE_NAME", "DEVICE_ADDRESS" };
        int[] to = { R.id.text00, R.id.text01 };
        list.setAdapter(new SimpleAdapter(this, mDevices, R.layout.filelist_item, from, to));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The position indexes mDevices directly because the adapter shows that same list in the
        // same order.
        intent.putExtra("DEVICE_NAME", mDevices.get(position).get("DEVICE_NAME"));
        intent.putExtra("DEVICE_ADDRESS", mDevices.get(position).get("DEVICE_ADDRESS"));
        setResult(RESULT_OK, intent);
        finish();
    }
}
