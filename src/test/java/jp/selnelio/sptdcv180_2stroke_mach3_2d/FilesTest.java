/*
 * Drives the whole app under Robolectric against the paired EcuStandIn, using Start's steps to
 * launch, connect and hand activity results back by hand. Save, Choose and Confirm wrap the taps a
 * user makes on the save screen, the file list and a confirm dialog. The tests then check the
 * frames EcuStandIn got and sent, the names on the screens, the shared Globals fields, the toasts
 * and the files left behind.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import static jp.selnelio.sptdcv180_2stroke_mach3_2d.MainActivityTest.Answer;
import static jp.selnelio.sptdcv180_2stroke_mach3_2d.MainActivityTest.Sent;
import static jp.selnelio.sptdcv180_2stroke_mach3_2d.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/** Setting files: save, load, the ECU write of up to three of them and the map clear. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuStandIn.Device.class)
public class FilesTest {

    /**
     * button07 opens FileSaveActivity, and Back then hands its result to main.
     */
    static void Save(MainActivity main, String name) {
        main.findViewById(R.id.button07).performClick();
        Activity save = Next(main, FileSaveActivity.class).get();
        ((EditText) save.findViewById(R.id.edit00)).setText(name);
        save.findViewById(R.id.button00).performClick();
        Back(save, main);
    }

    /** Picks name in the SP_TDC file list that parent started. */
    static void Choose(Activity parent, String name) {
        Activity list = Next(parent, FileListActivity.class).get();
        ListView files = list.findViewById(R.id.list_file);
        shadowOf(files).populateItems();
        // Rows are matched on their text00 text; if none matches, nothing is clicked before Back
        // runs.
        for (int i = 0; i < files.getChildCount(); i++) {
            if (((TextView) files.getChildAt(i).findViewById(R.id.text00)).getText().toString().equals(name)) {
                files.performItemClick(files.getChildAt(i), i, i);
            }
        }
        Back(list, parent);
    }

    static void Confirm(Activity a, int button) {
        a.findViewById(button).performClick();
        Answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void twoSavedFilesGoToMapsOneAndThreeOneAfterTheOther() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        Connect(main);
        Globals global = (Globals) main.getApplication();
        // HILL is saved with RevLimit 11000 and TOWN with 9000, so the working set ends at 9000.
        global.getSettingData().RevLimit = 11000;
        Save(main, "HILL");
        global.getSettingData().RevLimit = 9000;
        Save(main, "TOWN");

        main.findViewById(R.id.button03).performClick();
        ActivityController<EcuWriteActivity> controller = Next(main, EcuWriteActivity.class);
        EcuWriteActivity write = controller.get();
        // button00 and button02 each open the file list, for slots one and three; button03 is the
        // write that Confirm accepts.
        write.findViewById(R.id.button00).performClick();
        Choose(write, "HILL");
        write.findViewById(R.id.button02).performClick();
        Choose(write, "TOWN");
        assertEquals("TOWN", ((EditText) write.findViewById(R.id.edit02)).getText().toString());
        Confirm(write, R.id.button03);
        WaitFor(write::isFinishing);
        controller.pause();
        assertEquals("セッティングデータを書込みました", ShadowToast.getTextOfLatestToast());

        // Write frames carry '2' at byte 2 and the map index at byte 3, the layout SetSettingData
        // builds, so map 0 gets the first write and map 2 the second.
        List<byte[]> writes = ecu.received.stream().filter(f -> f[2] == '2').collect(Collectors.toList());
        assertEquals(2, writes.size());
        assertEquals(0, writes.get(0)[3]);
        assertEquals(2, writes.get(1)[3]);
        // EcuStandIn must also have sent as many frames marked '9' as there were writes.
        assertEquals(2, ecu.sent.stream().filter(f -> f[2] == '9').count());

        Back(write, main);
        // The first tap disconnects, as BluetoothService going null shows; the second connects
        // again and reads the maps back.
        main.findViewById(R.id.button00).performClick();
        WaitFor(() -> global.BluetoothService == null);
        main.findViewById(R.id.button00).performClick();
        WaitFor(() -> global.SettingDataReceive);
        assertEquals("HILL", ((TextView) main.findViewById(R.id.button10)).getText().toString());
        assertEquals("RACE", ((TextView) main.findViewById(R.id.button11)).getText().toString());
        assertEquals("TOWN", ((TextView) main.findViewById(R.id.button12)).getText().toString());
        // Map 3 holds TOWN's 9000. The working set shows 11000 because the reply for map 1,
        // SelectMap's default 0, is copied into it, and map 1 now holds HILL.
        assertEquals(9000, global.getMapData()[2].RevLimit);
        assertEquals(11000, global.getSettingData().RevLimit);
    }

    @Test
    public void clearingMapThreeSendsTheClearAndBlanksItsName() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        Connect(main);
        main.findViewById(R.id.button03).performClick();
        EcuWriteActivity write = Next(main, EcuWriteActivity.class).get();
        assertEquals("RAIN", ((TextView) write.findViewById(R.id.text02)).getText().toString());

        Confirm(write, R.id.button05);
        // The awaited bytes match a five-byte frame: length 5 low byte first, then '2', map index
        // 2 and 'D'.
        WaitFor(() -> Sent(ecu, 5, 0, '2', 2, 'D'));
        assertEquals("", ((TextView) write.findViewById(R.id.text02)).getText().toString());
        // The trimmed name is empty, matching the 32 blanks a fresh Globals starts with.
        assertEquals("", ((Globals) main.getApplication()).MapName[2].trim());
    }

    @Test
    public void aFileLoadedWhileDisconnectedBecomesTheWorkingSettings() {
        // There is no Connect here, so the load must work with no link.
        Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        SettingData working = ((Globals) main.getApplication()).getSettingData();
        working.IgnAngl[5][1] = 222;
        working.RpmRange[19] = 13000;
        Save(main, "DRY");
        // The values change after the save, so only the load can bring 222 and 13000 back.
        working.IgnAngl[5][1] = 80;
        working.RpmRange[19] = 10500;

        main.findViewById(R.id.button06).performClick();
        Activity load = Next(main, FileLoadActivity.class).get();
        Choose(load, "DRY");
        // FileLoadActivity finishes as soon as the chosen result comes back.
        assertTrue(load.isFinishing());
        assertEquals(222, working.IgnAngl[5][1]);
        assertEquals(13000, working.RpmRange[19]);
    }

    @Test
    public void anEmptyNameSavesNothingAndSaysSo() {
        Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        main.findViewById(R.id.button07).performClick();
        Activity save = Next(main, FileSaveActivity.class).get();
        ((EditText) save.findViewById(R.id.edit00)).setText("  ");
        save.findViewById(R.id.button00).performClick();

        assertEquals("ファイル名を入力してください", ShadowToast.getTextOfLatestToast());
        assertFalse(save.isFinishing());
        // The empty-name check comes before the folder is made, so SP_TDC must not exist.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "SP_TDC").exists());
    }
}
