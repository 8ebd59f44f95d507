/*
 * Turns an IData into the XML tree shown below and back. encode builds the whole document in
 * memory through the recursive writeElement, which picks a tag from each value's runtime type.
 * decode parses a DOM, takes the first record under the root and rebuilds values with the
 * recursive readElement, which dispatches on tag name. number and classFor turn the type and
 * javaclass attributes back into Java values and classes.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * The XML form of an IData:
 * <pre>
 * &lt;IDataXMLCoder version="1.0"&gt;
 *   &lt;record&gt;
 *     &lt;value name="s"&gt;text&lt;/value&gt;
 *     &lt;number name="n" type="java.lang.Integer"&gt;1&lt;/number&gt;
 *     &lt;boolean name="b"&gt;true&lt;/boolean&gt;
 *     &lt;null name="x"/&gt;
 *     &lt;record name="r" javaclass="..."&gt;...&lt;/record&gt;
 *     &lt;array name="a" type="java.lang.String"&gt;&lt;value&gt;..&lt;/value&gt;&lt;/array&gt;
 *     &lt;list name="l" type="java.util.Vector"&gt;...&lt;/list&gt;
 *     &lt;object name="o" type="..."&gt;base64 of the serialized object&lt;/object&gt;
 *   &lt;/record&gt;
 * &lt;/IDataXMLCoder&gt;
 * </pre>
 * A record whose javaclass is an IDataCodable is read back as that class; "type" of an array is
 * its component class.
 */
public class IDataXMLCoder extends Coder {

    /** This form has no object ids (each value is written where it stands); ids cannot be asked for. */
    public void setUseOIDs(boolean useOIDs) {
        // Only true is refused; false is accepted and changes nothing.
        if (useOIDs) {
            throw new UnsupportedOperationException("object ids");
        }
    }

    public void encode(OutputStream out, IData data) throws IOException {
        // The text is built whole and then written once; the declaration says UTF-8 to match the
        // writer below.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
        sb.append("<IDataXMLCoder version=\"1.0\">\n");
        // A null name leaves the top record without a name attribute.
        writeElement(sb, "  ", null, data);
        sb.append("</IDataXMLCoder>\n");
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write(sb.toString());
        // The writer is flushed, not closed, so out stays open for the caller.
        w.flush();
    }

