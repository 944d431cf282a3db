/*
 * Parses the list array of a JSON object into FileEntry models and records how many entries were
 * read.
 */
package com.rscja.ht.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileList extends BaseModel {
	private List<FileEntry> entries = new ArrayList<FileEntry>();
	private int count;
	
	/**
	 * Expects an object whose list array holds objects with name and path. A missing name or path
	 * becomes an empty string through optString. Bad JSON or a missing list is printed, and
	 * whatever entries were parsed so far are kept.
	 */
	public static FileList fromJson(String json) {
		FileList result = new FileList();
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray arr = obj.getJSONArray("list");
			for(int i=0;i<arr.length();i++) {
				FileEntry entry = new FileEntry();
				entry.setName(arr.getJSONObject(i).optString("name"));
				entry.setPath(arr.getJSONObject(i).optString("path"));
				result.getEntries().add(entry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Set after the try, so it matches the entries actually read; for example, a failure at
		// the third element gives a count of 2.
		result.count = result.getEntries().size();
		return result;
	}

	public List<FileEntry> getEntries() {
		return entries;
	}

	

	
}
