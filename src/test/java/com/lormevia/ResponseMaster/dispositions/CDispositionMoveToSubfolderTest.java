/*
 * Tests the disposition that copies messages into a subfolder. Before each test the shared
 * server's mailboxes are purged, two messages "First" and "Second" are delivered to user, and
 * user's inbox is opened into oInbox. Each test writes an XML configuration, disposes CMessages
 * carrying a Category field, and then checks the copies. The copies are read by opening
 * INBOX/<name> read-only over a separate connection. One test uses the mbox store under the temp
 * directory instead of the server.
 */
package com.lormevia.ResponseMaster.dispositions;

import static org.junit.jupiter.api.Assertions.*;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CTestMailServer;
import com.lormevia.ResponseMaster.ResponseMasterException;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class CDispositionMoveToSubfolderTest {
    @RegisterExtension
    static CTestMailServer oServer = new CTestMailServer();

    @TempDir
    Path oDir;

    /**
     * Opened in DeliverTwo; Read takes messages from it by number, 1 for "First" and 2 for
     * "Second".
     */
    Folder oInbox;

    @BeforeEach
    void DeliverTwo() throws Exception {
        oServer.oGreenMail.purgeEmailFromAllMailboxes();
        oServer.Deliver("From: ann@example.com\r\nTo: user@localhost\r\nSubject: First\r\n\r\nOne\r\n");
        oServer.Deliver("From: bob@example.com\r\nTo: user@localhost\r\nSubject: Second\r\n\r\nTwo\r\n");
        oInbox = oServer.OpenInbox("user");
    }

    CDispositionMoveToSubfolder Configure(String sElements) throws Exception {
        CDispositionMoveToSubfolder oMove = new CDispositionMoveToSubfolder();
        // Unlike forwarding, no server elements are needed here; Subfolder is the one element
        // every valid configuration in these tests has.
        oMove.ReadFromFile(CTestMailServer.WriteFile(oDir, "move.xml", "<Disposition>" + sElements + "</Disposition>"));
        return oMove;
    }

    CMessage Read(Folder oFolder, int nNumber, String sCategory) throws Exception {
        CMessage oMessage = new CMessage(oFolder.getMessage(nNumber));
        // Category feeds the %category% placeholder in Subfolder and the category part of the GUID
        // subject.
        oMessage.SetField("Category", sCategory);
        return oMessage;
    }

    Folder OpenCopies(String sName) throws Exception {
        // Subfolders are looked up below INBOX under the already-expanded name, e.g. "Done-Sales"
        // rather than "Done-%category%".
        Folder oFolder = oServer.Connect("user").getFolder("INBOX").getFolder(sName);
        oFolder.open(Folder.READ_ONLY);
        return oFolder;
    }

    @Test
    void copiesIntoCreatedSubfolder() throws Exception {
        // With Category "Sales" the pattern expands to "Done-Sales", which does not exist yet and
        // is created by the first disposal.
        CDispositionMoveToSubfolder oMove = Configure("<Subfolder>Done-%category%</Subfolder>");
        oMove.Dispose(Read(oInbox, 1, "Sales"));
        oMove.Dispose(Read(oInbox, 2, "Sales"));
        oMove.Close();
        Folder oCopies = OpenCopies("Done-Sales");
        assertEquals(2, oCopies.getMessageCount());
        // Copies keep the disposal order: message 1 is "First" and message 2 is "Second".
        assertEquals("First", oCopies.getMessage(1).getSubject());
        assertEquals("Second", oCopies.getMessage(2).getSubject());
    }

    @Test
    void subjectWithGuidAndUnreadCopy() throws Exception {
        CMessage oMessage = Read(oInbox, 1, "Sales");
        oMessage.SetField("OriginalToAddress", "orig@example.com");
        oMessage.SetField("RuleMatched", "R1");
        Configure("<Subfolder>Tagged</Subfolder><PutMessageGUIDInSubject>1</PutMessageGUIDInSubject>").Dispose(oMessage);
        assertEquals("orig@example.com\\" + oMessage.getField("MessageGUID") + "\\Sales\\R1\\First", OpenCopies("Tagged").getMessage(1).getSubject());

        oMessage = Read(oInbox, 2, "");
        // Building the CMessage already set \Seen on the server copy, so an unread copy depends on
        // MarkAsUnread rather than on the original's state.
        assertTrue(oInbox.getMessage(2).isSet(Flags.Flag.SEEN), "reading the body marks the original seen");
        Configure("<Subfolder>Unread</Subfolder><MarkAsUnread>1</MarkAsUnread>").Dispose(oMessage);
        Folder oCopies = OpenCopies("Unread");
        assertEquals("Second", oCopies.getMessage(1).getSubject());
        assertFalse(oCopies.getMessage(1).isSet(Flags.Flag.SEEN));
    }

    @Test
    void copiesIntoMboxFolder() throws Exception {
        // Two messages, each after a "From " separator line; the body line ">From the start" is
        // escaped and must read back without the ">".
        Files.writeString(oDir.resolve("INBOX"), "From ann@example.com Sat Dec 12 10:00:00 2026\nFrom: ann@example.com\nSubject: First\n\n"
                + ">From the start\n\nFrom bob@example.com Sat Dec 12 10:01:00 2026\nFrom: bob@example.com\nSubject: Second\n\nTwo\n");
        Properties oProperties = new Properties();
        // mail.mbox.mailhome roots the store at the temp directory, so INBOX is the file
        // oDir/INBOX and the subfolder "Processed" is oDir/Processed.
        oProperties.setProperty("mail.mbox.mailhome", oDir.toString());
        Store oStore = Session.getInstance(oProperties).getStore("mbox");
        oStore.connect();
        Folder oMboxInbox = oStore.getFolder("INBOX");
        oMboxInbox.open(Folder.READ_WRITE);

        CDispositionMoveToSubfolder oMove = Configure("<Subfolder>Processed</Subfolder>");
        // Reflection reads the private field lastFolder, so renaming that field breaks this test.
        java.lang.reflect.Field oLastFolder = CDispositionMoveToSubfolder.class.getDeclaredField("lastFolder");
        oLastFolder.setAccessible(true);
        for (int i = 1; i <= 2; i++) {
            oMove.Dispose(Read(oMboxInbox, i, ""));
            assertFalse(((Folder) oLastFolder.get(oMove)).isOpen(), "the mbox folder is closed after each copy");
        }
        Folder oProcessed = oStore.getFolder("Processed");
        oProcessed.open(Folder.READ_ONLY);
        assertEquals(2, oProcessed.getMessageCount());
        assertEquals("From the start", oProcessed.getMessage(1).getContent().toString().trim());
        assertEquals("Second", oProcessed.getMessage(2).getSubject());
        // Reading unescapes ">From " while the file keeps the escaped line, so both sides of the
        // mbox escaping are checked.
        assertTrue(Files.readString(oDir.resolve("Processed")).contains("\n>From the start\n"));
    }

    @Test
    void configErrors() {
        // MarkAsUnread without Subfolder is rejected.
        assertThrows(ResponseMasterException.class, () -> Configure("<MarkAsUnread>1</MarkAsUnread>"));
        // MarkAsUnread combined with PutMessageGUIDInSubject is rejected even when Subfolder is
        // given.
        assertThrows(ResponseMasterException.class, () -> Configure("<Subfolder>X</Subfolder><MarkAsUnread>1</MarkAsUnread><PutMessageGUIDInSubject>1</PutMessageGUIDInSubject>"));
    }
}
