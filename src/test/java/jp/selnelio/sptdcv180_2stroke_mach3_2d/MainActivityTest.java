package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import static jp.selnelio.sptdcv180_2stroke_mach3_2d.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuStandIn.Device.class)
public class MainActivityTest {

    /**
     * The narrowing cast lets callers write each byte as an int up to 255. For example, Sent(ecu,
     * 4, 0, '1', 2) matches the frame {4, 0, 0x31, 2}: a little-endian length of 4, the command
     * '1' and map 2. Arrays.equals needs an exact match, so a longer frame with the same start
     * does not count. received is a CopyOnWriteArrayList, so it can be streamed while the serving
     * thread appends to it.
     */
    static boolean Sent(EcuStandIn ecu, int... frame) {
        byte[] f = new byte[frame.length];
        for (int i = 0; i < f.length; i++) f[i] = (byte) frame[i];
        return ecu.received.stream().anyMatch(r -> Arrays.equals(r, f));
    }

    /**
     * Searches the view tree depth first for any ProgressBar that isShown, which also requires
     * every ancestor to be visible. A leaf that is neither a ProgressBar nor a ViewGroup gives
     * false.
     */
    static boolean Progress(View v) {
        if (v instanceof ProgressBar) return v.isShown();
        if (!(v instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            if (Progress(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * findViewById is generic, so the declared return type chooses the cast. A view of another
     * type under that id throws ClassCastException here.
     */
    static ToggleButton Toggle(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Presses a button of the confirmation shown last and gives its message. */
    static CharSequence Answer(int button) {
        // Requiring isShowing, not just a non-null latest dialog, keeps an older dismissed dialog
        // from being answered.
        WaitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message is read before the click, because clicking a button dismisses the dialog.
        CharSequence message = shadowOf(dialog).getMessage();
        dialog.getButton(button).performClick();
        // Runs the work the click posted to the main looper, so the caller's assertions see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void startShowsBlankMapsDisabledAndAsksForBluetooth() {
        // With the adapter disabled, launching has to ask for Bluetooth to be turned on, which is
        // checked below through the next started activity's action.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Launch();

        assertTrue(main.getApplication() instanceof Globals);
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals("マップ１", Toggle(main, R.id.button10).getText().toString());
        assertEquals("マップ３", Toggle(main, R.id.button12).getText().toString());
        // These stay disabled until a connection has read the settings. button06 is the reverse:
        // enabled now, and disabled after connecting, as the connect test shows.
        for (int id : new int[] { R.id.button01, R.id.button02, R.id.button03, R.id.button10, R.id.button99 }) {
            assertFalse(main.findViewById(id).isEnabled());
        }
        assertTrue(main.findViewById(R.id.button06).isEnabled());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        // onKeyDown returning true means the back key was consumed, and the final isFinishing
        // check shows it did not close the screen.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Android answers a request that it cancels with empty arrays
        main.onRequestPermissionsResult(103, new String[0], new int[0]);
        // Like request 103, an empty answer to request 104 must not finish the activity.
        main.onRequestPermissionsResult(104, new String[0], new int[0]);
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutBluetoothTheStartSaysSoAndCloses() {
        // With Bluetooth unsupported, create() alone is enough: the activity toasts and finishes
        // during onCreate.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.bluetooth_is_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectReadsTheThreeMapsWithProgress() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        // Clicking the connect toggle shows a progress bar and opens the device list.
        main.findViewById(R.id.button00).performClick();
        WaitFor(() -> Progress(main.getWindow().getDecorView()));
        Activity list = Next(main, BluetoothListActivity.class).get();
        ListView devices = list.findViewById(R.id.list_file);
        // Robolectric creates no list rows until populateItems, so getChildAt(0) would be null
        // without it.
        shadowOf(devices).populateItems();
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        assertEquals(ADDRESS, shadowOf(list).getResultIntent().getStringExtra("DEVICE_ADDRESS"));
        Back(list, main);
        // SettingDataReceive is set only after all three map replies have been handled.
        WaitFor(() -> ((Globals) main.getApplication()).SettingDataReceive);

        // Each map read is a 4-byte frame: length 4, 0, '1', then map number 0, 1 or 2.
        assertTrue(Sent(ecu, 4, 0, '1', 0) && Sent(ecu, 4, 0, '1', 1) && Sent(ecu, 4, 0, '1', 2));
        assertFalse(Progress(main.getWindow().getDecorView()));
        assertEquals("RACE", Toggle(main, R.id.button11).getText().toString());
        assertTrue(Toggle(main, R.id.button00).isChecked());
        assertTrue(main.findViewById(R.id.button12).isEnabled() && main.findViewById(R.id.button01).isEnabled());
        assertFalse(main.findViewById(R.id.button06).isEnabled());
    }

    @Test
    public void mapSelectSendsNineAndTheAckMakesItTheWorkingSettings() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        Connect(main);
        Globals global = (Globals) main.getApplication();

        // While EditMap is set, choosing another map asks first. Answering negative keeps map 1
        // selected, leaves map 3 unchecked and keeps EditMap.
        global.EditMap = true;
        main.findViewById(R.id.button12).performClick();
        Answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Toggle(main, R.id.button10).isChecked() && main.findViewById(R.id.button12).isEnabled());
        assertFalse(Toggle(main, R.id.button12).isChecked());
        assertTrue(global.EditMap);

        global.EditMap = false;
        main.findViewById(R.id.button11).performClick();
        WaitFor(() -> Toggle(main, R.id.button11).isChecked());
        assertTrue(Sent(ecu, 4, 0, '9', 1));
        assertFalse(Toggle(main, R.id.button10).isChecked());
        // After the ack, the working settings equal map 2's data field by field. IgnAngl[0][0] is
        // 101 here but 102 in map 3 (see the last test), so copying the wrong map would fail.
        GlobalsTest.AssertSame(global.getMapData()[1], global.getSettingData());
        assertEquals(101, global.getSettingData().IgnAngl[0][0]);
    }

    @Test
    public void stopSendsZ() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        Connect(main);
        main.findViewById(R.id.button99).performClick();
        WaitFor(() -> Sent(ecu, 3, 0, 'Z'));
    }

    @Test
    public void toggleOffDisconnectsAndDisablesTheButtons() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        Connect(main);
        Globals global = (Globals) main.getApplication();

        // Clicking the toggle while connected disconnects: the service is dropped and both Globals
        // flags are cleared.
        main.findViewById(R.id.button00).performClick();
        WaitFor(() -> global.BluetoothService == null);
        assertEquals("切断されました", ShadowToast.getTextOfLatestToast());
        assertFalse(Toggle(main, R.id.button00).isChecked());
        assertTrue(main.findViewById(R.id.button00).isEnabled());
        assertFalse(main.findViewById(R.id.button01).isEnabled() || main.findViewById(R.id.button10).isEnabled());
        assertFalse(global.BluetoothConnect || global.SettingDataReceive);

        // Clearing received proves that the three reads checked below come from the reconnect.
        ecu.received.clear();
        main.findViewById(R.id.button00).performClick();
        WaitFor(() -> global.SettingDataReceive);
        assertTrue(Sent(ecu, 4, 0, '1', 0) && Sent(ecu, 4, 0, '1', 1) && Sent(ecu, 4, 0, '1', 2));
    }

    @Test
    public void aConfirmationShownAcrossARotationStillAsksAndAnswers() {
        Ready("STREET", "RACE", "RAIN");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Globals global = (Globals) controller.get().getApplication();
        // EditInit makes button06 ask before loading settings. The dialog is opened on the first
        // instance and then the activity is recreated.
        global.EditInit = true;
        controller.get().findViewById(R.id.button06).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Globals is the Application, so it and EditInit outlive the recreate. The rebuilt
        // activity must show the question again, and its positive button must clear EditInit and
        // start FileLoadActivity.
        MainActivity main = controller.recreate().get();

        assertEquals("編集中のデータがあります.設定データ読込みしますか？",
                Answer(DialogInterface.BUTTON_POSITIVE));
        assertFalse(global.EditInit);
        assertEquals(FileLoadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingTheDeviceListLeavesTheToggleOff() {
        Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        main.findViewById(R.id.button00).performClick();
        Activity list = Next(main, BluetoothListActivity.class).get();
        // Backing out of the list returns RESULT_CANCELED, so no connection is tried: no service
        // is created and the toggle stays off but enabled.
        list.onBackPressed();
        Back(list, main);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertFalse(Toggle(main, R.id.button00).isChecked());
        assertTrue(main.findViewById(R.id.button00).isEnabled());
        assertNull(((Globals) main.getApplication()).BluetoothService);
    }

    @Test
    public void aRefusedConnectionSaysSoAndConnectWorksAgain() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        // With refuse set, Plug gives the socket a connect exception and closes it, so the
        // connection attempt fails.
        ecu.refuse = true;
        MainActivity main = Launch();
        Globals global = (Globals) main.getApplication();
        Pick(main);
        // Both conditions are awaited, because the failure path drops the service and re-enables
        // the toggle.
        WaitFor(() -> global.BluetoothService == null && main.findViewById(R.id.button00).isEnabled());
        assertEquals("接続できませんでした.", ShadowToast.getTextOfLatestToast());
        assertFalse(Toggle(main, R.id.button00).isChecked());

        // Clearing refuse lets the next click connect and read all three maps.
        ecu.refuse = false;
        main.findViewById(R.id.button00).performClick();
        WaitFor(() -> global.SettingDataReceive);
        assertEquals("RAIN", Toggle(main, R.id.button12).getText().toString());
    }

    @Test
    public void mapsSplitAcrossChunksAndSharingOneAreAllRead() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        Handler handler = ReflectionHelpers.getField(main, "mHandler");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int map = 0; map < 3; map++) {
            int len = 4 + ecu.maps[map].length;
            stream.write(new byte[] { (byte) len, (byte) (len >> 8), '1', (byte) map }, 0, 4);
            stream.write(ecu.maps[map], 0, ecu.maps[map].length);
        }
        byte[] all = stream.toByteArray();
        // 300-byte chunks: a frame spans three, and the chunk at 600 holds the end of one frame and the start of the next
        for (int i = 0; i < all.length; i += 300) {
            byte[] chunk = Arrays.copyOfRange(all, i, Math.min(all.length, i + 300));
            // Each chunk is posted as a separate message, so the receiver has to join a frame
            // across messages and split one message into frames.
            handler.obtainMessage(2, chunk.length, -1, chunk).sendToTarget();
        }
        WaitFor(() -> ((Globals) main.getApplication()).SettingDataReceive);

        assertEquals("STREET", Toggle(main, R.id.button10).getText().toString());
        assertEquals("RAIN", Toggle(main, R.id.button12).getText().toString());
        // Map 3's data comes from the last frame, which the chunking splits across messages.
        assertEquals(102, ((Globals) main.getApplication()).getMapData()[2].IgnAngl[0][0]);
    }
}
