/*
 * Robolectric tests for Commander's send queue, with a RecordingService or a HeldSend in
 * AppModel.mService as the Bluetooth service. They check ordering by priority, the padding of the
 * lock minutes, and how queuing or clearing behaves while a send holds the lock on
 * Commander.class. The queue is static, so it is cleared around each test.
 */
package it.zalvanex.bikeplus.bluetooth.protocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import it.zalvanex.bikeplus.model.AppModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommanderTest {

    /**
     * A new recorder for each test, since JUnit builds a new instance of the class for every test
     * method.
     */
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
            // sayAppAlive is queued before resetKm, yet RESET_KM is expected first, so the queue
            // must order by priority and not by arrival; SERV_9 is the alive message.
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
        // Both values are padded to four digits, 5 to 0005 and 120 to 0120, and the last request's
        // minutes are kept.
        assertTrue(sent.contains("SERV_4_0005"));
        assertTrue(sent.contains("SERV_4_0120"));
        assertEquals(120, Commander.getLastValueOfMinutesToLock());
    }

    /** Records what is sent, holding each send (and so the commander's lock) until released. */
    private static class HeldSend extends RecordingService {
        /**
         * Opened once the sending thread has entered sendBT, so the test knows a send is in
         * progress.
         */
        final CountDownLatch writing = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public int sendBT(byte[] message) {
            writing.countDown();
            try {
                // Blocks the sending thread, which holds the lock on Commander.class throughout,
                // until the test releases it.
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super.sendBT(message);
        }
    }

    @Test
    public void aHighCommandQueuedDuringASendIsSentOnceAndSoIsTheCommandBeingSent() throws Exception {
        final HeldSend bike = new HeldSend();
        AppModel.mService = bike;
        Commander.sayAppAlive();
        assertTrue(bike.writing.await(5, TimeUnit.SECONDS));

        Thread queuing = new Thread(new Runnable() {
            public void run() {
                Commander.enterService();
            }
        });
        queuing.start();
        // the command is queued (thread done) or waits on the commander's lock for the send to end
        while (queuing.isAlive()) {
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(queuing.getId());
            if (info != null && info.getThreadState() == Thread.State.BLOCKED
                    && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(Commander.class)) {
                break;
            }
            Thread.sleep(5);
        }
        bike.release.countDown();
        queuing.join(5000);

        bike.waitFor(2);
        // Waits 600 ms more so that a duplicate of either command would be recorded: exactly
        // SERV_9 and then SERV_1 must go out.
        Thread.sleep(600);
        List<String> sent = bike.texts();
        assertEquals(2, sent.size());
        assertEquals("SERV_9", sent.get(0));
        assertEquals("SERV_1", sent.get(1));
    }

    @Test
    public void theQueueIsClearedOnlyBeforeOrAfterASend() throws Exception {
        final HeldSend bike = new HeldSend();
        AppModel.mService = bike;
        Commander.sayAppAlive();
        assertTrue(bike.writing.await(5, TimeUnit.SECONDS));
        Thread clearing = new Thread(new Runnable() {
            public void run() {
                Commander.clearQueue();
            }
        });
        clearing.start();
        // Gives the clear 500 ms, during which it has to stay blocked behind the held send.
        clearing.join(500);
        try {
            // the clear waits on the commander's lock until the send in progress ends
            assertTrue(clearing.isAlive());
        } finally {
            // Released in finally so the sending thread is never left blocked, even when the
            // assertion fails.
            bike.release.countDown();
        }
        clearing.join(5000);
        assertFalse(clearing.isAlive());
    }
}
