/*
 * ORM entity mapped to the Fingerprint table. It holds an id key, a page number that
 * FingerprintDao uses for lookups, a name, feature text and a creation time string.
 */
package com.rscja.ht.model;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "Fingerprint")
public class FingerprintInfo extends BaseModel {
    
    /**
     * Marked as the table's id column and stored under the name _id.
     */
    @Column(name = "_id")
    @Id
    private int recordId; //指纹对应的记录ID
    
    /**
     * This is the only column that declares an explicit type, INTEGER; the others leave the type
     * to the ORM's defaults.
     */
    @Column(name = "pageId", type="INTEGER")
	private int pageId; //指纹编号
    
    @Column(name = "name")
	private String name; //指纹名称
    
    @Column(name = "features")
	private String features; //指纹特征值
    
    /**
     * Creation time is kept as text, in whatever format the caller sets.
     */
    @Column(name = "create_time")
    private String createTime;

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

	public String getFeatures() {
		return features;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getPageId() {
		return pageId;
	}
}
