/*
 * Maps an operator name to an Ehcache search Criteria for one attribute. create upper-cases the
 * name and runs the ConditionCreator constant of that name, whose operand shape varies: a single
 * value, a two-element Object[] for ranges and joins, an array for IN, a String for ILIKE or a
 * Criteria for NOT.
 */
package com.wm.app.b2b.server.cache.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.EqualTo;
import net.sf.ehcache.search.expression.Not;
import net.sf.ehcache.search.expression.Or;

class ComparisonOperatorLaoder implements ComparisonOperatorLoaderIntf {

	/**
	 * Each constant overrides create; AND, OR and NOT ignore the attribute and only combine
	 * Criteria already built.
	 */
	public static enum ConditionCreator implements ComparisonCreatorintf{
		AND{
			@Override
			public Criteria create(Attribute attribute, Object values) {
				// Expects an Object[] holding the two criteria to join.
				return new And((Criteria)((Object[])values)[0],(Criteria)((Object[])values)[1]);
			}

		},
		BETWEEN{
			@Override
			public Criteria create(Attribute attribute, Object values) {
				// values must be an Object[] of at least two entries, where element 0 is the lower
				// bound and element 1 the upper.
				return attribute.between(((Object[])values)[0],((Object[])values)[1]);
			}

		},
		EQ {
			@Override
			public Criteria create(Attribute attribute, Object values) {
				// Builds EqualTo from the attribute's name rather than through the attribute
				// object itself.
				return new EqualTo(attribute.getAttributeName(), values);
			}
		},
		GT {
			@Override
			public Criteria create(Attribute attribute, Object values) {
				return attribute.gt(values);
			}
		},
		GE {
			@Override
			public Criteria create(Attribute attribute, Object values) {
				return attribute.ge(values);
			}
		},
		IN {
			@Override
			public Criteria create(Attribute attribute, Object values) {
				// Copies every element of the Object[] into a list because in takes a collection;
				// an empty array gives an empty list.
				List<Object> list= new ArrayList<>();
				for(int i=0;i<((Object[])values).length;i++) {
					list.add(((Object[])values)[i]);
				}
				return attribute.in(list);
			}
		},
		LT {
			@Override
			public Criteria create(Attribute attribute, Object values) {
				return attribute.lt(values);
			}
		},
		LE {
			@Override
			public Criteria create(Attribute attribute, Object values) {
				return attribute.le(values);
			}
		},
		ILIKE{
			@Override
			public Criteria create(Attribute attribute, Object values) {
				return attribute.ilike((String)values);
			}

		},
		NOT{
			@Override
			public Criteria create(Attribute attribute, Object values) {
				return new Not((Criteria)values);
			}

		},
		NE {
			@Override
			public Criteria create(Attribute attribute, Object values) {
				return attribute.ne(values);
			}
		},
		OR{
			@Override
			public Criteria create(Attribute attribute, Object values) {
				// Expects an Object[] holding the two criteria to join.
				return new Or((Criteria)((Object[])values)[0],(Criteria)((Object[])values)[1]);
			}

		}
	}

	@Override
	public Criteria create(Attribute attribute, Object values, String operation) {
		// Example: "ge" becomes "GE" and selects GE, which calls attribute.ge(values); a name with
		// no matching constant makes valueOf throw IllegalArgumentException.
		return ConditionCreator.valueOf(operation.toUpperCase(Locale.ROOT)).create(attribute, values);
	}

}
