/*
 * Checks HierarchicName, a path of names split by a delimiter ("/" unless another is given) in
 * which a numeric segment is an index on the name before it: a plain number is absolute, +n and -n
 * are relative, "*" stands for all elements, and empty index segments and a trailing delimiter
 * also occur. The tests cover parsing and printing, the views parent, head and tail from the base,
 * equality, makeAbsoluteName resolving a relative name and its "../" steps and relative indexes
 * against a base, and createIndexReference turning one name's indexes into reversed relative
 * references on another.
 */
package de.obvetec.util.naming;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import org.junit.jupiter.api.Test;

class HierarchicNameTest {

    private static HierarchicName name(String s) {
        return new HierarchicName(s);
    }

    @Test
    void parsePrintAndNavigate() {
        // The indexes 2 and +1 belong to b and c, so the name has three levels, a, b[2] and c[+1],
        // and its parent keeps b's index.
        HierarchicName n = name("/a/b/2/c/+1");
        assertEquals("/a/b/2/c/+1", n.toString());
        assertEquals(3, n.depth());
        assertEquals("/a/b/2", n.getParentName().toString());
        // The tail drops the base name a and is no longer absolute.
        assertEquals("b/2/c/+1", n.getTailFromBase().toString());
        // "../" steps back from item to list, and +1 is added to list's index 2, giving 3.
        assertEquals("/list/3/item", name("/list/2/item").makeAbsoluteName(name("../+1/item")).toString());
    }

