package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's URL aliases: a request for /&lt;alias&gt; is answered as for the alias's path. The
 * server's own aliases are kept in config/urlalias.cnf, a package's in its config/urlalias.cnf,
 * each a flat map of alias to path.
 */
public class URLAliasAdmin {

    private static final String FILE = "urlalias.cnf";

    /** An alias's path and its package, null for the server's own. */
    private record Alias(String path, String pkg) {
    }

    private static final Map<String, Alias> ALIASES = new LinkedHashMap<>();
    private static Resources res;

    /** Loads the server's aliases, then each package's. */
    static synchronized void init(Resources resources) {
        res = resources;
        ALIASES.clear();
        load(res.getConfigFile(FILE), null);
        for (String pkg : res.getPackageList()) {
            load(new File(res.getPackageConfigDir(pkg), FILE), pkg);
        }
    }

    private static void load(File file, String pkg) {
        if (!file.exists()) {
            return;
        }
        try {
            IDataCursor c = new XMLCoder().readFromFile(file).getCursor();
            while (c.next()) {
                ALIASES.put(c.getKey(), new Alias(String.valueOf(c.getValue()), pkg));
            }
            c.destroy();
        } catch (IOException e) {
            Server.logError("cannot read " + file + ": " + e.getMessage(), "URLAliasAdmin");
        }
    }

    public static synchronized boolean isAlias(String alias) {
        return ALIASES.containsKey(alias);
    }

    /** The alias's path, or null when it is no alias. */
    public static synchronized String getPath(String alias) {
        Alias a = ALIASES.get(alias);
        return a == null ? null : a.path();
    }

    /** Each alias as {alias, urlPath, package, association}: "0" for the server's own, "1" for a package's. */
    public static synchronized IData[] list() {
        List<IData> list = new ArrayList<>();
        ALIASES.forEach((name, a) -> list.add(new Values(new Object[][] {{"alias", name}, {"urlPath", a.path()},
                {"package", a.pkg() == null ? PackageManager.SERVER_PACKAGE : a.pkg()}, {"association", a.pkg() == null ? "0" : "1"}})));
        return list.toArray(new IData[0]);
    }

    /**
     * Adds the alias (oldAlias null) or replaces oldAlias by it; pkg null or the server's package
     * makes it the server's own, else the package must be loaded.
     */
    public static synchronized void put(String oldAlias, String alias, String path, String pkg) throws ServiceException {
        if (alias == null || alias.trim().isEmpty() || path == null || path.trim().isEmpty()) {
            throw new ServiceException("alias and urlPath are required");
        }
        if (PackageManager.SERVER_PACKAGE.equals(pkg)) {
            pkg = null;
        } else if (pkg != null && PackageManager.getPackage(pkg) == null) {
            throw new ServiceException("package " + pkg + " does not exist");
        }
        if (oldAlias != null && !ALIASES.containsKey(oldAlias)) {
            throw new ServiceException("URL alias " + oldAlias + " does not exist");
        }
        if (!alias.equals(oldAlias) && ALIASES.containsKey(alias)) {
            throw new ServiceException("URL alias " + alias + " exists");
        }
        Alias old = oldAlias == null ? null : ALIASES.remove(oldAlias);
        ALIASES.put(alias, new Alias(path, pkg));
        if (old != null) {
            save(old.pkg());
        }
        save(pkg);
    }

    public static synchronized void remove(String alias) throws ServiceException {
        Alias a = ALIASES.remove(alias);
        if (a == null) {
            throw new ServiceException("URL alias " + alias + " does not exist");
        }
        save(a.pkg());
    }

    /** Rewrites the file of the server's or the package's aliases. */
    private static void save(String pkg) throws ServiceException {
        Values map = new Values();
        ALIASES.forEach((name, a) -> {
            if (pkg == null ? a.pkg() == null : pkg.equals(a.pkg())) {
                map.put(name, a.path());
            }
        });
        File file = pkg == null ? res.getConfigFile(FILE) : new File(res.getPackageConfigDir(pkg), FILE);
        try {
            new XMLCoder().writeToFile(file, map);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }
}
