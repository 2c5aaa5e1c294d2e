// Replacement for xUtils 2's WhereBuilder, written for this app from its calls (not the original library).
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.http.HttpHandler;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A WHERE clause built as SQL with '?' placeholders; the values go in as bind arguments.
 * A null value with "=" or "!=" / "<>" becomes IS NULL / IS NOT NULL; with "in" / "not in"
 * the value is a Collection or an array.
 */
public class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();
    private int itemSize;

    private WhereBuilder() {
    }

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().append(null, columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    /** Adds "conj (other)" with other's values (Selector.and(WhereBuilder)). */
    WhereBuilder group(String conj, WhereBuilder other) {
        sql.append(sql.length() > 0 ? " " + conj + " " : "").append('(').append(other.sql).append(')');
        args.addAll(other.args);
        itemSize++;
        return this;
    }

    public int getWhereItemSize() {
        return itemSize;
    }

    /** The bind arguments, in placeholder order, as stored in the table (see dbValue). */
    public String[] getArgs() {
        String[] result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(args.get(i));
        }
        return result;
    }

    /** The clause with '?' placeholders. */
    @Override
    public String toString() {
        return sql.toString();
    }

    private WhereBuilder append(String conj, String columnName, String op, Object value) {
        if (sql.length() > 0 && conj != null) {
            sql.append(' ').append(conj).append(' ');
        }
        String o = op.trim().toUpperCase();
        sql.append('"').append(columnName).append('"');
        if (value == null && ("=".equals(o) || "==".equals(o))) {
            sql.append(" IS NULL");
        } else if (value == null && ("!=".equals(o) || "<>".equals(o))) {
            sql.append(" IS NOT NULL");
        } else if ("IN".equals(o) || "NOT IN".equals(o)) {
            List<Object> items = new ArrayList<Object>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            sql.append(' ').append(o).append(" (");
            for (int i = 0; i < items.size(); i++) {
                sql.append(i > 0 ? ",?" : "?");
                args.add(dbValue(items.get(i)));
            }
            sql.append(')');
        } else {
            sql.append(' ').append(o).append(" ?");
            args.add(dbValue(value));
        }
        itemSize++;
        return this;
    }

    /**
     * A field value as stored: boolean 1/0, Date in milliseconds, HttpHandler.State as its
     * value(), another enum as its name, anything else unchanged.
     */
    public static Object dbValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof HttpHandler.State) {
            return ((HttpHandler.State) value).value();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }
}
