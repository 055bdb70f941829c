/*
 * Builds and runs the connector's main AWT window: a banner, a content area that swaps between
 * four panels, a sync button and an exit button. Settings live in a Properties object that is
 * loaded from a file in the working directory and rewritten in full by each saveProperty call.
 * getProperty turns a missing file or key into an empty string, so every "true" check fails by
 * default. showPanel swaps the content area and also starts or stops the static
 * ChangeListenerThread to match the automatic-sync setting.
 */
package net.bradera.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import net.bradera.ChangeListenerThread;
import net.bradera.CheckLatestVersionThread;
import net.bradera.SyncThread;

public class CentralFrame extends java.awt.Frame {
	public static final String version_str="202406.0";
	public static final String copyright="Copyright (c) 2014-2024 Beispielsoft GmbH, SWOP Untis Connector, Version "+version_str;
	
	Panel buttons;
	public panelStatus status;
	
	Panel untis;
	Panel swp;
	Panel connector;
	
	public java.util.Properties properties;

	public Date last_sync;

	/**
	 * Static, so one listener is shared by every instance; null means none is running, and both
	 * the constructor and showPanel start one only while it is null.
	 */
	public static ChangeListenerThread clt=null;
	public SyncThread st;

	public static final String config_key_swp_key="swp_api_key";
	public static final String config_key_swp_url="swp_url";
	public static final String config_key_untis="untis_gpn_datei";
	public static final String config_connector_hintergrund="connector_im_hintergrund";
	public static final String config_connector_automatisch="connector_automatisch_synchronisieren";
	
	public static final String properties_filename="bradera-schul-webportal-untis-connector.properties";
	
	/**
	 * Accepts "status", "untis", "swp" or "connector" in any case; any other name leaves the
	 * content area empty. The sync button stays disabled unless the status panel is chosen.
	 */
	public void showPanel(String panel) {
		this.panelContainer.removeAll();
		this.buttonSync.setEnabled(false);
		if(panel.equalsIgnoreCase("status")) {
			this.status.updateStatus();
			this.panelContainer.add(this.status,BorderLayout.WEST);
			this.panelContainer.add(this.buttons,BorderLayout.EAST);
			this.buttonSync.setEnabled(true);
			
			// Runs after updateStatus, so this text overrides whatever next-sync value
			// updateStatus set.
			if(!getProperty(config_connector_automatisch).equalsIgnoreCase("true")) this.status.setNextSync("nicht automatisch");
		}
		
		if(panel.equalsIgnoreCase("untis")) this.panelContainer.add(this.untis,BorderLayout.WEST);
		if(panel.equalsIgnoreCase("swp")) this.panelContainer.add(this.swp,BorderLayout.WEST);
		if(panel.equalsIgnoreCase("connector")) this.panelContainer.add(this.connector,BorderLayout.WEST);
		
		// The exit label is recomputed on every call, so a changed background setting shows up the
		// next time a panel is shown.
		if(getProperty(config_connector_hintergrund).equalsIgnoreCase("true"))
			this.buttonExit.setLabel("In Hintergrund");
		else
			this.buttonExit.setLabel("Beenden");
		
		if(getProperty(config_connector_automatisch).equalsIgnoreCase("true")) {
			// Example: with automatic sync "true" and clt already started by the constructor, no
			// second thread is created; switching the setting off later calls stop_now and clears
			// clt, and switching it back on starts a fresh thread.
			if(this.clt==null) {
				this.clt=new ChangeListenerThread(this);
				this.clt.start();
			}
		}else {
			if(this.clt!=null) {
				this.clt.stop_now();
				this.clt=null;
			}
		}
			
		
		
		// The container's children change after the frame may already be visible, so layout must
		// be invalidated and redone before repainting.
		invalidate();
		validate();
		repaint();
	}
	
