/*
 * Starts the SwopStub HTTP server once as a child JVM on a free port, takes its base URL from the
 * first line it prints, and drives real CentralFrames against it. Uploads land in the swop-stub
 * folder, which is emptied before each test, and a background thread collects the server's later
 * output lines so tests can check what it logged. Each test sets up a frame with an export file,
 * the server URL and an API key, presses buttons or starts threads, and waits for labels and
 * stored files rather than sleeping for fixed times. Version checks read a file that a test writes
 * into the same folder.
 */
package net.bradera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.bradera.gui.CentralFrame;
import net.bradera.gui.FrameDriver;

/**
 * Syncs and version checks of the real CentralFrame against the stand-in from stubs/, run as a
 * child process on a free port.
 */
public class SyncTest extends FrameDriver {

    /**
     * Relative to the working directory; the server gets this path as its folder, so it stores
     * uploads here and serves the version file from here.
     */
    static final File received = new File("swop-stub");
    /**
     * Copy-on-write because the reader thread appends while the test thread reads and clears.
     */
    static final List<String> stubLines = new CopyOnWriteArrayList<>();
    static Process stub;
    static String url;

    /**
     * Two lines with a non-ASCII letter, 34 UTF-8 bytes, so a byte-exact comparison also catches
     * any change of encoding on the way.
     */
    static final byte[] export = "Lehrer;Fach;Raum\nMüller;Mathe;R1\n".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void startStub() throws IOException {
        // Port 0 lets the server pick a free port, and its key is "schluessel", which the tests
        // use as the right key; stderr is merged so all output goes through the one reader.
        stub = new ProcessBuilder(java(),
                "../stubs/SwopStub.java", "0", "schluessel", received.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server prints its startup line, which happens only after the folder
        // exists and the server is listening, so every test starts against a running server.
        String first = out.readLine();
        url = first.split(" ")[1];
        // Set before any frame exists; the version test relies on frames in this JVM reading this
        // property.
        System.setProperty("latest_version_url", url + "/attachment/0/latest-untis-connector.txt");
        // Reads the rest of the output, one line per upload, and keeps draining the pipe so the
        // child never stalls on a full buffer.
        new Thread(() -> out.lines().forEach(stubLines::add)).start();
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void emptyStubFolder() {
        // The server created this folder before its first line, so listFiles is not null here;
        // clearing it lets existence checks see only this test's uploads.
        for (File f : received.listFiles()) f.delete();
        // So that index 0 is the first upload of the current test.
        stubLines.clear();
    }

    /**
     * The file name decides how the upload arrives: the tests expect a .gpn export to be stored
     * under the name untis-connector-upload.txt and a .txt export to keep its own name.
     */
    static CentralFrame configured(String exportName, String key) throws IOException {
        File file = new File(exportName);
        Files.write(file.toPath(), export);
        CentralFrame cf = frame();
        cf.saveProperty(CentralFrame.config_key_untis, file.getAbsolutePath());
        cf.saveProperty(CentralFrame.config_key_swp_url, url);
        cf.saveProperty(CentralFrame.config_key_swp_key, key);
        return cf;
    }

    static void syncDone(CentralFrame cf, File stored) throws InterruptedException {
        Button sync = button(cf, "Daten synchronisieren");
        // All three must hold, and the enabled button shows that the sync has finished, so a
        // following step never overlaps a running sync.
        waitFor(stored.getName(), () -> stored.exists() && texts(cf).contains("OK") && sync.isEnabled());
    }

    /** Presses "Daten synchronisieren" and checks that the stand-in stored the export as storedName. */
    static void syncByButton(String exportName, String storedName) throws Exception {
        CentralFrame cf = configured(exportName, "schluessel");
        press(cf, "Daten synchronisieren");
        File stored = new File(received, storedName);
        syncDone(cf, stored);
        // Byte-exact equality shows that content and encoding came through multipart encoding and
        // any zipping unchanged.
        assertArrayEquals(export, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void manualSyncUploadsZippedExport() throws Exception {
        syncByButton("untis-export.gpn", "untis-connector-upload.txt");
        // The log line arrives through the reader thread after the upload, so it may still be
        // missing when the file already exists.
        waitFor("stub line", () -> !stubLines.isEmpty());
        // For this export the line reads "untis-connector-upload.txt, 34 Bytes, 2 Zeilen,
        // import_stundenplan=true", so a button sync must send the flag as true.
        assertTrue(stubLines.get(0), stubLines.get(0).startsWith("untis-connector-upload.txt") && stubLines.get(0).endsWith("import_stundenplan=true"));
    }

    @Test
    public void lessonTxtArrivesUnzipped() throws Exception {
        syncByButton("gpn-lesson.txt", "gpn-lesson.txt");
        assertFalse(new File(received, "untis-connector-upload.txt").exists());

        // An export that holds less than its length said, as when Untis shrinks it between the
        // length check and the read: the sync ends and sends what was read.
        File shrunk = new File("sys-lesson.txt");
        // createSymbolicLink fails if the link is left over from an earlier run.
        Files.deleteIfExists(shrunk.toPath());
        // Files under /sys report a larger length than reading them returns, which gives the short
        // read that this check needs on Linux.
        Files.createSymbolicLink(shrunk.toPath(), Paths.get("/sys/devices/system/cpu/online"));
        // The frame that syncByButton created; frames is cleared after each test, so it is the
        // only one.
        CentralFrame cf = frames.get(0);
        cf.saveProperty(CentralFrame.config_key_untis, shrunk.getAbsolutePath());
        press(cf, "Daten synchronisieren");
        File stored = new File(received, shrunk.getName());
        syncDone(cf, stored);
        // Compared with a fresh read of the link, because the content depends on the machine.
        assertArrayEquals(Files.readAllBytes(shrunk.toPath()), Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void failedSyncShowsErrorCode() throws Exception {
        // With the wrong key the server answers 403, and the test expects that code in a label.
        CentralFrame cf = configured("untis-export.gpn", "falsch");
        press(cf, "Daten synchronisieren");
        waitFor("Fehler: 403", () -> texts(cf).contains("Fehler: 403"));

        int closedPort;
        // Binding port 0 and closing at once leaves a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        cf.saveProperty(CentralFrame.config_key_swp_url, "http://127.0.0.1:" + closedPort);
        // Started directly rather than through the button, so that setAuchStundenplan can be
        // called before start.
        SyncThread st = new SyncThread(cf);
        st.setAuchStundenplan();
        st.start();
        waitFor("mit Stundenplan", () -> texts(cf).contains("Synchronisiere Daten mit Stundenplan .. 1"));
        // The test expects a refused connection to be shown as code -1.
        waitFor("Fehler: -1", () -> texts(cf).contains("Fehler: -1"));
    }

    @Test
    public void automaticSyncFollowsExportChanges() throws Exception {
        CentralFrame cf = configured("untis-export.gpn", "schluessel");
        File file = new File("untis-export.gpn");
        press(cf, "Connector Einstellungen");
        checkbox(cf, "Automatisch").setState(true);
        press(cf, "Speichern");
        File stored = new File(received, "untis-connector-upload.txt");
        syncDone(cf, stored);

        // Deleted so that any later upload of the same name can be seen.
        stored.delete();
        long now = System.currentTimeMillis();
        // Worked case: last sync 180 s ago, export changed 30 s ago; the test expects a countdown
        // and no upload, and once the change is dated 90 s back, an upload.
        cf.last_sync = new Date(now - 180000);
        file.setLastModified(now - 30000);
        // The label is expected to show the change time to the second in this format.
        String changed = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(file.lastModified()));
        waitFor("countdown", () -> texts(cf).contains("Neuer Datenabgleich in 1 Minute(n)") && texts(cf).contains(changed));
        // Gives the listener time to upload, so the assertion after it would catch an early sync.
        Thread.sleep(1500);
        assertFalse(stored.exists());

        file.setLastModified(now - 90000);
        syncDone(cf, stored);
    }

    @Test
    public void versionCheckShowsOnlyNewerVersion() throws Exception {
        File latest = new File(received, "latest-untis-connector.txt");
        // Without this file the server answers 404; emptyStubFolder removes it before every other
        // test.
        Files.write(latest.toPath(), "202407.0\n".getBytes(StandardCharsets.UTF_8));
        CentralFrame cf = frame();
        // Nothing is pressed, so the check is expected to start when the frame is built.
        waitFor("newer version", () -> texts(cf).contains("Neue Version verfügbar: 202407.0"));

        Files.write(latest.toPath(), "202406.0\n".getBytes(StandardCharsets.UTF_8));
        CentralFrame current = frame();
        // Calling run() keeps the check on this thread, so its labels are final when the loop
        // below reads them.
        new CheckLatestVersionThread(current).run();
        for (String text : texts(current)) assertFalse(text, text.startsWith("Neue Version"));
    }
}
