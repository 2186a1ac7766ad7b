/*
 * Checks the building blocks without starting the app: numeric version order and equality, zip
 * extraction with its progress reports, and the MIME type chosen from a path.
 */
package io.evvanix.plugins.inappupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.evvanix.plugins.inappupdater.model.PackageVersion;
import io.evvanix.plugins.inappupdater.util.DecompressZip;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the update jobs rest on: version order, unzipping, MIME types. */
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void packageVersionsCompareByNumber() {
        // 1.10.0 sorts after 1.9.0 because the second parts compare as 10 and 9, where comparing
        // the strings would put it first.
        PackageVersion v190 = PackageVersion.create("1.9.0");
        PackageVersion v1100 = PackageVersion.create("1.10.0");
        assertTrue(v1100.largerThan(v190));
        assertFalse(v190.largerThan(v1100));
        assertFalse(v190.largerThan(PackageVersion.create("1.9.0")));
        // A single part still compares against three: 2 against 1.10.0 is decided on the first
        // part, 2 over 1.
        assertTrue(PackageVersion.create("2").largerThan(v1100));
        assertEquals(PackageVersion.create("1.2"), PackageVersion.create("1.2.0"));
        // Equal versions must hash alike; the trailing zero of 1.2.0 is left out of the hash.
        assertEquals(PackageVersion.create("1.2").hashCode(), PackageVersion.create("1.2.0").hashCode());
        assertNotEquals(v190, v1100);
        // toString gives back the parsed text, not a normalized form.
        assertEquals("1.10.0", v1100.toString());
    }

    @Test
    public void decompressZipExtractsEveryEntryWithProgress() throws Exception {
        File zip = folder.newFile("update.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Three entries, one of them a directory; www/js has no entry of its own, so its
            // folder comes only from creating the file's parents.
            out.putNextEntry(new ZipEntry("www/"));
            out.putNextEntry(new ZipEntry("www/index.html"));
            out.write("page".getBytes());
            out.putNextEntry(new ZipEntry("www/js/app.js"));
            out.write("script".getBytes());
        }
        // The output path does not exist yet and is passed with a trailing separator, which
        // canonicalizing removes.
        File output = new File(folder.getRoot(), "unzipped/1.0.0/2");
        final List<String> steps = new ArrayList<String>();
        new DecompressZip(zip.getPath(), output.getPath() + File.separator, new DecompressZip.DecompressZipDelegate() {
            @Override
            public void process(int count, int total) {
                steps.add(count + "/" + total);
            }
        }).unzip();
        assertEquals("page", new String(Files.readAllBytes(new File(output, "www/index.html").toPath())));
        assertEquals("script", new String(Files.readAllBytes(new File(output, "www/js/app.js").toPath())));
        assertEquals(List.of("1/3", "2/3", "3/3"), steps);
    }

    @Test
    public void mimeTypeFollowsTheExtension() {
        assertEquals("text/html", MimeType.get("/data/www/index.html"));
        assertEquals("application/javascript", MimeType.get("/data/www/js/app.js"));
        // Upper-case extensions are lowercased before lookup.
        assertEquals("text/css", MimeType.get("/data/www/style.CSS"));
        assertEquals("application/json", MimeType.get("/data/www/data.json"));
        assertEquals("image/png", MimeType.get("/data/www/img/logo.png"));
        assertEquals("image/svg+xml", MimeType.get("/data/www/img/icon.svg"));
        assertEquals("font/woff2", MimeType.get("/data/www/fonts/a.woff2"));
        assertEquals("application/octet-stream", MimeType.get("/data/www/file.unknown"));
        // The dot in w.ww belongs to a folder and README has no extension, so the default type
        // comes back.
        assertEquals("application/octet-stream", MimeType.get("/data/w.ww/README"));
    }
}
