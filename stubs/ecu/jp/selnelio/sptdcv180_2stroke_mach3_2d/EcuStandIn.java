/*
 * Stand-in for the ECU, the engine's ignition controller: a device, not rebuilt here. Under
 * Robolectric it sits behind the Bluetooth socket that BluetoothService opens (Device, a shadow of
 * BluetoothDevice, hands it the pipes of each new socket) and answers the app's frames from what it
 * was sent: it keeps three maps as the bytes last written to each (seeded by whoever starts it),
 * acks map select and map writes, streams monitor frames, ends operation and pickup tests. It serves
 * the start and the tests; it is not part of the app.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class EcuStandIn {

    /** The device behind the next socket; Pair() replaces it, and the one replaced hangs up. */
    private static volatile EcuStandIn current;

    /** Setting data of maps 1-3, as a '1' reply carries it after the map number. */
    public final byte[][] maps = new byte[3][];
    /** Frames received from the app, and frames sent to it, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public final List<byte[]> sent = new CopyOnWriteArrayList<>();
    /** When set, the next connection is refused. */
    public volatile boolean refuse;

    private boolean monitor;
    private long nextMonitor;
    private int tick;
    private long testEnd;
    private long pickupAt;

    /** A new stand-in, bonded to the default adapter as address and name. */
    public static EcuStandIn Pair(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        current = new EcuStandIn();
        return current;
    }

    /** Each RFCOMM socket of a paired device leads to the current stand-in. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            current.Plug(socket);
            return socket;
        }
    }

    private void Plug(final BluetoothSocket socket) throws IOException {
        ShadowBluetoothSocket s = Shadow.extract(socket);
        if (refuse) {
            s.setConnectException(new IOException("connection refused"));
            socket.close();
            return;
        }
        Thread t = new Thread(() -> Serve(socket, s.getOutputStreamSink(), s.getInputStreamFeeder()));
        t.setDaemon(true);
        t.start();
    }

    // Runs until the app closes the socket (or another stand-in is paired), then hangs up.
    private void Serve(BluetoothSocket socket, InputStream in, OutputStream out) {
        byte[] frame = new byte[2048];
        int n = 0;
        boolean connected = false;
        try {
            while (current == this) {
                if (socket.isConnected()) {
                    connected = true;
                } else if (connected) {
                    break;
                }
                while (in.available() > 0) {
                    frame[n++] = (byte) in.read();
                    if (n >= 2 && n == ((frame[0] & 0xFF) | (frame[1] & 0xFF) << 8)) {
                        Answer(Arrays.copyOf(frame, n), out);
                        n = 0;
                    }
                }
                Tick(out);
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
        try {
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void Answer(byte[] f, OutputStream out) throws IOException {
        received.add(f);
        int map = f.length > 3 ? f[3] : 0;
        long now = System.currentTimeMillis();
        switch (f[2]) {
            case '1': // read a map
                byte[] reply = new byte[1 + maps[map].length];
                reply[0] = (byte) map;
                System.arraycopy(maps[map], 0, reply, 1, maps[map].length);
                Send(out, '1', reply);
                break;
            case '2': // clear a map ('D') or store one
                if (f.length == 5 && f[4] == 'D') {
                    Arrays.fill(maps[map], (byte) ' ');
                } else {
                    maps[map] = Arrays.copyOfRange(f, 4, f.length);
                    Send(out, '9', (byte) map);
                }
                break;
            case '9': // select a map
                Send(out, '9', (byte) map);
                break;
            case 0x33:
                monitor = true;
                break;
            case 0x34:
                monitor = false;
                break;
            case 0x35: // operation test 1-4, 0 ends the running one
                if (f[3] != 0) {
                    testEnd = now + 300;
                } else if (testEnd != 0) {
                    testEnd = now;
                }
                break;
            case 0x36: // pickup test start (1) or cancel (0)
                pickupAt = f[3] == 1 ? now + 300 : 0;
                break;
            case 'Z':
                monitor = false;
                testEnd = 0;
                pickupAt = 0;
                break;
        }
    }

    private void Tick(OutputStream out) throws IOException {
        long now = System.currentTimeMillis();
        if (monitor && now >= nextMonitor) {
            // A sweep: rpm, 500 - ignition in tenths, load factor, volts x 61, load.
            nextMonitor = now + 50;
            tick++;
            int ignition = 100 + (tick * 7) % 300;
            Send(out, 0x33, Shorts(1000 + (tick * 130) % 12000, 500 - ignition, (tick * 3) % 130 - 30,
                    61 * 12 + (tick * 5) % 122, (tick * 11) % 200 - 100));
        }
        if (testEnd != 0 && now >= testEnd) {
            testEnd = 0;
            Send(out, 0x39);
        }
        if (pickupAt != 0 && now >= pickupAt) {
            pickupAt = 0;
            Send(out, 0x36, Shorts(600 + (int) (now % 600)));
        }
    }

    private void Send(OutputStream out, int command, byte... args) throws IOException {
        byte[] f = new byte[3 + args.length];
        f[0] = (byte) f.length;
        f[1] = (byte) (f.length >> 8);
        f[2] = (byte) command;
        System.arraycopy(args, 0, f, 3, args.length);
        out.write(f);
        out.flush();
        sent.add(f);
    }

    private static byte[] Shorts(int... v) {
        byte[] b = new byte[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            b[i * 2] = (byte) v[i];
            b[i * 2 + 1] = (byte) (v[i] >> 8);
        }
        return b;
    }
}
