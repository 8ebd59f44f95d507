package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.Not;
import net.sf.ehcache.search.expression.Or;

/**
 * Joins two search criteria by a condition operator named by its text in any case: AND, OR, or
 * NOT (of the first criteria, or of the second when there is no first).
 */
class ConditionOperatorLaoder {

    Criteria create(Criteria c1, Criteria c2, String operation) {
        switch (operation.toUpperCase()) {
            case "AND":
                return new And(c1, c2);
            case "OR":
                return new Or(c1, c2);
            case "NOT":
                return new Not(c1 != null ? c1 : c2);
            default:
                throw new IllegalArgumentException("Unknown condition operator: " + operation);
        }
    }
}
