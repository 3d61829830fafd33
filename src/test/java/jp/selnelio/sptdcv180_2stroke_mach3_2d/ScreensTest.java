package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import static jp.selnelio.sptdcv180_2stroke_mach3_2d.MainActivityTest.Sent;
import static jp.selnelio.sptdcv180_2stroke_mach3_2d.MonitorActivityTest.Field;
import static jp.selnelio.sptdcv180_2stroke_mach3_2d.MonitorActivityTest.MonitorFrames;
import static jp.selnelio.sptdcv180_2stroke_mach3_2d.Start.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The operation test, initial settings and ignition map screens, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuStandIn.Device.class)
public class ScreensTest {

    /**
     * A down and an up at the same point in view pixels make a tap, not a drag. Zero times are
     * fine because only the position is used.
     */
    static void Tap(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void Keys(Activity a, int... keys) {
        for (int key : keys) a.findViewById(key).performClick();
    }

    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable; a non-null one is taken as the
     * button's mark.
     */
    static boolean Marked(MainActivity main, int button) {
        return ((Button) main.findViewById(button)).getCompoundDrawables()[2] != null;
    }

    @Test
    public void operationTestsRunUntilTheEcuEndsThemAndThePickupTestShowsItsRpm() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        Connect(main);
        main.findViewById(R.id.button02).performClick();
        Activity test = Next(main, OperationTestActivity.class).get();
        ToggleButton test1 = test.findViewById(R.id.button00);
        ToggleButton pickup = test.findViewById(R.id.button05);

        test1.performClick();
        assertEquals(View.VISIBLE, test.findViewById(R.id.progress00).getVisibility());
        WaitFor(() -> !test1.isChecked());
        assertTrue(Sent(ecu, 4, 0, 0x35, 1));
        assertEquals(View.INVISIBLE, test.findViewById(R.id.progress00).getVisibility());

        pickup.performClick();
        WaitFor(() -> test.findViewById(R.id.image_ok).getVisibility() == View.VISIBLE);
        assertTrue(Sent(ecu, 4, 0, 0x36, 1));
        byte[] reply = ecu.sent.stream().filter(f -> f[2] == 0x36).findFirst().get();
        assertEquals(Field(reply, 3, false) + " RPM", ((TextView) test.findViewById(R.id.text_rpm)).getText());
        assertFalse(pickup.isChecked());
    }

    @Test
    public void initialSettingsFromTheKeypadReachTheWorkingSettingsOnPause() {
        Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        SettingData working = ((Globals) main.getApplication()).getSettingData();
        main.findViewById(R.id.button04).performClick();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // so nothing has focus at first
        ActivityController<InitActivity> controller = Next(main, InitActivity.class);
        InitActivity init = controller.get();
        SpreadSheet sheet = init.findViewById(R.id.spread_rpm);
        assertEquals(String.valueOf(working.RpmRange[19]), sheet.GetData(19, 0));
        // Nothing has focus yet, so these keys change nothing, as the later checks of RevLimit and
        // IGcoilOnTime show.
        Keys(init, R.id.key7, R.id.key_enter, R.id.key_bs);

        // x = 40 + 54 * 2 + 10 = 158 skips the 40 px header and two 54 px columns, landing 10 px
        // into column index 2.
        Tap(sheet, 40 + 54 * 2 + 10, 30); // RPM cell 3
        Keys(init, R.id.key4, R.id.key5, R.id.key0, R.id.key0, R.id.key_enter);
        init.findViewById(R.id.edit02).requestFocus();
        // This types 12009, the backspace removes the 9, and a 0 gives 12000.
        Keys(init, R.id.key1, R.id.key2, R.id.key0, R.id.key0, R.id.key9, R.id.key_bs, R.id.key0, R.id.key_enter);
        Keys(init, R.id.key_enter);
        assertEquals("4500", sheet.GetData(2, 0));
        assertEquals("12000", ((TextView) init.findViewById(R.id.edit02)).getText().toString());
        assertEquals(String.valueOf(working.IGcoilOnTime), ((TextView) init.findViewById(R.id.edit00)).getText().toString());
        // The working RevLimit is still 10000: keypad edits stay on screen until pause.
        assertEquals(10000, working.RevLimit);

        // Pausing writes the edits into the working settings, so only the initial settings button
        // becomes marked.
        controller.pause();
        Back(init, main);
        assertEquals(4500, working.RpmRange[2]);
        assertEquals(12000, working.RevLimit);
        assertTrue(Marked(main, R.id.button04));
        assertFalse(Marked(main, R.id.button05));
    }

    @Test
    public void ignitionMapKeypadSetsTheColumnSendsItLiveAndMonitorFramesMoveTheMarkers() {
        EcuStandIn ecu = Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        Connect(main);
        SettingData working = ((Globals) main.getApplication()).getSettingData();
        main.findViewById(R.id.button05).performClick();
        ActivityController<IgMapActivity> controller = Next(main, IgMapActivity.class).windowFocusChanged(true);
        IgMapActivity map = controller.get();
        SpreadSheet sheet = map.findViewById(R.id.spread_map);
        MapGraph graph = map.findViewById(R.id.igmap_graph);
        assertEquals("8.0", sheet.GetData(3, 0));

        // x = 40 + 45 * 3 + 10 = 185 lands 10 px into column index 3 of the 45 px map columns.
        Tap(sheet, 40 + 45 * 3 + 10, 30); // column 4
        Keys(map, R.id.key1, R.id.key2, R.id.key_dot, R.id.key5, R.id.key_enter);
        assertEquals("12.5", sheet.GetData(3, 0));
        // The entry fills all 12 rows of column 3 with 125 tenths, while column 4 keeps 80.
        for (int y = 0; y < 12; y++) assertEquals(125, working.IgnAngl[3][y]);
        assertEquals(80, working.IgnAngl[4][1]);
        // The live frame has length 9 and command 0x38, with column 3, then 0, 0xFF, 0xFF and a
        // little-endian 500 - 125 = 375.
        WaitFor(() -> Sent(ecu, 9, 0, 0x38, 3, 0, 0xFF, 0xFF, 375 & 0xFF, 375 >> 8));

        Keys(map, R.id.key6, R.id.key0, R.id.key_enter, R.id.key_enter, R.id.key_dot, R.id.key_enter);
        // This key sequence leaves 500, so the next frame carries 500 - 500 = 0.
        assertEquals(500, working.IgnAngl[3][0]);
        WaitFor(() -> Sent(ecu, 9, 0, 0x38, 3, 0, 0xFF, 0xFF, 0, 0));

        // Monitor frames during editing set the markers on the graph and the sheet; a value of 0
        // or more means a marker is placed.
        WaitFor(() -> MonitorFrames(ecu).size() >= 10 && (int) ReflectionHelpers.getField(graph, "MarkerX2") >= 0);
        assertTrue((int) ReflectionHelpers.getField(sheet, "MarkerX2") >= 0);
        controller.pause();
        WaitFor(() -> Sent(ecu, 3, 0, 0x34));
        Back(map, main);
        assertTrue(Marked(main, R.id.button05));
    }
}
