/*
 * Extracts a zip archive, given by file path, into a target directory. The constructor stores both
 * paths and creates the target directory, and unzip then reads the entries in order. It creates
 * folders for directory entries and copies file entries in 8 KB chunks. Any exception is logged
 * and ends extraction without being rethrown, so files already written stay on disk.
 */
package com.quabedor.flippad.function;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {

    /**
     * Path of the archive file to read.
     */
    private String _zipname;
    /**
     * Root directory that every extracted path is resolved against.
     */
    private String _zippath;

    public Decompress(String filename, String location) {
        _zipname = filename;
        _zippath = location;

        // An empty name resolves to the target directory itself, so it exists before any entry is
        // written.
        _dirChecker("");
    }

    public void unzip() {
        try  {
            FileInputStream fin = new FileInputStream(_zipname);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            // Each getNextEntry call positions the stream at that entry's data, so reads on zin
            // return only that entry's bytes until -1.
            while ((ze = zin.getNextEntry()) != null) {

                if(ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else
                {
                    // Skips macOS metadata: everything under __MACOSX/ and names starting with
                    // ._.DS_Store.
                    if(!(ze.getName().startsWith("__MACOSX/")||ze.getName().startsWith("._.DS_Store")))
                    {
                        // Entry names are URL-decoded, so "%20" and "+" both become spaces in the
                        // written path.
                        String decodedPath = URLDecoder.decode(ze.getName(), "UTF-8");
                        Log.d("decompressed file : ", decodedPath);
                        File outFile = new File(_zippath + File.separator + decodedPath);
                        // Skip entries that would be written outside the target directory
                        if (!outFile.getCanonicalPath().startsWith(new File(_zippath).getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        // Parent folders are created here because a file entry can come without an
                        // earlier directory entry for its folder.
                        outFile.getParentFile().mkdirs();
                        FileOutputStream fout = new FileOutputStream(outFile);
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, len);
                        }
                        fout.close();
                        zin.closeEntry();
                    }

                }

            }
            zin.close();
        } catch(Exception e) {
            // Logging covers a missing archive, a corrupt entry and write failures alike.
            Log.e("Decompress", "unzip", e);
        }

    }

    private void _dirChecker(String dir) {
        File f = new File(_zippath + File.separator + dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
