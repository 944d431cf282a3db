/*
 * Orders files for listing: directories come before regular files, and otherwise files are ordered
 * by name ignoring case.
 */
package com.rscja.ht.lfilepickerlibrary.utils;

import java.io.File;
import java.util.Comparator;

/**
 * description：文件排序
 */

public class FileComparator implements Comparator{
    public int compareFiles(File f1, File f2) {
        if (f1 == f2) return 0;
        if (f1.isDirectory() && f2.isFile()) return -1;
        if (f1.isFile() && f2.isDirectory()) return 1;
        // Pairs of the same kind land here; "b.txt" against "A.txt" gives a positive result, so
        // "A.txt" sorts first.
        return f1.getName().compareToIgnoreCase(f2.getName());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
}
