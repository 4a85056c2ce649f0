package com.ziputil.obb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Replacement for an outside native library that unpacks an obb archive, written with
 * java.util.zip: the entries go into the directory beside the obb that has its name without
 * ".obb".
 */
public final class NativeZipManager {
    private NativeZipManager() {
    }

    /** True when every entry was unpacked. */
    public static boolean convertFile(File obb) {
        File dir = new File(obb.getPath().replace(".obb", ""));
        try (ZipFile zip = new ZipFile(obb)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
