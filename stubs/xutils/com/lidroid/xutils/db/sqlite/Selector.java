// Replacement for xUtils 2's Selector, written for this app from its calls (not the original library).
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.DbUtils;

/** A SELECT over one entity's table, for DbUtils.findAll / findFirst / count. */
public class Selector {
    private final Class<?> entityType;
    private WhereBuilder whereBuilder;
    private final StringBuilder orderBy = new StringBuilder();
    private int limit;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public WhereBuilder getWhereBuilder() {
        return whereBuilder;
    }

    public Selector where(WhereBuilder whereBuilder) {
        this.whereBuilder = whereBuilder;
        return this;
    }

    public Selector where(String columnName, String op, Object value) {
        this.whereBuilder = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        if (whereBuilder == null) {
            return where(columnName, op, value);
        }
        whereBuilder.and(columnName, op, value);
        return this;
    }

    public Selector and(WhereBuilder where) {
        return group("AND", where);
    }

    private Selector group(String conj, WhereBuilder where) {
        if (whereBuilder == null) {
            whereBuilder = WhereBuilder.b();
        }
        whereBuilder.group(conj, where);
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy.append(orderBy.length() > 0 ? ", " : "").append('"').append(columnName).append('"')
                .append(desc ? " DESC" : "");
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** The full SELECT with '?' placeholders; the values are getWhereBuilder().getArgs(). */
    @Override
    public String toString() {
        // Unlike xUtils, whose Selector writes the condition values into the SQL text, this leaves
        // '?' placeholders. The string works only with the WhereBuilder's getArgs, and there is no
        // OFFSET.
        StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(DbUtils.getTableName(entityType)).append('"');
        if (whereBuilder != null && whereBuilder.getWhereItemSize() > 0) {
            sql.append(" WHERE ").append(whereBuilder);
        }
        if (orderBy.length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
