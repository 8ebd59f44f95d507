package com.wm.util;

import java.util.ListResourceBundle;

/**
 * A message bundle of one facility of a product component.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle {

    public abstract String getProdGroup();

    public abstract String getProdComponent();

    public abstract int getFacility();
}
