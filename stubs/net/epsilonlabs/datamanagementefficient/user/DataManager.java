/*
 * Working replacement for DataManagementEfficient's DataManager (not served by any reachable registry):
 * a small ORM that keeps objects in the app's SQLite database, one table per class, one column per field,
 * the @Id field being the row id.
 */
package net.epsilonlabs.datamanagementefficient.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.epsilonlabs.datamanagementefficient.annotations.Id;

public class DataManager {
	private static final String DATABASE_NAME = "datamanager.db";
	private static DataManager instance;

	private final Context context;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();
	private SQLiteDatabase db;

	private DataManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DataManager getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new DataManager(context);
		return instance;
	}

	public synchronized void open() {
		database();
	}

	public synchronized void close() {
		if (db != null)
			db.close();
		db = null;
	}

	public synchronized boolean isOpen() {
		return db != null && db.isOpen();
	}

	/** Stores the object, sets its @Id field to its new row id and returns that id. */
	public synchronized int add(Object object) {
		Field id = idField(object.getClass());
		int rowId = (int) table(object.getClass()).insertOrThrow(tableName(object.getClass()), null, values(object));
		set(id, object, rowId);
		return rowId;
	}

	public synchronized void update(Object object) {
		Class<?> type = object.getClass();
		table(type).update(tableName(type), values(object), columnName(idField(type)) + " = ?",
				new String[] { String.valueOf(get(idField(type), object)) });
	}

	public synchronized void delete(Class<?> type, int id) {
		table(type).delete(tableName(type), columnName(idField(type)) + " = ?", new String[] { String.valueOf(id) });
	}

	public synchronized <T> ArrayList<T> getAll(Class<T> type) {
		return query(type, null, null);
	}

	/** The stored objects whose field fieldName equals value. */
	public synchronized <T> ArrayList<T> find(Class<T> type, String fieldName, Object value) {
		Object arg = value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : value;
		return query(type, columnName(field(type, fieldName)) + " = ?", new String[] { String.valueOf(arg) });
	}

	private <T> ArrayList<T> query(Class<T> type, String selection, String[] args) {
		ArrayList<T> result = new ArrayList<T>();
		Cursor cursor = table(type).query(tableName(type), null, selection, args, null, null, null);
		try {
			while (cursor.moveToNext()) {
				Constructor<T> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				T object = constructor.newInstance();
				for (Field f : fields(type))
					read(cursor, cursor.getColumnIndexOrThrow(columnName(f)), f, object);
				result.add(object);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + type.getName(), e);
		} finally {
			cursor.close();
		}
		return result;
	}

	private SQLiteDatabase database() {
		if (db == null || !db.isOpen()) {
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			tables.clear();
		}
		return db;
	}

	/** The open database, with the table of this class created if it was missing. */
	private SQLiteDatabase table(Class<?> type) {
		SQLiteDatabase database = database();
		if (tables.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type) + " (");
			String comma = "";
			for (Field f : fields(type)) {
				sql.append(comma).append(columnName(f)).append(' ').append(sqlType(f));
				comma = ", ";
			}
			database.execSQL(sql.append(")").toString());
		}
		return database;
	}

	private static String tableName(Class<?> type) {
		return type.getName().replace('.', '_');
	}

	private static String columnName(Field f) {
		return "f_" + f.getName();
	}

	private static String sqlType(Field f) {
		if (f.isAnnotationPresent(Id.class))
			return "INTEGER PRIMARY KEY AUTOINCREMENT";
		Class<?> t = f.getType();
		if (t == double.class || t == float.class)
			return "REAL";
		if (t == int.class || t == long.class || t == boolean.class)
			return "INTEGER";
		return "TEXT";
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic())
				continue;
			f.setAccessible(true);
			fields.add(f);
		}
		return fields;
	}

	private static Field field(Class<?> type, String name) {
		for (Field f : fields(type))
			if (f.getName().equals(name))
				return f;
		throw new IllegalArgumentException(type.getName() + " has no stored field " + name);
	}

	private static Field idField(Class<?> type) {
		for (Field f : fields(type))
			if (f.isAnnotationPresent(Id.class))
				return f;
		throw new IllegalArgumentException(type.getName() + " has no @Id field");
	}

	private static ContentValues values(Object object) {
		ContentValues values = new ContentValues();
		for (Field f : fields(object.getClass())) {
			if (f.isAnnotationPresent(Id.class))
				continue;
			Object v = get(f, object);
			String column = columnName(f);
			if (v == null)
				values.putNull(column);
			else if (v instanceof Boolean)
				values.put(column, ((Boolean) v) ? 1 : 0);
			else if (v instanceof Double || v instanceof Float)
				values.put(column, ((Number) v).doubleValue());
			else if (v instanceof Number)
				values.put(column, ((Number) v).longValue());
			else
				values.put(column, v.toString());
		}
		return values;
	}

	private static void read(Cursor c, int i, Field f, Object object) {
		Class<?> t = f.getType();
		Object v;
		if (t == int.class)
			v = c.getInt(i);
		else if (t == long.class)
			v = c.getLong(i);
		else if (t == double.class)
			v = c.getDouble(i);
		else if (t == float.class)
			v = c.getFloat(i);
		else if (t == boolean.class)
			v = c.getInt(i) != 0;
		else
			v = c.isNull(i) ? null : c.getString(i);
		set(f, object, v);
	}

	private static Object get(Field f, Object object) {
		try {
			return f.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field f, Object object, Object value) {
		try {
			f.set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
