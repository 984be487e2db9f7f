/*
 * Tests the project's Files helper, which copies, deletes and lists files and resolves relative
 * paths; java.nio.file.Files is written out in full here to keep the two apart. Each test works
 * inside a fresh JUnit temporary folder. write creates any missing parent folders, tree builds src
 * with a file at each of three depths, and names turns the listed files into paths relative to a
 * base, so they can be compared without regard to order.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {

    @TempDir
    File dir;

    private File write(String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        java.nio.file.Files.writeString(f.toPath(), text);
        return f;
    }

    private static String read(File f) throws IOException {
        return java.nio.file.Files.readString(f.toPath());
    }

    private Set<String> names(List<File> files, File base) {
        Set<String> names = new TreeSet<>();
        for (File f : files) {
            names.add(base.toPath().relativize(f.toPath()).toString());
        }
        return names;
    }

    private File tree() throws IOException {
        write("src/a.txt", "A");
        write("src/sub/b.txt", "B");
        write("src/sub/deep/c.txt", "C");
        return new File(dir, "src");
    }

    @Test
    void fullCopyAndFullDeleteAFolderTree() throws IOException {
        File target = new File(dir, "copy");
        Files.fullCopy(tree(), target);
        assertEquals(Set.of("a.txt", "sub/b.txt", "sub/deep/c.txt"), names(Files.listFilesRecursive(target, null), target));
        assertEquals("C", read(new File(target, "sub/deep/c.txt")));
        // fullDelete returns true and removes the whole copied tree, while the source tree stays
        // in place.
        assertTrue(Files.fullDelete(target));
        assertFalse(target.exists());
        assertTrue(new File(dir, "src/sub/deep/c.txt").exists());
    }

    @Test
    void copyFileOverwritesAndCopyFileToDirKeepsTheName() throws IOException {
        File src = write("a.txt", "new");
        File target = write("t/b.txt", "old content");
        // The existing target is longer than the new text, so reading back exactly "new" shows
        // that copyFile replaced it completely.
        Files.copyFile(src, target);
        assertEquals("new", read(target));
        // copyFileToDir keeps the source name and writes t/a.txt beside b.txt.
        Files.copyFileToDir(src, target.getParentFile());
        assertEquals("new", read(new File(dir, "t/a.txt")));
    }

    @Test
    void copyFilesAllOrByName() throws IOException {
        File src = tree();
        write("src/z.txt", "Z");
        File all = new File(dir, "all");
        all.mkdir();
        // Without names, copyFiles copies only the top-level files and skips the sub folder.
        Files.copyFiles(src, all);
        assertEquals(Set.of("a.txt", "z.txt"), new TreeSet<>(List.of(all.list())));

        File some = new File(dir, "some");
        some.mkdir();
        // With names given, only the named files are copied.
        Files.copyFiles(src, some, "z.txt");
        assertEquals(List.of("z.txt"), List.of(some.list()));
        // a missing name throws there; files copied before it stay, later ones are not copied
        File part = new File(dir, "part");
        part.mkdir();
        assertThrows(IOException.class, () -> Files.copyFiles(src, part, "a.txt", "missing.txt", "z.txt"));
        assertEquals(List.of("a.txt"), List.of(part.list()));
    }

    @Test
    void listFilesRecursiveFiltersDirectoriesToo() throws IOException {
        File src = tree();
        // The filter also applies to directories: sub does not end in .txt, so its contents are
        // never reached.
        assertEquals(Set.of("a.txt"), names(Files.listFilesRecursive(src, f -> f.getName().endsWith(".txt")), src));
        // Excluding deep drops c.txt but keeps sub/b.txt.
        assertEquals(Set.of("a.txt", "sub/b.txt"),
                names(Files.listFilesRecursive(src, f -> !f.getName().equals("deep")), src));
    }

    @Test
    void fullCopyBranches() throws IOException {
        File src = tree();
        // missing source: nothing happens
        File none = new File(dir, "none");
        Files.fullCopy(new File(dir, "missing"), none);
        assertFalse(none.exists());
        // a target file is replaced by the copied directory
        File wasFile = write("wasFile", "x");
        // The existing file wasFile is replaced by a copy of the whole directory.
        Files.fullCopy(src, wasFile);
        assertEquals("B", read(new File(wasFile, "sub/b.txt")));
        // an existing target directory is merged into
        File merge = new File(dir, "merge");
        write("merge/keep.txt", "K");
        write("merge/a.txt", "old");
        // keep.txt survives the merge, while a.txt is overwritten with the source's "A".
        Files.fullCopy(src, merge);
        assertEquals(Set.of("a.txt", "keep.txt", "sub/b.txt", "sub/deep/c.txt"), names(Files.listFilesRecursive(merge, null), merge));
        assertEquals("A", read(new File(merge, "a.txt")));
    }

    @Test
    void fullDeleteOfFilesAndMissingPaths() throws IOException {
        File f = write("f.txt", "x");
        assertTrue(Files.fullDelete(f));
        assertFalse(f.exists());
        // Deleting a path that never existed still returns true.
        assertTrue(Files.fullDelete(new File(dir, "never")));
    }

    @Test
    void relativePathsClimbOnlyLeadingParents() throws IOException {
        File base = new File("/a/b/c");
        // Leading ".." steps climb from /a/b/c: two steps reach /a, and x is then appended.
        assertEquals(new File("/a/x"), Files.getAbsoluteFileWithRelativePath(base, "../../x"));
        // A trailing slash after ".." still climbs one step, to /a/b.
        assertEquals(Path.of("/a/b"), Files.getAbsoluteFileWithRelativePath(base, "../").toPath());
        // A ".." after a name stays in the path as it is and is not resolved.
        assertEquals(new File("/a/b/c/x/../y"), Files.getAbsoluteFileWithRelativePath(base, "x/../y"));
        // an existing file stands for its folder
        File file = write("d/e.txt", "x");
        // For an existing file, resolution starts from its folder d, so f.txt lands beside e.txt
        // and ../g.txt lands in the temporary folder.
        assertEquals(new File(dir, "d/f.txt"), Files.getAbsoluteFileWithRelativePath(file, "f.txt"));
        assertEquals(new File(dir, "g.txt"), Files.getAbsoluteFileWithRelativePath(file, "../g.txt"));
    }
}
