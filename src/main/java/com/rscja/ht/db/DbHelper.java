/*
 * Configures the ORM database helper with a folder, a file name, schema version 1 and the single
 * fingerprint table class.
 */
package com.rscja.ht.db;

import android.content.Context;
import android.util.Log;

import com.ab.db.orm.AbSDDBHelper;
import com.rscja.ht.model.FingerprintInfo;

/**
 * 数据库管理类
 */
public class DbHelper extends AbSDDBHelper {
	//数据库表类
	private static final Class<?>[] tableClasses = new Class<?>[]{
			FingerprintInfo.class
	};
	
	public DbHelper(Context context) {
		//数据库放到sd卡上的文件位置
		//数据库名字
		//数据库版本
		//数据库表集合tableClasses
		super(context, "handset/DB", "handset.db", null, 1, tableClasses);

		Log.i("DBSDHelper","DBPATH:handset/DB");
	}
}
