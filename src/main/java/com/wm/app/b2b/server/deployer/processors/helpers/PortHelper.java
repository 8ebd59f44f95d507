/*
 * Base class for listener-port deployer helpers. It holds the port's Values, its ComponentConfig
 * with a map of that config's properties, and an optional CompositeConfig. extractParameters
 * copies port data into named PropertyConfig entries with display names under "isport".
 * substituteParameters copies property values back into the port data before deploy. Subclasses
 * add their own keys, references and the listener key through getKey.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Values;

import java.net.InetAddress;
import java.util.Map;

public abstract class PortHelper {

	protected Values data;
	protected ComponentConfig componentConfig;
	/**
	 * Set only through setCompositeConfig; substituteEnableParameter is its only reader.
	 */
	protected CompositeConfig compositeConfig;
	/**
	 * Taken from componentConfig in the constructor and again in setComponentConfig, so the two
	 * stay paired.
	 */
	protected Map<String, PropertyConfig> properties;
	
	public PortHelper(Values data, ComponentConfig componentConfig) {
		this.data = data;
		this.componentConfig = componentConfig;
		this.properties = componentConfig.getPropertiesAsMap();		
	}

	public void setData(Values data) {
		this.data = data;
	}
	public Values getData() {
		return data;
	}
	public void setComponentConfig(ComponentConfig componentConfig) {
		this.componentConfig = componentConfig;
		this.properties = componentConfig.getPropertiesAsMap();
	}
	public ComponentConfig getComponentConfig() {
		return componentConfig;
	}
	public void setCompositeConfig(CompositeConfig compositeConfig) {
		this.compositeConfig = compositeConfig;
	}
	public CompositeConfig getCompositeConfig() {
		return compositeConfig;
	}
	
	/**
	 * Stores value under propertyKey, labelled with the "isport" display name for that key.
	 */
	protected void extractParameter(String dataKey, String propertyKey, String value) {
		componentConfig.addProperty(
			new PropertyConfig(propertyKey, value, 
					DisplayNameConstants.getDisplayName("isport", propertyKey)));	
	}
	
	protected void extractParameter(String dataKey, String propertyKey) {
		extractParameter(dataKey, propertyKey, data.getNonEmptyString(dataKey));
	}
	
	protected void extractParameter(String key) {
		extractParameter(key, key);
	}

	protected void extractPortParameter() {
		extractParameter("port");
	}
	
	protected void substitutePortParameter() {
		substituteParameter("port");
	}
	
	protected void extractPackageParameter() {
		extractParameter("pkg");
	}
	
	protected void substitutePackageParameter() {
		substituteParameter("pkg");
	}
	
	protected void extractEnableParameter() {
		// The port's "enabled" data value is stored under the property name "enable".
		extractParameter("enabled", "enable");
	}
	
	protected void substituteEnableParameter() {
		String enable = DeployerUtils.resolveCompositeComponentProperty("enablePortsAfterDeploy", "enable", compositeConfig, componentConfig);
		// With no deploy-wide setting ("none", null or blank), the port's own flag is used. Only
		// the exact string "true" gives "yes"; for example "TRUE" gives "no".
		if("none".equalsIgnoreCase(enable) || enable == null || enable.trim().length() <= 0) {
			//If no enable after deploy flag is set , then read the enabled property of port
			data.put("enable",Boolean.TRUE.toString().equals(data.getString("enabled"))?"yes":"no");
			return;
		}
	
		//enable should evaluate to true or yes 
		if(!(Boolean.TRUE.toString().equalsIgnoreCase(enable) || "yes".equalsIgnoreCase(enable))) {
			enable = "no";
		} else {
			enable = "yes";
		}
		
		data.put("enable", enable);
	}
	
	protected void extractBindAddressParameter() {
		extractParameter("bindAddress");
	}
	
	protected void substituteBindAddressParameter() {
		substituteParameter("bindAddress");
	}
	
	protected void extractSSLParameter() {
		/* SSL port parameters are not extracted */
	}
	
	protected void substituteSSLParameter() {
		/* SSL port parameters are not substituted */
	}
	
	protected void extractAccessModeParameter() {		
		String accessMode = data.getNonEmptyString("hostAccessMode");
		String hostsList = "";
		// "exclude" becomes deny with the hostAllow list, and "include" becomes allow with the
		// hostDeny list. Any other mode, including null, becomes global with an empty host list.
		if(accessMode != null && "exclude".equalsIgnoreCase(accessMode)) {
			//exclude; only hostAllow lists hosts that will not be allowed access
			accessMode = "deny";
			hostsList = getAllowedDeniedHosts(data,false);				
		} else if(accessMode != null && "include".equalsIgnoreCase(accessMode)) {
			//include; only hostDeny lists hosts that will be allowed access
			accessMode = "allow";
			hostsList = getAllowedDeniedHosts(data,true);
		} else {
			accessMode = "global";
		}
		extractParameter("hostAccessMode", "hostAccessMode", accessMode);
		extractParameter("hostList", "hostList", hostsList);		
	}

	protected void extractCommonParameters() {
		extractPackageParameter();
		extractEnableParameter();
		extractAccessModeParameter();
	}
	
	/**
	 * Access mode and host list are extracted but never written back here.
	 */
	protected void substituteCommonParameters() {
		substitutePackageParameter();
		substituteEnableParameter();
	}
	
	public void extractParameters() {
		extractCommonParameters();
	}

	protected void substituteParameter(String key) {
		substituteParameter(key, false);
	}

	protected void substituteParameter(String key, boolean isEmptyAllowed) {
		substituteParameter(key, isEmptyAllowed, false);
	}
	
	protected void substituteParameter(String key, boolean isEmptyAllowed, boolean toLowerCase) {
		PropertyConfig property = properties.get(key);
		String value = property.getValue();
		// Writes the value only when it is non-null and either non-blank or isEmptyAllowed. The
		// key must be in the properties map, or property is null.
		if(value != null && (isEmptyAllowed || value.trim().length() > 0)) {
			if (toLowerCase) {
    			data.put(key, value.toLowerCase());
			} else {
    			data.put(key, value);
			}
		}		
	}
	
	public void substituteParameters() {
		substituteCommonParameters();
	}
	
	public void addReferences(){
	}
    /**
     * Joins the chosen array with commas; for example ["a","b"] gives "a,b", and a null or empty
     * array gives "".
     */
    private String getAllowedDeniedHosts(Values port,boolean allowByDefault) {
        String key = allowByDefault ? "hostDeny" : "hostAllow";
        StringBuffer hosts = new StringBuffer("");
        String hostnames[] = port.getStringArray(key);
        if(hostnames != null) {
        	for(String hostname : hostnames) {
        	   	if(hosts.length() > 0)
        		   hosts.append(',');
        		hosts.append(hostname);
        	}
        }
        return hosts.length() > 0 ? hosts.toString() : "";
    }

    public abstract String getKey();
    
    protected String getProtocol() {
    	return data.getNonEmptyString("protocol");
    }

    protected String getBindAddress() {
    	String bindAddress = getValueFromComponentOrData("bindAddress");
        try {			
			if(bindAddress != null && bindAddress.length() > 0){
             	// Turns a host name into its IP address text; if resolution fails, the original
             	// text is kept.
             	bindAddress = InetAddress.getByName(bindAddress).getHostAddress();
        	}
        } catch (Exception ue) {
			// keep the unresolved bind address
		}
        return bindAddress;
    }
    
    protected int getPort() {
    	String port = getValueFromComponentOrData("port");
    	// Throws NumberFormatException when the port is null or not numeric.
    	return Integer.parseInt(port);
    }

    /**
     * Returns null when the component has no such property, even if the port data has a value; the
     * data is used only when the property exists but is blank.
     */
    protected String getValueFromComponentOrData(String key) {
    	String value = null;
    	PropertyConfig prop = componentConfig.getProperty(key);
    	if (prop != null) {
			value = prop.getValue();
			if (value == null || value.trim().length() == 0) {
				value = data.getNonEmptyString(key);
			}
		}
    	return value;
    }
}
