package com.rscja.deviceapi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the handheld's radio field (not the real device): what lies in front of the readers.
 * It is read from a plain text file, one item a line, '#' starts a comment:
 * <pre>
 *   uhf     EPC [TID] [USER]     a UHF tag (hex banks)
 *   14443a  UID [TYPE]           a 13.56 MHz type A card (TYPE e.g. Mifare_One_S50, Mifare_DESFire)
 *   14443b  UID                  a type B card
 *   barcode TEXT                 a barcode under the imager
 *   finger  NAME                 a finger on the sensor
 * </pre>
 * The file is the system property {@code handset.field}, else the environment variable
 * {@code HANDSET_FIELD}, else {@code stubs/field.txt}. Empty or missing file: empty field.
 */
public final class SimField {

    private SimField() {
    }

    public static File file() {
        String path = System.getProperty("handset.field");
        if (path == null || path.isEmpty()) path = System.getenv("HANDSET_FIELD");
        if (path == null || path.isEmpty()) path = "stubs/field.txt";
        return new File(path);
    }

    /** Every item of the given kind, each as its words after the kind. */
    public static List<String[]> items(String kind) {
        List<String[]> list = new ArrayList<String[]>();
        File f = file();
        if (!f.isFile()) return list;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] w = line.split("\\s+", kind.equals("barcode") ? 2 : 0);
                if (!w[0].equalsIgnoreCase(kind)) continue;
                String[] rest = new String[w.length - 1];
                System.arraycopy(w, 1, rest, 0, rest.length);
                if (rest.length > 0) list.add(rest);
            }
        } catch (IOException e) {
            return list;
        }
        return list;
    }

    /** The first item of the kind, or null when there is none. */
    public static String[] first(String kind) {
        List<String[]> list = items(kind);
        return list.isEmpty() ? null : list.get(0);
    }
}
