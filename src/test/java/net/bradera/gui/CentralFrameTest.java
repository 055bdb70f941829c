/*
 * Exercises the real CentralFrame through FrameDriver: the program's main method with its window
 * and tray icon, the settings panels with save and cancel, the switch for the automatic listener,
 * and the two ways of ending the program. Settings go through the properties file, which
 * FrameDriver deletes before each test, so each test starts from defaults and can read back
 * exactly what was written. Ending the program is checked in child JVMs started on this class's
 * own main method, because the test expects the process to end with code 0, which cannot be
 * observed inside the test JVM.
 */
package net.bradera.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TextField;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import net.bradera.BradeRaUntisConnector;

/**
 * Start, settings panels and exit of the real CentralFrame.
 */
public class CentralFrameTest extends FrameDriver {

    @Test
    public void startOpensWindowAndTray() throws Exception {
        // Output is captured so that the message printed when no tray is available can be checked.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            BradeRaUntisConnector.main(new String[0]);
        } finally {
            // Restored in finally so later output still reaches the console even if main throws.
            System.setOut(out);
        }
        // The test expects main to leave its window in this static field.
        CentralFrame cf = (CentralFrame) BradeRaUntisConnector.frame;
        // Recorded so that closeFrames disposes this window too.
        frames.add(cf);
        assertTrue(cf.isShowing());
        assertEquals("Musterfirma Untis-Connector", cf.getTitle());
        assertEquals(1000, cf.getWidth());
        assertEquals(700, cf.getHeight());
        assertFalse(cf.isResizable());
        assertTrue(texts(cf).contains(CentralFrame.copyright));
        for (String label : new String[] {"Untis Einstellungen", "SWOP Einstellungen", "Connector Einstellungen", "Daten synchronisieren", "Beenden"})
            assertTrue(button(cf, label).isShowing());

