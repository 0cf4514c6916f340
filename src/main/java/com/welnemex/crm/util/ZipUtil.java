/*
 * Converts between a folder tree and a zip file, using Commons IO for streaming copies.
 * unZipFolder reads the entries in order and writes each one under outDir, creating folders as it
 * goes. zipFolder recurses through srcDir and builds each entry name from the folder path, so the
 * archive mirrors the tree.
 */
package com.welnemex.crm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtil {

    /**
     * Unpacks every entry of zipFile under outDir, keeping the entries' paths.
     */
    public static void unZipFolder(String zipFile, String outDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names keep their slashes, so an entry js/filler.bin lands in
                // outDir/js/filler.bin.
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created even when the zip stores no directory entries, for example a
                // zip holding only files in sub-folders.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // ZipInputStream signals end-of-stream at the end of the current entry, so
                    // copy writes only that entry's bytes.
                    IOUtils.copy(in, out);
                }
            }
        }
    }

    /**
     * Packs the files of srcDir, and those of its sub-folders, into zipFile with paths relative
     * to srcDir.
     */
    public static void zipFolder(String srcDir, String zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip(new File(srcDir), "", out);
        }
    }

    private static void zip(File dir, String prefix, ZipOutputStream out) throws IOException {
        // listFiles returns null when dir is not a readable folder. Nothing is added then, so a
        // missing srcDir gives an empty zip.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Folders get no entry of their own, only a longer prefix. A file a/b.txt becomes
                // the entry "a/b.txt", and empty folders do not appear in the archive.
                zip(file, prefix + file.getName() + "/", out);
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                IOUtils.copy(in, out);
            }
            // Each entry is closed before the next putNextEntry.
            out.closeEntry();
        }
    }
}
