/*
 * Keeps OpenID provider settings by name in a JSON file, loaded once into a shared static map and
 * written back in full on each save or delete. init reads the file and then makes sure two
 * built-in entries exist, saving them if absent, so the first run creates the file with them.
 * Every other method needs init to have run, since the map and file are null until then.
 */
package com.zallador.is.oidc.store;

import com.zallador.is.oidc.Provider;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class ProviderStore {
    /**
     * Provider name to that provider's IData settings.
     */
    private static IDataMap         providers;
    public static final String      CONFIG_FILE_NM = "openid_providers.json";
    private static File             providerFile;

    /**
     * Any failure while locating or reading the file is printed and thrown, and the next call
     * reads the file again. Otherwise the built-in entries are ensured afterwards.
     */
    static public void init() throws IOException {
    	try {
    		System.out.println("@@@ Initializing ProviderStore.");
    		// The file is read only on the first successful call; later calls go straight to the
    		// built-in check.
    		if (providerFile == null) {
    			System.out.println("@@@ Creating config file: " + StoreUtil.CONFIG_DIR + "/" + CONFIG_FILE_NM);
    			providerFile = new File(StoreUtil.CONFIG_DIR, CONFIG_FILE_NM);
    			System.out.println("@@@ Created config file " + providerFile.getAbsolutePath());
    			providers = new IDataMap(StoreUtil.read(providerFile));    
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		// Cleared so a later call retries the load instead of treating the store as ready.
    		providerFile = null;
    		throw ex;
    	}
		// Runs on each call, but saves only entries that are missing, so existing settings are
		// kept.
		ensureMinimumConfiguration();
   }

    private static void ensureMinimumConfiguration() throws IOException {
        Provider sfdc = getProvider("salesforce.com");
        if (sfdc == null) {
            // Built-ins are created inactive and keyed by the same names used to look them up.
            sfdc = createSalesforceConfig(false);
            saveProvider(sfdc, "salesforce.com");
        }

        Provider sfdcTest = getProvider("salesforce.com Test");
        if (sfdcTest == null) {
            sfdcTest = createSalesforceConfig(true);
            saveProvider(sfdcTest, "salesforce.com Test");
        }
    }

    private static Provider createSalesforceConfig(boolean test) {
        // Only name and issuer differ between the two variants; both share the same endpoints and
        // supported values.
        String name = test ? "salesforce.com Test" : "salesforce.com";
        String issuer = test ? "https://test.salesforce.com" : "https://login.salesforce.com";
        IData data = IDataFactory.create(new Object[][] { 
                { "name", name }, 
                { "active", "false" },
                { "issuer", issuer },
                { "authorization_endpoint", "https://login.salesforce.com/services/oauth2/authorize" },
                { "token_endpoint", "https://login.salesforce.com/services/oauth2/token" }, 
                { "revocation_endpoint", "https://login.salesforce.com/services/oauth2/revoke" },
                { "userinfo_endpoint", "https://login.salesforce.com/services/oauth2/userinfo" }, 
                { "jwks_uri", "https://login.salesforce.com/id/keys" }, 
                { "scopes_supported", new String[] { "id", "api", "web", "full", "chatter_api", 
                    "visualforce", "refresh_token", "openid", "profile", "email", "address", "phone", 
                    "offline_access", "custom_permissions" } },
                { "response_types_supported", new String[] { "code", "token", "token id_token" } },
                { "subject_types_supported", new String[] { "public" } }, { "id_token_signing_alg_values_supported", new String[] { "RS256" } },
                { "display_values_supported", new String[] { "page", "popup", "touch" } },
                { "token_endpoint_auth_methods_supported", new String[] { "client_secret_post", "private_key_jwt" } },
                { "id_token_signing_alg", "RS256" }, { "response_type", "token id_token" }, { "display_value", "page" }, { "subject_type", "public" },
                { "token_endpoint_auth_method", "private_key_jwt" }, });
        return new Provider(data);
    }

    public static void saveProvider(Provider provider, String name) throws IOException {
        // The key is the name argument; an existing entry under that key is replaced.
        providers.put(name, provider.getIData());
        StoreUtil.write(providerFile, providers);
    }

    public static Provider getProvider(String name) {
        Provider p = null;
        // Returns null for an unknown name; otherwise wraps the stored IData in a new Provider.
        IData data = providers.getAsIData(name);
        if (data != null) {
            p = new Provider();
            p.setIData(data);
        }
        return p;
    }

    /**
     * Removes the entry and writes the whole provider map to disk. Returns false when no entry
     * had that name.
     */
    public static boolean deleteProvider(String name) throws IOException {
        Object provider = providers.remove(name);
        StoreUtil.write(providerFile, providers);
        return (provider != null);
    }

    public static boolean hasProvider(String name) {
        return providers.containsKey(name);
    }

    public static String[] getProviderNames() {
        Set<String> names = providers.keySet();
        // Copies the keys into a new array, so callers get a snapshot in the map's key order.
        String[] array = new String[names.size()];
        names.toArray(array);
        return array;
    }
}