    public IData decode(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Entity references are kept as their own nodes in the tree instead of being replaced
            // by their text.
            f.setExpandEntityReferences(false);
            Document doc = f.newDocumentBuilder().parse(in);
            // Only the root's direct children are searched, and the first record wins; any later
            // ones are ignored.
            for (Element e : children(doc.getDocumentElement())) {
                if (e.getTagName().equals("record")) {
                    return (IData) readElement(e);
                }
            }
            // A document without a record gives an empty Values rather than null.
            return new Values();
        } catch (ParserConfigurationException | SAXException | ReflectiveOperationException e) {
            // Parser and reflection errors are wrapped, so callers see only IOException.
            throw new IOException(e);
        }
    }

    private static void writeElement(StringBuilder sb, String indent, String name, Object o) throws IOException {
        // Array and list items pass a null name and so get no name attribute.
        String nameAttr = name == null ? "" : " name=\"" + escape(name) + "\"";
        // The checks run in this order, so an IData that is also a Collection or Serializable is
        // written as a record, and a Serializable Collection is written as a list, not as an
        // object.
        if (o == null) {
            sb.append(indent).append("<null").append(nameAttr).append("/>\n");
        } else if (o instanceof String) {
            sb.append(indent).append("<value").append(nameAttr).append('>').append(escape((String) o)).append("</value>\n");
        } else if (o instanceof Number) {
            // The runtime class name lets number() rebuild the value; for example, 5L is written
            // as type="java.lang.Long" with the text 5.
            sb.append(indent).append("<number").append(nameAttr).append(" type=\"").append(o.getClass().getName())
                    .append("\">").append(o).append("</number>\n");
        } else if (o instanceof Boolean) {
            sb.append(indent).append("<boolean").append(nameAttr).append('>').append(o).append("</boolean>\n");
        } else if (o instanceof IData || o instanceof IDataCodable) {
            IData data = o instanceof IData ? (IData) o : ((IDataCodable) o).getIData();
            // Only an IDataCodable gets javaclass; a plain IData is read back as Values.
            String cls = o instanceof IDataCodable ? " javaclass=\"" + o.getClass().getName() + "\"" : "";
            sb.append(indent).append("<record").append(nameAttr).append(cls).append(">\n");
            // Each key goes out in cursor order, with repeated keys written once per occurrence.
            IDataCursor c = data.getCursor();
            while (c.next()) {
                writeElement(sb, indent + "  ", c.getKey(), c.getValue());
            }
            c.destroy();
            sb.append(indent).append("</record>\n");
        } else if (o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive()) {
            // Primitive arrays fail the test above and fall through to the object branch. For
            // others, type is the component class, e.g. "java.lang.String" for String[].
            sb.append(indent).append("<array").append(nameAttr).append(" type=\"")
                    .append(o.getClass().getComponentType().getName()).append("\">\n");
            for (int i = 0; i < Array.getLength(o); i++) {
                writeElement(sb, indent + "  ", null, Array.get(o, i));
            }
            sb.append(indent).append("</array>\n");
        } else if (o instanceof Collection) {
            // The collection's own class is recorded so that readElement can create one of the
            // same class.
            sb.append(indent).append("<list").append(nameAttr).append(" type=\"").append(o.getClass().getName()).append("\">\n");
            for (Object item : (Collection<?>) o) {
                writeElement(sb, indent + "  ", null, item);
            }
            sb.append(indent).append("</list>\n");
        } else if (o instanceof Serializable) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // try-with-resources closes the object stream before bos is read, so every serialized
            // byte is in the base64 text.
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(o);
            }
            sb.append(indent).append("<object").append(nameAttr).append(" type=\"").append(o.getClass().getName())
                    .append("\">").append(Base64.getEncoder().encodeToString(bos.toByteArray())).append("</object>\n");
        } else {
            // Any other value is written through toString and comes back as a String.
            sb.append(indent).append("<value").append(nameAttr).append('>').append(escape(o.toString())).append("</value>\n");
        }
    }

    private static Object readElement(Element e) throws IOException, ReflectiveOperationException {
        // getTextContent joins all descendant text; only the leaf tags use it.
        String text = e.getTextContent();
        // getAttribute gives "" for a missing attribute, hence the isEmpty checks below.
        String type = e.getAttribute("type");
        switch (e.getTagName()) {
            case "null":
                return null;
            case "value":
                return text;
            case "boolean":
                // Boolean.valueOf is true only for "true" in any case; any other text gives false.
                return Boolean.valueOf(text.trim());
            case "number":
                // A number without a type is read as Integer.
                return number(type.isEmpty() ? "java.lang.Integer" : type, text.trim());
            case "record": {
                Values v = new Values();
                IDataCursor c = v.getCursor();
                for (Element child : children(e)) {
                    // A child without a name attribute is stored under a null key; hasAttribute
                    // tells a missing name apart from name="".
                    c.insertAfter(child.hasAttribute("name") ? child.getAttribute("name") : null, readElement(child));
                }
                String cls = e.getAttribute("javaclass");
                if (!cls.isEmpty()) {
                    // An unknown class, or one that is not an IDataCodable, leaves the record as
                    // plain Values.
                    Class<?> k = classFor(cls);
                    if (k != null && IDataCodable.class.isAssignableFrom(k)) {
                        // The class needs a no-argument constructor that can be called from here;
                        // otherwise the reflection error reaches decode as an IOException.
                        IDataCodable codable = (IDataCodable) k.getDeclaredConstructor().newInstance();
                        codable.setIData(v);
                        return codable;
                    }
                }
                return v;
            }
            case "array": {
                List<Element> items = children(e);
                Class<?> component = classFor(type.isEmpty() ? "java.lang.Object" : type);
                // An unknown component class gives Object[]. Array.set requires each item to fit
                // the component type.
                Object array = Array.newInstance(component == null ? Object.class : component, items.size());
                for (int i = 0; i < items.size(); i++) {
                    Array.set(array, i, readElement(items.get(i)));
                }
                return array;
            }
            case "list": {
                // A missing or unknown type, or one that is not a Collection, gives an ArrayList.
                Class<?> k = classFor(type);
                @SuppressWarnings("unchecked")
                Collection<Object> list = k != null && Collection.class.isAssignableFrom(k)
                        ? (Collection<Object>) k.getDeclaredConstructor().newInstance() : new ArrayList<>();
                for (Element item : children(e)) {
                    list.add(readElement(item));
                }
                return list;
            }
            case "object":
                try (ObjectInputStream in = new ObjectInputStream(
                        new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())))) {
                    // The base64 text is trimmed at its ends only before decoding.
                    return in.readObject();
                }
            default:
                // Unrecognized tags are read as their text.
                return text;
        }
    }

    private static Object number(String type, String text) {
        // Names are matched exactly, and any unlisted name falls to Integer; for example,
        // ("java.util.concurrent.atomic.AtomicLong", "7") gives Integer 7. Text that does not
        // parse throws NumberFormatException.
        switch (type) {
            case "java.lang.Long":
                return Long.valueOf(text);
            case "java.lang.Short":
                return Short.valueOf(text);
            case "java.lang.Byte":
                return Byte.valueOf(text);
            case "java.lang.Double":
                return Double.valueOf(text);
            case "java.lang.Float":
                return Float.valueOf(text);
            case "java.math.BigDecimal":
                return new BigDecimal(text);
            case "java.math.BigInteger":
                return new BigInteger(text);
            default:
                return Integer.valueOf(text);
        }
    }

    private static Class<?> classFor(String name) {
        try {
            // The class is looked up without being initialized, through the thread's context
            // loader when it has one, else through this class's loader.
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : IDataXMLCoder.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                // The second try goes through this class's own loader.
                return Class.forName(name);
            } catch (ClassNotFoundException e2) {
                return null;
            }
        }
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        // Only direct element children are kept, so the indentation text and comments produce no
        // items.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String escape(String s) {
        // The four escaped characters are enough for text and for double-quoted attributes.
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
