/*
 * Checks the contact directory: loading from the server with a cached copy as fallback, photo
 * caching by id and version, and initials.
 */
package de.rl29.intercom

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ContactsTest : Harness() {
    @Test
    fun loadsFromTheServerAndFallsBackToTheCachedDirectory() {
        pair()
        val id = stub.addContact("Anna Maria Schmidt", "0301111", photo = true)
        stub.addContact("Notruf", "112", emergency = true)
        val loaded = Contacts.load(app)
        assertEquals(listOf("Anna Maria Schmidt", "Notruf"), loaded.map { it.name })
        assertTrue(loaded[1].emergency && loaded[0].photo)
        assertEquals("0301111", Contacts.byId(id)!!.number)

        // Port 1 on localhost is unreachable, so load must return the list cached by the previous
        // successful load.
        prefs.server = "http://127.0.0.1:1"
        assertEquals(loaded, Contacts.load(app))
        File(app.filesDir, "contacts.json").delete()
        // With neither server nor cache file, load throws an IOException.
        try { Contacts.load(app); fail("no cache, no server") } catch (e: java.io.IOException) {}
    }

    @Test
    fun photosAreCachedByIdAndVersion() {
        pair()
        stub.addContact("Mama", "1", photo = true)
        val c = Contacts.load(app).single()
        val dir = File(app.cacheDir, "contacts")
        val first = Contacts.photo(app, c)
        assertNotNull(first)
        assertTrue(File(dir, "${c.id}-1.jpg").exists())
        // Getting the same object again shows the second call is served from memory.
        assertSame(first, Contacts.photo(app, c))
        val v2 = c.copy(version = 2)
        assertNotNull(Contacts.photo(app, v2))
        // Loading version 2 leaves only the version-2 file for this id; the version-1 file is
        // removed.
        assertEquals(listOf("${c.id}-2.jpg"), dir.list()!!.filter { it.startsWith("${c.id}-") })
        assertNull(Contacts.photo(app, c.copy(id = "none", photo = false)))
    }

    @Test
    fun initialsTakeTheFirstTwoWords() {
        assertEquals("AM", Contacts.initials("anna maria schmidt"))
        assertEquals("B", Contacts.initials("  bob  "))
        // Each of at most two words gives its first letter upper-cased; a blank name gives an
        // empty string.
        assertEquals("", Contacts.initials(" "))
    }
}
