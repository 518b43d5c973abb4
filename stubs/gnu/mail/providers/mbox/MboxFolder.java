// Stand-in for GNU JavaMail's mbox folder: a small replacement written for this project, not that library.
package gnu.mail.providers.mbox;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderNotFoundException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.MethodNotSupportedException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;

/**
 * A directory holds folders; a file holds messages in mbox form: each begins with a "From " line,
 * and body lines that begin with "From " are written as ">From ". Opening reads the messages,
 * appending writes them at the end of the file.
 */
public class MboxFolder extends Folder {
    private final String sFullName;
    private final File oFile;
    private Vector<Message> vMessages = null;   // null while closed

    MboxFolder(MboxStore oStore, String sFullName) {
        super(oStore);
        this.sFullName = sFullName;
        oFile = new File(oStore.GetMailHome(), sFullName);
    }

    @Override
    public String getName() {
        return sFullName.substring(sFullName.lastIndexOf('/') + 1);
    }

    @Override
    public String getFullName() {
        return sFullName;
    }

    @Override
    public Folder getParent() {
        if (sFullName.isEmpty())
            return null;
        return new MboxFolder((MboxStore) store, sFullName.substring(0, Math.max(sFullName.lastIndexOf('/'), 0)));
    }

    @Override
    public boolean exists() {
        return oFile.exists();
    }

    @Override
    public Folder[] list(String sPattern) throws MessagingException {
        // This throws here, as do delete, renameTo and expunge below, whereas GNU JavaMail's mbox
        // folder lists, deletes, renames and expunges.
        throw new MethodNotSupportedException("list is not supported by the mbox stand-in");
    }

    @Override
    public char getSeparator() {
        return '/';
    }

    @Override
    public int getType() {
        return oFile.isDirectory() ? HOLDS_FOLDERS : HOLDS_MESSAGES;
    }

    @Override
    public boolean create(int nType) throws MessagingException {
        if ((nType & HOLDS_FOLDERS) != 0)
            return oFile.mkdirs();
        try {
            oFile.getParentFile().mkdirs();
            return oFile.createNewFile();
        } catch (IOException e) {
            throw new MessagingException("Couldn't create mbox file=" + oFile, e);
        }
    }

    @Override
    public boolean hasNewMessages() {
        // This is always false here, even after the file grows, whereas Jakarta Mail's contract
        // reports messages that arrived since the indication was last reset.
        return false;
    }

    @Override
    public Folder getFolder(String sName) {
        return new MboxFolder((MboxStore) store, sFullName.isEmpty() ? sName : sFullName + "/" + sName);
    }

    @Override
    public boolean delete(boolean bRecurse) throws MessagingException {
        throw new MethodNotSupportedException("delete is not supported by the mbox stand-in");
    }

    @Override
    public boolean renameTo(Folder oFolder) throws MessagingException {
        throw new MethodNotSupportedException("renameTo is not supported by the mbox stand-in");
    }

    @Override
    public void open(int nMode) throws MessagingException {
        if (!oFile.isFile())
            throw new FolderNotFoundException(this, "No mbox file=" + oFile);
        String sText;
        try {
            sText = new String(Files.readAllBytes(oFile.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new MessagingException("Couldn't read mbox file=" + oFile, e);
        }

        vMessages = new Vector<Message>();
        StringBuilder sbMessage = null;
        for (String sLine : sText.split("\n")) {
            if (sLine.startsWith("From ")) {
                AddMessage(sbMessage);
                sbMessage = new StringBuilder();
            } else if (sbMessage != null) {
                sbMessage.append(sLine.startsWith(">From ") ? sLine.substring(1) : sLine).append('\n');
            }
        }
        AddMessage(sbMessage);
        mode = nMode;
    }

    private void AddMessage(StringBuilder sbMessage) throws MessagingException {
        if (sbMessage == null)
            return;
        // The blank line that separates a message from the next belongs to neither
        if (sbMessage.toString().endsWith("\n\n"))
            sbMessage.setLength(sbMessage.length() - 1);
        byte[] aBytes = sbMessage.toString().getBytes(StandardCharsets.ISO_8859_1);
        vMessages.add(new MimeMessage(this, new ByteArrayInputStream(aBytes), vMessages.size() + 1) {});
    }

    @Override
    public void close(boolean bExpunge) {
        // The expunge flag is ignored and nothing is written back, whereas Jakarta Mail's
        // close(true) removes messages marked deleted.
        vMessages = null;
    }

    @Override
    public boolean isOpen() {
        return vMessages != null;
    }

    @Override
    public Flags getPermanentFlags() {
        return new Flags();
    }

    @Override
    public int getMessageCount() {
        return vMessages == null ? -1 : vMessages.size();
    }

    @Override
    public Message getMessage(int nMessageNumber) {
        // On a closed folder this throws NullPointerException from the null list, where Jakarta
        // Mail documents IllegalStateException.
        return vMessages.get(nMessageNumber - 1);
    }

    @Override
    public void appendMessages(Message[] aMessages) throws MessagingException {
        if (!oFile.isFile())
            throw new FolderNotFoundException(this, "No mbox file=" + oFile);
        try (OutputStream oOut = new FileOutputStream(oFile, true)) {
            for (Message oMessage : aMessages) {
                ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
                oMessage.writeTo(oBytes);
                StringBuilder sbMbox = new StringBuilder("From MAILER-DAEMON " + new Date() + "\n");
                for (String sLine : oBytes.toString(StandardCharsets.ISO_8859_1).split("\r?\n"))
                    sbMbox.append(sLine.startsWith("From ") ? ">" + sLine : sLine).append('\n');
                oOut.write(sbMbox.append('\n').toString().getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            throw new MessagingException("Couldn't append to mbox file=" + oFile, e);
        }
        if (isOpen())
            open(mode);
    }

    @Override
    public Message[] expunge() throws MessagingException {
        throw new MethodNotSupportedException("expunge is not supported by the mbox stand-in");
    }
}
