package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * A node of the namespace: a named element of a package.
 */
public abstract class NSNode {

    private NSName nsName;
    private NSPackage pkg;

    protected NSNode() {
    }

    protected NSNode(NSPackage pkg, NSName nsName) {
        this.pkg = pkg;
        this.nsName = nsName;
    }

    public NSName getNSName() {
        return nsName;
    }

    public void setNSName(NSName nsName) {
        this.nsName = nsName;
    }

    public NSPackage getPackage() {
        return pkg;
    }

    public void setPackage(NSPackage pkg) {
        this.pkg = pkg;
    }

    /** The node_type of its node.ndf. */
    public abstract String getNodeTypeName();

    /** The node's type, as compared with a node class's TYPE. */
    public String getNodeTypeObj() {
        return getNodeTypeName();
    }

    /** The node as the data of its node.ndf. */
    public abstract IData getAsData();
}
