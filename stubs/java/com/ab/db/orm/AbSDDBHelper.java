package com.ab.db.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Stand-in for the AndBase library's SD-card database helper (the library is not in a public
 * registry): a SQLite database file at external storage/dbDir/dbName, with one table per model
 * class, made from its {@link Table}, {@link Column} and {@link Id} annotations.
 */
public class AbSDDBHelper extends SQLiteOpenHelper {

	private final Class<?>[] modelClasses;

	public AbSDDBHelper(Context context, String dbDir, String dbName,
			SQLiteDatabase.CursorFactory factory, int version, Class<?>[] modelClasses) {
		super(context, dbFile(dbDir, dbName), factory, version);
		this.modelClasses = modelClasses;
	}

	private static String dbFile(String dbDir, String dbName) {
		File dir = new File(Environment.getExternalStorageDirectory(), dbDir);
		dir.mkdirs();
		return new File(dir, dbName).getAbsolutePath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> clazz : modelClasses) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
					.append(clazz.getAnnotation(Table.class).name()).append(" (");
			String sep = "";
			for (Field field : clazz.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column == null)
					continue;
				sql.append(sep).append(column.name()).append(' ');
				if (field.getAnnotation(Id.class) != null) {
					sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
				} else if (column.type().length() > 0) {
					sql.append(column.type());
				} else {
					Class<?> t = field.getType();
					sql.append(t == int.class || t == long.class ? "INTEGER" : "TEXT");
				}
				sep = ", ";
			}
			db.execSQL(sql.append(')').toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
