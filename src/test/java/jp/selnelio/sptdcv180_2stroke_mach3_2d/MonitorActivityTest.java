package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import static jp.selnelio.sptdcv180_2stroke_mach3_2d.MainActivityTest.Sent;
import static jp.selnelio.sptdcv180_2stroke_mach3_2d.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuStandIn.Device.class)
public class MonitorActivityTest {

    /**
     * Joins the low byte at offset with the high byte after it. With signed set, the short cast
     * turns 0xFFE2 into -30; unsigned it stays 65506. In a monitor frame, offset 3 is rpm, 5 is
     * 500 minus ignition, 7 is the load factor, 9 is volts times 61 and 11 is the load. For
     * example, an rpm of 1130 is sent as 0x6A, 0x04.
     */
    static int Field(byte[] frame, int offset, boolean signed) {
        int v = (frame[offset] & 0xFF) | (frame[offset + 1] & 0xFF) << 8;
        return signed ? (short) v : v;
    }

    static List<byte[]> MonitorFrames(EcuStandIn ecu) {
        return ecu.sent.stream().filter(f -> f[2] == 0x33).collect(Collectors.toList());
    }

    static ActivityController<MonitorActivity> OpenMonitor(EcuStandIn ecu) {
        MainActivity main = Launch();
        Connect(main);
        main.findViewById(R.id.button01).performClick();
        ActivityController<MonitorActivity> monitor = Next(main, MonitorActivity.class);
        // Waiting for more than two frames makes sure the stream is running before callers read
        // the views.
        WaitFor(() -> MonitorFrames(ecu).size() > 2);
        return monitor;
    }

    @Test
    public void openingAnimationThenMonitorFramesMoveTheMetersUntilPaused() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        ActivityController<MonitorActivity> controller = OpenMonitor(ecu);
        Activity monitor = controller.get();
        assertEquals(1f, ((ImageView) monitor.findViewById(R.id.imageView_rpmpointer)).getAlpha(), 0);
        assertTrue(Sent(ecu, 3, 0, 0x33));

        TextView rpmText = monitor.findViewById(R.id.textView_rpm);
        WaitFor(() -> rpmText.length() > 0);
        String rpm = rpmText.getText().toString();
        // Frames keep arriving, so the test finds the frame whose rpm produced the shown text,
        // including its trailing space. The other fields are then checked against that same frame.
        byte[] frame = MonitorFrames(ecu).stream().filter(f -> rpm.equals(Field(f, 3, false) + "rpm "))
                .findFirst().get();
        assertEquals(String.format("BTDC%.1f ", (500 - Field(frame, 5, false)) / 10.0f),
                ((TextView) monitor.findViewById(R.id.textView_ignition)).getText().toString());
        assertEquals(String.format("%.1fV ", Field(frame, 9, false) / 61.0f),
                ((TextView) monitor.findViewById(R.id.textView_volts)).getText().toString());

        controller.pause();
        WaitFor(() -> Sent(ecu, 3, 0, 0x34));
    }

    @Test
    public void theLogHasItsHeaderAndOneRowAFrame() throws Exception {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        ActivityController<MonitorActivity> controller = OpenMonitor(ecu);
        controller.get().findViewById(R.id.button00).performClick();
        int from = MonitorFrames(ecu).size();
        // from is taken after logging starts, so at least four frames arrive while the log is
        // open.
        WaitFor(() -> MonitorFrames(ecu).size() > from + 3);
        controller.pause();

        File[] logs = new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("LOG\\d{12}\\.csv"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(logs[0].getPath()));
        List<String> rows = Files.readAllLines(logs[0].toPath());
        assertEquals("RPM,VC%,BTDC,VOLTS,VC", rows.get(0));
        assertTrue(rows.size() > 3);

        // Each frame is rebuilt into the row its log would hold: rpm, signed load factor, BTDC,
        // volts, signed load, with floats printed by string concatenation.
        List<String> frames = MonitorFrames(ecu).stream().map(f -> Field(f, 3, false) + "," + Field(f, 7, true) + ","
                + (500 - Field(f, 5, false)) / 10.0f + "," + Field(f, 9, false) / 61.0f + "," + Field(f, 11, true))
                .collect(Collectors.toList());
        // The log rows must be consecutive frames, starting at the frame that matches the first
        // row.
        int first = frames.indexOf(rows.get(1));
        assertEquals(frames.subList(first, first + rows.size() - 1), rows.subList(1, rows.size()));
    }

    @Test
    public void aLogThatCannotBeCreatedLeavesTheToggleOff() {
        Ready("STREET", "RACE", "RAIN");
        ActivityController<MonitorActivity> monitor = Robolectric.buildActivity(MonitorActivity.class).setup();
        ToggleButton log = monitor.get().findViewById(R.id.button00);
        File folder = new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG");
        // The folder exists after setup, as the delete succeeding shows. Without it the log cannot
        // be created, and the click leaves the toggle off.
        assertTrue(folder.delete());

        log.performClick();
        assertFalse(log.isChecked());
        assertTrue(folder.mkdir());
        // With the folder back, logging starts, and pausing closes exactly one file.
        log.performClick();
        assertTrue(log.isChecked());
        monitor.pause();
        assertEquals(1, folder.listFiles().length);
    }

    @Test
    public void logFileListShowsAMonitorLogAndReturnsItsName() {
        Ready("STREET", "RACE", "RAIN");
        ActivityController<MonitorActivity> monitor = Robolectric.buildActivity(MonitorActivity.class).setup();
        // Two clicks open a log and close it, giving one file whose name without .csv is what the
        // list should show.
        monitor.get().findViewById(R.id.button00).performClick();
        monitor.get().findViewById(R.id.button00).performClick();
        String name = new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG").list()[0].replace(".csv", "");

        Activity list = Robolectric.buildActivity(LogFileListActivity.class).setup().get();
        ListView files = list.findViewById(R.id.list_file);
        shadowOf(files).populateItems();
        assertEquals(name, ((TextView) files.getChildAt(0).findViewById(R.id.text00)).getText().toString());
        assertFalse(((TextView) files.getChildAt(0).findViewById(R.id.text01)).getText().toString().isEmpty());
        // Picking a row returns RESULT_OK, with the name in the "FileName" extra.
        files.performItemClick(files.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(name, shadowOf(list).getResultIntent().getStringExtra("FileName"));
    }
}
