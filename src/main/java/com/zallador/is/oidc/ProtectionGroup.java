/*
 * Holds one protection group (a group name, a provider name, and arrays of resources and subject
 * IDs) and converts it to and from an IData document. The constructor fills the fields from the
 * given IData through setIData, and getIData writes them back under the same four keys.
 */
package com.zallador.is.oidc;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public class ProtectionGroup implements IDataCodable {
    private String   groupName;
    private String   providerName;
    private String[] resources;
    private String[] subjectIDs;
    
    public ProtectionGroup(IData in) {
      setIData(in);
    }
    
    public String getGroupName() {
        return groupName;
    }
    
    public String getProviderName() {
        return providerName;
    }
    
    public String[] getResources() {
        return resources;
    }
    
    public String[] getSubjectIDs() {
        return subjectIDs;
    }
    
    @Override
    public void setIData(IData in) {
      // The four keys read here must match the keys getIData writes, or a round trip loses values.
      IDataMap map = new IDataMap(in);
      groupName = map.getAsNonEmptyString("groupName");
      providerName = map.getAsNonEmptyString("providerName");
      resources = map.getAsStringArray("resources");
      subjectIDs = map.getAsStringArray("subjectIDs");
    }

    @Override
    public IData getIData() {
      return IDataFactory.create(new Object[][]{
        { "groupName", groupName },
        { "providerName", providerName },
        { "resources", resources },
        { "subjectIDs", subjectIDs },
      });
    }
    
}
