// Stand-in for the host platform: a filter on a property path (=, in, not in), joined by and; a fastjson bean.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private String property;
    private String cp;
    private Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean test(DynamicObject obj) {
        String actual;
        try {
            actual = text(obj.get(property));
        } catch (IllegalArgumentException e) {
            actual = null;
        }
        boolean match;
        // Only =, in and not in are handled here and any other compare type throws, whereas the
        // platform's QFilter also accepts others such as > and like.
        switch (cp.trim().toLowerCase()) {
            case "=":
                match = actual != null && actual.equals(text(value));
                break;
            case "in":
                match = values().contains(actual);
                break;
            case "not in":
                match = !values().contains(actual);
                break;
            default:
                throw new UnsupportedOperationException(cp);
        }
        return match && ands.stream().allMatch(f -> f.test(obj));
    }

    private Set<String> values() {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        return items.stream().map(QFilter::text).collect(Collectors.toSet());
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v == null ? null : v.toString();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + (value instanceof String ? "'" + value + "'" : text(value));
    }
}
