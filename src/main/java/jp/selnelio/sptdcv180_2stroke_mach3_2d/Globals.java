/*
 * Holds the app-wide state that every screen reads and writes: the Bluetooth objects, the connect
 * and edit flags, the monitor values, one working setting set, and three map sets with their
 * names. GetSettingData parses a map read reply into its map slot and, for the selected map, into
 * the working set. SetSettingData packs the working set into a map write frame and records it as
 * that map. The CSV methods exchange the working set with a file, and the Buf helpers handle
 * 16-bit values low byte first.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Application class shared by every screen: the Bluetooth connection, the edit flags, the working
 * setting data and the three maps read from the ECU, with the frame and file forms of a setting set.
 */
public class Globals extends Application {

    public BluetoothAdapter BluetoothAdapter;
    public BluetoothService BluetoothService;
    public String DeviceAddress = "";

    //編集中フラグ
    public boolean EditInit;
    public boolean EditIntakeMap;
    public boolean EditMap;

    public boolean BluetoothConnect;
    public boolean SettingDataReceive;
    public int SelectMap = 0;
    /**
     * Each name starts as 32 blanks, the width of FileName, so a trimmed name looks the same
     * before and after a read.
     */
    public String[] MapName = { Blank(), Blank(), Blank() };

    //モニター値
    public int RPM;
    public int IgnitionAngle;
    public int LoadFactorValue;
    public int VoltageValue;
    public int LoadValue;

    /**
     * Bytes of one setting set in a frame: the fields of SettingData in declaration order, 16-bit
     * values low byte first, byte fields as bytes.
     */
    private static final int SETTINGDATASIZE = 20 * 12 * 2 + 4 * 2 + 1 + 20 * 2 + 12 * 2 + 32 + 10 + 5 + 1;

    private final SettingData mSettingData = new SettingData();
    private final SettingData[] mMapData = { new SettingData(), new SettingData(), new SettingData() };

    private static String Blank() {
        char[] c = new char[32];
        Arrays.fill(c, ' ');
        return new String(c);
    }

    //作業中の設定データ
    public SettingData getSettingData() {
        return mSettingData;
    }

    //ECUから読込んだマップ1～3
    public SettingData[] getMapData() {
        return mMapData;
    }

    //----------------------------------------
    // 設定データ応答の解析 [長さ(2), '1', マップ番号, 設定データ]
    //----------------------------------------
    public void GetSettingData(byte[] buf) {
        // The map byte indexes the three-slot array, so it must be 0 to 2.
        int map = buf[3];
        SettingData d = mMapData[map];
        // The wrap puts the position at 4 with a limit of 605, so buf must hold at least 605
        // bytes. Each relative get below must follow the frame's field order exactly.
        ByteBuffer b = ByteBuffer.wrap(buf, 4, SETTINGDATASIZE).order(ByteOrder.LITTLE_ENDIAN);

        for (int[] row : d.IgnAngl) {
            // Masking keeps these values unsigned: the bytes E8 FD read as 65000, not -536.
            for (int x = 0; x < row.length; x++) row[x] = b.getShort() & 0xFFFF;
        }
        d.IGcoilOnTime = b.getShort() & 0xFFFF;
        d.PickupBase = b.getShort() & 0xFFFF;
        d.RevLimit = b.getShort() & 0xFFFF;
        // StrokeValue and LoadFactor stay signed, so FE FF reads as -2.
        d.StrokeValue = b.getShort();
        d.dmy01 = b.get();
        for (int x = 0; x < d.RpmRange.length; x++) d.RpmRange[x] = b.getShort() & 0xFFFF;
        for (int x = 0; x < d.LoadFactor.length; x++) d.LoadFactor[x] = b.getShort();
        // Each get fills its whole array: 32, 10 and 5 bytes.
        b.get(d.FileName).get(d.Date).get(d.Time);
        d.dmy99 = b.get();

        // The name is the 32 FileName bytes decoded with the platform charset, trailing blanks
        // included.
        MapName[map] = new String(d.FileName);
        // The selected map is also the working set, as after a map change.
        if (map == SelectMap) {
            mSettingData.Copy(d);
        }
    }

    //----------------------------------------
    // 作業中の設定データをマップ書込み電文にする [長さ(2), '2', マップ番号, 設定データ]
    //----------------------------------------
    public int SetSettingData(int map, byte[] buf) {
        SettingData d = mSettingData;
        // 4 header bytes plus the 601 setting bytes give 605.
        int len = 4 + SETTINGDATASIZE;
        ByteBuffer b = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.LITTLE_ENDIAN);

