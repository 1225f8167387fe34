// Stand-in for xUtils 2's DbUtils: the members this app calls, over android.database.sqlite.
// One database file, "xUtils.db", per process. An entity's table is named after the class that
// declares its `id` field (INTEGER PRIMARY KEY AUTOINCREMENT), so a subclass shares its parent's
// rows; its columns are every non-static, non-transient String, int/Integer, long/Long,
// boolean/Boolean or enum field (stored as its name()), its own and inherited. Tables are made on
// first use and gain columns by ALTER TABLE. Values are always bound as parameters.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {

	private static final String ID = "id";
	private static final Object LOCK = new Object();
	private static DbUtils instance;

	private final Context appContext;
	private final SQLiteOpenHelper helper;
	private final Set<String> checkedTables = new HashSet<String>();

	private DbUtils(Context appContext) {
		this.appContext = appContext;
		helper = new SQLiteOpenHelper(appContext, "xUtils.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static DbUtils create(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		synchronized (LOCK) {
			if (instance == null || instance.appContext != app) {
				instance = new DbUtils(app);
			}
			return instance;
		}
	}

	/** Inserts the entity when its id is 0 (and sets the new id on it), else writes the row with that id. */
	public void saveOrUpdate(Object entity) throws DbException {
		synchronized (LOCK) {
			try {
				Class<?> type = entity.getClass();
				SQLiteDatabase db = open(type);
				Field idField = idField(type);
				long id = ((Number) idField.get(entity)).longValue();
				StringBuilder names = new StringBuilder();
				StringBuilder marks = new StringBuilder();
				List<Object> values = new ArrayList<Object>();
				if (id != 0) {
					names.append(quote(ID));
					marks.append('?');
					values.add(id);
				}
				for (Field field : columns(type)) {
					names.append(names.length() > 0 ? "," : "").append(quote(field.getName()));
					marks.append(marks.length() > 0 ? ",?" : "?");
					values.add(field.get(entity));
				}
				String sql = (id == 0 ? "INSERT INTO " : "INSERT OR REPLACE INTO ") + quote(table(type))
						+ (values.isEmpty() ? " DEFAULT VALUES" : " (" + names + ") VALUES (" + marks + ")");
				SQLiteStatement statement = db.compileStatement(sql);
				try {
					for (int i = 0; i < values.size(); i++) {
						bind(statement, i + 1, values.get(i));
					}
					long rowId = statement.executeInsert();
					if (id == 0) {
						if (idField.getType() == int.class || idField.getType() == Integer.class) {
							idField.set(entity, (int) rowId);
						} else {
							idField.set(entity, rowId);
						}
					}
				} finally {
					statement.close();
				}
			} catch (IllegalAccessException | SQLiteException e) {
				throw new DbException(e);
			}
		}
	}

	public void delete(Object entity) throws DbException {
		synchronized (LOCK) {
			try {
				Class<?> type = entity.getClass();
				Number id = (Number) idField(type).get(entity);
				open(type).delete(quote(table(type)), quote(ID) + " = ?", new String[] { String.valueOf(id) });
			} catch (IllegalAccessException | SQLiteException e) {
				throw new DbException(e);
			}
		}
	}

	/** Every row, in id order; empty when none. */
	public <T> List<T> findAll(Class<T> type) throws DbException {
		// When the table is missing, this creates it and gives an empty list. xUtils 2 instead
		// returns null for a class whose table does not exist yet, and its findFirst does the
		// same.
		return query(type, "", new String[0], "");
	}

	/** The first row the selector matches, or null. */
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<?> rows = query(selector.getEntityType(), selector.getWhere(), selector.getArgs(), " LIMIT 1");
		return rows.isEmpty() ? null : (T) rows.get(0);
	}

	private <T> List<T> query(Class<T> type, String where, String[] args, String limit) throws DbException {
		synchronized (LOCK) {
			List<T> result = new ArrayList<T>();
			Cursor cursor = null;
			try {
				SQLiteDatabase db = open(type);
				String sql = "SELECT * FROM " + quote(table(type)) + (where.length() > 0 ? " WHERE " + where : "")
						+ " ORDER BY " + quote(ID) + limit;
				cursor = db.rawQuery(sql, args);
				Constructor<T> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				List<Field> fields = columns(type);
				fields.add(idField(type));
				while (cursor.moveToNext()) {
					T entity = constructor.newInstance();
					for (Field field : fields) {
						read(cursor, field, entity);
					}
					result.add(entity);
				}
				return result;
			} catch (NoSuchMethodException | InstantiationException | IllegalAccessException
					| InvocationTargetException | IllegalArgumentException | SQLiteException e) {
				throw new DbException(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/** Opens the database and makes sure the entity's table holds all its columns. */
	private SQLiteDatabase open(Class<?> type) throws DbException {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = table(type);
		String key = table + "/" + type.getName();
		if (checkedTables.contains(key)) {
			return db;
		}
		db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + quote(ID) + " INTEGER PRIMARY KEY AUTOINCREMENT)");
		Set<String> existing = new HashSet<String>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
		try {
			while (cursor.moveToNext()) {
				existing.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		} finally {
			cursor.close();
		}
		// xUtils 2 only creates a missing table and leaves an existing one as it is, while this
		// stub adds each missing column the first time the class is used in the process.
		for (Field field : columns(type)) {
			if (!existing.contains(field.getName())) {
				boolean text = field.getType() == String.class || field.getType().isEnum();
				db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(field.getName())
						+ (text ? " TEXT" : " INTEGER"));
			}
		}
		checkedTables.add(key);
		return db;
	}

	private static String quote(String name) {
		return '"' + name + '"';
	}

	private static Field idField(Class<?> type) throws DbException {
		// Only a field named exactly id is taken as the key here. xUtils 2 also accepts a field
		// named _id or one marked with its @Id annotation.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(ID);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new DbException(type.getName() + " has no id field");
	}

	private static String table(Class<?> type) throws DbException {
		// xUtils 2 instead names a table after the entity's own full class name, with dots turned
		// into underscores, unless its @Table annotation gives a name.
		return idField(type).getDeclaringClass().getSimpleName();
	}

	/** The stored fields besides id; a subclass field hides a parent's field of the same name. */
	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		Set<String> names = new HashSet<String>();
		names.add(ID);
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
						|| !isStored(field.getType()) || !names.add(field.getName())) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static boolean isStored(Class<?> t) {
		// Fields of any other type, such as double, float or Date, are skipped without an error.
		// xUtils 2 stores these too through its column converters.
		return t == String.class || t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class || t.isEnum();
	}

	private static void bind(SQLiteStatement statement, int index, Object value) {
		if (value == null) {
			statement.bindNull(index);
		} else if (value instanceof String) {
			statement.bindString(index, (String) value);
		} else if (value instanceof Boolean) {
			statement.bindLong(index, (Boolean) value ? 1 : 0);
		} else if (value instanceof Enum) {
			statement.bindString(index, ((Enum<?>) value).name());
		} else {
			statement.bindLong(index, ((Number) value).longValue());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void read(Cursor cursor, Field field, Object entity) throws IllegalAccessException {
		int index = cursor.getColumnIndex(field.getName());
		Class<?> t = field.getType();
		if (index < 0 || cursor.isNull(index)) {
			if (index >= 0 && !t.isPrimitive()) {
				field.set(entity, null);
			}
			return;
		}
		if (t == String.class) {
			field.set(entity, cursor.getString(index));
		} else if (t == int.class || t == Integer.class) {
			field.set(entity, cursor.getInt(index));
		} else if (t == long.class || t == Long.class) {
			field.set(entity, cursor.getLong(index));
		} else if (t == boolean.class || t == Boolean.class) {
			field.set(entity, cursor.getInt(index) != 0);
		} else {
			field.set(entity, Enum.valueOf((Class<? extends Enum>) t, cursor.getString(index)));
		}
	}
}
