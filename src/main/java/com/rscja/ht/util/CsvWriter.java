package com.rscja.ht.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes rows of text as comma-separated values: create starts the file with its head row, write
 * appends the data rows. A null field is written empty.
 */
public class CsvWriter {

	private File file;

	public boolean create(File file, String[] head) {
		this.file = file;
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		return append(new String[][]{head}, false);
	}

	public boolean write(List<String[]> rows) {
		return append(rows.toArray(new String[rows.size()][]), true);
	}

	private boolean append(String[][] rows, boolean append) {
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
			for (String[] row : rows) {
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < row.length; i++) {
					if (i > 0) {
						line.append(',');
					}
					line.append(quote(row[i]));
				}
				out.write(line.append("\r\n").toString());
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static String quote(String s) {
		if (s == null) {
			return "";
		}
		if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
			return "\"" + s.replace("\"", "\"\"") + "\"";
		}
		return s;
	}
}
