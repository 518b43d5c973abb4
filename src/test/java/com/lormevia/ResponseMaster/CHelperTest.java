/*
 * Checks CHelper's helpers against fixed inputs: password encoding, HTML entity decoding, MIME and
 * address handling, config path resolution, hex and quoted-printable conversion, and line-end
 * search.
 */
package com.lormevia.ResponseMaster;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.mail.internet.InternetAddress;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.jupiter.api.Test;

class CHelperTest {
    @Test
    void publicRules() throws Exception {
        String sEncrypted = CHelper.encryptPassword("Secret pass#1");
        // Encrypted passwords carry a fixed prefix and must not be that prefix plus the plain
        // text; text without the prefix decrypts to itself.
        assertTrue(sEncrypted.startsWith("1kajs902"));
        assertNotEquals("1kajs902Secret pass#1", sEncrypted);
        assertEquals("Secret pass#1", CHelper.decryptPassword(sEncrypted));
        assertEquals("plain", CHelper.decryptPassword("plain"));

        // Named, decimal and hex character references are all accepted; an unknown name throws,
        // and text containing "=" is flagged as probably a URL.
        assertEquals('\u00e9', CHelper.decodeEscapedSequenceForHTML("eacute"));
        assertEquals('A', CHelper.decodeEscapedSequenceForHTML("#65"));
        assertEquals('A', CHelper.decodeEscapedSequenceForHTML("#x41"));
        assertThrows(ResponseMasterDecodingException.class, () -> CHelper.decodeEscapedSequenceForHTML("nosuch"));
        assertTrue(assertThrows(ResponseMasterDecodingException.class, () -> CHelper.decodeEscapedSequenceForHTML("a=b")).ProbablyURL);

        assertEquals("Re:Café", CHelper.DecodeMimeText("Re:=?utf-8?Q?Caf=C3=A9?="));
        assertEquals("ann@example.com", CHelper.getAddress(new InternetAddress("Ann Lee <ann@example.com>")));

        File oConfig = new File("/tmp/conf/main.xml");
        // A "+" prefix resolves the name against the config file's directory; other names come
        // back unchanged.
        assertEquals(new File("/tmp/conf/forward.xml").getAbsolutePath(), CHelper.HandleRelativeConfigFileName(oConfig.getPath(), "+forward.xml"));
        assertEquals("other.xml", CHelper.HandleRelativeConfigFileName(oConfig.getPath(), "other.xml"));

        byte[] aBytes = { 0, 15, (byte) 0xAB, 127 };
        // Hex output is upper case with two digits per byte; input may be lower case, and an odd
        // digit count throws.
        assertEquals("000FAB7F", CHelper.getHex(aBytes));
        assertArrayEquals(aBytes, CHelper.getFromHex("000fab7f"));
        assertThrows(ResponseMasterException.class, () -> CHelper.getFromHex("abc"));
        assertEquals('\u00C3', CHelper.decodeQP('C', '3'));
        assertEquals('A', CHelper.decodeQP('4', '1'));
        // Both an empty string and one starting with a line break give -1.
        assertEquals(-1, CHelper.getEOLIndex("", 0));
        assertEquals(-1, CHelper.getEOLIndex("\nnext", 0));

        assertThrows(ResponseMasterException.class, () -> CHelper.decrypt(new ByteArrayInputStream(new byte[16]), 16));
    }
}
