/*
 * Checks Globals without Android. A setting set must survive a map write frame turned into a read
 * reply, and a CSV save and load, and the 16-bit helpers must put the low byte first. Edit fills a
 * set with edge values, and AssertSame compares every field except the two dmy bytes.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

public class GlobalsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void AssertSame(SettingData a, SettingData b) {
        assertTrue(Arrays.deepEquals(a.IgnAngl, b.IgnAngl));
        assertArrayEquals(new int[] { a.IGcoilOnTime, a.PickupBase, a.RevLimit, a.StrokeValue },
                new int[] { b.IGcoilOnTime, b.PickupBase, b.RevLimit, b.StrokeValue });
        assertArrayEquals(a.RpmRange, b.RpmRange);
        assertArrayEquals(a.LoadFactor, b.LoadFactor);
        assertArrayEquals(a.FileName, b.FileName);
        assertArrayEquals(a.Date, b.Date);
        assertArrayEquals(a.Time, b.Time);
    }

    static void Edit(SettingData d) {
        d.IgnAngl[19][11] = 500;
        d.IgnAngl[3][0] = 0;
        // 65000 is past 32767, so it only survives if the frame read masks it as unsigned.
        d.IGcoilOnTime = 65000;
        d.PickupBase = 350;
        d.RevLimit = 12500;
        // StrokeValue and LoadFactor get negative and extreme signed values, which must come back
        // unmasked.
        d.StrokeValue = -2;
        d.RpmRange[0] = 800;
        d.LoadFactor[0] = -32768;
        d.LoadFactor[11] = 32767;
        // The name gets 31 bytes, while Date and Time are filled with exactly 10 and 5.
        System.arraycopy("a name longer than twenty bytes".getBytes(), 0, d.FileName, 0, 31);
        System.arraycopy("2026/12/18".getBytes(), 0, d.Date, 0, 10);
        System.arraycopy("09:30".getBytes(), 0, d.Time, 0, 5);
    }

    @Test
    public void aMapWriteFrameReadsBackEqualIntoThatMapAndTheSelectedOneIntoTheWorkingSettings() {
        Globals ecu = new Globals();
        Edit(ecu.getSettingData());
        byte[] frame = new byte[1280];
        int len = ecu.SetSettingData(2, frame);

        assertEquals(len, ecu.BufToShort(frame, 0));
        assertEquals('2', frame[2]);
        assertEquals(2, frame[3]);
        // The name is 32 characters: the 31 written bytes and a trailing blank.
        assertEquals("a name longer than twenty bytes ", ecu.MapName[2]);
        AssertSame(ecu.getSettingData(), ecu.getMapData()[2]);

        Globals app = new Globals();
        app.SelectMap = 2;
        // Changing byte 2 to '1' turns the write frame into a read reply with the same body.
        frame[2] = '1';
        app.GetSettingData(frame);
        AssertSame(ecu.getSettingData(), app.getMapData()[2]);
        AssertSame(ecu.getSettingData(), app.getSettingData());
        assertEquals(ecu.MapName[2], app.MapName[2]);

        app.SelectMap = 0;
        // With SelectMap at 0, a reply for map 1 fills only that map and leaves the working
        // RevLimit at 9000.
        frame[3] = 1;
        app.getSettingData().RevLimit = 9000;
        app.GetSettingData(frame);
        assertEquals(9000, app.getSettingData().RevLimit);
        assertEquals(12500, app.getMapData()[1].RevLimit);
    }

    @Test
    public void aSavedFileLoadsBackEqual() throws Exception {
        Globals app = new Globals();
        Edit(app.getSettingData());
        File file = new File(folder.getRoot(), "street.csv");
        assertTrue(app.SettingFileSave(file.getPath()));

        Globals other = new Globals();
        // The CSV holds no FileName, Date or Time, so these are copied over by hand for AssertSame
        // to pass.
        System.arraycopy(app.getSettingData().FileName, 0, other.getSettingData().FileName, 0, 32);
        System.arraycopy(app.getSettingData().Date, 0, other.getSettingData().Date, 0, 10);
        System.arraycopy(app.getSettingData().Time, 0, other.getSettingData().Time, 0, 5);
        other.SettingFileLoad(file.getPath());
        AssertSame(app.getSettingData(), other.getSettingData());
    }

    @Test
    public void sixteenBitFieldsAreLowByteFirstSignedOrNot() {
        Globals g = new Globals();
        byte[] buf = new byte[4];
        g.SignedShortToBuf(buf, 1, -2);
        // Offset 1 gets FE, then FF; bytes 0 and 3 stay zero.
        assertArrayEquals(new byte[] { 0, (byte) 0xFE, (byte) 0xFF, 0 }, buf);
        assertEquals(-2, g.BufToSignedShort(buf, 1));
        assertEquals(65534, g.BufToShort(buf, 1));
    }
}
