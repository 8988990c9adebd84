package it.zalvanex.bikeplus.bluetooth.protocol;

import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import it.zalvanex.bikeplus.bluetooth.BluetoothServiceInterface;
import it.zalvanex.bikeplus.model.AppModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommanderTest {

    /** Records what the commander hands to the Bluetooth service. */
    static class RecordingService implements BluetoothServiceInterface {
        final List<byte[]> sent = new CopyOnWriteArrayList<byte[]>();

        public int sendBT(byte[] message) { sent.add(message); return 28; }
        public int btConnect() { return 0; }
        public int btDisconnect() { return 0; }
        public int startDiscovery() { return 0; }
        public int stopDiscovery() { return 0; }
        public Set<BluetoothDevice> getPairedDevices() { return null; }
        public int connectDevice() { return 0; }
        public void connectDevice(String address, String name) { }
        public int disconnectDevice() { return 0; }
        public int startTransmission() { return 0; }
        public int getServiceStatus() { return 0; }
        public void resetServiceStatus() { }
        public int sendMessage(String message) { return 0; }
        public byte[] readStream() { return null; }

        List<String> waitFor(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (sent.size() < count && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            List<String> texts = new java.util.ArrayList<String>();
            for (byte[] message : sent) {
                assertEquals(43, message.length);
                texts.add(new String(message).replace("\0", ""));
            }
            return texts;
        }
    }

    private RecordingService service = new RecordingService();

    @Before
    public void setUp() {
        Commander.clearQueue();
        AppModel.mService = service;
    }

    @After
    public void tearDown() {
        Commander.clearQueue();
        AppModel.mService = null;
    }

    @Test
    public void commandsLeaveOneAtATimeHighPriorityFirstPaddedTo43Bytes() throws Exception {
        // holding the commander's lock keeps the sending timer from taking a command meanwhile
        synchronized (Commander.class) {
            Commander.sayAppAlive();
            Commander.resetKm();
        }
        List<String> sent = service.waitFor(2);
        assertEquals(2, sent.size());
        assertEquals("RESET_KM", sent.get(0));
        assertEquals("SERV_9", sent.get(1));
    }

    @Test
    public void lockRequestPadsTheMinutesToFourDigits() throws Exception {
        Commander.requestBikeLock(5);
        Commander.requestBikeLock(120);
        List<String> sent = service.waitFor(2);
        assertTrue(sent.contains("SERV_4_0005"));
        assertTrue(sent.contains("SERV_4_0120"));
        assertEquals(120, Commander.getLastValueOfMinutesToLock());
    }
}
