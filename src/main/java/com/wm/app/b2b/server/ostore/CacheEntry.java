package com.wm.app.b2b.server.ostore;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One cached run of a service: a copy of its input, its output kept serialized (each read gives
 * a new copy), and the time the entry expires.
 */
public class CacheEntry {

    private static final AtomicLong IDS = new AtomicLong();

    private final String id = Long.toString(IDS.incrementAndGet());
    private final Values input;
    private byte[] output;
    private long expires;

    public CacheEntry(Values in, Values out, long ttlMs) throws NotPersistenceCapableException {
        try {
            input = (Values) IDataUtil.deepClone(in);
        } catch (IOException e) {
            throw new NotPersistenceCapableException(e.getMessage());
        }
        reset(out, ttlMs);
    }

    /** An entry from its kept form (see getAsData). */
    CacheEntry(Values kept) {
        input = kept.getValues("input");
        output = (byte[]) kept.get("output");
        expires = (Long) kept.get("expires");
    }

    Values getAsData() {
        return new Values(new Object[][] {{"input", input}, {"output", output}, {"expires", expires}});
    }

    public String getId() {
        return id;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    public Values getInput() {
        return input;
    }

    /** A new copy of the output, or null when it cannot be read back. */
    public Values getOutput() {
        try {
            return Values.use(new IDataBinCoder().decodeFromBytes(output));
        } catch (IOException e) {
            return null;
        }
    }

    /** True when the given input has the same pairs, in the same order, as this entry's input. */
    public boolean equals(Object in) {
        return in instanceof IData && same(input, in);
    }

    public int hashCode() {
        return input.size();
    }

    /** An expired entry is run again when it was hit at least threshold times. */
    public boolean triggerPrefetch(int threshold, long hits) {
        return hits >= threshold;
    }

    /** Takes a new output and lives ttlMs from now. */
    public void reset(Values out, long ttlMs) throws NotPersistenceCapableException {
        try {
            output = new IDataBinCoder().encodeToBytes(out);
        } catch (IOException e) {
            throw new NotPersistenceCapableException(e.getMessage());
        }
        expires = System.currentTimeMillis() + ttlMs;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof IData && b instanceof IData) {
            IDataCursor x = ((IData) a).getCursor();
            IDataCursor y = ((IData) b).getCursor();
            boolean more;
            while ((more = x.next()) == y.next()) {
                if (!more) {
                    return true;
                }
                if (!Objects.equals(x.getKey(), y.getKey()) || !same(x.getValue(), y.getValue())) {
                    return false;
                }
            }
            return false;
        }
        if (a instanceof Object[] && b instanceof Object[] && ((Object[]) a).length == ((Object[]) b).length) {
            for (int i = 0; i < ((Object[]) a).length; i++) {
                if (!same(((Object[]) a)[i], ((Object[]) b)[i])) {
                    return false;
                }
            }
            return true;
        }
        return Objects.deepEquals(a, b);
    }
}
