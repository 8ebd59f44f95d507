/*
 * Tests three things: turning IData criteria trees into Ehcache search criteria with
 * ElementTransform, building Searchable settings from IData with SearchableCache, and the licence
 * probe in EhcacheLicenseUtil. The people helper creates a CacheManager and fills a cache with
 * four Person elements under keys 1 to 4. The keys helper runs a query and collects the matching
 * keys, so each assertion compares key sets. node builds the OP1, OPR, OP2 map that evaluate
 * reads, and these maps nest for the logical operators. The shared stop shuts down any manager a
 * test created, then the server.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.TestServer;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.Values;
import com.zallador.util.IDataMap;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.search.expression.Criteria;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class CacheSearchTest {

    /**
     * This is the value stored in the cache, and its getters are what the expressions
     * value.getAge() and value.getGender() call.
     */
    public static class Person {
        final String name;
        final int age;
        final String gender;

        Person(String name, int age, String gender) {
            this.name = name;
            this.age = age;
            this.gender = gender;
        }

        public int getAge() {
            return age;
        }

        public String getGender() {
            return gender;
        }
    }

    /**
     * The settings name this class as an attribute's expression, and it then gives each element's
     * age as that attribute.
     */
    public static class AgeExtractor implements AttributeExtractor {
        public Object attributeFor(Element e, String attributeName) {
            return ((Person) e.getObjectValue()).age;
        }
    }

    /**
     * Adds one dynamic attribute, "Initial", holding the first letter of the person's name, so an
     * empty name would throw.
     */
    public static class InitialExtractor implements DynamicAttributesExtractor {
        @SuppressWarnings("unchecked")
        public <T> Map<String, T> attributesFor(Element e) {
            return (Map<String, T>) Map.of("Initial", ((Person) e.getObjectValue()).name.substring(0, 1));
        }
    }

    /**
     * Kept so that stop can shut it down; it stays null in tests that never call people.
     */
    private CacheManager manager;

    @AfterEach
    void stop() {
        if (manager != null) {
            manager.shutdown();
        }
        TestServer.stop();
    }

    /** A cache of four people, searchable as the settings say. */
    private Cache people(Searchable searchable, DynamicAttributesExtractor dynamic) {
        // updateCheck(false) turns off Ehcache's online version check, and the 0 given to the
        // cache below means no heap entry limit, so all four people stay.
        manager = new CacheManager(new Configuration().name("search-test").updateCheck(false));
        Cache cache = new Cache(new CacheConfiguration("people", 0).searchable(searchable));
        manager.addCache(cache);
        if (dynamic != null) {
            // Registered only when a test passes an extractor, as the dynamic-attribute test does.
            cache.registerDynamicAttributesExtractor(dynamic);
        }
        cache.put(new Element(1, new Person("Ann", 25, "Female")));
        cache.put(new Element(2, new Person("Bob", 28, "Male")));
        cache.put(new Element(3, new Person("Cid", 40, "Male")));
        cache.put(new Element(4, new Person("Dee", 35, "Female")));
        return cache;
    }

    private static Set<Object> keys(Cache cache, Criteria criteria) {
        Set<Object> keys = new TreeSet<>();
        // includeKeys is what makes getKey return each element's key, and collecting into a set
        // makes the comparison ignore order.
        for (Result r : cache.createQuery().addCriteria(criteria).includeKeys().execute().all()) {
            keys.add(r.getKey());
        }
        return keys;
    }

    /**
     * For comparisons, OP1 is an attribute name and OP2 a value; for the logical operators, the
     * operands are nested nodes.
     */
    private static IData node(Object op1, String opr, Object op2) {
        return new Values(new Object[][] {{"OP1", op1}, {"OPR", opr}, {"OP2", op2}});
    }

    private static SearchableCache settings(Object[][] pairs) throws ValidationException {
        // The SearchableCache constructor checks the settings and throws ValidationException on
        // bad attribute names.
        return new SearchableCache(new IDataMap(new Values(pairs)));
    }

    @Test
    void criteriaFromIDataSelectTheMatchingElements() throws Exception {
        // Age and Gender are paired by position with the two expressions, and searchableValue
        // given as the string "true" is accepted like the Boolean given for searchableKey.
        Cache cache = people(settings(new Object[][] {{"searchableKey", true}, {"searchableValue", "true"},
                {"attribute_textList", new String[] {"Age", "Gender"}},
                {"class_expressionList", new String[] {"value.getAge()", "value.getGender()"}}}).getSearchable(), null);
        IData younger = node("Age", "lt", 32);
        IData female = node("Gender", "eq", "Female");
        // Age below 32 matches Ann and Bob (1, 2), and female matches Ann and Dee (1, 4), so OR
        // gives {1, 2, 4}; the lowercase "and" below is accepted too.
        assertEquals(Set.of(1, 2, 4), keys(cache, ElementTransform.evaluate(node(younger, "OR", female))));
        assertEquals(Set.of(1), keys(cache, ElementTransform.evaluate(node(younger, "and", female))));
        // NOT takes no first operand and negates the second, leaving the two males.
        assertEquals(Set.of(2, 3), keys(cache, ElementTransform.evaluate(node(null, "NOT", female))));
        // BETWEEN includes both ends: 28 to 35 keeps Bob (28) and Dee (35). IN matches only the
        // listed ages 25 and 40, which gives Ann and Cid.
        Object[][] cases = {{"EQ", 28, Set.of(2)}, {"NE", 28, Set.of(1, 3, 4)}, {"GT", 35, Set.of(3)},
                {"GE", 35, Set.of(3, 4)}, {"LT", 28, Set.of(1)}, {"LE", 28, Set.of(1, 2)},
                {"BETWEEN", new Object[] {28, 35}, Set.of(2, 4)}, {"IN", new Object[] {25, 40}, Set.of(1, 3)}};
        for (Object[] c : cases) {
            // The operator name serves as the failure message, so a failing case is identified.
            assertEquals(c[2], keys(cache, ElementTransform.evaluate(node("Age", (String) c[0], c[1]))), (String) c[0]);
        }
        // "m*" matches "Male" but not "Female", since the wildcard match covers the whole value,
        // ignoring case.
        assertEquals(Set.of(2, 3), keys(cache, ElementTransform.evaluate(node("Gender", "ILIKE", "m*"))));
        // AND and OR of the comparison operators join the two criteria they are given
        Criteria[] both = {ElementTransform.evaluate(younger), ElementTransform.evaluate(female)};
        // The joined criteria are age below 32 ({1, 2}) and female ({1, 4}), so AND gives {1} and
        // OR gives {1, 2, 4}.
        assertEquals(Set.of(1), keys(cache, ElementTransform.evaluate(node("Age", "AND", both))));
        assertEquals(Set.of(1, 2, 4), keys(cache, ElementTransform.evaluate(node("Age", "or", both))));
        // An empty node yields no criteria rather than an error, while an unknown operator throws.
        assertNull(ElementTransform.evaluate(new Values()));
        assertThrows(IllegalArgumentException.class, () -> ElementTransform.evaluate(node(younger, "XOR", female)));

        // System.out is swapped so that what main prints can be checked, and it is restored in
        // finally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            ElementTransform.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Or"), printed.toString());
    }

    @Test
    void searchableSettingsAreAcceptedAndNamesChecked() throws Exception {
        // searchableKey false and no searchableValue leave keys and values unsearchable. Years
        // takes its value from AgeExtractor, named by class, while Gender uses an expression.
        SearchableCache settings = settings(new Object[][] {{"searchableKey", false}, {"dynamicIndexing", true},
                {"dynamicFieldExtractor", InitialExtractor.class.getName()},
                {"attribute_textList", new String[] {"Years", "Gender"}},
                {"class_expressionList", new String[] {AgeExtractor.class.getName(), "value.getGender()"}},
                {"class1", "class"}});
        Searchable searchable = settings.getSearchable();
        assertFalse(searchable.keys());
        assertFalse(searchable.values());
        assertTrue(searchable.isDynamicIndexingAllowed());
        // initializeDynamicAttributeExtractor creates the extractor named by
        // dynamicFieldExtractor, which supplies the Initial attribute.
        Cache cache = people(searchable, settings.initializeDynamicAttributeExtractor());
        // Years of at least 35 matches Cid (40) and Dee (35).
        assertEquals(Set.of(3, 4), keys(cache, ElementTransform.evaluate(node("Years", "GE", 35))));
        // Only Dee's name starts with D.
        assertEquals(Set.of(4), keys(cache, ElementTransform.evaluate(node("Initial", "EQ", "D"))));

        // Single attribute_text and class_expression entries work in place of the lists.
        Searchable single = settings(new Object[][] {{"attribute_text", "Age"}, {"class_expression", "value.getAge()"}})
                .getSearchable();
        assertEquals("value.getAge()", single.getUserDefinedSearchAttributes().get("Age").getExpression());
        assertFalse(SearchableCache.isSearchable(new IDataMap()));
        // A name with a space is rejected, and so is the name with a colon below.
        assertThrows(ValidationException.class, () -> settings(new Object[][] {
                {"attribute_textList", new String[] {"first name"}}, {"class_expressionList", new String[] {"key"}}}));
        assertThrows(ValidationException.class, () -> settings(new Object[][] {{"attribute_text", "a:b"}}));
    }

    @Test
    void licenceProbeFindsNoKeyAndGrantsNothing() throws Exception {
        // The server is started so the default key path resolves under this home's config/common,
        // where no key exists.
        File home = TestServer.start();
        assertEquals(new File(home, "config/common/terracotta-license.key").getAbsolutePath(),
                EhcacheLicenseUtil.getDefaultLicenseFile());
        try {
            EhcacheLicenseUtil.init();
            assertFalse(EhcacheLicenseUtil.isBigMemoryLicensed());
            assertFalse(EhcacheLicenseUtil.isTSALicensed());
            assertNull(EhcacheLicenseUtil.getExpirationDate());
            // init with no override leaves the watt property unset.
            assertNull(System.getProperty(EhcacheLicenseUtil.WATT_TC_LICENSE_FILE_PROP));

            // This points the watt property at a file that does not exist: init copies the path
            // into TC_LICENSE_FILE_PROP, yet nothing is licensed.
            System.setProperty(EhcacheLicenseUtil.WATT_TC_LICENSE_FILE_PROP, new File(home, "none.key").getPath());
            EhcacheLicenseUtil.init();
            assertEquals(new File(home, "none.key").getPath(), System.getProperty(EhcacheLicenseUtil.TC_LICENSE_FILE_PROP));
            assertFalse(EhcacheLicenseUtil.isBigMemoryLicensed());

            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed));
            try {
                EhcacheLicenseUtil.main(new String[0]);
            } finally {
                System.setOut(out);
            }
            assertTrue(printed.toString().contains("isBigMemoryLicensed : false"), printed.toString());
        } finally {
            System.clearProperty(EhcacheLicenseUtil.WATT_TC_LICENSE_FILE_PROP);
            System.clearProperty(EhcacheLicenseUtil.TC_LICENSE_FILE_PROP);
            Server.setResources(null);
        }
    }
}
