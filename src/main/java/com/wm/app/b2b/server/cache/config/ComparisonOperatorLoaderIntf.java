package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.Criteria;

/**
 * Builds the criteria of a comparison operator, named by its text, on an attribute.
 */
interface ComparisonOperatorLoaderIntf {

    Criteria create(Attribute attribute, Object values, String operation);
}
