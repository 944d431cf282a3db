/*
 * Lists a directory's entries through a FileFilter and sorts them with directories first. It can
 * drop regular files above or below a byte threshold, check whether a file is valid, and turn byte
 * counts into short unit strings. filterFiles builds on listFiles2, and its size checks use
 * getFileSize, which relies on isValidFile.
 */
package com.rscja.ht.lfilepickerlibrary.utils;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * description：文件相关工具类
 */

public class FileUtils {
    /**
     * 根据文件获取文件大小
     *
     * @param file 文件
     * @return 文件大小/byte
     */
    public static long getFileSize(File file) {
        // Null, missing or directory inputs give -1 instead of a length.
        if (!isValidFile(file)) {
            return -1;
        }
        return file.length();
    }

    /**
     * 格式化单位
     *
     * @param size
     * @return
     */
    public static String formatFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The base-1024 logarithm picks the unit. For 3000 it gives 1.15, truncated to 1, so
        // 3000/1024 = 2.93 rounds to "3 KB". A size of 1023 stays at index 0 as "1023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat formatFileSize = new DecimalFormat("#");
        double formatSize = size / Math.pow(1024, digitGroups);
        return formatFileSize.format(formatSize) + " " + units[digitGroups];
    }

    /**
     * 返回此抽象路径名表示的文件和目录 通过文件过滤器
     *
     * @param dir
     * @param filter
     * @return
     */
    public static List<File> listFiles2(String dir, FileFilter filter) {
        File file = new File(dir);
        //获取
        File[] fs = file.listFiles(filter);
        List<File> fileList = new ArrayList<File>();
        // listFiles returns null when the path is not a readable directory, and that becomes an
        // empty list.
        if (fs == null) {
            return new ArrayList<File>();
        }
        for (int i = 0; i < fs.length; i++) {
            fileList.add(fs[i]);
        }
        //对文件进行排序
        Collections.sort(fileList, new FileComparator());
        return fileList;
    }

    /**
     * 过滤文件 flag = true 过滤小文件  flag = false 过滤大文件
     *
     * @param file
     * @param filter
     * @param flag
     * @param size
     * @return
     */
    public static List<File> filterFiles(String file, FileFilter filter, boolean flag, long size) {
        List<File> files = listFiles2(file, filter);
        Iterator<File> iterator = files.iterator();
        while (iterator.hasNext()) {
            File file1 = iterator.next();
            // Only regular files are size-checked, so directories always stay in the result. A
            // file whose size equals size exactly is kept in both modes.
            if (file1.isFile()) {
                long fileSize = getFileSize(file1);
                if (flag) {
                    //过滤小文件
                    if (fileSize < size) {
                        iterator.remove();
                    }
                } else {
                    //过滤大文件
                    if (fileSize > size) {
                        iterator.remove();
                    }
                }
            }
        }
        return files;
    }

    /**
     * 校验文件
     *
     * @param file 文件
     * @return {@code true}: 正确文件<br>{@code false}: 不是文件或不存在
     */
    public static boolean isValidFile(File file) {
        return file != null && file.exists() && file.isFile();
    }

}
