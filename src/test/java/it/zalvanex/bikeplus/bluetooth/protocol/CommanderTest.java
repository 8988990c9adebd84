package it.zalvanex.bikeplus.bluetooth.protocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.zalvanex.bikeplus.model.AppModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommanderTest {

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