        // Without tray support the test checks only the printed message and stops.
        if (!SystemTray.isSupported()) {
            assertTrue(printed.toString().contains("SystemTray is not supported"));
            return;
        }
        // The first icon is the one main is expected to have added.
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        try {
            assertTrue(icon.getToolTip().startsWith("Musterfirma Untis-Connector"));
            cf.setVisible(false);
            // Calls the icon's listener directly with a single left click, so no real mouse is
            // needed; the hidden window is expected to show again.
            icon.getMouseListeners()[0].mouseClicked(new MouseEvent(cf, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
            assertTrue(cf.isVisible());
            cf.setVisible(false);
            // The popup's first item is fired as an action, the second way to bring the window
            // back.
            MenuItem anzeigen = icon.getPopupMenu().getItem(0);
            anzeigen.dispatchEvent(new ActionEvent(anzeigen, ActionEvent.ACTION_PERFORMED, "Anzeigen"));
            assertTrue(cf.isVisible());
        } finally {
            // Removed in finally so the icon does not stay in the system tray after the test.
            SystemTray.getSystemTray().remove(icon);
        }
    }

    @Test
    public void settingsPanelsSaveAndCancel() throws Exception {
        CentralFrame cf = frame();
        // Fetched once; the later checks expect this same button to be disabled while a settings
        // panel is open and enabled again afterwards.
        Button sync = button(cf, "Daten synchronisieren");

        press(cf, "SWOP Einstellungen");
        assertFalse(sync.isEnabled());
        // In walk order, index 0 is the URL field and index 1 the key field.
        List<TextField> fields = all(cf, TextField.class);
        fields.get(0).setText("https://swop.example");
        fields.get(1).setText("geheim");
        press(cf, "Abbrechen");
        assertTrue(sync.isEnabled());
        // Cancel must not write the settings file at all, since it was deleted before the test.
        assertFalse(new File(CentralFrame.properties_filename).exists());
        assertFalse(texts(cf).contains("https://swop.example"));

        press(cf, "SWOP Einstellungen");
        // Reuses the fields found above, so the save below only passes if reopening the panel
        // shows the same TextField objects.
        fields.get(0).setText("https://swop.example");
        fields.get(1).setText("geheim");
        press(cf, "Speichern");
        assertTrue(texts(cf).contains("https://swop.example"));

        press(cf, "Untis Einstellungen");
        assertFalse(sync.isEnabled());
        all(cf, TextField.class).get(0).setText("/daten/untis.gpn");
        press(cf, "Abbrechen");
        // The file now exists from the SWOP save, but it must not hold the cancelled path.
        assertEquals(null, settingsFile().getProperty(CentralFrame.config_key_untis));
        press(cf, "Untis Einstellungen");
        all(cf, TextField.class).get(0).setText("/daten/untis.gpn");
        press(cf, "Speichern");
        assertTrue(sync.isEnabled());
        assertTrue(texts(cf).contains("/daten/untis.gpn"));

        Properties saved = settingsFile();
        assertEquals("https://swop.example", saved.getProperty(CentralFrame.config_key_swp_url));
        assertEquals("geheim", saved.getProperty(CentralFrame.config_key_swp_key));
        assertEquals("/daten/untis.gpn", saved.getProperty(CentralFrame.config_key_untis));

        // A new frame is expected to load the saved file when it is built and fill its labels and
        // fields from it.
        CentralFrame next = frame();
        assertTrue(texts(next).contains("/daten/untis.gpn"));
        press(next, "SWOP Einstellungen");
        assertEquals("https://swop.example", all(next, TextField.class).get(0).getText());
        assertEquals("geheim", all(next, TextField.class).get(1).getText());
    }

    @Test
    public void connectorSettingsSteerListenerAndExitButton() throws Exception {
        CentralFrame cf = frame();
        // Shown so that hiding it through "In Hintergrund" can be checked at the end.
        cf.setVisible(true);
        Button sync = button(cf, "Daten synchronisieren");

        press(cf, "Connector Einstellungen");
        assertFalse(sync.isEnabled());
        checkbox(cf, "Automatisch").setState(true);
        press(cf, "Speichern");
        // The listener lives in a static field, shared by all frames.
        Thread listener = CentralFrame.clt;
        assertNotNull(listener);
        assertTrue(listener.isAlive());
        // The listener syncs at once and holds the button disabled until that sync ends.
        waitFor("first sync", () -> cf.st != null);
        // Waits up to 5 s for that sync to end so that it does not overlap the next steps.
        cf.st.join(5000);

        press(cf, "Connector Einstellungen");
        assertFalse(sync.isEnabled());
        checkbox(cf, "Automatisch").setState(false);
        // checkbox matches on the start of the label, so the full label may go on after these
        // words.
        checkbox(cf, "Programm im Hintergrund").setState(true);
        press(cf, "Speichern");
        assertTrue(sync.isEnabled());
        // Switching automatic mode off is expected to clear the field and to end the old thread
        // within 5 s.
        assertNull(CentralFrame.clt);
        listener.join(5000);
        assertFalse(listener.isAlive());
        // The switch is stored as the text "false".
        assertEquals("false", settingsFile().getProperty(CentralFrame.config_connector_automatisch));

        press(cf, "In Hintergrund");
        assertFalse(cf.isVisible());
    }

    /** Run in a child JVM by the test below: ends through the exit button or the window's close. */
    public static void main(String[] args) {
        // args[0] picks the way: "Beenden" presses the exit button, any other value sends the
        // window's closing event.
        CentralFrame cf = new CentralFrame();
        cf.setVisible(true);
        if (args[0].equals("Beenden")) press(cf, "Beenden");
        else cf.dispatchEvent(new WindowEvent(cf, WindowEvent.WINDOW_CLOSING));
    }

    @Test
    public void beendenAndClosingTheWindowEndTheProgram() throws Exception {
        // One child JVM for each way, because each run is expected to end its process.
        for (String way : new String[] {"Beenden", "Fenster"}) {
            // Same launcher and class path as this JVM, so the child finds CentralFrame and this
            // class; inheritIO shows its output in the test log.
            Process p = new ProcessBuilder(java(),
                    "-cp", System.getProperty("java.class.path"), CentralFrameTest.class.getName(), way)
                    .inheritIO().start();
            // After 60 s the child is killed so that a hanging window cannot outlive the test.
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new AssertionError(way + " did not end the program");
            }
            assertEquals(0, p.exitValue());
        }
    }
}
