/*
 * Exercises the built-in and configurable message fields. Raw message text is parsed into a
 * MimeMessage and wrapped in a CMessage, whose constructor runs every field; each test then reads
 * fields by name and compares them with expected values.
 */
package com.lormevia.ResponseMaster.MessageFields;

import static org.junit.jupiter.api.Assertions.*;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.InvalidMessageFieldName;
import com.lormevia.ResponseMaster.ResponseMasterException;
import com.lormevia.ResponseMaster.eMessageFields;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MessageFieldsTest {
    static CMessage Read(String sHeaders, String sBody) throws Exception {
        // A blank line made of CRLF pairs separates headers from body, as RFC 822 requires.
        String sRaw = sHeaders + "\r\n\r\n" + sBody;
        return new CMessage(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(sRaw.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void fromAddressAndName() throws Exception {
        // Two From and two To entries check that addresses are joined with ";", the subject is
        // MIME-decoded and a plain body is returned as is.
        CMessage oMessage = Read("From: Ann Lee <ann@example.com>, bob@example.org\r\nTo: c@example.com, d@example.com\r\nSubject: =?utf-8?Q?Caf=C3=A9?=", "hi");
        // FromAddress keeps bare addresses, while FromName keeps the display form.
        assertEquals("ann@example.com;bob@example.org", oMessage.getField("FromAddress"));
        assertEquals("Ann Lee <ann@example.com>;bob@example.org", oMessage.getField("FromName"));
        assertEquals("c@example.com;d@example.com", oMessage.getField("ToAddress"));
        assertEquals("Café", oMessage.getField("Subject"));
        assertEquals("hi", oMessage.getField("Body"));

        // With no From header the auto-reply header supplies FromAddress, while FromName and
        // Subject stay null.
        oMessage = Read("X-Auto-Reply-From: auto@example.com", "hi");
        assertEquals("auto@example.com", oMessage.getField("FromAddress"));
        assertNull(oMessage.getField("FromName"));
        assertNull(oMessage.getField("Subject"));
    }

    @Test
    void fromPostmasterRules() throws Exception {
        // FromPostmaster is a Boolean field, not a string.
        assertEquals(Boolean.TRUE, Read("From: mailer-daemon@example.com", "x").getFieldAsObject("FromPostmaster"));
        // These pin the static check for several local parts; an address with no domain is
        // expected to count as postmaster.
        assertTrue(FromPostmaster.addressIsPostmaster("abuse@example.com"));
        assertTrue(FromPostmaster.addressIsPostmaster("bob.help@example.com"));
        assertTrue(FromPostmaster.addressIsPostmaster("hotmail@example.com"));
        assertFalse(FromPostmaster.addressIsPostmaster("jsmail@example.com"));
        assertTrue(FromPostmaster.addressIsPostmaster("member42@example.com"));
        assertTrue(FromPostmaster.addressIsPostmaster("nodomain"));
        assertEquals(Boolean.FALSE, Read("From: Jane Doe <jane.doe@example.com>", "x").getFieldAsObject("FromPostmaster"));
    }

    @Test
    void guidAndRfc822Bytes() throws Exception {
        CMessage oMessage = Read("From: a@example.com\r\nSubject: Bytes", "body");
        // Two separately built messages must get different GUIDs.
        assertNotEquals(oMessage.getField("MessageGUID"), Read("From: a@example.com", "x").getField("MessageGUID"));
        // The byte array parses back into a message with the same subject.
        byte[] aBytes = (byte[]) oMessage.getFieldAsObject("MessageAsRFC822ByteArray");
        MimeMessage oParsed = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(aBytes));
        assertEquals("Bytes", oParsed.getSubject());
    }

    @Test
    void bodyWithoutOriginalMessage() throws Exception {
        // Text before the separator line is kept, with the trailing blank line dropped.
        CMessage oMessage = Read("From: a@example.com", "Thanks, will do.\r\n\r\n-----Original Message-----\r\nFrom: b@example.com\r\nPlease do it.");
        assertEquals("Thanks, will do.", oMessage.getField("BodyWithoutOriginalMessage"));
        // FromMobile is expected to be FALSE, not null, when no mobile signature is found.
        assertEquals(Boolean.FALSE, oMessage.getFieldAsObject("FromMobile"));

        // A mobile signature line also ends the kept text, and FromMobile turns TRUE.
        oMessage = Read("From: a@example.com", "Sure thing\r\n\r\nSent from my iPhone\r\n\r\nOn the earlier message you asked");
        assertEquals("Sure thing", oMessage.getField("BodyWithoutOriginalMessage"));
        assertEquals(Boolean.TRUE, oMessage.getFieldAsObject("FromMobile"));

        StringBuilder sbQuoted = new StringBuilder("My answers are inline.\r\n");
        // Eleven quoted lines are dropped and the remaining two lines are joined with CRLF.
        for (int i = 0; i < 11; i++)
            sbQuoted.append("> quoted line ").append(i).append("\r\n");
        oMessage = Read("From: a@example.com", sbQuoted + "Regards, Ann");
        assertEquals("My answers are inline.\r\nRegards, Ann", oMessage.getField("BodyWithoutOriginalMessage"));

        // Here the separator is present, yet the whole body is expected back unchanged.
        String sBounce = "Your message to x@example.com was not delivered.\r\n\r\n-----Original Message-----\r\nold text";
        oMessage = Read("From: a@example.com", sBounce);
        assertEquals(sBounce, oMessage.getField("BodyWithoutOriginalMessage"));

        // An empty body gives an empty string, not null.
        oMessage = Read("From: a@example.com", "");
        assertEquals("", oMessage.getField("BodyWithoutOriginalMessage"));
    }

    @Test
    void bodyPrefersTextPlainPart() throws Exception {
        CMessage oMessage = Read("From: a@example.com\r\nContent-Type: multipart/alternative; boundary=\"b1\"",
                "--b1\r\nContent-Type: text/html\r\n\r\n<p>html</p>\r\n--b1\r\nContent-Type: text/plain\r\n\r\nplain text\r\n--b1--\r\n");
        // Body's first pass skips the HTML part and finds the plain one.
        assertEquals("plain text", oMessage.getField("Body"));
    }

    @Test
    void coalesceAndDecodeBase64() throws Exception {
        // Fields added here stay in the static table for the rest of the JVM, so every later
        // CMessage in any test gets them too. Being last in the table, they run after Body,
        // Subject and FromAddress are set.
        eMessageFields.AddField("TestCoalesce", Coalesce.class.getName(), "<FieldParameters><SourceFieldNames>Category,Subject,FromAddress</SourceFieldNames><DefaultValue>none</DefaultValue></FieldParameters>");
        eMessageFields.AddField("TestCoalesceDefault", Coalesce.class.getName(), "<FieldParameters><SourceFieldNames>Category,RuleMatched</SourceFieldNames><DefaultValue>none</DefaultValue></FieldParameters>");
        eMessageFields.AddField("TestDecoded", DecodeBase64.class.getName(), "<FieldParameters><SourceFieldName>Body</SourceFieldName><Charset>UTF-8</Charset></FieldParameters>");
        CMessage oMessage = Read("From: a@example.com", "Q2Fmw6k=");
        // Category and Subject are null, so the third source, FromAddress, supplies the value.
        assertEquals("a@example.com", oMessage.getField("TestCoalesce"));
        // With both sources null, the DefaultValue is used.
        assertEquals("none", oMessage.getField("TestCoalesceDefault"));
        // DecodeBase64 decodes the Body field with the given charset.
        assertEquals("Café", oMessage.getField("TestDecoded"));
        oMessage.SetField("Category", "Sales");
        // Setting a source after construction does not change the coalesced value.
        assertEquals("a@example.com", oMessage.getField("TestCoalesce"), "the first value is kept");

        // Initialize rejects parameters that lack the source name element.
        assertThrows(ResponseMasterException.class, () -> new Coalesce().Initialize("<FieldParameters><DefaultValue>x</DefaultValue></FieldParameters>"));
        assertThrows(ResponseMasterException.class, () -> new DecodeBase64().Initialize("<FieldParameters><Charset>UTF-8</Charset></FieldParameters>"));
        Coalesce oCoalesce = new Coalesce();
        // An unknown source name passes Initialize and is caught by Verify, whose exception
        // carries that name.
        oCoalesce.Initialize("<FieldParameters><SourceFieldNames>Subject,NoSuchField</SourceFieldNames></FieldParameters>");
        InvalidMessageFieldName oError = assertThrows(InvalidMessageFieldName.class, oCoalesce::Verify);
        assertEquals("NoSuchField", oError.MessageFieldName);
    }
}
