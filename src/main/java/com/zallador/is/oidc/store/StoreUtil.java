/*
 * Reads and writes the IData maps of the store files as pretty-printed JSON in one configuration
 * directory.
 */
package com.zallador.is.oidc.store;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.JSONCoder;

import java.io.File;
import java.io.IOException;

/**
 * Utility methods for reading and writing the JSON store files.
 */

public class StoreUtil {
	public static File CONFIG_DIR;
	
	static {
		// Outside a running server there are no resources, so the current directory is used;
		// otherwise the server's security directory.
		if (Server.getResources() == null)
			CONFIG_DIR = new File(".");
		else
			CONFIG_DIR = Server.getResources().getSecurityDir();
	}
	
	static public void write(File f, IDataMap data) throws IOException {
        // Creates the file only if absent; the coder then writes the content.
        f.createNewFile();
        IData idata = data.getIData();
        Coder coder = getCoder();
        coder.writeToFile(f, Values.use(idata));
    }

    static public IDataMap read(File file) throws IOException {
        IDataMap data = null;
        if (file.exists()) {
        	Coder coder = getCoder();
        	Values vals = coder.readFromFile(file);
        	// A missing file or an empty decode both give an empty map, so callers never get null.
        	data = new IDataMap((vals == null) ? IDataFactory.create() : vals.getIData());
        } else {
            data = new IDataMap(IDataFactory.create());
        }
        return data;
	}

	/**
	 * Return a pretty-printing JSON coder.
	 */
	private static Coder getCoder() {
		JSONCoder coder = new JSONCoder();
		coder.setPrettyPrint(true);
		return coder;
	}
}
