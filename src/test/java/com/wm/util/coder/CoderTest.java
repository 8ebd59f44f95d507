/*
 * Round-trips IData records through the XML, JSON and binary coders and checks that each value
 * comes back with the type its readers cast to. The XML test writes with IDataXMLCoder and reads
 * with XMLCoder, so both must share one format. That format covers nested records and arrays,
 * Vectors, dates, null values and duplicate keys. A hand-written XML record and a JSON document
 * are also decoded to show how their types map.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class CoderTest {

    @Test
    void xmlRoundTripKeepsEveryType() throws Exception {
        Vector<String> list = new Vector<>();
        list.add("x");
        IData nested = IDataFactory.create(new Object[][] {{"inner", "v"}});
        // The record mixes every value type and holds a null value and the key s twice, so the
        // coder must keep both pairs in order.
        IData data = IDataFactory.create(new Object[][] {
                {"s", "a <b> & \"c\""}, {"i", 42}, {"l", 7L}, {"d", 1.5}, {"b", Boolean.TRUE}, {"n", null},
                {"r", nested}, {"sa", new String[] {"p", "q"}}, {"ra", new IData[] {nested}}, {"v", list},
                {"s", "duplicate key"}, {"date", new java.util.Date(0)}});
        // The sub directory does not exist yet, so writing must create it.
        File f = new File(Files.createTempDirectory("coder").toFile(), "sub/data.xml");
        new IDataXMLCoder().writeToFile(f, data);
        Values back = new XMLCoder().readFromFile(f);

        // Markup characters and quotes must be escaped on write and restored on read.
        assertEquals("a <b> & \"c\"", back.get("s"));
        assertEquals(42, back.get("i"));
        assertEquals(7L, back.get("l"));
        assertEquals(1.5, back.get("d"));
        assertEquals(Boolean.TRUE, back.get("b"));
        // A null value is still written as a pair, so the key stays present after reading.
        assertTrue(back.containsKey("n"));
        assertNull(back.get("n"));
        assertEquals("v", back.getValues("r").get("inner"));
        assertArrayEquals(new String[] {"p", "q"}, (String[]) back.get("sa"));
        assertEquals("v", Values.use(((IData[]) back.get("ra"))[0]).get("inner"));
        assertEquals(list, back.get("v"));
        assertInstanceOf(Vector.class, back.get("v"));
        assertEquals(new java.util.Date(0), back.get("date"));
        IDataCursor c = back.getCursor();
        // The second s is reached by a further next("s") after first("s").
        assertTrue(c.first("s") && c.next("s"));
        assertEquals("duplicate key", c.getValue());
    }

    @Test
    void readsTheHandWrittenPoolForm() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
                + "  <record javaclass=\"no.such.Class\">\n    <value name=\"alias\">p</value>\n"
                + "    <number name=\"maxConns\" type=\"java.lang.Integer\">10</number>\n"
                + "    <null name=\"userid\"/>\n  </record>\n</IDataXMLCoder>";
        Values v = Values.use(new IDataXMLCoder().decodeFromBytes(xml.getBytes("UTF-8")));
        assertEquals("p", v.get("alias"));
        // The number element's type attribute restores an Integer, not a String.
        assertEquals(10, v.get("maxConns"));
        assertTrue(v.containsKey("userid"));
    }

    @Test
    void jsonKeepsTheTypesItsCallersCastTo() throws Exception {
        String json = "{\"name\":\"p\",\"active\":\"false\",\"flag\":true,\"list\":[\"a\",\"b\"],"
                + "\"groups\":[{\"g\":\"1\"}],\"empty\":[],\"none\":null,\"num\":3}";
        JSONCoder coder = new JSONCoder();
        Values v = Values.use(coder.decodeFromBytes(json.getBytes("UTF-8")));
        assertEquals("false", v.get("active"));
        assertEquals(Boolean.TRUE, v.get("flag"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) v.get("list"));
        assertEquals("1", Values.use(((IData[]) v.get("groups"))[0]).get("g"));
        // An empty JSON array decodes as a String[] of length 0, not as null.
        assertEquals(0, ((String[]) v.get("empty")).length);
        assertNull(v.get("none"));
        assertEquals(3, v.get("num"));
        // Pretty printing changes only the layout, so decoding the encoded form must give back the
        // same types.
        coder.setPrettyPrint(true);
        Values again = Values.use(coder.decodeFromBytes(coder.encodeToBytes(v)));
        assertEquals("false", again.get("active"));
        assertEquals(Boolean.TRUE, again.get("flag"));
        assertEquals("1", Values.use(((IData[]) again.get("groups"))[0]).get("g"));
        assertArrayEquals((String[]) v.get("list"), (String[]) again.get("list"));
    }

    @Test
    void binaryRoundTrip() throws Exception {
        IData data = IDataFactory.create(new Object[][] {{"k", "v"}, {"n", 1}});
        IDataBinCoder coder = new IDataBinCoder();
        IData back = coder.decodeFromBytes(coder.encodeToBytes(data));
        IDataCursor c = back.getCursor();
        assertEquals("v", IDataUtil.getString(c, "k"));
        assertEquals(1, IDataUtil.getInt(c, "n", 0));
    }
}
