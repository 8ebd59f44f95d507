/*
 * Keeps protection groups per provider name in a JSON file and answers which provider protects a
 * resource. init loads the file once into a shared static map. Each save writes the whole map
 * back, then rebuilds a flat table of resource-to-provider pairs from it. Lookups read only that
 * table. init must run before any other method, since the map and file are null until then.
 */
package com.zallador.is.oidc.store;

import com.zallador.is.oidc.ProtectionGroup;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the configured protection groups and map resource names to their
 * protecting providers.
 * 
 */

public class ProtectionGroupStore {
    /**
     * Provider name to an IData array of that provider's groups, each group holding a groupName
     * and a resources list.
     */
    private static IDataMap                      resourceProtection;

    /**
     * One {resource, provider} row per resource of each group; starts empty, so lookups return
     * null before any groups load.
     */
    private static String[][]                    resourcesToProviders = new String[0][];
    public static final String                   CONFIG_FILE_NM      = "openid_resources.json";
    private static File                          protectGrpFile;

    public static void init() throws IOException {
        // Runs the load only on the first call; later calls keep the in-memory state.
        if (protectGrpFile == null) {
            protectGrpFile = new File(StoreUtil.CONFIG_DIR, CONFIG_FILE_NM);
            resourceProtection = new IDataMap(StoreUtil.read(protectGrpFile));
            initResourcesToProviders();
        }
    }

    private static void initResourcesToProviders() {
        int numProviders = resourceProtection.size();
        if (numProviders > 0) {
            ArrayList<String[]> resToProvList = new ArrayList<String[]>();
            Set<Map.Entry<String,Object>> entries = resourceProtection.entrySet();
            for (Map.Entry<String,Object> entry : entries) {
                String provider = entry.getKey();
                Object nextObj = entry.getValue();
                // Each value must be an IData array; any other type makes this cast throw
                // ClassCastException.
                IData[] groups = (IData[])nextObj;

                for (IData groupData : groups) {

                    IDataMap groupMap = new IDataMap(groupData);
                    String[] oneGroupsResources = groupMap.getAsStringArray("resources");
                    // A group without resources protects nothing.
                    if (oneGroupsResources == null) {
                        continue;
                    }
                    for (String resource : oneGroupsResources) {
                        // A resource listed by several groups or providers gets one row each, in
                        // map order.
                        resToProvList.add(new String[] { resource, provider});
                    }
                }
            }
            String[][] tempArray = new String[resToProvList.size()][2];
            resToProvList.toArray(tempArray);
            resourcesToProviders = tempArray;
        }
    }

    public static void saveProtectionGroup(ProtectionGroup group) throws IOException {
        String providerNm = group.getProviderName();
        String groupNm = group.getGroupName();
        // A provider with no groups yet, or with an empty array, gets a new one-element array.
        IData[] groups = resourceProtection.getAsIDataArray(providerNm);
        if (groups == null || groups.length == 0) {
            resourceProtection.put(providerNm, new IData[] { group.getIData() });
            StoreUtil.write(protectGrpFile, resourceProtection);

        } else {
            saveProtectionGroupForProvider(providerNm, groupNm, group, groups);
        }
        // Rebuilt after every save so lookups include the new or changed resources.
        initResourcesToProviders();
    }
    private static void saveProtectionGroupForProvider(String providerNm, String groupNm, ProtectionGroup group, IData[] existingGroups) throws IOException {
        boolean found = false;
        for (int i = 0; i < existingGroups.length; i++) {
            IDataMap groupMap = new IDataMap(existingGroups[i]);

            // Groups are matched by groupName; the first match is replaced and the loop stops,
            // otherwise the group is appended in a new array one longer. The whole map is written
            // in both cases.
            if (groupNm.equals(groupMap.getAsString("groupName"))) {
                existingGroups[i] = group.getIData();
                found = true;
                break;
            }
        }
        if (!found) {
            int oldLen = existingGroups.length;
            IData[] newGroups = new IData[oldLen+1];
            System.arraycopy(existingGroups, 0, newGroups, 0, oldLen);
            newGroups[oldLen] = group.getIData();

            resourceProtection.put(providerNm, newGroups);
        }
        StoreUtil.write(protectGrpFile, resourceProtection);
    }

    public static ProtectionGroup getProtectionGroup(String providerNm, String groupNm) {
        ProtectionGroup group = null;
        IData[] groups = resourceProtection.getAsIDataArray(providerNm);
        if (groups != null) {
            for (IData groupData : groups) {
                IDataMap groupMap = new IDataMap(groupData);
    
                // There is no break, so if two groups share a name the last one is returned; null
                // when the provider or name is absent.
                if (groupNm.equals(groupMap.getAsString("groupName"))) {
                    group = new ProtectionGroup(groupMap.getIData());
                }
            }
        }

        return group;
    }

    public static boolean providerInUse(String providerNm) {
        IData[] groups = resourceProtection.getAsIDataArray(providerNm);
        return (groups != null && groups.length > 0);
    }

    public static String getProtectingProvider(String resource) {
        String provider = null;
        int matchLength = 0;
        for (int i = 0; i < resourcesToProviders.length; i++) {
            // Longest-prefix match: with rows "/a"→P1 and "/a/b"→P2, resource "/a/b/c" matches
            // both and P2 wins since 4 > 2. The strict > keeps the first row among equal lengths,
            // and an empty prefix never wins.
            if (resource.startsWith(resourcesToProviders[i][0]) && resourcesToProviders[i][0].length() > matchLength) {
                provider = resourcesToProviders[i][1];
                matchLength = resourcesToProviders[i][0].length();
            }
        }
        return provider;
    }

    
    public static String getProtectingProviderExactMatch(String[] resources) {
        String provider = null;
        for (String resource : resources) {
            for (int i = 0; i < resourcesToProviders.length; i++) {
                // Equal strings only. The inner break takes the first row for a resource, but the
                // outer loop goes on, so the result comes from the last resource in the array that
                // has any row.
                if (resourcesToProviders[i][0].equals(resource)) {
                    provider = resourcesToProviders[i][1];
                    break;
                }
            }
        }
        return provider;
    }
    
    public static boolean resourcesAreValid(String[] resources) {
        return true;
    }
}
