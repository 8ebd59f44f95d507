/*
 * Walks an IData cursor through inserts, moves and deletes, checking after each step where the
 * cursor stands and the order of the pairs. It also covers the IDataUtil helpers, which work on
 * the first pair with a key and fall back to a default when a value can't be read, and the Values
 * view over the same data.
 */
package com.wm.data;

import com.wm.util.Values;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IDataCursorTest {

    @Test
    void cursorMovesInsertsAndDeletes() {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // On an empty IData there is nothing to move to.
        assertFalse(c.next());
        c.insertAfter("a", 1);
        c.insertAfter("c", 3);
        c.first();
        // After first() the cursor is on a, so b goes between a and c and the cursor moves onto
        // the new pair.
        c.insertAfter("b", 2);
        assertEquals("b", c.getKey());
        assertTrue(c.hasMoreData());
        assertTrue(c.last());
        assertEquals("c", c.getKey());
        c.insertBefore("x", null);
        assertEquals("{a=1, b=2, x=null, c=3}", d.toString());

        c.first("x");
        assertTrue(c.delete());
        // After the delete, next() moves to c, the pair that followed the deleted x.
        assertTrue(c.next());
        assertEquals("c", c.getKey());
        c.home();
        assertTrue(c.next());
        assertEquals("a", c.getKey());
        assertFalse(c.first("missing"));
        // A failed first() leaves the cursor on no pair, so getValue returns null.
        assertNull(c.getValue());
    }

    @Test
    void utilPutReplacesTheFirstPairAndReadsTypes() {
        IData d = IDataFactory.create(new Object[][] {{"k", "1"}, {"k", "2"}, {"flag", "true"}});
        IDataCursor c = d.getCursor();
        // Only the first pair k is replaced; a missing key such as new is added at the end.
        IDataUtil.put(c, "k", "9");
        IDataUtil.put(c, "new", 5);
        assertEquals("{k=9, k=2, flag=true, new=5}", d.toString());
        assertEquals(5, IDataUtil.getInt(c, "new", 0));
        // flag holds "true", which is no number, so the default 7 comes back.
        assertEquals(7, IDataUtil.getInt(c, "flag", 7));
        assertTrue(IDataUtil.getBoolean(c, "flag", false));
        assertTrue(IDataUtil.remove(c, "k"));
        assertEquals("2", IDataUtil.getString(c, "k"));

        Values v = Values.use(d);
        v.put("port", 5555);
        assertEquals("5555", v.getString("port"));
        v.put("blank", " ");
        assertNull(v.getNonEmptyString("blank"));
    }
}
