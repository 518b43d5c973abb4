/*
 * Stores a copy of a message in a subfolder, named from a template, of the folder the message came
 * from, creating the subfolder when it is missing. Destination folders are cached in a Hashtable
 * keyed by store location plus subfolder name, and lastFolder tracks the most recently used one so
 * that switching destinations can close it. Mbox folders are closed after every copy, while IMAP
 * folders stay open until another destination takes over or Close runs; Reset forgets the cache
 * without closing anything. ReadFromFile must run before Dispose, which makes up to 15 attempts
 * per message.
 */
package com.lormevia.ResponseMaster.dispositions;

import com.lormevia.ResponseMaster.CHelper;
import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CMonitorManager;
import com.lormevia.ResponseMaster.CXMLHelper;
import com.lormevia.ResponseMaster.InvalidMessageFieldName;
import com.lormevia.ResponseMaster.ResponseMasterException;
import com.lormevia.ResponseMaster.eMessageFields;
import com.sun.mail.imap.IMAPFolder;

import gnu.mail.providers.mbox.MboxFolder;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderClosedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.StoreClosedException;
import jakarta.mail.URLName;
import jakarta.mail.internet.MimeMessage;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CDispositionMoveToSubfolder implements IResettableDisposition {
    /**
     * Template whose %category% and %rulematched% tokens Dispose replaces with the message's
     * fields.
     */
    private String sSubfolderName;
    /**
     * ReadFromFile rejects configs that set both this and bMarkAsUnread.
     */
    private boolean bPutMessageGUIDInSubject;
    private boolean bMarkAsUnread;

    /**
     * Every destination folder enters this cache, whether it existed or was created here, so that
     * Close closes it.
     */
    private Hashtable<String, Folder> htDestinationFolders = new Hashtable<String, Folder>();
    /**
     * Shared across calls and threads under the htDestinationFolders lock; cleared whenever a copy
     * fails so the next attempt resolves its folder afresh.
     */
    private Folder lastFolder = null;

    @Override
    public synchronized void Close() {
        // Each open cached folder is closed without expunging, and an error on one folder is
        // logged so the remaining folders still get closed.
        Enumeration<Folder> elements = htDestinationFolders.elements();
        while (elements.hasMoreElements()) {
            try {
                Folder destinationFolder = elements.nextElement();

                if (destinationFolder.isOpen())
                    destinationFolder.close(false);
            } catch (MessagingException e) {
                CMonitorManager.LogWarning("Error closing folder in MoveToSubfolder disposition", e);
            } catch (IllegalStateException e) {
                CMonitorManager.LogWarning("Error closing folder in MoveToSubfolder disposition", e);
            }
        }
    }

    @Override
    public void ReadFromFile(String sFilename) throws ResponseMasterException {
        CMonitorManager.LogSystem("Reading detailed disposition config file=" + sFilename);

        try {
            // Loading fails early if the field registry lacks MessageObject, which Dispose reads.
            eMessageFields.GetMessageFieldIdFromName("MessageObject");
        } catch (InvalidMessageFieldName e) {
            throw new ResponseMasterException("The Move To Subfolder disposition requires the MessageObject field to be available", e);
        }

        NodeList children = CXMLHelper.LoadFileIntoDOM(sFilename).getElementsByTagName("Disposition");
        if (children.getLength() != 1)
            throw new ResponseMasterException("Expected one Disposition element at the root of the detailed disposition config file(" + sFilename + "); there were " + children.getLength());

        Element oElement = (Element) children.item(0);

        // The Subfolder element is required; the unusual default marks its absence.
        sSubfolderName = CXMLHelper.getChildElementValue(oElement, "Subfolder", "asdkjdf1398alsjdo389ur10jalsdkk");
        if (sSubfolderName == "asdkjdf1398alsjdo389ur10jalsdkk")
            throw new ResponseMasterException("Expected a Subfolder element in the detailed disposition config file(" + sFilename + "); there were " + children.getLength());
        CMonitorManager.LogSystem("Subfolder Name=" + sSubfolderName);

        if (CXMLHelper.getChildElementValue(oElement, "PutMessageGUIDInSubject", 0) == 0)
            bPutMessageGUIDInSubject = false;
        else
            bPutMessageGUIDInSubject = true;
        CMonitorManager.LogSystem("Put Message GUID in Subject=" + bPutMessageGUIDInSubject);

        if (CXMLHelper.getChildElementValue(oElement, "MarkAsUnread", 0) == 0)
            bMarkAsUnread = false;
        else
            bMarkAsUnread = true;
        CMonitorManager.LogSystem("Mark As Unread=" + bMarkAsUnread);

        // Marking unread copies through the source folder, where a GUID-renamed copy does not
        // live, so the two options cannot be combined.
        if (bMarkAsUnread && bPutMessageGUIDInSubject) {
            CMonitorManager.LogError("Cannot mark as unread and put message GUID in subject at the same time.");
            throw new ResponseMasterException("Cannot mark as unread and put message GUID in subject at the same time");
        }
    }

    @Override
    public void Dispose(CMessage oMessage) throws ResponseMasterException {
        // %category% is replaced first, then %rulematched%; for example "Sorted/%category%" with
        // category Spam yields "Sorted/Spam".
        String fullSubfolderName = CHelper.replaceString(CHelper.replaceString(sSubfolderName, "%category%", oMessage.getFieldNonNull("Category"), true), "%rulematched%", oMessage.getFieldNonNull("RuleMatched"), true);
        CMonitorManager.LogTrace("Copying message to " + fullSubfolderName);

        Message oMsg = (Message) oMessage.getFieldAsObject("MessageObject");
        Folder destinationFolder = null;
        boolean success = false;
        MimeMessage newMessage = null;

        String folderKey = null;
        // Up to 15 attempts; a StoreClosedException ends them at once.
        for (int i = 0; i < 15; i++) {
            try {
                if (bPutMessageGUIDInSubject) {
                    if (oMsg instanceof MimeMessage) {
                        newMessage = new MimeMessage((MimeMessage) oMsg);
                        // The subject of the copy joins OriginalToAddress, MessageGUID, Category,
                        // RuleMatched and the original subject with backslashes; the source
                        // message is left unchanged.
                        newMessage.setSubject(oMessage.getFieldNonNull("OriginalToAddress") + '\\' + oMessage.getFieldNonNull("MessageGUID") + '\\' + oMessage.getFieldNonNull("Category") + '\\' + oMessage.getFieldNonNull("RuleMatched") + '\\' + oMessage.getFieldNonNull("Subject"));
                    }
                } else
                    newMessage = (MimeMessage) oMsg;


                destinationFolder = oMsg.getFolder();
                // An INBOX that cannot hold subfolders is replaced by its parent, so the subfolder
                // is created beside INBOX instead.
                if (destinationFolder.getFullName().equals("INBOX") && (destinationFolder.getType() & Folder.HOLDS_FOLDERS) != Folder.HOLDS_FOLDERS) {
                    destinationFolder = destinationFolder.getParent();
                }

                URLName oURL = destinationFolder.getURLName();
                // The key combines the store's URL parts with the subfolder name, so the same
                // subfolder name on different accounts or servers gets separate cache entries.
                folderKey = oURL.getFile() + ' ' + oURL.getHost() + ' ' + oURL.getPort() + ' ' + oURL.getProtocol() + ' ' + oURL.getRef() + ' ' + oURL.getUsername() + ' ' + fullSubfolderName;
                synchronized (htDestinationFolders) {
                    //Lock on the last used folder, or on a fresh object if there is none
                    Object lockObj = lastFolder;
                    if (lockObj == null) {
                        lockObj = new Object();
                    }
                    synchronized (lockObj) {
                        if (htDestinationFolders.containsKey(folderKey)) {
                            destinationFolder = htDestinationFolders.get(folderKey);
                            // Switching to another cached folder closes the previous one if it is
                            // an Mbox or IMAP folder.
                            if (destinationFolder != lastFolder) {
                                CloseFolderIfAppropriate(lastFolder, true);
                            }
                        } else {
                            //Close the last folder if appropriate
                            CloseFolderIfAppropriate(lastFolder, true);

                            // The subfolder name is resolved relative to the folder chosen above
                            // and created to hold messages only; every folder resolved here enters
                            // the cache.
                            destinationFolder = destinationFolder.getFolder(fullSubfolderName);

                            if (!destinationFolder.exists()) {
                                CMonitorManager.LogTrace("Creating folder=" + fullSubfolderName);
                                destinationFolder.create(Folder.HOLDS_MESSAGES);
                            }

                            htDestinationFolders.put(folderKey, destinationFolder);
                        }

                        lastFolder = destinationFolder;
                    }
                }

                // Locking on the folder keeps the open, copy and close steps of concurrent callers
                // from interleaving on it.
                synchronized (destinationFolder) {
                    if (!destinationFolder.isOpen())
                        destinationFolder.open(Folder.READ_WRITE);

                    Message oMessages[] = new Message[1];
                    oMessages[0] = newMessage;

                    CMonitorManager.LogTrace("About to copy to folder=" + fullSubfolderName);
                    // Unread mode clears SEEN and copies within the store from the source folder;
                    // otherwise newMessage, the renamed copy in GUID mode, is appended.
                    if (bMarkAsUnread) {
                        newMessage.setFlag(Flags.Flag.SEEN, false);
                        oMsg.getFolder().copyMessages(oMessages, destinationFolder);
                    } else
                        destinationFolder.appendMessages(oMessages);

                    //close the folder if needed
                    CloseFolderIfAppropriate(destinationFolder, false);

                    success = true;

                    CMonitorManager.LogTrace("Done copying to folder=" + fullSubfolderName);
                    break;
                }
            } catch (StoreClosedException e) {
                // A closed store is not retried: the cache entry is dropped, the loop ends and the
                // failure is thrown below.
                CMonitorManager.LogError("Message copy failed, retry#=" + i + " aborting copy", e);
                success = false;
                synchronized (htDestinationFolders) {
                    htDestinationFolders.remove(folderKey);
                    lastFolder = null;
                }
                break;
            } catch (FolderClosedException e) {
                synchronized (htDestinationFolders) {
                    htDestinationFolders.remove(folderKey);
                    lastFolder = null;
                }
                CMonitorManager.LogError("Message copy failed, retry#=" + i + ", re-opening folder", e);
                try {
                    synchronized (destinationFolder) {
                        // The reopen acts on this local folder object only; its cache entry is
                        // already gone, so the next attempt resolves and caches the folder again,
                        // and no pause follows a successful reopen.
                        destinationFolder.open(Folder.READ_WRITE);
                    }
                } catch (MessagingException e2) {
                    CMonitorManager.LogError("Reopen failed", e2);
                    CHelper.Sleep(5 * 1000);
                }
            } catch (MessagingException e) {
                // Any other mail failure drops the cache entry and pauses 5 seconds before the
                // next attempt.
                synchronized (htDestinationFolders) {
                    htDestinationFolders.remove(folderKey);
                    lastFolder = null;
                }
                CMonitorManager.LogError("Message copy failed, retry#=" + i, e);
                CHelper.Sleep(5 * 1000);
            }
        }

        // Reached after a closed store or 15 failed attempts.
        if (!success)
            throw new ResponseMasterException("Message copy failed, error");
    }

    /**
     * A null folder, such as lastFolder before any copy, is ignored, and close errors are only
     * logged.
     */
    private void CloseFolderIfAppropriate(Folder oFolder, boolean bExiting) {
        if (oFolder == null)
            return;

        if (ShouldCloseFolder(oFolder, bExiting)) {
            try {
                if (oFolder.isOpen())
                    oFolder.close(false);
            } catch (MessagingException e) {
                CMonitorManager.LogWarning("Error closing folder in MoveToSubfolder disposition2", e);
            } catch (IllegalStateException e) {
                CMonitorManager.LogWarning("Error closing folder in MoveToSubfolder disposition2", e);
            }
        }
    }

    /**
     * Mbox folders are always closed, IMAP folders only when bExiting is true, and any other
     * folder type is never closed here.
     */
    private boolean ShouldCloseFolder(Folder oFolder, boolean bExiting) {
        //Mbox folders are always closed
        if (oFolder instanceof MboxFolder)
            return true;

        //IMAP folders are only closed when bExiting is set
        if (bExiting && oFolder instanceof IMAPFolder)
            return true;

        return false;
    }

    @Override
    public void Reset() {
        // The old map is replaced without closing its folders, so Close no longer reaches them.
        htDestinationFolders = new Hashtable<String, Folder>();
        lastFolder = null;
    }
}