        // The length field counts the whole frame, its own two bytes included.
        b.putShort((short) len).put((byte) '2').put((byte) map);
        for (int[] row : d.IgnAngl) {
            // The short cast keeps the low 16 bits, so 65000 goes out as E8 FD and reads back as
            // 65000 through the mask in GetSettingData.
            for (int v : row) b.putShort((short) v);
        }
        b.putShort((short) d.IGcoilOnTime).putShort((short) d.PickupBase).putShort((short) d.RevLimit);
        b.putShort(d.StrokeValue).put(d.dmy01);
        for (int v : d.RpmRange) b.putShort((short) v);
        for (int v : d.LoadFactor) b.putShort((short) v);
        b.put(d.FileName).put(d.Date).put(d.Time).put(d.dmy99);

        //インデックス付きでコピー
        mMapData[map].Copy(d);
        // The map's slot and name hold the sent set at once, without waiting for a read reply.
        MapName[map] = new String(d.FileName);
        // Bytes 4 up to len are the bare setting set, which is what a map reply carries after its
        // header.
        return len;
    }

    //----------------------------------------
    // 設定ファイル(CSV)読込み: 1行に項目名と値
    //----------------------------------------
    public void SettingFileLoad(String path) {
        SettingData d = mSettingData;
        // IgnAngl lines fill rows in file order, with the first going into row 0.
        int row = 0;

        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Unknown names match no case and are skipped. Fields with no line keep their
                // values, as do FileName, Date and Time, which the file never holds.
                String[] v = line.split(",");
                switch (v[0]) {
                    case "IGcoilOnTime": d.IGcoilOnTime = Integer.parseInt(v[1]); break;
                    case "PickupBase":   d.PickupBase = Integer.parseInt(v[1]); break;
                    case "RevLimit":     d.RevLimit = Integer.parseInt(v[1]); break;
                    case "StrokeValue":  d.StrokeValue = Short.parseShort(v[1]); break;
                    case "RpmRange":     ParseRow(v, d.RpmRange); break;
                    case "LoadFactor":   ParseRow(v, d.LoadFactor); break;
                    // 回転数ごとに1行
                    case "IgnAngl":      ParseRow(v, d.IgnAngl[row++]); break;
                }
            }
        } catch (IOException e) {
            // Only IOException is caught, a missing file included; any fields read before it keep
            // their new values.
            e.printStackTrace();
        }
    }

    private static void ParseRow(String[] v, int[] to) {
        // v[0] is the name, so value i sits at v[i + 1].
        for (int i = 0; i < to.length; i++) to[i] = Integer.parseInt(v[i + 1]);
    }

    //----------------------------------------
    // 設定ファイル(CSV)保存: SettingFileLoadが読む形
    //----------------------------------------
    public boolean SettingFileSave(String path) {
        SettingData d = mSettingData;

        try (BufferedWriter w = new BufferedWriter(new FileWriter(path))) {
            w.write("IGcoilOnTime," + d.IGcoilOnTime + "\nPickupBase," + d.PickupBase
                    + "\nRevLimit," + d.RevLimit + "\nStrokeValue," + d.StrokeValue + "\n");
            w.write(Row("RpmRange", d.RpmRange));
            w.write(Row("LoadFactor", d.LoadFactor));
            for (int[] row : d.IgnAngl) w.write(Row("IgnAngl", row));
            // The try-with-resources close runs after this return value is taken; if closing
            // throws, the catch returns false instead.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String Row(String name, int[] v) {
        StringBuilder s = new StringBuilder(name);
        for (int x : v) s.append(',').append(x);
        // For example, RpmRange with 800 and 900 gives the line RpmRange,800,900.
        return s.append('\n').toString();
    }

    //----------------------------------------
    // 16bit値 (下位バイトが先)
    //----------------------------------------
    public int BufToShort(byte[] buf, int offset) {
        return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8);
    }

    public int BufToSignedShort(byte[] buf, int offset) {
        // The short cast turns 65534, read from FE FF, into -2.
        return (short) BufToShort(buf, offset);
    }

    public void ShortToBuf(byte[] buf, int offset, int value) {
        buf[offset] = (byte) value;
        // Bits above the low 16 are dropped.
        buf[offset + 1] = (byte) (value >> 8);
    }

    public void SignedShortToBuf(byte[] buf, int offset, int value) {
        // Two's complement gives the same bytes for signed values: -2 is written as FE FF.
        ShortToBuf(buf, offset, value);
    }
}
