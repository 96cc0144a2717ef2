/*
 * Checks AESEncryptor round trips and how XMLExpert builds, reads and extracts the XMP it stores.
 */
package p.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import p.AppTest
import p.hideinjpg.R

class XMLExpertTest : AppTest() {
    @Test
    fun aesRoundTripsAndDependsOnTheKey() {
        // Non-ASCII text must survive the round trip, and a different key must give different
        // ciphertext.
        val cipher = AESEncryptor.encrypt("héllo, wörld", "pw")
        assertEquals("héllo, wörld", AESEncryptor.decrypt(cipher, "pw"))
        assertNotEquals(cipher, AESEncryptor.encrypt("héllo, wörld", "pw2"))
    }

    @Test
    fun withoutAUserKeyTheBuiltInKeyIsUsedAndNoDigestWritten() {
        // With an empty user key, no digest is written and the text decrypts with the image_key
        // string resource.
        val xml = XMLExpert.createXml("text", "")
        assertNull(XMLExpert.getKey(xml))
        assertEquals("text", AESEncryptor.decrypt(XMLExpert.extract(xml), app.getString(R.string.image_key)))
    }

    @Test
    fun withAUserKeyOnlyItsDigestIsWritten() {
        // With a user key, the key itself must not appear, only its keyDigest.
        val xml = XMLExpert.createXml("text", "pw")
        assertFalse(xml.contains(">pw<"))
        assertEquals(XMLExpert.keyDigest("pw"), XMLExpert.getKey(xml))
        assertEquals("text", AESEncryptor.decrypt(XMLExpert.extract(xml), "pw"))
    }

    @Test
    fun extractReadsOnlyARowInsideInfo() {
        // A cssrow outside cssinfo is ignored, giving an empty string. Only the row nested in
        // cssinfo is read.
        assertEquals("", XMLExpert.extract("<x:xmpmeta><cssrow>stray</cssrow></x:xmpmeta>"))
        assertEquals("in", XMLExpert.extract("<a><cssrow>out</cssrow><cssinfo><cssrow>in</cssrow></cssinfo></a>"))
    }
}
