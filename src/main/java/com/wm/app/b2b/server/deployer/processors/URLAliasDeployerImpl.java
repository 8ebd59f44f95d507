/*
 * Moves URL aliases between an Integration Server and a deployment composite. Extract reads each
 * package's urlalias.cnf and then the server-level urlalias.cnf. For each alias entry it builds a
 * ComponentConfig and a small IData record, and stores that record with addDataToZipFile. Deploy
 * fetches the live alias list once through listAlias. It then reads each stored record back,
 * chooses addAlias or updateAlias depending on whether that alias name is already live, and
 * reshapes the record into that service's inputs. Deletion calls deleteAlias with only the alias
 * name.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class URLAliasDeployerImpl extends AbstractDeployerImpl {

	/** The URL alias key */
	public static final String URL_ALIAS_KEY = "alias"; 
	
	/** The old URL alias key (used to rename the url alias) */
	public static final String URL_OLD_ALIAS_KEY = "oldAlias";

	/** The URL alias value, i.e the URL path that this alias points to */
	public static final String URL_ALIAS_PATH_KEY = "urlPath";
	
	/** If this alias is package-associated, then this property is the name of the package */
	public static final String URL_ALIAS_PACKAGE_NAME_KEY = "package";
	
	/** 
	 * Is this property an association with the server or with a package 
	 * Value = 0 , when the alias is associated with the server.
	 * 
	 * Value = 1 , when the alias is associated with a package
	 * */
	public static final String URL_ALIAS_ASSOCIATION_KEY = "association";
	
	/** To set the association as server */
	public static final String URL_ALIAS_ASSOCIATION_TYPE_SERVER = "0";

	/** To set the association as package */
	public static final String URL_ALIAS_ASSOCIATION_TYPE_PACKAGE = "1";
	
	/** The default package name */
	public static final String URL_ALIAS_DEFAULT_PACKAGE_NAME = "WmRoot";
	
	@Override
	public String getAssetImplementationType() {
		// Selects this processor's components in deploy and tags every report message it writes.
		return "isurlalias";
	}
	
	@Override
	protected String getOutputFolderName() {
		// Passed to getIDataFromComponent in deploy as the folder to read each stored alias record
		// from.
		return "urlaliases";
	}

	@Override
	public boolean canExtractAssets(FileHandler fileHandler) {
		// Returns true for any handler, so extraction is always attempted.
		return true;
	}
	
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> urlAliasCfgs = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;	    
        Resources resources = fileHandler.getResources();
        //iterate on each package and extract the url aliases
        String pkgs[] = resources.getPackageList();
		// A read failure for one package becomes an ERROR message naming that package, and the
		// loop goes on to the next package.
		for(String pkg : pkgs) {
	        Values pkgUrlAliasesValues = null;
			try {
				//get the url aliases for this package
				pkgUrlAliasesValues = getPackageUrlAliasesAsValues(fileHandler,pkg, resources);				
			} catch(DeployerException ex) {
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(), pkg, getAssetImplementationType(), ex));
			}
			// Null when the package has no urlalias.cnf or when reading it failed; either way the
			// package adds nothing.
			if(pkgUrlAliasesValues != null) {
				IDataCursor dCursor = pkgUrlAliasesValues.getCursor();
				while(dCursor.next()){
					ComponentConfig componentConfig = null;
					String aliasKey = dCursor.getKey();
					String aliasValue = (String) dCursor.getValue();
					try{						
						// The alias name becomes both the component name suffix and the display
						// name; the package name adds a design reference.
						componentConfig = createComponentConfigForURLAlias(aliasKey, pkg);
						IData pkgUrlAliasIData = getUrlAliasAsIData(aliasKey,aliasValue,pkg);						
						addDataToZipFile(pkgUrlAliasIData, componentConfig.getName(), fileHandler);						
						urlAliasCfgs.add(componentConfig);	
						successCount++;
					} catch(Exception ex) {
						 // componentConfig is still null here if creating it threw, so the error
						 // handler may get no component.
						 handleErrorOnExtract(messages, ex, componentConfig);
						 failCount++;
					}
				}
				dCursor.destroy();	
			}
		}		
		//get all the url aliases set for the server 
		Values serverUrlAliasesValues = getServerUrlAliasesAsValues(fileHandler);
		if(serverUrlAliasesValues != null) {
			IDataCursor dCursor = serverUrlAliasesValues.getCursor();
			while(dCursor.next()){
				ComponentConfig componentConfig = null;
				String aliasKey = dCursor.getKey();
				String aliasValue = (String) dCursor.getValue();
				try{						
					// A null package means no package reference, and the record is marked with
					// server association "0".
					componentConfig = createComponentConfigForURLAlias(aliasKey, null);
					IData serverUrlAliasIData = getUrlAliasAsIData(aliasKey,aliasValue,null);						
					addDataToZipFile(serverUrlAliasIData, componentConfig.getName(), fileHandler);						
					urlAliasCfgs.add(componentConfig);	
					successCount++;
				} catch(Exception ex) {
					 handleErrorOnExtract(messages, ex, componentConfig);
					 failCount++;
				}
			}
			dCursor.destroy();	
		}
		//add a summary message
		handleSummaryOnExtract(messages, successCount, failCount);		
		return urlAliasCfgs;	
	}
	
	private ComponentConfig createComponentConfigForURLAlias(String componentName,String pkgName) throws DeployerException {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("URLAlias", componentName), 
				getAssetImplementationType());
		/* Keeping display name as same as component name */
        componentCfg.setDisplayName(componentName);
        if(pkgName != null) {
        	// Links the alias to the runtime component of its package, so the alias depends on
        	// that package.
        	componentCfg.addReference(pkgName, DeployerUtils.formRuntimeComponentName("ISPackage", pkgName), pkgName, "design");
        }        
		return componentCfg;
	}
	
	/**
	 * Builds the stored record. For example, alias "docs" with path "/x" in package "Foo" gives
	 * alias=docs, urlPath=/x, package=Foo and association "1". With a null package, the package
	 * entry is null and association is "0".
	 */
	private IData getUrlAliasAsIData(String aliasKey,String aliasValue,String pkgName) throws DeployerException{
		IData urlAliasIData = IDataFactory.create();
		IDataCursor dCursor = urlAliasIData.getCursor();
		dCursor.insertAfter(URL_ALIAS_KEY, aliasKey);
		dCursor.insertAfter(URL_ALIAS_PATH_KEY,aliasValue);
		dCursor.insertAfter(URL_ALIAS_PACKAGE_NAME_KEY,pkgName);		
		if(pkgName == null) {
			dCursor.insertAfter(URL_ALIAS_ASSOCIATION_KEY, URL_ALIAS_ASSOCIATION_TYPE_SERVER);
		} else {
			dCursor.insertAfter(URL_ALIAS_ASSOCIATION_KEY, URL_ALIAS_ASSOCIATION_TYPE_PACKAGE);
		}		
		dCursor.destroy();
		return urlAliasIData;
	}

	private Values getPackageUrlAliasesAsValues(FileHandler fileHandler,String pkgName, Resources res) throws DeployerException {
		try {
			// Looks in the package's own config directory; a missing file returns null, meaning
			// the package has no aliases.
			File urlAliasCnfFile = new File(res.getPackageConfigDir(pkgName), "urlalias.cnf");
			if(!urlAliasCnfFile.exists()){
				return null;
			}
			return fileHandler.getFileAsValues(urlAliasCnfFile);
		} catch(DeployerException de) {
			throw new DeployerException(de);
		}
	}
	
	private Values getServerUrlAliasesAsValues(FileHandler fileHandler) throws DeployerException {
        Values serverAliasesValues = null;		
        try {
        	// Reads the server-wide alias file rather than a package's; a missing file leaves the
        	// result null.
        	File urlAliasCnfFile = fileHandler.getResources().getConfigFile("urlalias.cnf");
        	if(urlAliasCnfFile.exists()){
            	serverAliasesValues = fileHandler.getFileAsValues(urlAliasCnfFile);
        	}    		
        } catch(Exception ex) {
        	throw new DeployerException(ex);
        }
        return serverAliasesValues;
	}
	
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {		
		String dirNm = getOutputFolderName();
		int successCount = 0;
		int failCount = 0;
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());		
		// Fetched once, so each existence check compares only against aliases that were live
		// before this deploy began.
		IData curUrlAliasesIDataArray[]  = GetCurrentUrlAliasesAsIDataArray();  
		for (ComponentConfig component : components) {
			try {
				IData acdlUrlAliasIData = getIDataFromComponent(component, fileHandler, dirNm);			
				// Matches on the display name, which extract set to the alias name itself.
				boolean urlAliasExists = urlAliasExists(curUrlAliasesIDataArray,component.getDisplayName());
				String serviceName = "addAlias";
				if(urlAliasExists) {
					serviceName = "updateAlias";
				}
	        	// An existing alias is updated under its own name, because oldAlias is set equal
	        	// to alias.
	        	IData newUrlAliasIData = transformToServiceInputs(component,acdlUrlAliasIData,component.getDisplayName(),urlAliasExists);
	            executeService(getServiceInterfaceName(), serviceName, newUrlAliasIData, component, messages);
				successCount++;
			} catch (Exception e) {
				// A failure is reported for this component only; the remaining components are
				// still deployed.
				handleErrorOnDeploy(messages, e, component);	
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	private IData transformToServiceInputs(ComponentConfig component, IData acdlUrlAliasIData, String aliasKey, boolean urlAliasExists) throws DeployerException {
		// Sized for the five keys the two services can take.
		IData outUrlAliasIData = IDataFactory.create(5);
		IDataCursor outCursor = outUrlAliasIData.getCursor();
		IDataUtil.put(outCursor, "alias", IDataUtil.getString(acdlUrlAliasIData.getCursor(), "alias"));
		IDataUtil.put(outCursor, "urlPath", IDataUtil.getString(acdlUrlAliasIData.getCursor(), "urlPath"));
		String associationType = IDataUtil.getString(acdlUrlAliasIData.getCursor(), "association");
		IDataUtil.put(outCursor, "association", IDataUtil.getString(acdlUrlAliasIData.getCursor(), "association"));
		// Server-associated aliases ("0") are always sent with package WmRoot. Any other value,
		// including a missing one, passes the stored package through.
		if(URL_ALIAS_ASSOCIATION_TYPE_SERVER.equals(associationType)) {
			IDataUtil.put(outCursor, "package", URL_ALIAS_DEFAULT_PACKAGE_NAME);
		} else {			
			IDataUtil.put(outCursor, "package", IDataUtil.getString(acdlUrlAliasIData.getCursor(), "package"));
		}
		if(urlAliasExists) {
			// Only updateAlias gets oldAlias; it repeats the alias name, so the alias keeps its
			// name.
			IDataUtil.put(outCursor, "oldAlias", IDataUtil.getString(acdlUrlAliasIData.getCursor(), "alias"));			
		}
		return outUrlAliasIData;
	}

	/**
	 * Linear scan over the live list. A null or empty list yields false; aliasKey must be non-null
	 * whenever the list has entries.
	 */
	private boolean urlAliasExists(IData[] curUrlAliasesIDataArray, String aliasKey) throws DeployerException {
		boolean exists = false;
		if(curUrlAliasesIDataArray != null && curUrlAliasesIDataArray.length > 0) {
			for(int i=0; i<curUrlAliasesIDataArray.length; i++) {
				IData data = curUrlAliasesIDataArray[i];
				String key = IDataUtil.getString(data.getCursor(), URL_ALIAS_KEY);
				if(aliasKey.equals(key)) {
					exists = true;
					break;
				}
			}
		}		
		return exists;
	}

	private IData[] GetCurrentUrlAliasesAsIDataArray() throws DeployerException {
		// Calls listAlias with empty input; the result is null if the response has no aliasList,
		// which urlAliasExists treats as "no aliases".
		IData curUrlAliasesIData = executeService(getServiceInterfaceName(), "listAlias", new Values());
		return IDataUtil.getIDataArray(curUrlAliasesIData.getCursor(), "aliasList");
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.httpUrlAlias";
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Checks the live server directly through URLAliasAdmin instead of calling a service.
		return URLAliasAdmin.isAlias(assetName);
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// Only the alias name is sent; the "message" field of the response is reported under
		// assetId.
		IData outData = executeService(getServiceInterfaceName(), "deleteAlias", IDataFactory.create(new Object[][] {{
			"alias", assetName
		}}));
		addDeleteMessageFromIData(messages,outData, "message", assetId);
	}
}
