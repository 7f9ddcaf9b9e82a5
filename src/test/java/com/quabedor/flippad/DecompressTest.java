/*
 * Builds a zip in the app's files folder and checks what Decompress extracts into the sibling
 * issue folder. Each file entry holds its own name as content, so a file read back shows which
 * entry it came from.
 */
package com.quabedor.flippad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quabedor.flippad.function.Decompress;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecompressTest {
    @Test
    public void unpacksFoldersAndDecodedNamesButNotMacMetadataNorEntriesOutsideTheFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "issue");
        File zip = new File(dir.getParentFile(), "issue.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entries cover a file whose folder has no entry, a top-level file, two kinds of
            // macOS metadata, a folder entry, a percent-encoded name and a path climbing out of
            // the target.
            for (String name : new String[]{"docs/plan.pdf", "main.pdf", "__MACOSX/._main.pdf", "._.DS_Store", "gallery/", "gallery/1.jpg", "plan%20du%20quartier.pdf", "../outside.pdf"}) {
                out.putNextEntry(new ZipEntry(name));
                // Folder entries, which end in a slash, get no content.
                if (!name.endsWith("/")) out.write(name.getBytes());
                out.closeEntry();
            }
        }
        new Decompress(zip.getPath(), dir.getPath()).unzip();

        assertEquals("docs/plan.pdf", Files.readString(new File(dir, "docs/plan.pdf").toPath())); // no "docs/" entry
        assertEquals("main.pdf", Files.readString(new File(dir, "main.pdf").toPath()));
        assertEquals("gallery/1.jpg", Files.readString(new File(dir, "gallery/1.jpg").toPath()));
        // The file on disk has the decoded name while its content keeps the encoded one, so the
        // name was decoded during extraction.
        assertEquals("plan%20du%20quartier.pdf", Files.readString(new File(dir, "plan du quartier.pdf").toPath()));
        assertFalse(new File(dir, "__MACOSX").exists());
        assertFalse(new File(dir, "._.DS_Store").exists());
        // The ../ entry wrote nothing beside the target folder.
        assertFalse(new File(dir.getParentFile(), "outside.pdf").exists());
    }
}
