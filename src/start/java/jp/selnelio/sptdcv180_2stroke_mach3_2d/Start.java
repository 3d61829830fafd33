/*
 * The start: runs the app's launcher activity under Robolectric with the ECU stand-in (stubs/ecu)
 * paired and seeded with three named maps, taps Connect, picks the device and prints what the main
 * screen then shows. Its steps are also the tests' way of driving the app as a user does.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuStandIn.Device.class)
public class Start {

    public static final String ADDRESS = "00:11:22:AA:BB:CC";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Ready("STREET", "RACE", "RAIN");
        MainActivity main = Launch();
        Connect(main);

        int[] ids = { R.id.button00, R.id.button01, R.id.button02, R.id.button03, R.id.button04, R.id.button05,
                R.id.button06, R.id.button07, R.id.button10, R.id.button11, R.id.button12, R.id.button99 };
        for (int id : ids) {
            Button b = main.findViewById(id);
            boolean on = b instanceof CompoundButton && ((CompoundButton) b).isChecked();
            System.out.printf("%-10s %-12s %-9s%s%n", main.getResources().getResourceEntryName(id), b.getText(),
                    b.isEnabled() ? "enabled" : "disabled", on ? " checked" : "");
        }
    }

    /** Bluetooth on, storage mounted, permissions granted, the stand-in paired with maps of these names. */
    public static EcuStandIn Ready(String... names) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        EcuStandIn ecu = EcuStandIn.Pair(ADDRESS, "SP-TDC");
        Globals maker = new Globals();
        byte[] buf = new byte[1280];
        for (int map = 0; map < 3; map++) {
            SettingData d = maker.getSettingData();
            Arrays.fill(d.FileName, (byte) ' ');
            byte[] name = names[map].getBytes();
            System.arraycopy(name, 0, d.FileName, 0, name.length);
            d.IgnAngl[0][0] = 100 + map;
            ecu.maps[map] = Arrays.copyOfRange(buf, 4, maker.SetSettingData(map, buf));
        }
        return ecu;
    }

    /** The activity that the manifest's launcher intent names. */
    public static MainActivity Launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (MainActivity) Robolectric.buildActivity(Open(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    private static Class<? extends Activity> Open(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps Connect, picks the stand-in in the device list and waits until the maps are read. */
    public static void Connect(MainActivity main) {
        Pick(main);
        WaitFor(() -> ((Globals) main.getApplication()).SettingDataReceive);
    }

    /** Taps Connect and picks the stand-in in the device list. */
    public static void Pick(MainActivity main) {
        main.findViewById(R.id.button00).performClick();
        Activity list = Next(main, BluetoothListActivity.class).get();
        ListView devices = list.findViewById(R.id.list_file);
        shadowOf(devices).populateItems();
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        Back(list, main);
    }

    /** The activity of class cls that parent started last, created and resumed. */
    public static <T extends Activity> ActivityController<T> Next(Activity parent, Class<T> cls) {
        Intent intent = shadowOf(parent).getNextStartedActivity();
        if (!cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Hands child's result back to parent, as Android does when child finishes. */
    public static void Back(Activity child, Activity parent) {
        ShadowActivity c = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
    }

    /** Runs the main looper until cond holds, for at most ten seconds. */
    public static void WaitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out");
    }
}
