/*
 * A JUnit 5 extension: registered as a static field, it starts one GreenMail server before the
 * test class and stops it afterwards. Helpers report the server's dynamic ports, drop raw messages
 * straight into a mailbox and open IMAP connections as one of the two users.
 */
package com.lormevia.ResponseMaster;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * An in-process GreenMail (SMTP and IMAP on free ports) with the users "user" and "fwd" (password pw),
 * running for the test class that registers it
 */
public class CTestMailServer implements BeforeAllCallback, AfterAllCallback {
    /**
     * dynamicPort picks free ports instead of the fixed test ports, which is why callers must ask
     * for the ports.
     */
    public final GreenMail oGreenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));

    @Override
    public void beforeAll(ExtensionContext oContext) {
        oGreenMail.start();
        // The arguments are email, login and password; connections log in with the login name.
        oGreenMail.setUser("user@localhost", "user", "pw");
        oGreenMail.setUser("fwd@localhost", "fwd", "pw");
    }

    public int SmtpPort() {
        return oGreenMail.getSmtp().getPort();
    }

    public int ImapPort() {
        return oGreenMail.getImap().getPort();
    }

    /** Puts a message, given as RFC 822 text, into the INBOX of "user" */
    public void Deliver(String sRaw) {
        // Bypasses SMTP and puts the parsed message directly into the mailbox.
        oGreenMail.getUserManager().getUser("user").deliver(GreenMailUtil.newMimeMessage(sRaw));
    }

    public Store Connect(String sUser) throws Exception {
        // Each call opens a new store, which the caller is left to close.
        Store oStore = Session.getInstance(new Properties()).getStore("imap");
        oStore.connect("localhost", ImapPort(), sUser, "pw");
        return oStore;
    }

    public Folder OpenInbox(String sUser) throws Exception {
        Folder oFolder = Connect(sUser).getFolder("INBOX");
        oFolder.open(Folder.READ_WRITE);
        return oFolder;
    }

    public static String WriteFile(Path oDir, String sName, String sText) throws Exception {
        // Returns the written file's path as a string.
        return Files.writeString(oDir.resolve(sName), sText).toString();
    }

    @Override
    public void afterAll(ExtensionContext oContext) {
        oGreenMail.stop();
    }
}
