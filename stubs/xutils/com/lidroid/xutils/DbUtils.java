// Replacement for xUtils 2's DbUtils, written for this app from its calls (not the original library).
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores entity objects in SQLite ("xUtils.db" by default). Each class is a table: its name
 * from @Table(name) or the class name with '.' replaced by '_'; its columns the non-static,
 * non-transient fields of the types the app's entities have (String, int, long, boolean,
 * float, HttpHandler.State) through the class hierarchy, named by the field. The id is the
 * int field named "id", an autoincrement key where 0 means "not saved yet". Tables are created
 * on first use. All values go in as SQL parameters.
 */
public class DbUtils {
    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, Meta> METAS = new HashMap<Class<?>, Meta>();

    private final SQLiteDatabase database;
    private final Set<String> createdTables = new HashSet<String>();

    private static final class Col {
        final Field field;
        final String name;
        final String sqlType;

        Col(Field field, String name, String sqlType) {
            this.field = field;
            this.name = name;
            this.sqlType = sqlType;
        }
    }

    private static final class Meta {
        String table;
        Col id;
        final List<Col> cols = new ArrayList<Col>();
    }

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context) {
        return create(context, "xUtils.db");
    }

    /** One instance per database file. */
    public static synchronized DbUtils create(Context context, String dbName) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String key = app.getDatabasePath(dbName).getAbsolutePath();
        DbUtils dao = INSTANCES.get(key);
        if (dao == null || !dao.database.isOpen()) {
            dao = new DbUtils(app.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(key, dao);
        }
        return dao;
    }

    public static String getTableName(Class<?> entityType) {
        Table table = entityType.getAnnotation(Table.class);
        return table != null && table.name().length() > 0 ? table.name() : entityType.getName().replace('.', '_');
    }

    // ---- writing ----

    /** Inserts the entity as a new row and sets its autoincrement id from the row. */
    public synchronized boolean saveBindingId(Object entity) throws DbException {
        return insert(entity) != -1;
    }

    /** Inserts (binding the id) when the id is unset, else replaces the row with that id. */
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        Meta meta = prepare(entity.getClass());
        if (idValue(meta, entity) == null) {
            insert(entity);
            return;
        }
        try {
            ContentValues values = values(meta, entity, null, true);
            database.replaceOrThrow(quote(meta.table), null, values);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** Updates the named columns of the entity's row (by id). */
    public synchronized void update(Object entity, String... updateColumnNames) throws DbException {
        Meta meta = prepare(entity.getClass());
        Object id = requireId(meta, entity);
        try {
            ContentValues values = values(meta, entity, new HashSet<String>(Arrays.asList(updateColumnNames)), false);
            if (values.size() == 0) {
                return;
            }
            database.update(quote(meta.table), values, quote(meta.id.name) + "=?", new String[]{String.valueOf(id)});
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public synchronized void delete(Object entity) throws DbException {
        Meta meta = prepare(entity.getClass());
        deleteById(entity.getClass(), requireId(meta, entity));
    }

    private void deleteById(Class<?> entityType, Object idValue) throws DbException {
        Meta meta = prepare(entityType);
        delete(entityType, WhereBuilder.b(meta.id.name, "=", idValue));
    }

    /** Deletes the rows the where clause matches (all rows when it is null or empty). */
    public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        Meta meta = prepare(entityType);
        boolean where = whereBuilder != null && whereBuilder.getWhereItemSize() > 0;
        try {
            database.delete(quote(meta.table), where ? whereBuilder.toString() : null,
                    where ? whereBuilder.getArgs() : null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    // ---- reading ----

    /** The first matching row, or null. Sets the selector's limit to 1. */
    public synchronized <T> T findFirst(Selector selector) throws DbException {
        List<T> list = findAll(selector.limit(1));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The matching rows as new entity objects (an empty list when none). */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        // The table is created here when it is absent, so an entity class that was never saved
        // gives an empty list; xUtils instead returns null from findAll when the table does not
        // exist.
        Meta meta = prepare(selector.getEntityType());
        List<T> result = new ArrayList<T>();
        Cursor cursor = null;
        try {
            String sql = selector.toString();
            cursor = database.rawQuery(sql, args(selector.getWhereBuilder()));
            Constructor<?> constructor = selector.getEntityType().getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Object entity = constructor.newInstance();
                for (Col col : meta.cols) {
                    int index = cursor.getColumnIndex(col.name);
                    Object value = index < 0 ? null : read(cursor, index, col.field.getType());
                    if (value != null || !col.field.getType().isPrimitive()) {
                        col.field.set(entity, value);
                    }
                }
                result.add((T) entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    // ---- internals ----

    /** The class's table description; creates the table in this database on first use. */
    private Meta prepare(Class<?> entityType) throws DbException {
        Meta meta = meta(entityType);
        if (!createdTables.contains(meta.table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(meta.table)).append(" (");
            for (int i = 0; i < meta.cols.size(); i++) {
                Col col = meta.cols.get(i);
                sql.append(i > 0 ? ", " : "").append(quote(col.name)).append(' ').append(col.sqlType);
                if (col == meta.id) {
                    sql.append(" PRIMARY KEY AUTOINCREMENT");
                }
            }
            sql.append(')');
            try {
                database.execSQL(sql.toString());
            } catch (RuntimeException e) {
                throw new DbException(e);
            }
            createdTables.add(meta.table);
        }
        return meta;
    }

    private static Meta meta(Class<?> entityType) throws DbException {
        synchronized (METAS) {
            Meta meta = METAS.get(entityType);
            if (meta != null) {
                return meta;
            }
            meta = new Meta();
            meta.table = getTableName(entityType);
            for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    String sqlType = sqlType(field.getType());
                    // Fields of any other type (double, short, Date, byte[], boxed numbers) are
                    // skipped without an error, so they are never stored or read back; xUtils
                    // instead maps such types through its column converters.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                            || field.isAnnotationPresent(Transient.class) || sqlType == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    Col col = new Col(field, field.getName(), sqlType);
                    meta.cols.add(col);
                    // Only an int field named exactly "id" becomes the key, and an entity without
                    // one fails with DbException; xUtils also accepts a field named "_id", one
                    // marked with its @Id annotation, and long ids.
                    if (meta.id == null && "id".equals(col.name) && field.getType() == int.class) {
                        meta.id = col;
                    }
                }
            }
            if (meta.id == null) {
                throw new DbException("the entity " + entityType.getName() + " has no int id field");
            }
            METAS.put(entityType, meta);
            return meta;
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        } else if (t == int.class || t == long.class || t == boolean.class || t == HttpHandler.State.class) {
            return "INTEGER";
        } else if (t == float.class) {
            return "REAL";
        }
        return null;
    }

    private static Object read(Cursor cursor, int index, Class<?> t) {
        if (cursor.isNull(index)) {
            return null;
        } else if (t == String.class) {
            return cursor.getString(index);
        } else if (t == int.class) {
            return cursor.getInt(index);
        } else if (t == long.class) {
            return cursor.getLong(index);
        } else if (t == boolean.class) {
            return cursor.getInt(index) == 1;
        } else if (t == float.class) {
            return cursor.getFloat(index);
        }
        return HttpHandler.State.valueOf(cursor.getInt(index));
    }

    /** The id value, or null when unset (0). */
    private static Object idValue(Meta meta, Object entity) throws DbException {
        Object id = get(meta.id, entity);
        return ((Integer) id) == 0 ? null : id;
    }

    private static Object requireId(Meta meta, Object entity) throws DbException {
        Object id = idValue(meta, entity);
        if (id == null) {
            throw new DbException("this entity[" + entity.getClass().getName() + "]'s id value is null");
        }
        return id;
    }

    private static Object get(Col col, Object entity) throws DbException {
        try {
            return col.field.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** Column values of the entity: only the named columns when names is given. */
    private static ContentValues values(Meta meta, Object entity, Set<String> names, boolean withId)
            throws DbException {
        ContentValues values = new ContentValues();
        for (Col col : meta.cols) {
            if (col == meta.id ? !withId : names != null && !names.contains(col.name)) {
                continue;
            }
            Object v = WhereBuilder.dbValue(get(col, entity));
            String key = quote(col.name);
            if (v == null) {
                values.putNull(key);
            } else if (v instanceof String) {
                values.put(key, (String) v);
            } else if (v instanceof Float || v instanceof Double) {
                values.put(key, ((Number) v).doubleValue());
            } else {
                values.put(key, ((Number) v).longValue());
            }
        }
        return values;
    }

    /** Inserts the entity as a new row and sets its id from the row. */
    private long insert(Object entity) throws DbException {
        Meta meta = prepare(entity.getClass());
        try {
            ContentValues values = values(meta, entity, null, false);
            long rowId = database.insertOrThrow(quote(meta.table), quote(meta.id.name), values);
            if (rowId != -1) {
                meta.id.field.set(entity, (int) rowId);
            }
            return rowId;
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static String[] args(WhereBuilder where) {
        return where == null || where.getWhereItemSize() == 0 ? null : where.getArgs();
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }
}
