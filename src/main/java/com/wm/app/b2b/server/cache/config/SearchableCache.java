/*
 * Builds an Ehcache Searchable configuration from an IDataMap. The constructor sets the key, value
 * and dynamic-indexing switches, then adds search attributes from parallel lists or, when no name
 * list is given, from single fields. Each attribute is backed by an expression or, when its
 * "classN" entry equals "class", by a class checked through the server class loader. getSearchable
 * exposes the result, and initializeDynamicAttributeExtractor builds the optional extractor from
 * the same map.
 */
package com.wm.app.b2b.server.cache.config;

import com.zallador.util.IDataMap;
import com.webmethods.core.util.StringUtils;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;

public class SearchableCache {

	private static final String SPECIAL_CHAR_LIST = "(blank space) ? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /";
	/**
	 * Alternation pattern matching each character listed in SPECIAL_CHAR_LIST; both are handed
	 * together to the name validation.
	 */
	private static String regExp = " |\\?|\\~|`|\\!|@|#|\\$|\\%|\\^|\\&|\\*|\\(|\\)|\\-|\\+|=|\\{|\\}|\\||\\[|\\]|\\\\|:|\"|;|'|\\<|\\>|,|/";

	Searchable searchable = new Searchable();

	private final IDataMap iData;

	public SearchableCache(final IDataMap iData) throws ValidationException{
		this.iData = iData;
		initializeSearchable();
	}

	private void initializeSearchable() throws ValidationException {

		// Boolean.TRUE.equals turns a missing or null entry into false.
		searchable.setKeys(Boolean.TRUE.equals(iData.getAsBoolean("searchableKey")));
		searchable.setValues(Boolean.TRUE.equals(iData.getAsBoolean("searchableValue")));
		Boolean dynamicIndexing = iData.getAsBoolean("dynamicIndexing");
		searchable.setAllowDynamicIndexing(Boolean.TRUE.equals(dynamicIndexing));
		initializeAttributeList();
	}

	private void initializeAttributeList() throws ValidationException {
		final String[] attributeList = iData.getAsStringArray("attribute_textList");
		final String[] classOrExpressionList = iData.getAsStringArray("class_expressionList");
		final String[] propertiesList = iData.getAsStringArray("propertiesList");
		SearchAttribute searchAttribute = null;
		// With no name list, the single-field form is used and at most one attribute is added.
		if(null == attributeList) {
			searchAttribute =createSingleSearchableAttribute();
			if( null != searchAttribute) {
				searchable.addSearchAttribute(searchAttribute);
			}
			return;
		}
		int index = 0;
		// Advances only for class-backed attributes, so propertiesList holds one entry per class
		// attribute in order: with names [a, b, c] and class2 and class3 set to "class", b takes
		// propertiesList[0] and c takes propertiesList[1].
		int indexPropList = 0;
		boolean attributeExp= true;
		String properties=null;

		for(final String attributeName : attributeList) {
			attributeExp = true;
			// "class1", "class2", ... mark whether the n-th attribute is backed by a class instead of an expression
			if("class".equals(iData.getAsString("class"+(index+1)))) {
				if(null == propertiesList) {
					// Without a properties list, every class attribute shares the single
					// "properties" value.
					properties = iData.getAsString("properties");
				} else {
					properties = propertiesList[indexPropList];
					indexPropList++;
				}
				attributeExp = false;
			}
			// Blank or rejected names are skipped, but index still advances below so the
			// expression list stays aligned with the name list.
			if(StringUtils.isNotBlank(attributeName) &&null != ValidationsUtil.validateForSpecialChars("search attribute name", attributeName, regExp, SPECIAL_CHAR_LIST)) {
				searchAttribute= createSearchAttribute(attributeName,classOrExpressionList[index],properties, attributeExp );
				searchable.addSearchAttribute(searchAttribute);
			}
			index++;
		}

	}

	private SearchAttribute createSingleSearchableAttribute() throws ValidationException {
		final String name = iData.getAsString("attribute_text");
		if(StringUtils.isBlank(name)) {
			return null;
		}
		// The return value is not checked here; only a thrown ValidationException stops the
		// attribute.
		ValidationsUtil.validateForSpecialChars("search attribute name", name, regExp, SPECIAL_CHAR_LIST);
		final String classOrExpression = iData.getAsString("class_expression");
		final String properties = iData.getAsString("properties");
		final SearchAttribute searchAttribute = new SearchAttribute();
		searchAttribute.name(name);
		// Only the "class1" entry decides between a class and an expression for this single
		// attribute.
		if("class".equals(iData.getAsString("class1"))) {
			loadClass(classOrExpression);
			searchAttribute.className(classOrExpression);
			searchAttribute.properties(properties);
		}else {
			searchAttribute.expression(classOrExpression);
		}
		return searchAttribute;
	}

	private SearchAttribute createSearchAttribute(final String name , final String classOrExp , final String properties , final boolean isExpression  ) {
		final SearchAttribute attribute = new SearchAttribute();
		attribute.name(name);
		// isExpression is true unless the caller found a "class" marker for this position.
		if(isExpression) {
			attribute.expression(classOrExp);

		}else {
			loadClass(classOrExp);
			attribute.className(classOrExp);
			attribute.properties(properties);
		}
		return attribute;

	}

	// Checks that the class is loadable through the server class loader; failures are only printed.
	private void loadClass(final String classOrExp) {
		try {
			ServerClassLoader.getCurrent().loadClass(classOrExp);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public DynamicAttributesExtractor initializeDynamicAttributeExtractor()  {
		DynamicAttributesExtractor extractor= null;
		// Returns null unless dynamic indexing was enabled and a class name is set; a class that
		// cannot be found, instantiated or accessed also gives null, while a class of the wrong
		// type throws ClassCastException at the cast.
		if ( searchable.isDynamicIndexingAllowed()) {
			final String fieldExtractClass = iData.getAsString("dynamicFieldExtractor");
			if(null != fieldExtractClass) {
				Class<?> dynamicFieldExtractor;
				try {
					dynamicFieldExtractor = ServerClassLoader.getCurrent().loadClass(fieldExtractClass);
					try {
						// newInstance needs an accessible no-argument constructor.
						extractor =(DynamicAttributesExtractor) dynamicFieldExtractor.newInstance();
					} catch (InstantiationException e) {
					} catch (IllegalAccessException e) {
					}
				} catch (ClassNotFoundException e1) {
				}
			}
		}
		return extractor;
	}

	public Searchable getSearchable() {
		return searchable;
	}

	public static boolean  isSearchable(final IDataMap contract ) {
		return  Boolean.TRUE.equals(contract.getAsBoolean("searchable"));
	}



}
