/*
 * Serializable model holding one file's display name and path, as filled from JSON by FileList.
 */
package com.rscja.ht.model;

public class FileEntry extends BaseModel {
	private String name;
	private String path;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
}
