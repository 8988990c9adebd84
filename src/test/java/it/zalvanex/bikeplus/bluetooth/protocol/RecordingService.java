/*
 * A BluetoothServiceInterface that keeps every byte array passed to sendBT and counts
 * disconnections, with every other method doing nothing and returning 0 or null. Tests read the
 * commands as strings through texts, which asserts that each one is 43 bytes long, or wait for a
 * number of them with waitFor.
 */
package it.zalvanex.bikeplus.bluetooth.protocol;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import it.zalvanex.bikeplus.bluetooth.BluetoothServiceInterface;

import static org.junit.Assert.assertEquals;

/** Records what the commander hands to the Bluetooth service. */
public class RecordingService implements BluetoothServiceInterface {
    /**
     * A copy-on-write list, because sends come from the commander's thread while the test thread
     * reads.
     */
    public final List<byte[]> sent = new CopyOnWriteArrayList<byte[]>();
    public int disconnections = 0;

    /**
     * Every send is recorded and returns a fixed 28, whatever the length of the message.
     */
    public int sendBT(byte[] message) { sent.add(message); return 28; }
    public int btConnect() { return 0; }
    public int btDisconnect() { return 0; }
    public int startDiscovery() { return 0; }
    public int stopDiscovery() { return 0; }
    public Set<BluetoothDevice> getPairedDevices() { return null; }
    public int connectDevice() { return 0; }
    public void connectDevice(String address, String name) { }
    public int disconnectDevice() { disconnections++; return 0; }
    public int startTransmission() { return 0; }
    public int getServiceStatus() { return 0; }
    public void resetServiceStatus() { }
    public int sendMessage(String message) { return 0; }
    public byte[] readStream() { return null; }

    /** The commands sent so far, each checked to be padded to 43 bytes. */
    public List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (byte[] message : sent) {
            assertEquals(43, message.length);
            // Strips the NUL padding so tests can compare bare commands such as "SERV_9".
            texts.add(new String(message).replace("\0", ""));
        }
        return texts;
    }

    public List<String> waitFor(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for at most 5 s, then returns what is there even if it is short of the
        // count, so callers check the size themselves.
        while (sent.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return texts();
    }
}
