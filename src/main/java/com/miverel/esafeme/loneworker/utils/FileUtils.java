package com.miverel.esafeme.loneworker.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies data into the file at path, creating its missing parent folders. With append the data
     * goes after the current content, else it replaces it. A failed write is only printed.
     */
    public static void write(String path, InputStream data, boolean append) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();

        try (FileOutputStream os = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = data.read(buffer)) != -1)
                os.write(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