	/**
	 * A missing file is silently ignored and properties keeps its earlier value, which is null on
	 * a first run; a new Properties replaces the old one only once the file has been opened.
	 */
	public void loadPropertiesFile() {
		
		File f=new File(this.properties_filename);
		
		try (FileInputStream inStream = new FileInputStream(f)) {
			properties=new Properties();
			properties.load(inStream);
		} catch (FileNotFoundException e1) {
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
	}

	/**
	 * Writes the whole property set, not just this key, so the file always mirrors memory. It
	 * creates the Properties object on first use, which lets a first-run save work even when no
	 * file was loaded.
	 */
	public void saveProperty(String key, String value) {
		try {
			if(properties==null) properties=new Properties();
			properties.setProperty(key , value);
			
			File f=new File(this.properties_filename);
			try (FileOutputStream outStream=new FileOutputStream(f)) {
				properties.store(outStream, "Beispielsoft Schul-Webportal Untis-Connector");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Never returns null: a missing file or key yields "", which makes callers' equalsIgnoreCase
	 * checks safe.
	 */
	public String getProperty(String key) {
		if(this.properties==null) return "";
		String res=properties.getProperty(key);
		if(res==null) res="";
		return res;
	}
	
	/** Creates new form CentralFrame */
	public CentralFrame() {
		loadPropertiesFile();
		
		// Properties must be loaded first because this check, and showPanel later, read them.
		if(this.getProperty(config_connector_automatisch).equalsIgnoreCase("true")) {
			clt=new ChangeListenerThread(this);
			clt.start();
		}
		PanelImage p=new PanelImage("banner-untis-connector.png");
		add(p);
		
		this.buttons = new panelButtons(this);
		this.buttons.setPreferredSize(new Dimension(250,300));
		
		this.status = new panelStatus(this);
		this.status.setPreferredSize(new Dimension(600,300));

		this.untis = new panelUntis(this);
		this.untis .setPreferredSize(new Dimension(600,300));
		
		this.swp = new panelSWP(this);
		this.swp .setPreferredSize(new Dimension(600,300));
		
		this.connector= new panelConnector(this);
		this.connector.setPreferredSize(new Dimension(600,300));
		
		initComponents();
		
		// This placement is short-lived: showPanel("status") below clears the container and puts
		// the status panel in WEST.
		this.panelContainer.add(status,BorderLayout.CENTER);
		this.panelContainer.add(buttons,BorderLayout.EAST);
		
		if(getProperty(config_connector_hintergrund).equalsIgnoreCase("true"))
			this.buttonExit.setLabel("In Hintergrund");
		else
			this.buttonExit.setLabel("Beenden");
		
		showPanel("status");

		lVersion.setText(copyright);
		
		// Started last, after the frame's components and version label exist.
		CheckLatestVersionThread clvt=new CheckLatestVersionThread(this);
		clvt.start();
		
		
	}

	/**
	 * The container sits in panelMain's centre, with a 50-pixel spacer on its left and the sync
	 * bar underneath. In that bar the sync button is in column 0, the exit button in column 2 and
	 * the version label on row 1 spanning two columns.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
        panelMain = new Panel();
        panel1 = new Panel();
        panelContainer = new Panel();
        panelSync = new Panel();
        buttonSync = new Button();
        buttonExit = new Button();
        lVersion = new Label();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        setLayout(new FlowLayout());

        panelMain.setName(""); // NOI18N
        panelMain.setPreferredSize(new Dimension(1000, 400));
        panelMain.setLayout(new BorderLayout());

        panel1.setMinimumSize(new Dimension(50, 50));
        panel1.setPreferredSize(new Dimension(50, 50));
        panelMain.add(panel1, BorderLayout.WEST);

        panelContainer.setMinimumSize(new Dimension(800, 400));
        panelContainer.setPreferredSize(new Dimension(800, 400));
        panelContainer.setLayout(new BorderLayout());
        panelMain.add(panelContainer, BorderLayout.CENTER);

        panelSync.setMinimumSize(new Dimension(800, 98));
        panelSync.setPreferredSize(new Dimension(800, 100));
        panelSync.setLayout(new GridBagLayout());

        buttonSync.setFont(new Font("Dialog", 1, 18)); // NOI18N
        buttonSync.setForeground(new Color(0, 0, 153));
        buttonSync.setLabel("Daten synchronisieren");
        buttonSync.setMinimumSize(new Dimension(300, 40));
        buttonSync.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSyncActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(20, 0, 0, 0);
        panelSync.add(buttonSync, gridBagConstraints);

        buttonExit.setLabel("Beenden");
        buttonExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonExitActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LAST_LINE_END;
        panelSync.add(buttonExit, gridBagConstraints);

        lVersion.setFont(new Font("Dialog", Font.PLAIN, 10)); // NOI18N
        lVersion.setForeground(new Color(102, 102, 102));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(20, 0, 0, 0);
        panelSync.add(lVersion, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(20, 10, 0, 0);
        panelMain.add(panelSync, BorderLayout.SOUTH);

        add(panelMain);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * buttonSync is null until initComponents has run, so calls made before then are ignored.
     */
    public void activateSyncButton(boolean activate) {
    	if(this.buttonSync!=null) this.buttonSync.setEnabled(activate);
    }
    
    /**
     * Closing the window always ends the process, even when background mode is on; only the exit
     * button honours that setting.
     */
    private void exitForm(WindowEvent evt) {//GEN-FIRST:event_exitForm
        System.exit(0);
    }//GEN-LAST:event_exitForm

    /**
     * In background mode the frame is only hidden and the process keeps running; otherwise the
     * process ends.
     */
    private void buttonExitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonExitActionPerformed
        if(this.getProperty(this.config_connector_hintergrund).equalsIgnoreCase("true"))
        	this.setVisible(false);
    	else
        	System.exit(0);
    }//GEN-LAST:event_buttonExitActionPerformed

    /**
     * Each click creates and starts a new SyncThread, and st is pointed at the newest one.
     */
    private void buttonSyncActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonSyncActionPerformed
       st=new SyncThread(this);
    	st.start();
    }//GEN-LAST:event_buttonSyncActionPerformed

    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built on the AWT event thread, because the constructor creates and lays out
        // components.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new CentralFrame().setVisible(true);
            }
        });
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private Button buttonExit;
    private Button buttonSync;
    private Label lVersion;
    private Panel panel1;
    private Panel panelContainer;
    private Panel panelMain;
    private Panel panelSync;
    // End of variables declaration//GEN-END:variables

}
