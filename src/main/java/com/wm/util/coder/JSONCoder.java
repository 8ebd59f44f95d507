/*
 * Converts between an IData and JSON through Jackson trees. encode turns the value into nodes with
 * the recursive toNode and writes them, and decode reads a tree and rebuilds Java values with the
 * recursive fromNode. Both share one mapper, and the pretty-print flag is applied to it at each
 * encode.
 */
package com.wm.util.coder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * The JSON form of an IData. Objects become IData, arrays of strings (and empty arrays)
 * String[], arrays of objects IData[], other arrays Object[]; JSON booleans Boolean, numbers
 * Integer, Long or Double; strings stay strings.
 */
public class JSONCoder extends Coder {

    /**
     * With AUTO_CLOSE_TARGET off, writeValue leaves the caller's stream open.
     */
    private final ObjectMapper mapper = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    private boolean prettyPrint;

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    public void encode(OutputStream out, IData data) throws IOException {
        // The flag is read at each encode, so setPrettyPrint takes effect on the next call.
        mapper.configure(SerializationFeature.INDENT_OUTPUT, prettyPrint);
        mapper.writeValue(out, toNode(data));
    }

    public IData decode(InputStream in) throws IOException {
        JsonNode node = mapper.readTree(in);
        // Input whose top value is not an object, an array or a plain number for example, gives an
        // empty Values.
        return node == null || !node.isObject() ? new Values() : (IData) fromNode(node);
    }

    private static JsonNode toNode(Object o) {
        JsonNodeFactory f = JsonNodeFactory.instance;
        if (o == null) {
            return f.nullNode();
        } else if (o instanceof IData) {
            ObjectNode obj = f.objectNode();
            IDataCursor c = ((IData) o).getCursor();
            while (c.next()) {
                // ObjectNode.set replaces an existing key, so with repeated IData keys only the
                // last value is kept.
                obj.set(c.getKey(), toNode(c.getValue()));
            }
            c.destroy();
            return obj;
        } else if (o instanceof Boolean) {
            return f.booleanNode((Boolean) o);
        } else if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            // Small integer types are widened to long; fromNode gives Integer when the value fits
            // an int, so Short 5 comes back as Integer 5.
            return f.numberNode(((Number) o).longValue());
        } else if (o instanceof BigInteger) {
            return f.numberNode((BigInteger) o);
        } else if (o instanceof Number) {
            // Going through toString keeps the decimal text, so Float 0.1f is written as 0.1, not
            // as its wider double value.
            return f.numberNode(new BigDecimal(o.toString()));
        } else if (o.getClass().isArray() || o instanceof Collection) {
            // Primitive arrays are handled too, read element by element through reflection.
            ArrayNode arr = f.arrayNode();
            if (o instanceof Collection) {
                for (Object item : (Collection<?>) o) {
                    arr.add(toNode(item));
                }
            } else {
                for (int i = 0; i < Array.getLength(o); i++) {
                    arr.add(toNode(Array.get(o, i)));
                }
            }
            return arr;
        }
        // Any other value is written as its toString text and comes back as a String.
        return f.textNode(o.toString());
    }

    private static Object fromNode(JsonNode node) {
        if (node.isObject()) {
            Values v = new Values();
            IDataCursor c = v.getCursor();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                c.insertAfter(e.getKey(), fromNode(e.getValue()));
            }
            return v;
        } else if (node.isArray()) {
            boolean strings = true;
            // An empty array starts with records false, so [] becomes String[0]. [null, null]
            // gives String[] because strings is tested first, [{"a":1}, null] gives IData[], and
            // [1, "x"] gives Object[].
            boolean records = node.size() > 0;
            for (JsonNode item : node) {
                strings &= item.isTextual() || item.isNull();
                records &= item.isObject() || item.isNull();
            }
            Object array = Array.newInstance(strings ? String.class : records ? IData.class : Object.class, node.size());
            for (int i = 0; i < node.size(); i++) {
                Array.set(array, i, fromNode(node.get(i)));
            }
            return array;
        } else if (node.isBoolean()) {
            return node.booleanValue();
        } else if (node.isIntegralNumber()) {
            // For example, 7 gives Integer 7, and 3000000000 does not fit an int, so it gives
            // Long.
            return node.canConvertToInt() ? (Object) node.intValue() : (Object) node.longValue();
        } else if (node.isNumber()) {
            // Decimals become Double, so a BigDecimal written by toNode comes back as Double.
            return node.doubleValue();
        } else if (node.isNull()) {
            return null;
        }
        // Text nodes reach here and give their string.
        return node.asText();
    }
}
