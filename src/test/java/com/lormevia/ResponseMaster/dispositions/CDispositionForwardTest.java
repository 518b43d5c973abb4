/*
 * Tests the forwarding disposition against an in-process mail server shared by the class. Before
 * each test the mailboxes are emptied and one message from Ann with subject "Order 17" is
 * delivered to user. Each test reads that message back as a CMessage and builds a
 * CDispositionForward from an XML file in the temp directory that points SMTP at the server's
 * port. It then disposes the message and inspects what arrived in fwd's inbox.
 */
package com.lormevia.ResponseMaster.dispositions;

import static org.junit.jupiter.api.Assertions.*;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CTestMailServer;
import com.lormevia.ResponseMaster.ResponseMasterException;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMultipart;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class CDispositionForwardTest {
    /**
     * Static, so one server serves every test of the class; that is why DeliverOriginal purges all
     * mailboxes before delivering again.
     */
    @RegisterExtension
    static CTestMailServer oServer = new CTestMailServer();

    @TempDir
    Path oDir;

    @BeforeEach
    void DeliverOriginal() throws Exception {
        oServer.oGreenMail.purgeEmailFromAllMailboxes();
        // Headers end with CRLF and a blank line separates them from the body; "Order 17" is the
        // subject the assertions look for.
        oServer.Deliver("From: Ann <ann@example.com>\r\nTo: user@localhost\r\nSubject: Order 17\r\n\r\nPlease send the order.\r\n");
    }

    CMessage ReadInbox() throws Exception {
        // After the purge the delivered message is the only one, and Jakarta Mail numbers messages
        // from 1.
        return new CMessage(oServer.OpenInbox("user").getMessage(1));
    }

    CDispositionForward Configure(int nPort, String sElements) throws Exception {
        CDispositionForward oForward = new CDispositionForward();
        // Every configuration gets SMTPServer and SMTPPort, and sElements goes inside Disposition,
        // e.g. Configure(25, ADDRESSES) yields
        // "<Disposition><SMTPServer>localhost</SMTPServer><SMTPPort>25</SMTPPort><From>rm@localhost</From><Addresses>...".
        oForward.ReadFromFile(CTestMailServer.WriteFile(oDir, "forward.xml",
                "<Disposition><SMTPServer>localhost</SMTPServer><SMTPPort>" + nPort + "</SMTPPort>" + sElements + "</Disposition>"));
        return oForward;
    }

    /**
     * Both From and at least one Address are required; configErrorsAndFailedDelivery shows that
     * leaving either out fails at ReadFromFile.
     */
    static final String ADDRESSES = "<From>rm@localhost</From><Addresses><Address>fwd@localhost</Address></Addresses>";

    Message[] Forwarded() throws Exception {
        Folder oInbox = oServer.OpenInbox("fwd");
        return oInbox.getMessages();
    }

    @Test
    void forwardsAsAttachment() throws Exception {
        Configure(oServer.SmtpPort(), ADDRESSES).Dispose(ReadInbox());
        Message oForwarded = Forwarded()[0];
        assertEquals("Forwarded message from ResponseMaster", oForwarded.getSubject());
        assertEquals("rm@localhost", ((InternetAddress) oForwarded.getFrom()[0]).getAddress());
        MimeMultipart oParts = (MimeMultipart) oForwarded.getContent();
        // By default the forward is multipart, and its second part (index 1) carries the original
        // as an attached message/rfc822.
        assertTrue(oParts.getBodyPart(1).isMimeType("message/rfc822"));
        assertEquals("Order 17", ((Message) oParts.getBodyPart(1).getContent()).getSubject());

        CMessage oMessage = ReadInbox();
        oMessage.SetField("Category", "Sales");
        Configure(oServer.SmtpPort(), ADDRESSES + "<IncludeCategoryInSubject>1</IncludeCategoryInSubject>").Dispose(oMessage);
        // The first forward is still in fwd's inbox, so the second lands at index 1; with
        // IncludeCategoryInSubject the category is prefixed as "Sales- ".
        assertEquals("Sales- Forwarded message from ResponseMaster", Forwarded()[1].getSubject());
    }

    @Test
    void forwardsInlinePreservingAddresses() throws Exception {
        CMessage oMessage = ReadInbox();
        oMessage.SetField("RuleMatched", "R1");
        // %rulematched% picks up the field set as "RuleMatched" despite the case difference, and
        // %originalsubject% gives "Order 17", so the subject becomes "[R1] Order 17".
        Configure(oServer.SmtpPort(), ADDRESSES + "<ForwardAsAttachment>0</ForwardAsAttachment><PreserveAddresses>1</PreserveAddresses>"
                + "<SubjectFormat>[%rulematched%] %originalsubject%</SubjectFormat>").Dispose(oMessage);
        Message[] aForwarded = Forwarded();
        assertEquals(1, aForwarded.length);
        assertEquals("[R1] Order 17", aForwarded[0].getSubject());
        assertEquals("user@localhost", aForwarded[0].getHeader("To")[0]);
        assertEquals("ann@example.com", ((InternetAddress) aForwarded[0].getFrom()[0]).getAddress());
        // Although the preserved To header names user@localhost, delivery goes only to the
        // configured address.
        assertEquals(1, oServer.OpenInbox("user").getMessageCount(), "the original recipient gets no second copy");
    }

    @Test
    void configErrorsAndFailedDelivery() throws Exception {
        int nPort = oServer.SmtpPort();
        // Missing From, missing Addresses and an unrecognised TlsOption value each make
        // configuration throw before any sending.
        assertThrows(ResponseMasterException.class, () -> Configure(nPort, "<Addresses><Address>fwd@localhost</Address></Addresses>"));
        assertThrows(ResponseMasterException.class, () -> Configure(nPort, "<From>rm@localhost</From>"));
        assertThrows(ResponseMasterException.class, () -> Configure(nPort, ADDRESSES + "<TlsOption>Sometimes</TlsOption>"));

        int nClosedPort;
        // Binding port 0 lets the OS pick a free port; closing the socket leaves a port with no
        // listener, so connections there are refused.
        try (ServerSocket oSocket = new ServerSocket(0)) {
            nClosedPort = oSocket.getLocalPort();
        }
        // Retries is set to 1, and after the delivery failure Dispose reports a
        // ResponseMasterException.
        CDispositionForward oForward = Configure(nClosedPort, ADDRESSES + "<Retries>1</Retries>");
        CMessage oMessage = ReadInbox();
        assertThrows(ResponseMasterException.class, () -> oForward.Dispose(oMessage));
    }
}