    @Test
    void parseIndexesMarkersAndDelimiters() {
        // 4 is the index of the base name a, and -2 that of the local name c.
        HierarchicName n = name("a/4/b/c/-2");
        assertFalse(n.isAbsoluteName());
        assertEquals("a", n.getBaseName());
        assertEquals("c", n.getLocalName());
        assertEquals(4, n.getBaseIndex());
        assertEquals(-2, n.getLastArrayIndex());
        // A name without any index segment gives null for its last index.
        assertNull(name("a/b").getLastArrayIndex());
        assertFalse(name("a/b").hasArrayElements());
        assertTrue(name("x/*/y/").isBaseAllElementsName());
        assertTrue(name("y/").isBaseDefinitionName());
        assertEquals("/x/*/y/", name("/x/*/y/").toString());
        // With "." as delimiter the same layout is parsed and printed with dots.
        assertEquals(".a.b.3", new HierarchicName(".a.b.3", ".").toString("."));
        assertEquals("/", HierarchicName.ROOT.toString());
        // An index as the first segment has no name to belong to and makes the constructor throw
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> name("/3/a"));
    }

    @Test
    void viewsConstructorsAndAppend() {
        assertTrue(name("/a/b").getParentName().isAbsoluteName());
        assertFalse(name("/a/b/c").getTailFromBase().isAbsoluteName());
        // A name with a single level has no tail and gives null.
        assertNull(name("/a").getTailFromBase());
        assertEquals("/a/1", name("/a/1/b/c").getHeadName().toString());
        assertEquals("b/c", name("a/b/c/d").getTailFromBase().getParentName().toString());
        // The appended name's levels go after those of the base, and its own leading delimiter is
        // dropped.
        assertEquals("/a/b/c/1", name("/a/b").append(name("/c/1")).toString());
        assertEquals("x/b/c", name("x").append(name("/a/b/c").getTailFromBase()).toString());
        assertEquals("/a/1/b", new HierarchicName(name("/a/1"), "b").toString());
        // A null parent yields an absolute name of one level.
        assertEquals("/r", new HierarchicName((HierarchicName) null, "r").toString());
        // The index 3 with true becomes the relative index +3.
        assertEquals("/a/b/+3", new HierarchicName(name("/a"), "b", 3, true).toString());
        assertEquals("a/b/", new HierarchicName(name("a"), "b", true).toString());
        assertEquals("/a/b/5", new HierarchicName("/a/b", 5).toString());
        HierarchicName relative = name("/a/b/+1");
        // The relative +1 is replaced by the absolute 7 in a new name, and the original keeps +1.
        assertEquals("/a/b/7", HierarchicName.createHierarchicNameWithIndex(relative, 7).toString());
        assertEquals("/a/b/+1", relative.toString());
    }

    @Test
    void equalsAndHashCode() {
        assertEquals(name("/a/2/b"), name("/a/2/b"));
        // Whether the name is absolute, whether an index is relative and the index value all count
        // for equality.
        assertNotEquals(name("/a/2/b"), name("a/2/b"));
        assertNotEquals(name("/a/2/b"), name("/a/+2/b"));
        assertNotEquals(name("/a/2/b"), name("/a/3/b"));
        // equals also accepts a String and compares it with the printed form.
        assertTrue(name("/a/2/b").equals("/a/2/b"));
        assertEquals(name("/a/2/b"), name("/a/2/b").clone());
        assertEquals(1, Set.of(name("a/b")).size());
        // The parent view must hash and compare like a name parsed from the same text, or the set
        // lookup would fail.
        assertTrue(Set.of(name("a/b")).contains(name("a/b/c").getParentName()));
        assertTrue(HierarchicName.ROOT.equals("/"));
    }

    @Test
    void makeAbsoluteNameWithParentStepsAndViews() {
        HierarchicName base = name("/a/b/c");
        // A relative name replaces the base's last level, so d takes the place of c.
        assertEquals("/a/b/d", base.makeAbsoluteName(name("d")).toString());
        assertEquals("/a/x", base.makeAbsoluteName(name("../x")).toString());
        assertEquals("/x", base.makeAbsoluteName(name("../../x")).toString());
        // The two "../" steps from the level b of "/a/b" lead above the root, which throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> name("/a/b").makeAbsoluteName(name("../../x")));
        assertEquals("/z/1", base.makeAbsoluteName(name("/z/1")).toString());
        // The tail view of "q/../x" is "../x" and resolves like that text, to "/a/x".
        assertEquals("/a/x", base.makeAbsoluteName(name("q/../x").getTailFromBase()).toString());
        assertEquals("/a/b/x/y", base.makeAbsoluteName(name("x/y/z").getParentName()).toString());
        HierarchicName list = name("/list/2/item");
        assertEquals("/list/5/item", list.makeAbsoluteName(name("../5/item")).toString());
        assertEquals("/list/2/item", list.toString());
        // A relative base index stays relative: +2 combined with -1 gives +1.
        assertEquals("/list/+1/item", name("/list/+2/item").makeAbsoluteName(name("../-1/item")).toString());
        // An empty index in the base takes the relative index +1 as it is.
        assertEquals("/list/+1/item", name("/list//item").makeAbsoluteName(name("../+1/item")).toString());
    }

    @Test
    void makeAbsoluteNameFillsRelativeIndexes() {
        HierarchicName base = name("/a/2/b/5/c");
        // a's +1 is added to the base's 2, giving 3, and b's empty index is filled from the base's
        // 5.
        assertEquals("/a/3/b/5", base.makeAbsoluteName(name("/a/+1/b/")).toString());
        // a's -1 turns 2 into 1, and b's +2 turns 5 into 7.
        assertEquals("/a/1/b/7", base.makeAbsoluteName(name("/a/-1/b/+2")).toString());
        assertEquals("/a/*/b/5", base.makeAbsoluteName(name("/a/*/b/")).toString());
        assertEquals("/a/2/b/5/x/2", base.makeAbsoluteName(name("x/")).toString());
        // The base's own index on b is relative, so it cannot fill b's empty index and the call
        // throws.
        assertThrows(IllegalStateException.class, () -> name("/a/2/b/+1/c").makeAbsoluteName(name("/a/+1/b/")));
        // A base that is not absolute cannot make another name absolute.
        assertThrows(IllegalStateException.class, () -> name("a/2/c").makeAbsoluteName(name("/x/")));
    }

    @Test
    void createIndexReferenceReversesIndexes() {
        HierarchicName definition = name("/x//y/");
        // Each index of the source is reversed onto the definition's level at the same position:
        // a's empty index becomes +0 and b's -3 becomes +3.
        assertEquals("/x/+0/y/+3", name("/a//b/-3/c").createIndexReference(definition).toString());
        assertEquals("/x/*/y/*", name("/a/2/b/*/c").createIndexReference(definition).toString());
        assertEquals("/x//y/", definition.toString());
        assertEquals("/a/*/b/-1/c/", name("/a/2/b/+1/c/").createIndexReference(name("/a//b//c/")).toString());
        // The definition's absolute 4 is kept, and a's +1 is reversed into y's -1.
        assertEquals("/x/4/y/-1", name("/a/+1/b").createIndexReference(name("/x/4/y/")).toString());
        assertEquals("/x/-1", name("/a/+1/b/2/c").createIndexReference(name("/x//")).toString());
        assertThrows(IllegalStateException.class, () -> name("/a/+1/b/+2/c").createIndexReference(name("/x//")));
    }
}
