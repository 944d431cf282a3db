package com.ab.db.orm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AndBase library's generic DAO (the library is not in a public registry): stores
 * and reads the {@link Column} fields of a model class in its {@link Table}; values and selection
 * arguments always go to SQLite as parameters.
 */
public class AbDBDaoImpl<T> {

	private final SQLiteOpenHelper dbHelper;
	private final Class<T> clazz;
	private final String table;

	public AbDBDaoImpl(SQLiteOpenHelper dbHelper, Class<T> clazz) {
		this.dbHelper = dbHelper;
		this.clazz = clazz;
		this.table = clazz.getAnnotation(Table.class).name();
	}

	/** Inserts the entity (its id column is left to SQLite); returns the new row id, -1 on failure. */
	public long insert(T entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : clazz.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column == null || field.getAnnotation(Id.class) != null)
					continue;
				field.setAccessible(true);
				Object value = field.get(entity);
				if (value == null) {
					values.putNull(column.name());
				} else if (value instanceof Integer) {
					values.put(column.name(), (Integer) value);
				} else if (value instanceof Long) {
					values.put(column.name(), (Long) value);
				} else {
					values.put(column.name(), value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			return -1;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.insert(table, null, values);
	}

	/** The rows matching selection (null: all), in insertion order. */
	public List<T> queryList(String selection, String[] selectionArgs) {
		List<T> list = new ArrayList<T>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(table, null, selection, selectionArgs, null, null, null);
		try {
			while (cursor.moveToNext()) {
				T entity = clazz.newInstance();
				for (Field field : clazz.getDeclaredFields()) {
					Column column = field.getAnnotation(Column.class);
					if (column == null)
						continue;
					int index = cursor.getColumnIndex(column.name());
					if (index < 0 || cursor.isNull(index))
						continue;
					field.setAccessible(true);
					Class<?> t = field.getType();
					if (t == int.class) {
						field.setInt(entity, cursor.getInt(index));
					} else if (t == long.class) {
						field.setLong(entity, cursor.getLong(index));
					} else {
						field.set(entity, cursor.getString(index));
					}
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}
}
