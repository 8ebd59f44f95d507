package com.wm.lang.ns;

/**
 * A package of namespace nodes.
 */
public abstract class NSPackage {

    public abstract String getName();
}
