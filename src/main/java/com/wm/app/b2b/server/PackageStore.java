package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The node files of a package: ns/&lt;folder path&gt;/&lt;name&gt;/node.ndf.
 */
public class PackageStore {

    private final Package pkg;

    PackageStore(Package pkg) {
        this.pkg = pkg;
    }

    public File getNodeFile(NSName name) {
        File dir = new File(pkg.getDir(), "ns");
        for (String part : name.getInterfaceName().split("\\.")) {
            dir = new File(dir, part);
        }
        if (name.getNodeName() != null) {
            dir = new File(dir, name.getNodeName());
        }
        return new File(dir, "node.ndf");
    }

    /** Writes the node's data to its node.ndf; a failure to write is an UncheckedIOException. */
    public void updateDescription(NSName name, IData data) {
        try {
            new XMLCoder().writeToFile(getNodeFile(name), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
