/*
 * Deployer support for email listener ports. On extract it records the global and default services
 * and the run-as user as references. It copies host, server_port, user and runuser into component
 * properties, plus a secure password property read from the port's stored password handle. On
 * deploy it writes the possibly edited values back into the port data. getKey builds the listener
 * key from type, user, host, port and TLS mode.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.processors.UsersDeployerImpl;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.net.email.EMailTLSType;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;

public class EmailPortHelper extends PortHelper {

	public EmailPortHelper(Values data, ComponentConfig componentConfig) {
		super(data, componentConfig);
	}

	@Override
	public void addReferences() {
		// getNonEmptyString already filters out empty values; each service found becomes a design
		// reference.
		String globalService = data.getNonEmptyString("gservice");
		if (globalService != null && globalService.length() > 0) {
			componentConfig.addReference(globalService, DeployerUtils.formComponentName(globalService), globalService, "design");
		}
		String defaultService = data.getNonEmptyString("dservice");
		if (defaultService != null && defaultService.length() > 0) {
			componentConfig.addReference(defaultService, DeployerUtils.formComponentName(defaultService), defaultService, "design");
		}
		
		String user = data.getNonEmptyString("runuser");
		if (user != null) {
			UsersDeployerImpl.addUserReference(componentConfig, user);
		}
		
	}
	
	@Override
	public void extractParameters() {
		// The base class first adds the package, enable and host access properties.
		super.extractParameters();
		extractParameter("host");
		extractParameter("server_port");
		extractParameter("user");
		String password = null;
		try {
			// Resolves the password through the handle derived from the port's "key". On
			// PasswordManagerException the stack trace is printed and the property is added with a
			// null value.
			password =
				DeployerUtils.retrievePasswordFromHandle(ListenerManager.keyToHandle(data.getNonEmptyString("key")));	
		} catch (PasswordManagerException pme) {
			pme.printStackTrace();
		}
		PropertyConfig passwordProp = new PropertyConfig("password", password, 
				DisplayNameConstants.getDisplayName("isport", "password"));
		passwordProp.setSecure(true);
		componentConfig.addProperty(passwordProp);
		extractParameter("runuser");
	}

	@Override
	public void substituteParameters() {
		super.substituteParameters();
		substituteParameter("host");
		// The second argument allows empty values, so a blank server_port or user still overwrites
		// the port data.
		substituteParameter("server_port", true);
		substituteParameter("user", true);
		String password = null;
		// Relies on the "password" property that extractParameters always adds; without it, prop
		// is null here.
		PropertyConfig prop = properties.get("password");
		password = prop.getValue();
		// A blank password leaves the stored one alone; only a real value is written, together
		// with passwordChanged=true.
		if (password != null && password.trim().length() > 0) {
			data.put("passwordChanged", Boolean.TRUE.toString());
			data.put("password", password);
		}
		substituteParameter("runuser");
	}	
	
	@Override
	public String getKey() {
		// Stays -1 when server_port is absent, blank or not numeric; for example "abc" gives -1.
		int serverPort = -1;
		try {
			String value = getValueFromComponentOrData("server_port");
			if (value != null && value.trim().length() > 0) {
				serverPort = Integer.parseInt(value);   
			}
		} catch(NumberFormatException nfe) {
			//nothing to do
		}
		String tlsSettings = data.getNonEmptyString("tlsSettings");
		EMailTLSType tlsSettingsType = null;
    	// Case-insensitive match on the TLS mode name; null or any other text falls back to None.
    	if (EMailTLSType.Explicit.toString().equalsIgnoreCase(tlsSettings)) {
    		tlsSettingsType = EMailTLSType.Explicit;		
    	} else if (EMailTLSType.Implicit.toString().equalsIgnoreCase(tlsSettings)) {
    		tlsSettingsType = EMailTLSType.Implicit;
    	} else {
    		tlsSettingsType = EMailTLSType.None;
    	}
		
		// User and host prefer edited component values and fall back to the port data only when a
		// property exists but is blank.
		return ListenerKeyGenerator.getEmailPortKey(data.getNonEmptyString("type"), 
				  										 getValueFromComponentOrData("user"),
        						   						 getValueFromComponentOrData("host"), 
        						   						 serverPort,
        						   						 tlsSettingsType);
	}
}
