package net.bradera;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.bradera.gui.CentralFrame;

/**
 *
 * Lauscht auf Veränderungen der GPN-Exportdatei von Untis.
 * 
 */
public class ChangeListenerThread 
        extends Thread {
    
    
    /**
     * Each pass reads the export file's modification time and compares it with cf.last_sync.
     */
    CentralFrame cf;    
    boolean stop = false;
    
    public static final int sync_alle_paar_minuten = 1;
    
    public void stop_now(){
        this.stop = true;
    }
    
    public ChangeListenerThread(CentralFrame cf){
        this.cf = cf;
    
    }
    
    @Override
    public void run(){
 
        // Polls once per second until stop_now() or an interrupt sets stop.
        while(this.stop!=true){
           
            File f = new File(cf.getProperty(CentralFrame.config_key_untis));
            Date d = new Date(f.lastModified());
            
            if(cf.status != null){
                cf.status.setLetzteUntisAenderung(d);
            }
            
            // Falls noch kein Abgleich gemacht wurde
            if(cf.last_sync==null){
                    
                   // Without a sync in this session, one starts at once. SyncThread sets last_sync
                   // immediately, so the next pass does not start another.
                   cf.st= new SyncThread(cf);
                   cf.st.start();                         
            
            }else{
            
                // Achtung, Untis und SyncSystem müssen identische Zeiten gesetzt haben.
                 if(cf.last_sync.getTime() - d.getTime() < 0){
                     
                     // Überprüfen ob automatische Synch Intervall schon abgelaufen.

                     Date letzter_zeitpunkt = null;

                     if(d.getTime() > cf.last_sync.getTime()){

                         letzter_zeitpunkt = d;

                     }else{

                         letzter_zeitpunkt = cf.last_sync;

                     }

                     // Verbleibende Minuten bis zum nächsten Abgleich
                     long verbleibende_minuten = (sync_alle_paar_minuten-((new Date().getTime() - letzter_zeitpunkt.getTime())/1000/60));

                     // Nächste Synchronisation anzeigen
                     cf.status.setNextSync(
                             "Neuer Datenabgleich in "+verbleibende_minuten+" Minute(n)");                    

                     // Prüfen ob schon Zeit ist den Lauf zu starten
                     if(verbleibende_minuten<=0){

                      // Starts only once verbleibende_minuten reaches 0. With a one-minute
                      // interval, a change 30 s ago gives 1 - 0 = 1 and one 75 s ago gives
                      // 1 - 1 = 0. Every newer write moves d forward and delays the start again.
                      cf.st=new SyncThread(cf);
                      cf.st.start();                        

                     }

                 }
            
            } // else          
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // An interrupt ends the loop.
                this.stop = true;
                Logger.getLogger(ChangeListenerThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        System.out.println("ChangeListenerThread stopped.");
    }

}
