/*
 * Checks FileResource, a DataResource for a file: whether it is available, its URL, reading its
 * stream, and navigate, which resolves a path against the file's folder into another resource.
 * Files are written into a JUnit temporary folder; a missing file or a folder counts as
 * unavailable and throws FileNotFoundException when opened.
 */
package de.obvetec.util.xml.xinclude;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileResourceTest {

    /**
     * JUnit creates this folder for each test and deletes it afterwards.
     */
    @TempDir
    File dir;

    private File write(String path, String text) throws IOException {
        File f = new File(dir, path);
        // Creates the parent folders so that nested paths such as a/b/main.xml can be written.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    private static String read(DataResource resource) throws IOException {
        try (InputStream in = resource.openStream()) {
            // Writing and reading both use the platform's default charset, so the text comes back
            // unchanged.
            return new String(in.readAllBytes());
        }
    }

    @Test
    void opensAFileAndNavigatesToAnIncludedOne() throws IOException {
        File main = write("a/b/main.xml", "<main/>");
        write("a/inc.xml", "<inc/>");
        DataResource resource = new FileResource(main.getPath());
        assertTrue(resource.isAvailable());
        assertEquals(main.toURI().toURL(), resource.getUrl());
        assertEquals("<main/>", read(resource));

        // "../inc.xml" resolves against main.xml's folder a/b, leading to a/inc.xml.
        DataResource included = resource.navigate("../inc.xml");
        assertTrue(included.isAvailable());
        assertEquals(new File(dir, "a/inc.xml").toURI().toURL(), included.getUrl());
        assertEquals("<inc/>", read(included));
    }

    @Test
    void missingFilesAndFolders() throws IOException {
        File main = write("a/main.xml", "<main/>");
        write("a/side.xml", "<side/>");
        FileResource resource = new FileResource(main);
        assertEquals("<side/>", read(resource.navigate("side.xml")));
        // a bare file name lies in the working directory, the project's folder
        DataResource beside = new FileResource("pom.xml").navigate("pom.xml");
        assertTrue(beside.isAvailable());
        assertEquals(Files.readString(new File("pom.xml").toPath()), read(beside));

        DataResource missing = resource.navigate("gone.xml");
        assertFalse(missing.isAvailable());
        assertThrows(FileNotFoundException.class, missing::openStream);
        // The URL is still built for a missing file.
        assertEquals(new File(dir, "a/gone.xml").toURI().toURL(), missing.getUrl());

        // a folder is no available resource, and navigates from its own parent
        FileResource folder = new FileResource(new File(dir, "a"));
        assertFalse(folder.isAvailable());
        assertThrows(FileNotFoundException.class, folder::openStream);
        // Navigating from folder a resolves against its parent, the temporary folder, and not
        // inside a.
        assertEquals(new File(dir, "main.xml").toString(), folder.navigate("main.xml").toString());
    }
}
