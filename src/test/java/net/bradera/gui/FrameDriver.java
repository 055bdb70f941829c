/*
 * Gives the tests a base class that creates CentralFrames and records them in a shared list, finds
 * AWT components by walking the container tree, fires button actions directly and polls conditions
 * with a timeout. Before each test it deletes the settings file; after each test it stops any
 * listener held in CentralFrame.clt and disposes every recorded frame.
 */
package net.bradera.gui;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * Finds and presses the components of real CentralFrames, as a user would, and closes them after
 * each test. Tests run in target/, where the settings file is written.
 */
public abstract class FrameDriver {

    /**
     * Shared by all tests and cleared after each one, so it holds only the current test's frames.
     */
    public static final List<CentralFrame> frames = new ArrayList<>();

    public static CentralFrame frame() {
        CentralFrame cf = new CentralFrame();
        frames.add(cf);
        return cf;
    }

    /** The java launcher of this JVM, for child processes. */
    public static String java() {
        // For example, a java.home of /opt/jdk gives /opt/jdk/bin/java.
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    @Before
    public void noSettings() {
        new File(CentralFrame.properties_filename).delete();
    }

    @After
    public void closeFrames() throws InterruptedException {
        if (CentralFrame.clt != null) {
            // Stopped, given up to 5 s to end and then cleared, so the next test starts without a
            // listener.
            CentralFrame.clt.stop_now();
            CentralFrame.clt.join(5000);
            CentralFrame.clt = null;
        }
        for (CentralFrame cf : frames) cf.dispose();
        frames.clear();
    }

    public static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // Depth first, each component before its children, in getComponents order; tests index
            // the result by this order.
            if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }

    public static Button button(Container c, String label) {
        // Exact label match; checkbox below matches on the label's start.
        for (Button b : all(c, Button.class)) if (b.getLabel().equals(label)) return b;
        throw new AssertionError("no button " + label);
    }

    public static Checkbox checkbox(Container c, String label) {
        for (Checkbox cb : all(c, Checkbox.class)) if (cb.getLabel().startsWith(label)) return cb;
        throw new AssertionError("no checkbox " + label);
    }

    public static void press(Container c, String label) {
        Button b = button(c, label);
        // Component.dispatchEvent delivers the event at once on the calling thread, so the
        // button's listeners have run when press returns.
        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
    }

    public static List<String> texts(Container c) {
        List<String> texts = new ArrayList<>();
        for (Label l : all(c, Label.class)) texts.add(l.getText());
        return texts;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before every 20 ms sleep, so a condition that is already true
        // returns at once; the limit is 20 s.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    public static Properties settingsFile() throws IOException {
        Properties p = new Properties();
        // Throws FileNotFoundException when no settings have been saved yet.
        try (FileInputStream in = new FileInputStream(CentralFrame.properties_filename)) {
            p.load(in);
        }
        return p;
    }

}
