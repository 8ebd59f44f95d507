/*
 * Asks which layered products to migrate and carries the answers as IData. gatherData takes
 * product names from the keys of the layeredProducts entry in layered-products.cnf under the
 * destination's migrate directory. It prompts yes or no only for products whose folder exists in
 * both the source and destination package directories, and sorts the names into a map keyed by the
 * answer. confirmData lists both groups, getIData flattens the map into name-to-"true"/"false"
 * pairs, and setIData rebuilds the map from such pairs. confirmData and getIData read the map, so
 * gatherData or setIData must run before them.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CmdLayeredProductsMigratorClient extends CmdBasicMigratorClient {

    public static final String MIGRATE_LAYERED_PRODUCTS_PARAM = "layeredProducts";
    
    /**
     * TRUE maps to products chosen for migration and FALSE to those declined; a key is absent
     * until its first name arrives.
     */
    private Map<Boolean, List<String>> productsSelectMap;

    public void gatherData() throws MigrationException {
    
        try {
            InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
            String destDir = installationData.getDestDir();
            String srcDir = installationData.getSrcDir();
            File migrateDir = DirectoryProvider.getMigrateDir(new File(destDir));
            productsSelectMap = new HashMap<Boolean, List<String>>();
          
            File productListingFile = new File(migrateDir, "layered-products.cnf");
            
            IDataXMLCoder coder = new IDataXMLCoder();
            
            coder.setUseOIDs(false);
            
            IData root = coder.readFromFile(productListingFile);
            IDataMap rootMap = new IDataMap(root);

            IData allProductsData = rootMap.getAsIData(MIGRATE_LAYERED_PRODUCTS_PARAM);

            IDataMap map = new IDataMap(allProductsData);
            
            // Prompt order follows this key set's iteration order.
            Set<String> keys = map.keySet();
            
            for(String key : keys) {
                // Products not installed on both sides are never prompted for and appear in
                // neither list, so they are also absent from getIData's output.
                if( !productExists(key, srcDir, destDir) )
                    continue;
                boolean isMigrate = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("layeredProductMigrationPrompt", MigrationUtil.formatMessage(key)));
                if(isMigrate) {
                    List<String> nameList = productsSelectMap.get(Boolean.TRUE);
                    // An empty list would also be replaced, but every list created here receives a
                    // name at once, so in practice only a missing list triggers creation.
                    if(nameList == null || nameList.isEmpty()) {
                        nameList = new ArrayList<String>();
                        productsSelectMap.put(Boolean.TRUE, nameList);
                    }
                    nameList.add(key);
                }
                else {
                    List<String> nameList = productsSelectMap.get(Boolean.FALSE);
                    if(nameList == null || nameList.isEmpty()) {
                        nameList = new ArrayList<String>();
                        productsSelectMap.put(Boolean.FALSE, nameList);
                    }
                    nameList.add(key);
                }     
            }
        } catch (IOException ex) {
            // Reading the listing file can fail with IOException, which is wrapped in
            // MigrationException.
            throw new MigrationException(ex);
        }
    }

    public void confirmData() {
        List<String> selectedList = productsSelectMap.get(Boolean.TRUE);
        if(selectedList != null && !selectedList.isEmpty()) {
            displayMessage("layeredProductsConfirmSelected");
            for(String productName : selectedList) {
                // Each product name is passed to formatMessage as a message key to get its display
                // text, the same way the prompt shows it.
                displayMessage(MigrationUtil.formatMessage(productName));
            }
        }
        List<String> unselectedList = productsSelectMap.get(Boolean.FALSE);
        if(unselectedList != null && !unselectedList.isEmpty()) {
            displayMessage("layeredProductsConfirmNotSelected");
            for(String productName : unselectedList) {
                displayMessage(MigrationUtil.formatMessage(productName));
            }
        }
        
    }

    /**
     * Each name becomes a key whose value is the map key as a string; e.g. TRUE->[a] and
     * FALSE->[b] become a="true" and b="false", in the HashMap's iteration order.
     */
    public IData getIData() {
        IData root =  IDataFactory.create();
        IDataMap rootMap = new IDataMap(root);
        Set<Entry<Boolean, List<String>>> entries = productsSelectMap.entrySet(); 
        for(Entry<Boolean, List<String>> entry : entries) {
            List<String> list = entry.getValue();
            for(String name : list) {
                rootMap.put(name, entry.getKey().toString());
            }
        }
        return root;
    }

    /**
     * Rebuilds the selection from name/flag pairs, starting from an empty map. Values must be
     * strings; Boolean.parseBoolean treats anything but a case-insensitive "true" as declined. As
     * in gatherData, products missing from either install are dropped.
     */
    public void setIData(IData data) {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        String destDir = installationData.getDestDir();
        String srcDir = installationData.getSrcDir();
        
        productsSelectMap = new HashMap<Boolean, List<String>>();
        
        String key = null;
        Object value = null;
        
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            key = cursor.getKey();
            value = cursor.getValue();
            if( !productExists(key, srcDir, destDir) )
                continue;
            
            boolean isSelect = Boolean.parseBoolean((String)value);
            if(isSelect) {
                List<String> nameList = productsSelectMap.get(Boolean.TRUE);
                if(nameList == null || nameList.isEmpty()) {
                    nameList = new ArrayList<String>();
                    productsSelectMap.put(Boolean.TRUE, nameList);
                }
                nameList.add(key);
            }
            else {
                List<String> nameList = productsSelectMap.get(Boolean.FALSE);
                if(nameList == null || nameList.isEmpty()) {
                    nameList = new ArrayList<String>();
                    productsSelectMap.put(Boolean.FALSE, nameList);
                }
                nameList.add(key);
            }     
        }
        cursor.destroy();
    }
    
    /**
     * Looks for a folder named after the product in the source and destination package
     * directories; if either is missing, the result is false.
     */
    private boolean productExists(String name, String srcDir, String destDir) {
        File packageSrcDir = DirectoryProvider.getPackageDir(new File(srcDir));
        File packagesDestDir = DirectoryProvider.getPackageDir(new File(destDir));
        
        if(!(new File(packageSrcDir, name).exists())) {
            return false;
        }
        if(!(new File(packagesDestDir, name).exists())) {
            return false;
        }
        return true;
    }
}
