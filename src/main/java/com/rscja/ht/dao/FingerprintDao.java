/*
 * Database access for fingerprint records, built on the generic ORM DAO and this app's database
 * helper, with an added lookup by page number.
 */
package com.rscja.ht.dao;

import android.content.Context;

import com.ab.db.orm.dao.AbDBDaoImpl;
import com.rscja.ht.db.DbHelper;
import com.rscja.ht.model.FingerprintInfo;

import java.util.List;

/**
 * 指纹数据库操作类定义
 */
public class FingerprintDao extends AbDBDaoImpl<FingerprintInfo> {
	  public FingerprintDao(Context context) {
	      super(new DbHelper (context), FingerprintInfo.class);
	   }

     public FingerprintInfo findByPageId(int pageId){
    	 // Gives back the first matching row. It returns null when the query yields null or no
    	 // rows, and any further rows with the same pageId are ignored.
    	 List<FingerprintInfo> arr = queryList("pageId=?", new String[]{""+pageId});
    	 if(arr == null || arr.size() < 1)
    		 return null;
    	 return arr.get(0);
     }
}
