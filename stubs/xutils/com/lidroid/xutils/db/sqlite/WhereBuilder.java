// Replacement for xUtils 2's WhereBuilder, written for this app from its calls (not the original library).
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.http.HttpHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A WHERE clause built as SQL with '?' placeholders; the values go in as bind arguments.
 * The app's only operator is "="; a null value becomes IS NULL.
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
        // Placeholders, not values: xUtils 2's WhereBuilder writes the values into this text, so
        // bind getArgs() with it.
        return sql.toString();
    }

    private WhereBuilder append(String conj, String columnName, String op, Object value) {
        if (sql.length() > 0 && conj != null) {
            sql.append(' ').append(conj).append(' ');
        }
        sql.append('"').append(columnName).append('"');
        if (value == null) {
            sql.append(" IS NULL");
        } else {
            sql.append(' ').append(op.trim()).append(" ?");
            args.add(dbValue(value));
        }
        itemSize++;
        return this;
    }

    /** A field value as stored: boolean 1/0, HttpHandler.State as its value(), anything else unchanged. */
    public static Object dbValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof HttpHandler.State) {
            return ((HttpHandler.State) value).value();
        }
        return value;
    }
}
