/*
 * Runs the stub server source file as a child process on port 80, using the JDK's own java
 * launcher, with any extra options appended. A daemon reader thread copies its merged output into
 * a shared list. start blocks until the process prints its listening line. The query methods then
 * scan that list under its lock, so a test can wait for, read or count the lines the server
 * prints. close stops the process and then polls the port until connections fail.
 */
package it.zalvanex.bikeplus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the stand-in web service (stubs/server/WebServiceStub.java) on port 80 for a test and
 * collects the lines it prints, one per call it serves.
 */
public class WebServiceStand implements AutoCloseable {

    private final Process process;
    private final List<String> lines = new ArrayList<String>();

    private WebServiceStand(Process process) {
        this.process = process;
        // The reader thread is the only writer to lines. It and every scan below synchronize on
        // the list, so a scan never meets it mid-update. readLine returns null once the process's
        // output closes, which ends the loop.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
                // the stand-in stopped
            }
        });
        // Daemon, so a reader still blocked on a live process never keeps the test JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
    }

    public static WebServiceStand start(String... options) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/server/WebServiceStub.java", "--port", "80"));
        command.addAll(Arrays.asList(options));
        // redirectErrorStream merges stderr into the same stream, so errors printed while the
        // launcher compiles the source also land in lines. They then appear in the startup
        // exception's message.
        WebServiceStand stand = new WebServiceStand(new ProcessBuilder(command).redirectErrorStream(true).start());
        if (stand.waitForLine("WebServiceStub listening", 60000) == null) {
            stand.close();
            throw new IllegalStateException("the stand-in web service did not start: " + stand.lines);
        }
        return stand;
    }

    /** The first line printed that starts with prefix, waiting up to millis for it; null if none. */
    public String waitForLine(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so the list is scanned at least once even when millis is zero or negative.
        // After that it rescans every 50 ms until the deadline.
        do {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The last line printed so far that starts with prefix; null if none. */
    public String lastLineStartingWith(String prefix) {
        String last = null;
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    last = line;
                }
            }
        }
        return last;
    }

    public int linesStartingWith(String prefix) {
        int count = 0;
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
        // wait until the port is free again
        for (int i = 0; i < 100; i++) {
            // A connect that succeeds means something still listens on the port, so it sleeps and
            // tries again. The first refused or timed-out connect returns. After 100 tries, about
            // 100 × (connect time + 50 ms), it gives up without an error.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("localhost", 80), 200);
                Thread.sleep(50);
            } catch (Exception e) {
                return;
            }
        }
    }
}
