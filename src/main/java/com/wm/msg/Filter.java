/*
 * Decides whether a document passes a text filter expression. On each call it tokenizes the
 * expression with one regular expression, then evaluates the tokens by recursive descent over or,
 * and, and single comparisons. Evaluation holds the token list and one shared position that every
 * parsing step advances, and the whole list must be consumed for a result to stand. Operands are
 * read from the document as they are parsed, and absent paths give null.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The filter of a condition over a document, and the hints it carries. An empty filter matches
 * every document. Otherwise it is comparisons joined by "and" and "or" ("and" binds first):
 * {@code amount > 100 and customer/country == 'DE'}. An operand is a slash path into the document,
 * a quoted string or a number; a path alone is true when it is set. Numbers compare as numbers,
 * other values as text in the collation of the locale.
 */
public class Filter {

    /**
     * Two-character operators come before < and >, so <= is not read as <. Quoted strings have no
     * escapes, and and, or and paths all match the last alternative.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(==|!=|<=|>=|<|>|'[^']*'|\"[^\"]*\"|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w/.:]*)");

    private final String expression;
    private final Set<Hint> hints;

    public Filter(String expression, Set<Hint> hints) {
        this.expression = expression == null ? "" : expression.trim();
        // EnumSet.copyOf rejects an empty collection that is not an EnumSet, hence the separate
        // empty case.
        this.hints = hints.isEmpty() ? EnumSet.noneOf(Hint.class) : EnumSet.copyOf(hints);
    }

    public String getExpression() {
        return expression;
    }

    /** Whether the filter carries the hint. */
    public boolean processHint(Hint hint) {
        return hints.contains(hint);
    }

    /** Whether the document passes the filter. */
    public boolean matches(IData doc, Locale locale) {
        if (expression.isEmpty()) {
            return true;
        }
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(expression);
        int end = 0;
        // region anchors each match at the end of the previous one, so tokens must follow each
        // other with only whitespace between them.
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
            m.region(end, expression.length());
        }
        // Any text no token matches fails the whole filter rather than being skipped: in a = 1 the
        // leftover is = 1.
        if (expression.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("filter " + expression + ": cannot read " + expression.substring(end));
        }
        Evaluation e = new Evaluation(tokens, doc, Collator.getInstance(locale));
        boolean result = e.or();
        // A parse that stops early leaves tokens unread and is rejected. For a b, the comparison
        // returns after a because b is no operator, so b is left over.
        if (e.pos < tokens.size()) {
            throw new IllegalArgumentException("filter " + expression + ": unexpected " + tokens.get(e.pos));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the trimmed expression and the hint set, matching hashCode.
        return o instanceof Filter && ((Filter) o).expression.equals(expression) && ((Filter) o).hints.equals(hints);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression, hints);
    }

    /** One evaluation of the tokens over a document. */
    private static final class Evaluation {

        private final List<String> tokens;
        private final IData doc;
        private final Collator collator;
        private int pos;

        Evaluation(List<String> tokens, IData doc, Collator collator) {
            this.tokens = tokens;
            this.doc = doc;
            this.collator = collator;
        }

        boolean or() {
            boolean r = and();
            while (accept("or")) {
                // The non-short-circuit |= and &= always parse the right side, which is needed to
                // move pos past it even when the result is already decided.
                r |= and();
            }
            return r;
        }

        boolean and() {
            boolean r = comparison();
            while (accept("and")) {
                r &= comparison();
            }
            return r;
        }

        boolean comparison() {
            Object left = operand();
            String op = pos < tokens.size() ? tokens.get(pos) : "";
            if (!op.matches("==|!=|<=|>=|<|>")) {
                // With no operator, the operand stands alone and is true when non-null, so a
                // quoted string or a number alone is always true.
                return left != null;
            }
            pos++;
            Object right = operand();
            if (left == null || right == null) {
                // With a null side, only == and != can hold: == when both sides are null, != when
                // exactly one is.
                return op.equals("==") ? left == right : op.equals("!=") && left != right;
            }
            int c;
            try {
                // Compares as numbers when both sides parse as BigDecimal, quoted ones included,
                // so '100.0' == 100 is true because compareTo ignores scale. Otherwise both sides
                // compare as text under the locale's collator.
                c = new BigDecimal(left.toString().trim()).compareTo(new BigDecimal(right.toString().trim()));
            } catch (NumberFormatException e) {
                c = collator.compare(left.toString(), right.toString());
            }
            switch (op) {
                case "==": return c == 0;
                case "!=": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        }

        Object operand() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("filter ends too early");
            }
            String t = tokens.get(pos++);
            char first = t.charAt(0);
            if (first == '\'' || first == '"') {
                // Strips the quotes. Number tokens below stay strings until they are compared.
                return t.substring(1, t.length() - 1);
            }
            if (first == '-' || Character.isDigit(first)) {
                return t;
            }
            Object value = doc;
            // Each slash step needs an IData. A missing key, or a non-IData value on the way,
            // gives null: customer/country is null when customer is a string. Dots and colons stay
            // part of a key.
            for (String part : t.split("/")) {
                if (!(value instanceof IData)) {
                    return null;
                }
                IDataCursor c = ((IData) value).getCursor();
                // When keys repeat, first(part) takes the first entry with that key.
                value = c.first(part) ? c.getValue() : null;
                c.destroy();
            }
            return value;
        }

        boolean accept(String word) {
            if (pos < tokens.size() && tokens.get(pos).equals(word)) {
                pos++;
                return true;
            }
            return false;
        }
    }
}
