/*
 * Name and icon pair for one file-browser entry, ordered by name so that lists of items can be
 * sorted.
 */
package com.rscja.ht.filebrowser;

import android.graphics.drawable.Drawable;

public class FileItem implements Comparable {
	public FileItem(String _Name, Drawable _Icon) {
	    icon = _Icon;
	    name = _Name;
	}
	
	private String name = "";
	private Drawable icon = null;

	private boolean selectable = true;
	
	/**
	 * Compares names lexicographically with String.compareTo. A null name on this item throws
	 * IllegalArgumentException.
	 */
	public int compareByName(FileItem _Object) {
	    if(name != null)
	        return name.compareTo(_Object.getName());
	        else
	        throw new IllegalArgumentException();
	}
	
	public String getName() {
	    return name;
	}

	public Drawable getIcon() {
	    return icon;    
	}

	public int compareTo(Object o) {
	    return this.compareByName((FileItem) o);
	}
}
