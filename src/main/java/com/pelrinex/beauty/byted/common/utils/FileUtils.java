/*
 * All file writing goes through the private write, which creates missing parents and truncates the
 * target. copyFilesWithReplace walks folders through copy. Unzip checks each entry's path before
 * writing it.
 */
package com.pelrinex.beauty.byted.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the beauty module: read, copy with replace, unzip, delete.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * The file's text (UTF-8), or null when it cannot be read.
     */
    public static String loadStringFromFile(File file) {
        try {
            // Reads the whole file into memory at once.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies every entry of srcRoot into destRootAbsPath/destSubDir, merging folders and replacing
     * files that exist.
     */
    public static void copyFilesWithReplace(File srcRoot, String destSubDir, String destRootAbsPath) throws IOException {
        File[] children = srcRoot.listFiles();
        // listFiles returns null when srcRoot is not a folder or cannot be read.
        if (children == null) {
            throw new IOException("not a folder: " + srcRoot);
        }
        // Only the children of srcRoot are copied, not srcRoot itself: a/b.txt under srcRoot, with
        // "s" and "/r", lands at /r/s/a/b.txt.
        File dest = new File(destRootAbsPath, destSubDir);
        for (File child : children) {
            copy(child, new File(dest, child.getName()));
        }
    }

    private static void copy(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            // An existing folder is kept, so its other files stay and the copied ones are merged
            // in.
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("cannot create " + dest);
            }
            File[] children = src.listFiles();
            // A subfolder that cannot be listed is skipped without an error.
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(dest, child.getName()));
                }
            }
            return;
        }
        try (InputStream in = new FileInputStream(src)) {
            write(in, dest);
        }
    }

    private static void write(InputStream in, File dest) throws IOException {
        File parent = dest.getParentFile();
        // write never closes the input stream; its caller owns it. For unzip that stream is the
        // shared ZipInputStream.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // FileOutputStream truncates an existing file, which is how files get replaced.
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static void unzip(File zip, File destDir) throws IOException {
        try (InputStream in = new FileInputStream(zip)) {
            unzip(in, destDir);
        }
    }

    /**
     * Unpacks a zip stream into destDir, replacing files that exist.
     */
    public static void unzip(InputStream zipStream, File destDir) throws IOException {
        // The trailing separator keeps a sibling such as /x/dir2 from passing the prefix check for
        // /x/dir.
        String root = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File dest = new File(destDir, entry.getName());
                // An entry such as "../a" resolves outside destDir and aborts the whole unzip;
                // entries already written stay on disk.
                if (!dest.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // The result of mkdirs is not checked; write creates missing parents for the
                    // files anyway.
                    dest.mkdirs();
                } else {
                    // Reading the ZipInputStream returns -1 at the end of the current entry, so
                    // write copies just this one entry.
                    write(in, dest);
                }
            }
        }
    }

    public static void deleteFile(File file) {
        // Null for a plain file or a missing path, so only folders recurse. A missing file is
        // simply ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
