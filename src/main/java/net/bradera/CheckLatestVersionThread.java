/*
 * Asks a web server for the newest released version and reports it in the status panel when it
 * differs from CentralFrame.version_str. The run is one-shot: it makes one request, does one read
 * of at most 1024 bytes, compares, and then closes the stream in finally. Network and URL errors
 * are only logged, so the status is left untouched.
 */
package net.bradera;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.bradera.gui.CentralFrame;

/**
 * Prüft auf die neueste verfügbare Version der Untis Connector 
 * Software
 * 
 */
public class CheckLatestVersionThread 
        extends Thread {
    
    
    CentralFrame cf;   
    
    final public static String latest_version_url = 
        "https://updates.example/attachment/0/latest-untis-connector.txt";
    
    public CheckLatestVersionThread(CentralFrame cf){
        this.cf = cf;    
    }
    
    @Override
    public void run(){
        
        BufferedInputStream bis = null;
         
        try {
            
            String version = "";
            
            // Set before the URL is opened so the request goes through the operating system's
            // proxy settings.
            System.setProperty("java.net.useSystemProxies", "true");
                
            // A JVM system property named latest_version_url replaces the built-in address.
            URL url = new URL(System.getProperty("latest_version_url", latest_version_url));
            bis = new BufferedInputStream(url.openStream());
            byte[] buffer = new byte[1024];            
            
            // A single read call, so an answer longer than 1024 bytes, or one arriving in several
            // chunks, is cut short.
            bis.read(buffer, 0, 1024);
            
            version = new String(buffer);
            
            // The unused rest of the buffer holds zero bytes, which trim strips because it removes
            // every char up to U+0020. For example, "2.1\n" followed by 1020 zeros becomes "2.1".
            version = version.trim();
            
            // Any answer other than version_str, ignoring case, is reported as a newer version, an
            // empty answer included.
            if(version!=null && !version.equalsIgnoreCase(CentralFrame.version_str)){
            
                cf.status.newerLatestVersion(version);
            
            }
            
        } catch (MalformedURLException ex) {

            Logger.getLogger(CheckLatestVersionThread.class.getName()).log(Level.SEVERE, null, ex);
            
        } catch (IOException ex) {
            Logger.getLogger(CheckLatestVersionThread.class.getName()).log(Level.SEVERE, null, ex);
        
        }finally{
            
            if(bis!=null){

                try {
                    
                    bis.close();
                    
                } catch (IOException ex) {
                    
                    Logger.getLogger(CheckLatestVersionThread.class.getName()).log(Level.SEVERE, null, ex);
                    
                }

            }
            
        }      

    }

}
