/*
 * Carries selected settings from a source watt properties file into the destination one during
 * migration. preProcess must run first, because it stores the source properties and the user
 * inputs in fields that postProcess reads later. postProcess loads the destination file and copies
 * the compile setting. When the install is not an over-install, it also merges the
 * extended-settings list. It then applies every value stored under
 * CmdConfigMigratorClient.KEY_MIGR_CFG_VALS and writes the result back to the destination file.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.cmd.CmdConfigMigratorClient;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class ServerConfWorker implements IWorker {
    private Properties srcProperties;
    private IData userInputs;

    public void preProcess(File srcFile, IData inputs) throws MigrationException {
        srcProperties = MigrationUtil.loadWattProperties(srcFile);
        userInputs = inputs;
    }

    public void postProcess(File destFile) throws MigrationException {
        Properties destProperties = MigrationUtil.loadWattProperties(destFile);

        String value = srcProperties.getProperty("watt.server.compile");
        // A blank or missing source value leaves the destination's own setting untouched.
        if (value != null && value.trim().length() != 0) {
            destProperties.put("watt.server.compile", value);
        }
        
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        if(!installationData.isOverInstall()){
        
            // don't just copy over this property because there may be new and needed
            // values added to the property in the later version
            value = srcProperties.getProperty("watt.server.extendedSettingsList");
            if (value != null && value.trim().length() != 0) {
                String extendedSettings = destProperties.getProperty("watt.server.extendedSettingsList");
                if ( (extendedSettings != null) && (extendedSettings.trim().length() != 0)) {
                    // Destination entries come first, so after duplicates are removed their order
                    // wins; e.g. destination "a;b;" and source "b;c;" join to "a;b;b;c;" and clean
                    // to "a;b;c;".
                    value = extendedSettings + value;
                }
                value = cleanExtendedSettings(value); 
                destProperties.put("watt.server.extendedSettingsList", value);
            }
         }

        // there may also be settings chosen for other properties
        IDataCursor cur = userInputs.getCursor();
        // User-chosen values are applied last, so they override both the copied settings and
        // whatever the destination file already held for the same key.
        Values propValues = (Values) IDataUtil.get(cur, CmdConfigMigratorClient.KEY_MIGR_CFG_VALS);
        if (propValues != null) {
            Enumeration<String> i = propValues.keys();
            while (i.hasMoreElements()) {
                String key = i.nextElement();
                destProperties.put(key, propValues.getString(key));
            }
        }

        // save back out to new properties file
        try {
            MigrationUtil.saveWattProperties(destFile, destProperties);
        } catch (IOException ex) {
            // Save failures surface as MigrationException, the only checked exception this method
            // declares.
            throw new MigrationException(ex);
        }
    }
    
    /**
     * Splits on ';', keeps only the first occurrence of each entry in its original order, and
     * rejoins with a ';' after every entry. StringTokenizer skips empty tokens, so ";;" gaps
     * vanish, and input with no entries returns an empty string.
     */
    private String cleanExtendedSettings(String value) {
        if (value == null) {
            return value;
        }        
        ArrayList<String> propList =  new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(value,";");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!propList.contains(token)) {
                propList.add(token);
            }
        }
        
        String newExtendedSettingsValue = "";
        
        for (String propKey:propList) {
            newExtendedSettingsValue = newExtendedSettingsValue + propKey+ ";";
        }
                
        return newExtendedSettingsValue;
    }
    
}
