/*
 * Runs CMain.main end to end against the in-process mail server. It uses the example directory's
 * configuration with its fixed ports swapped for the server's, then checks the captured console
 * log, the forwarded message and the moved message.
 */
package com.lormevia.ResponseMaster;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.mail.Folder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class CMainTest {
    @RegisterExtension
    static CTestMailServer oServer = new CTestMailServer();

    @TempDir
    Path oDir;

    @Test
    void processesTheExampleMailbox() throws Exception {
        oServer.Deliver(Files.readString(Path.of("example/reply.eml")));
        // The example's configuration, pointed at this server's ports
        for (String sName : new String[] { "config.xml", "forward.xml", "move.xml" })
            CTestMailServer.WriteFile(oDir, sName, Files.readString(Path.of("example", sName))
                    .replace("3143", String.valueOf(oServer.ImapPort())).replace("3025", String.valueOf(oServer.SmtpPort())));

        PrintStream oConsole = System.out;
        ByteArrayOutputStream oLog = new ByteArrayOutputStream();
        // CMonitorManager prints to System.out, so the log is captured here and the console
        // restored in finally.
        System.setOut(new PrintStream(oLog, true, "UTF-8"));
        try {
            // Only a failed run calls System.exit, which would end the test JVM; a successful run
            // returns here.
            CMain.main(new String[] { oDir.resolve("config.xml").toString() });
        } finally {
            System.setOut(oConsole);
        }
        String sLog = oLog.toString("UTF-8");
        oConsole.print(sLog);

        // This slice works because fields are logged in table order, where
        // BodyWithoutOriginalMessage sits just before MessageAsRFC822ByteArray.
        String sBodyField = sLog.substring(sLog.indexOf("BodyWithoutOriginalMessage="), sLog.indexOf("MessageAsRFC822ByteArray="));
        assertTrue(sBodyField.contains("ship it to the new address"));
        assertFalse(sBodyField.contains("Original Message"));
        assertTrue(sLog.contains("Sender=Ann Lee <ann.lee@example.com>"));
        // The forward disposition's mail arrives in the second user's INBOX; the move disposition
        // leaves the original in a Processed subfolder.
        assertEquals("Forwarded message from ResponseMaster", oServer.OpenInbox("fwd").getMessage(1).getSubject());
        Folder oProcessed = oServer.Connect("user").getFolder("INBOX").getFolder("Processed");
        oProcessed.open(Folder.READ_ONLY);
        assertEquals("Re: Your order 1017", oProcessed.getMessage(1).getSubject());
    }
}
