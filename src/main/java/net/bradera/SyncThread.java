/*
 * Sends the Untis export to the configured server in one background run. run() marks the sync time
 * and disables the sync button. It then lets compressFile choose or build the file, which is
 * stored in file2upload. Next, uploadFile writes a multipart/form-data POST and keeps the
 * connection in a field. Finally run() polls that connection's response code and writes the
 * outcome to cf.status. These steps pass state through the fields, so their order must stay as it
 * is. A Thread can be started only once, so each sync needs a new instance, as
 * ChangeListenerThread creates.
 */
package net.bradera;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import net.bradera.gui.CentralFrame;

/**
 *
 * Formularfelder für HTTP POST Request
 * 
 * api_key
 * import_stundenplan
 * datafile (Stundenplan Datei)
 * 
 */
public class SyncThread 
        extends Thread {
    
    /**
     * Shared window state: run() reads config properties from it and writes last_sync, the status
     * texts and the sync button state.
     */
    CentralFrame cf;
    /**
     * Set by uploadFile and read by run() for the response code; null when no request was
     * prepared.
     */
    URLConnection connection;
    
    /**
     * Only picks the status texts in run(); the request always sends import_stundenplan as true.
     */
    boolean auchStundenplan = false;
    
    /**
     * Hex form of the creation time in milliseconds; it separates the multipart parts, and per the
     * multipart format it must not occur inside any part.
     */
    final String boundary = Long.toHexString(System.currentTimeMillis());
    
    /**
     * Appended to the configured server URL as is, so a base ending in "/" yields "//admin/...".
     */
    public static final String api_path = "/admin/untis_anbindung_upload";
    
    /**
     * A relative name, so the zip is written to and read from the process working directory;
     * compressFile replaces it with the export path for lesson.txt files.
     */
    String file2upload = "untis-connector-upload.zip";
    
    public SyncThread(CentralFrame cf){
        this.cf = cf;
    }
    
    /**
     * Must be called before start() to change the status texts.
     */
    public void setAuchStundenplan(){
    
        auchStundenplan = true;
    
    }
    
    @Override
    public void run(){
        
        if(cf.status != null){
            if(auchStundenplan == false){
                cf.status.setNextSync(
                                "Datenabgleich wird gestartet..");
            }else{
               cf.status.setNextSync(
                                "Datenabgleich mit Stundenplan wird gestartet..");            
            }
        }
        
        // Stays disabled until the outcome is shown; it is enabled again on success and on error
        // alike.
        cf.activateSyncButton(false);
        
        // Set before uploading so that ChangeListenerThread, which starts a run while last_sync is
        // null or older than the export file, sees a current time and does not start more runs
        // each second while this one works.
        cf.last_sync = new Date();
        
        compressFile();       
        
        uploadFile();
        
        int response_code = -1;
        
        // connection is null when uploadFile failed before opening it or could not read the file.
        // The code then stays -1 and the status shows an error.
        if(this.connection!=null){
        
        // getResponseCode completes the request and waits for the answer. There are up to ten
        // tries, 200 ms apart, stopping at the first code other than -1. An IOException leaves the
        // code at -1 and counts as one failed try.
        for(int i = 0; i<10;i++){
        
            if(auchStundenplan == false){
                cf.status.setSyncMessage(
                                "Synchronisiere Daten .. "+i);                 
            }else{
               cf.status.setSyncMessage(
                                "Synchronisiere Daten mit Stundenplan .. "+i); 
            }
            
            try {
                response_code = ((HttpURLConnection)this.connection).getResponseCode();
            } catch (IOException ex) {
                Logger.getLogger(SyncThread.class.getName()).log(Level.SEVERE, null, ex);
            }
            System.out.println(response_code);
            
            if(response_code != -1){
                break;
            }            

            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Logger.getLogger(SyncThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        }
        
        // Only 200 counts as success; a 500, or -1 after all tries, shows "Fehler: 500" or
        // "Fehler: -1".
        if(response_code == 200){
            cf.status.setSyncMessage(
                                "OK");
            // Taken again so a successful run records its end time; a failed run keeps the start
            // time set above.
            cf.last_sync = new Date();   
        }else{
            cf.status.setSyncMessage(
                                "Fehler: "+response_code);
        
        }

        cf.activateSyncButton(true);
        
        // Compared without case, so "TRUE" also selects the waiting text.
        if(cf.getProperty(CentralFrame.config_connector_automatisch).equalsIgnoreCase("true")){
            cf.status.setNextSync(
                                "Warte auf Änderungen in Untis..");
        }else{
            cf.status.setNextSync(
                                "nicht automatisch");        
        }
    }  
    
    private void compressFile(){
    
        System.out.println("compressFile");
        
        // An export path ending in lesson.txt is sent unzipped under its full path. Any other
        // export is zipped into file2upload.
        if(cf.getProperty(CentralFrame.config_key_untis).endsWith("lesson.txt")){
            
            System.out.println("compressFile not compressing, detected lesson.txt");
            
            file2upload = cf.getProperty(CentralFrame.config_key_untis);
            
            return;
            
        }
        
        System.out.println("compressFile compressing.. ");
        
            byte[] buffer = new byte[1024];

        try{

          FileOutputStream fos = new FileOutputStream(file2upload);
          
          try (ZipOutputStream zos = new ZipOutputStream(fos)) {
            // The single entry always has this fixed name, whatever the export file is called.
            ZipEntry ze= new ZipEntry("untis-connector-upload.txt");
            zos.putNextEntry(ze);
            FileInputStream in = new FileInputStream(cf.getProperty(CentralFrame.config_key_untis));
            int len;
            // read returns -1 at end of file, which ends the copy.
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
            in.close();
            zos.closeEntry();
            zos.close();
            System.out.println("Done");
          }
        }catch(IOException ex){
          Logger.getLogger(SyncThread.class.getName()).log(Level.SEVERE, null, ex);
          // Neither a zip of an earlier run nor a half-written one may be sent instead.
          new File(file2upload).delete();
        }
            
    }
    
    /**
     * Only writes the request; the response is read later by run() through connection. Errors are
     * logged, and any exception leaves connection as set so far.
     */
    private void uploadFile(){
        
        System.out.println("uploadFile");
        
        PrintWriter writer = null;
      
        try {
            
            // Standard-Trust-Manager der JVM verwenden
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make init use the JVM defaults.
            sc.init(null, null, new SecureRandom());
            
            SSLSocketFactory factory = sc.getSocketFactory();

            System.setProperty("sun.security.ssl.allowUnsafeRenegotioation","true");
            // System-Proxy verwenden
            System.setProperty("java.net.useSystemProxies","true");
            
            // Becomes the default factory for every later HttpsURLConnection in the process, not
            // only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            
            // run() and the code below cast this to HttpURLConnection, so the configured URL needs
            // an http or https scheme.
            this.connection = new URL(
                
            cf.getProperty(CentralFrame.config_key_swp_url)+api_path
                
            ).openConnection();
            
            // With doOutput set, HttpURLConnection sends a POST once the output stream is
            // requested.
            this.connection.setDoOutput(true);
            
            this.connection.setRequestProperty(
                    "Content-Type", 
                    "multipart/form-data; boundary=" + boundary);

            // Header text from the writer and raw file bytes share this one stream, so each side
            // is flushed before the other writes.
            OutputStream output = this.connection.getOutputStream();           
            
            writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
           
            // Send normal param.
            
            
            String paramName="api_key";
            
            // Each text part is "--" and the boundary, CRLF, its headers, an empty line, the value
            // and CRLF.
            writer.print("--" + boundary); writer.print("\r\n");
            writer.print("Content-Disposition: form-data; name=\"" + paramName + "\""); writer.print("\r\n");
            writer.print("Content-Type: text/plain; charset=" + "UTF-8"); writer.print("\r\n");
            writer.print("\r\n");
            writer.print(cf.getProperty(CentralFrame.config_key_swp_key)); writer.print("\r\n");
            
            paramName = "import_stundenplan";
            
            writer.print("--" + boundary); writer.print("\r\n");
            writer.print("Content-Disposition: form-data; name=\"" + paramName + "\""); writer.print("\r\n");
            writer.print("Content-Type: text/plain; charset=" + "UTF-8"); writer.print("\r\n");
            writer.print("\r\n");
            // Sent in every run, whatever auchStundenplan holds.
            writer.print("true"); writer.print("\r\n");                     
            
            String filename = file2upload;

            writer.print("--" + this.boundary); writer.print("\r\n");
            // The filename field carries file2upload unchanged, so for lesson.txt the server gets
            // the full local path.
            writer.print("Content-Disposition: form-data; name=\"" + "datafile" + "\"; filename=\"" + filename + "\""); writer.print("\r\n");
            writer.print("\r\n");
            // Without this flush the buffered part headers would reach the stream after the file
            // bytes.
            writer.flush();
            
            // Sending file data
            
            byte[] binaryfilecontent = readBinaryFile(filename);
            if(binaryfilecontent == null){
                // Nothing is sent; run() finds no connection and shows an error.
                ((HttpURLConnection)this.connection).disconnect();
                this.connection = null;
                return;
            }
            
            // The whole file is already in memory and is copied to the stream in 4096-byte chunks.
            InputStream input = new ByteArrayInputStream(binaryfilecontent);
            byte[] buffer = new byte[4096];
            int len;
            
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }

            output.flush(); // Important before continuing with writer!
            // The closing delimiter is CRLF, the boundary and two dashes; the CRLF ends the file part.
            writer.print("\r\n"); writer.print("--" + this.boundary + "--"); writer.print("\r\n");
            writer.flush();
            
          
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(SyncThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(SyncThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SyncThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            Logger.getLogger(SyncThread.class.getName()).log(Level.SEVERE, null, ex);
        }finally {
            if(writer != null){ 
                
                // Closing the writer also closes the output stream beneath it, finishing the body
                // before run() asks for the response code.
                writer.close();
            
            }
        }
    }
    
    /**
     * Sizes the array from File.length() and then fills it.
     */
    private byte[] readBinaryFile(String filePath){
        
        File file = new File(filePath);
        
        // null when the file can't be opened or read. The whole file is held in memory.
        byte[] bytes = new byte[(int) file.length()];
        
        try{
            InputStream in = null;
            try {
                int offset = 0;
                in = new BufferedInputStream(new FileInputStream(file));
                // A read of 0 simply loops again. For example, if a file of length 100 gives 60
                // bytes and then -1, the array is cut to 60, offset equals the length and the loop
                // ends.
                while (offset < bytes.length) {
                    int read = in.read(bytes, offset, bytes.length - offset);
                    if (read > 0) {
                        offset += read;
                    } else if (read < 0) {
                        // The file shrank after length(): only what was read is kept.
                        bytes = Arrays.copyOf(bytes, offset);
                    }
                }                   
            }finally{
                if(in != null){
                    in.close();
                }
                
            }
            
        }catch(FileNotFoundException ex){
            
            // A missing or unopenable file ends here; the null makes uploadFile disconnect and
            // clear connection.
            Logger.getLogger(SyncThread.class.getName()).log(Level.SEVERE, null, ex);
            return null;
            
        }catch(IOException ex){
            
            Logger.getLogger(SyncThread.class.getName()).log(Level.SEVERE, null, ex);
            return null;
            
        }
        
        return bytes;
    
    }
    
}
