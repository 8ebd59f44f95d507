package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.Criteria;

/**
 * Builds the criteria of one comparison operator on an attribute and its value(s).
 */
interface ComparisonCreatorintf {

    Criteria create(Attribute attribute, Object values);
}
