/*
 * Moves the server-wide Xerces WSDL validation flag down into each web service descriptor of the
 * destination install. migrate reads the flag from the source config/server.cnf and walks every
 * destination package's ns tree. It adds a validateSchemaUsingXerces entry to each
 * webServiceDescriptor node that lacks one. For sources whose version does not start with "6." or
 * "7.", it then calls removeProps to drop the server-wide Xerces properties from the destination
 * server.cnf and records a success event.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class XercesWattPropertyMigrator extends MigrationBase {
    /**
     * Value written into every descriptor that gets the key; it stays true unless the source
     * property parses otherwise.
     */
    private boolean xercesval=true;
   
    public void migrate(IData inputData) throws Exception  {
       
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        String migratorName = migratorBean.getName();
        
        String srcDir = installationData.getSrcDir();
        File srcISDir = new File(srcDir);
        String cnf = "config" + File.separatorChar + "server.cnf";
        File srcConfFile = new File(srcISDir, cnf);
        Properties srcprop = MigrationUtil.loadWattProperties(srcConfFile);
        // The default makes an absent property count as "true"; Boolean.parseBoolean then turns
        // any value other than a case-insensitive "true" into false, so "yes" gives false.
        final String xercespropValue = srcprop.getProperty("watt.server.wsdl.validateWSDLSchemaUsingXerces", "true");


        if (xercespropValue != null && xercespropValue.length() > 0) {
            xercesval = Boolean.parseBoolean(xercespropValue);
        }
        
        final String srcVer = installationData.getSrcVersion();
        
        // Only the recorded message depends on this check; the same version test is repeated after
        // the package walk to decide whether server properties are removed.
        if(srcVer.startsWith("7.") || srcVer.startsWith("6.")) {
           MigrationUtil.recordMessage("migrateXercesValToServiceLevelForOldVer");

        }
        else {
            MigrationUtil.recordMessage("migrateXercesValToServiceLevel");
        }
        
        final String destDir = installationData.getDestDir();
        
        List<File> packages=null;
        File destISDir = new File(destDir);
        packages = MigrationUtil.getListOfPackages(destISDir);
            
        // For each package, get list of ndf files (includes web service descriptors) and migrate them.
        XMLCoder coder = new XMLCoder();

        for (File onePackage : packages) {
            // Descriptors are searched at any depth below each package's ns folder.
            List<File> ndfFiles = MigrationUtil.getNdfFilesRecursively(new File(onePackage.getAbsolutePath() + File.separator + "ns"));
            for (File oneNdfFile : ndfFiles) {
                try {
                    Values values = coder.readFromFile(oneNdfFile);
                    String nodeType = values.getString("node_type");
                    if (nodeType != null && nodeType.equals("webServiceDescriptor")) {
                        IDataCursor cur = values.getCursor();
                        // Descriptors that already carry the key are left unchanged and are not
                        // rewritten.
                        if ((cur.first("validateSchemaUsingXerces") != true)) {
                            //finds the key and places the new key after it, or at the end.
                            if ((cur.next("validateSOAPResponse") == true) || (cur.last() == true)) {
                              cur.insertAfter("validateSchemaUsingXerces", xercesval);
                              coder.writeToFile(oneNdfFile, values);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one file is logged both as an event and as an error. When
                    // continueOnError says to stop, migrate returns at once, which skips the
                    // remaining files, the property removal and the success event.
                    MigrationEvent event = new MigrationEvent(migratorName, oneNdfFile.getName(),
                            MigrationUtil.formatMessage("xercesValMigrationError", new Object[] {oneNdfFile.getName(), e.getLocalizedMessage()}), false,
                            e.getLocalizedMessage(), e);
                    MigrationApp.addMigrationEvent(event);
                    MigrationUtil.recordError("xercesValMigrationError", new Object[] { oneNdfFile.getName(), e.getLocalizedMessage() }, e);

                    boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
                    if (continueOnError == false) 
                        return;
                }
            }

        }
          // Sources on 6.x or 7.x keep their server-wide properties and get no success event from
          // this migrator.
          if (!(srcVer.startsWith("7.") || srcVer.startsWith("6."))) {
             final String cnf1 = "config" + File.separatorChar + "server.cnf";
             File destConfFile = new File(destDir, cnf1);
             removeProps(destConfFile);
  
             MigrationEvent event = new MigrationEvent(migratorName,MigrationUtil.formatMessage("xercesValMigrationSuccess"),"Successfully migrated to " + destISDir.getAbsolutePath(),true);
             MigrationApp.addMigrationEvent(event);
          }        
    }
    
    
    /**
     * Deletes the two Xerces validation properties from the given file only when they hold a
     * non-blank value, so blank entries stay. The file is saved back even if nothing changed, and
     * any IOException is wrapped in MigrationException.
     */
    public void removeProps(File destFile) throws MigrationException {
        final Properties destProperties = MigrationUtil.loadWattProperties(destFile);
        String XSDxercesval = destProperties.getProperty("watt.core.schema.validateIncomingXSDUsingXerces");
        
        if (XSDxercesval != null && !(XSDxercesval.trim().equals(""))) {
           destProperties.remove("watt.core.schema.validateIncomingXSDUsingXerces");
        }
        
        String WSDLXercesval = destProperties.getProperty("watt.server.wsdl.validateWSDLSchemaUsingXerces");
        if (WSDLXercesval != null && !(WSDLXercesval.trim().equals("")))
           destProperties.remove("watt.server.wsdl.validateWSDLSchemaUsingXerces");
        
        // save back out to new properties file
        try {
            MigrationUtil.saveWattProperties(destFile, destProperties);
        } catch (IOException ex) {
            throw new MigrationException(ex);
        }
    }   

}
