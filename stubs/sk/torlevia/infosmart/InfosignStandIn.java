/*
 * Stand-in for the "infosign" LED sign, a device that can't be had here (it is not rebuilt).
 * Through Robolectric's Bluetooth shadows it turns the default adapter on and pairs a device named
 * "infosign". On the socket that DisplayConnection opens to it, it plays the sign: it reads each
 * frame as MainActivity.updateScreen writes it (0xAA, type, request id, length, two button bytes,
 * then width, height and the display bytes when the length says so, 0x7E, 0x00), keeps the last
 * one for a caller to read, and answers it with the ack frame AA AC <request id> 7F.
 */
package sk.torlevia.infosmart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.Collections;

public class InfosignStandIn implements Runnable {
    private byte[] lastFrame = null;

    /** Pairs the sign and starts answering on the socket that the app opens to it. */
    public static InfosignStandIn pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("infosign");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        InfosignStandIn sign = new InfosignStandIn();
        Thread thread = new Thread(sign, "infosign");
        thread.setDaemon(true);
        thread.start();
        return sign;
    }

    /** The last whole frame read, from 0xAA to its 0x00, or null before the first. */
    public synchronized byte[] lastFrame() {
        return lastFrame;
    }

    @Override
    public void run() {
        while (true) {
            BluetoothSocket socket = DisplayConnection.getDefaultConnection().bSocket;
            try {
                if (socket == null || !socket.isConnected()) {
                    Thread.sleep(10);
                    continue;
                }
                ShadowBluetoothSocket link = shadowOf(socket);
                byte[] frame = readFrame(link.getOutputStreamSink());
                if (frame == null) continue;
                synchronized (this) {
                    lastFrame = frame;
                }
                forgetReader(socket.getInputStream());
                link.getInputStreamFeeder().write(new byte[]{(byte) 0xaa, (byte) 0xac, frame[2], 0x7f});
                link.getInputStreamFeeder().flush();
            } catch (IOException e) {
                // The app's thread that last used the link has ended; wait for its next one.
            } catch (InterruptedException | ReflectiveOperationException e) {
                return;
            }
        }
    }

    /**
     * Java's pipes refuse writes once the thread that last read them has ended, and the app reads
     * on a new thread after each resume.
     */
    private static void forgetReader(InputStream appSide) throws ReflectiveOperationException {
        Field reader = PipedInputStream.class.getDeclaredField("readSide");
        reader.setAccessible(true);
        reader.set(appSide, null);
    }

    /** Reads one frame; null when it does not end in 0x7E 0x00. */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int ch;
        do {
            ch = in.read();
            if (ch < 0) throw new IOException("link closed");
        } while (ch != 0xaa);
        frame.write(ch);
        for (int i = 0; i < 3; i++) frame.write(in.read());
        int length = frame.toByteArray()[3] & 0xff;
        for (int i = 0; i < length + 2; i++) frame.write(in.read());
        byte[] bytes = frame.toByteArray();
        return (bytes[bytes.length - 2] == 0x7e && bytes[bytes.length - 1] == 0) ? bytes : null;
    }
}
