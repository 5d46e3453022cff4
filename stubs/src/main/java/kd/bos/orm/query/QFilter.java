/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: a condition on a
 * property, evaluated against the records in memory.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern YEAR = Pattern.compile("YEAR\\((.+)\\)");

    private final String property;
    private final String cp;
    private final Object value;
    /** Filters joined onto this one, left to right; true for "and", false for "or". */
    private final List<QFilter> joined = new ArrayList<>();
    private final List<Boolean> joinedByAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        joined.add(new QFilter(property, cp, value));
        joinedByAnd.add(true);
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(filter);
        joinedByAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record meets this condition and the ones joined onto it. */
    public boolean test(DynamicObject record) {
        boolean result = matches(record);
        for (int i = 0; i < joined.size(); i++) {
            result = joinedByAnd.get(i) ? result && joined.get(i).test(record) : result || joined.get(i).test(record);
        }
        return result;
    }

    /**
     * A dotted property walks references and any row of an entry; YEAR(p) is the year of date p, and a
     * property of digits is that literal.
     */
    private boolean matches(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        Matcher year = YEAR.matcher(property);
        if (year.matches()) {
            collect(record, year.group(1).split("\\."), 0, found);
            found.replaceAll(date -> date == null ? null : yearOf((Date) date));
        } else if (property.chars().allMatch(Character::isDigit)) {
            found.add(property);
        } else {
            collect(record, property.split("\\."), 0, found);
        }
        for (Object item : found) {
            if (holds(item)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (index == path.length) {
            found.add(current);
            return;
        }
        Object next = current instanceof DynamicObject ? ((DynamicObject) current).get(path[index]) : null;
        if (next instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) next) {
                collect(row, path, index + 1, found);
            }
        } else {
            collect(next, path, index + 1, found);
        }
    }

    private static int yearOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    private boolean holds(Object item) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return compareValues(item, value) == 0;
            case "!=":
                return compareValues(item, value) != 0;
            case ">":
                return compareValues(item, value) > 0;
            case ">=":
                return compareValues(item, value) >= 0;
            case "<":
                return compareValues(item, value) < 0;
            case "<=":
                return compareValues(item, value) <= 0;
            case "in":
                return contains(item);
            case "not in":
                return !contains(item);
            default:
                throw new IllegalArgumentException("Unsupported compare operator: " + cp);
        }
    }

    private boolean contains(Object item) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object candidate : items) {
            if (compareValues(item, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares two values as the store does: a record counts as its primary key, a Boolean as "1" or
     * "0", an unset value against a number as 0; numbers compare by value, the rest by text.
     */
    public static int compareValues(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null && b instanceof Number) {
            a = 0;
        } else if (b == null && a instanceof Number) {
            b = 0;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a == null ? "" : a).compareTo(String.valueOf(b == null ? "" : b));
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }
}
