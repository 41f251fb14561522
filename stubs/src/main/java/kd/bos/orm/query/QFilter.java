package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: conditions joined by and, evaluated on stored rows. A
 * reference property compares by its id; numbers compare as numbers, dates as dates.
 */
public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        and(property, compare, value);
    }

    public QFilter and(String property, String compare, Object value) {
        conditions.add(new Object[]{property, compare, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        for (Object[] condition : conditions) {
            Object actual = row.get((String) condition[0]);
            if (actual instanceof DynamicObject) {
                actual = ((DynamicObject) actual).get("id");
            }
            if (!test(actual, (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object actual, String compare, Object value) {
        switch (compare) {
            case "=":
                return equal(actual, value);
            case "!=":
                return !equal(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> equal(actual, v));
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            // Operators other than =, !=, in, <= and > throw here, unlike the platform's QFilter,
            // which also takes forms such as >=, < and like.
            default:
                throw new IllegalArgumentException("unsupported compare: " + compare);
        }
    }

    private static boolean equal(Object actual, Object value) {
        if (actual instanceof Number && value instanceof Number) {
            return compare(actual, value) == 0;
        }
        return Objects.equals(actual, value);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object actual, Object value) {
        if (actual instanceof Number && value instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString()));
        }
        return ((Comparable<Object>) actual).compareTo(value);
    }
}
