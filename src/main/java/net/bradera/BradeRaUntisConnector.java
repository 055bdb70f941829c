/*
 * Starts the desktop application by showing the main CentralFrame window at a fixed 1000×700 size.
 * Where the platform offers a system tray, it then adds a tray icon: a left click or the
 * "Anzeigen" item brings the window back to the front, and "Beenden" ends the JVM. The window is
 * shown before the tray check, so it is up even when no tray exists. The static frame field is how
 * the anonymous listeners reach the window.
 */
package net.bradera;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.bradera.gui.CentralFrame;

/**
 * Hauptklasse (Main)
 */
public class BradeRaUntisConnector {

    /**
     * Static so the anonymous listeners created in main can reach the window; main assigns it
     * once, before any listener exists.
     */
    public static Frame frame;
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
         
        // Instanzierung
        frame = new CentralFrame();
        //Größe anpassen (Breite / Höhe)
        frame.setSize(1000, 700);
        // Fenstergröße feststellen
        frame.setResizable(false);
        // Anzeige des Programmnamens / Titel
        frame.setTitle("Musterfirma Untis-Connector");
        //Fenster sichtbar machen
        frame.setVisible(true);
        // Fenster in den Vordergrund holen
        frame.toFront();
        //Fenster fokussieren
        frame.requestFocus();

        // Without tray support main returns right here, so no icon, popup menu or exit item is
        // created.
        if (!SystemTray.isSupported()) {
            System.out.println("SystemTray is not supported");
            return;
        }

        // 1. define system tray pop up menu
        final PopupMenu popup = new PopupMenu();

        // 2. load tray image
        BufferedImage image = null;
        
        try {
            
            // The icon is read from the classpath. An IOException only prints its message and
            // leaves image null for the TrayIcon below.
            image = ImageIO.read(BradeRaUntisConnector.class.getClassLoader().getResourceAsStream("images/swop-favicon.png"));
            
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        
        final TrayIcon trayIcon =new TrayIcon(image);
        
        final SystemTray systemTray = SystemTray.getSystemTray();
        // Scales the image to whatever size the tray slot has.
        trayIcon.setImageAutoSize(true);
        
        // 3. add tray menu items
        
        MenuItem openItem = new MenuItem("Anzeigen");
        MenuItem exitItem = new MenuItem("Beenden");
        
        // Menu order is "Anzeigen", a separator, then "Beenden".
        popup.add(openItem);
        popup.addSeparator();
        popup.add(exitItem);

        // 4. Add pop up menu to Tray Icon
        trayIcon.setPopupMenu(popup);

        // 5. add tray icon to default system tray
        try {
            // On AWTException the icon is not shown, but main still wires up the listeners below.
            systemTray.add(trayIcon);
        } catch (AWTException ex) {
            System.out.println("TrayIcon could not be added.");
        }

        trayIcon.setToolTip("Musterfirma Untis-Connector\nKlicken zum Öffnen, Rechtsklick zum Beenden.");
        
        // Set listener
        trayIcon.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
              // Only the left button reopens the window; the right button opens the popup menu set
              // above.
              if(e.getButton() == MouseEvent.BUTTON1){
                frame.setVisible(true);
                frame.toFront();
                frame.requestFocus();              
              }
            }
        });
        
        openItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                frame.setVisible(true);
                frame.toFront();
                frame.requestFocus();
            }
        });

        
        exitItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Exit status 0 ends the whole JVM, including any sync or listener threads still
                // running.
                System.exit(0);
            }
        });        

    }
    

}
