// Stand-in for GNU JavaMail's mbox store: a small replacement written for this project, not that library.
package gnu.mail.providers.mbox;

import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;

import java.io.File;

/**
 * A store of mbox files below the directory in the mail.mbox.mailhome property (the working
 * directory without it); a folder name is a path below that directory.
 */
public class MboxStore extends Store {
    public MboxStore(Session oSession, URLName oURL) {
        super(oSession, oURL);
    }

    @Override
    protected boolean protocolConnect(String sHost, int nPort, String sUser, String sPassword) {
        return true;
    }

    File GetMailHome() {
        String sMailHome = session.getProperty("mail.mbox.mailhome");
        return new File(sMailHome == null ? "." : sMailHome);
    }

    @Override
    public Folder getDefaultFolder() {
        return new MboxFolder(this, "");
    }

    @Override
    public Folder getFolder(String sName) {
        return new MboxFolder(this, sName);
    }

    @Override
    public Folder getFolder(URLName oURL) {
        return getFolder(oURL.getFile());
    }
}
