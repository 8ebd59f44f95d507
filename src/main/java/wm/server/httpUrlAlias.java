package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The server's own services on its URL aliases. An alias is {alias, urlPath, association,
 * package}: association "1" ties it to the package, else it is the server's own.
 */
public class httpUrlAlias {

    /** aliasList: each alias with its urlPath, package and association. */
    public static void listAlias(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "aliasList", URLAliasAdmin.list());
        c.destroy();
    }

    public static void addAlias(IData pipeline) throws ServiceException {
        put(pipeline, false);
    }

    /** Replaces oldAlias (default: alias) by the alias given. */
    public static void updateAlias(IData pipeline) throws ServiceException {
        put(pipeline, true);
    }

    public static void deleteAlias(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "alias");
        URLAliasAdmin.remove(alias);
        IDataUtil.put(c, "message", "URL alias " + alias + " deleted");
        c.destroy();
    }

    private static void put(IData pipeline, boolean update) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "alias");
        String oldAlias = update ? IDataUtil.getString(c, "oldAlias") : null;
        String pkg = "1".equals(IDataUtil.getString(c, "association")) ? IDataUtil.getString(c, "package") : null;
        URLAliasAdmin.put(update && oldAlias == null ? alias : oldAlias, alias, IDataUtil.getString(c, "urlPath"), pkg);
        IDataUtil.put(c, "message", "URL alias " + alias + (update ? " updated" : " added"));
        c.destroy();
    }
}
