/*
 * Sends a received message on by SMTP, either wrapped as a message/rfc822 attachment of a new
 * message or as a re-parsed copy of the original with selected addresses replaced. ReadFromFile
 * must run first: it reads the XML config into the fields and builds the mail Session that Dispose
 * then uses. Dispose retries the send up to the configured count, pausing 5 seconds after each
 * failed attempt. BuildSubject fills the subject template from the message's Category, RuleMatched
 * and Subject fields. Close drops the session.
 */
package com.lormevia.ResponseMaster.dispositions;

import com.lormevia.ResponseMaster.CHelper;
import com.lormevia.ResponseMaster.CMain;
import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CMonitorManager;
import com.lormevia.ResponseMaster.CXMLHelper;
import com.lormevia.ResponseMaster.InvalidMessageFieldName;
import com.lormevia.ResponseMaster.InvalidTlsOptionName;
import com.lormevia.ResponseMaster.ResponseMasterException;
import com.lormevia.ResponseMaster.eMessageFields;
import com.lormevia.ResponseMaster.eTlsOption;
import com.sun.mail.smtp.SMTPMessage;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CDispositionForward implements IDisposition {
    /**
     * Configured recipients, loaded only when envelope To addresses are not preserved; they become
     * header TO recipients or envelope-only recipients depending on the preserve flags.
     */
    private String[] aAddresses;
    /**
     * Replacement sender, loaded only when the envelope From is not preserved.
     */
    private String sFrom;
    /**
     * Built at the end of ReadFromFile and cleared by Close, so Dispose depends on a ReadFromFile
     * call after any Close.
     */
    private Session oSession;
    private String sSMTPServer;
    private int nSMTPPort = 25;
    /**
     * Number of send attempts; at 0 or below the loop in Dispose never runs and Dispose returns
     * without sending or throwing, because errorException stays null.
     */
    private int nRetries = 10;
    /**
     * When true the preserve flags are never read from the config and stay at their initial false
     * values.
     */
    private boolean bAsAttachment = true;
    private boolean bPreserveToAddresses = false;
    private boolean bPreserveEnvelopeToAddresses = false;
    private boolean bPreserveFromAddress = false;
    private boolean bPreserveEnvelopeFromAddress = false;
    /**
     * Template whose %category%, %rulematched% and %originalsubject% tokens BuildSubject replaces.
     */
    private String sSubjectFormat;
    /**
     * Holds an eTlsOption constant; the switch near the end of ReadFromFile maps it to SSL and
     * STARTTLS session properties.
     */
    private int tlsOption = eTlsOption.None;

    @Override
    public void Close() {
        oSession = null;
    }

    @Override
    public void ReadFromFile(String sFilename) throws ResponseMasterException {
        CMonitorManager.LogSystem("Reading detailed disposition config file=" + sFilename);

        // getElementsByTagName searches all descendants, so the file must hold exactly one
        // Disposition element anywhere, not just at the root.
        NodeList children = CXMLHelper.LoadFileIntoDOM(sFilename).getElementsByTagName("Disposition");
        if (children.getLength() != 1)
            throw new ResponseMasterException("Expected one Disposition element at the root of the detailed disposition config file(" + sFilename + "); there were " + children.getLength());

        Element oElement = (Element) children.item(0);

        sSMTPServer = CXMLHelper.getChildElementValue(oElement, "SMTPServer", "localhost");
        CMonitorManager.LogSystem("SMTP Server=" + sSMTPServer);

        nSMTPPort = CXMLHelper.getChildElementValue(oElement, "SMTPPort", 25);
        CMonitorManager.LogSystem("SMTP Port=" + nSMTPPort);

        String sTlsOption = CXMLHelper.getChildElementValue(oElement, "TlsOption", "None");
        try {
            // An unknown name raises InvalidTlsOptionName, which is logged and rethrown wrapped so
            // loading stops.
            tlsOption = eTlsOption.GetOptionIdFromName(sTlsOption);
        } catch (InvalidTlsOptionName e) {
            //This shouldn't happen.
            CMonitorManager.LogError("Couldn't parse TlsOption=" + sTlsOption, e);
            throw new ResponseMasterException("Couldn't parse TlsOption=" + sTlsOption, e);
        }
        CMonitorManager.LogSystem("TlsOption=" + sTlsOption);

        // Any nonzero value, or a missing element (default 1), selects attachment mode.
        if (CXMLHelper.getChildElementValue(oElement, "ForwardAsAttachment", 1) == 0)
            bAsAttachment = false;
        else
            bAsAttachment = true;

        CMonitorManager.LogSystem("ForwardAsAttachment=" + bAsAttachment);

        // An explicit SubjectFormat wins; otherwise one of four defaults is chosen from
        // IncludeCategoryInSubject and the attachment mode. For example, inline mode with the
        // category included gives "%category%- %originalsubject%", which becomes "Sales- Hi" for
        // category Sales and subject Hi.
        sSubjectFormat = CXMLHelper.getChildElementValue(oElement, "SubjectFormat", null);
        if (sSubjectFormat == null) {
            if (CXMLHelper.getChildElementValue(oElement, "IncludeCategoryInSubject", 0) == 0) {
                if (bAsAttachment)
                    sSubjectFormat = "Forwarded message from ResponseMaster";
                else
                    sSubjectFormat = "%originalsubject%";
            } else {
                if (bAsAttachment)
                    sSubjectFormat = "%category%- Forwarded message from ResponseMaster";
                else
                    sSubjectFormat = "%category%- %originalsubject%";
            }
        }
        CMonitorManager.LogSystem("SubjectFormat=" + sSubjectFormat);

        nRetries = CXMLHelper.getChildElementValue(oElement, "Retries", 10);
        CMonitorManager.LogSystem("Retries=" + nRetries);

        // Address preservation applies only to inline forwarding, because attachment mode always
        // builds a fresh message.
        if (!bAsAttachment) {
            // PreserveAddresses is only the default for the two specific flags, so
            // PreserveAddresses=1 with PreserveFromAddress=0 preserves the To headers but not
            // From.
            int iPreserveAddresses = CXMLHelper.getChildElementValue(oElement, "PreserveAddresses", 0);

            if (CXMLHelper.getChildElementValue(oElement, "PreserveToAddresses", iPreserveAddresses) == 0)
                bPreserveToAddresses = false;
            else
                bPreserveToAddresses = true;
            CMonitorManager.LogSystem("PreserveToAddresses=" + bPreserveToAddresses);

            if (CXMLHelper.getChildElementValue(oElement, "PreserveFromAddress", iPreserveAddresses) == 0)
                bPreserveFromAddress = false;
            else
                bPreserveFromAddress = true;
            CMonitorManager.LogSystem("PreserveFromAddresses=" + bPreserveFromAddress);

            // Each envelope flag is read only when its header flag is set, so preserving an
            // envelope address always implies preserving the matching header.
            int iPreserveEnvelopeAddresses = CXMLHelper.getChildElementValue(oElement, "PreserveEnvelopeAddresses", 0);

            if (bPreserveToAddresses) {
                if (CXMLHelper.getChildElementValue(oElement, "PreserveEnvelopeToAddresses", iPreserveEnvelopeAddresses) == 0)
                    bPreserveEnvelopeToAddresses = false;
                else
                    bPreserveEnvelopeToAddresses = true;
                CMonitorManager.LogSystem("PreserveEnvelopeToAddresses=" + bPreserveEnvelopeToAddresses);
            }

            if (bPreserveFromAddress) {
                if (CXMLHelper.getChildElementValue(oElement, "PreserveEnvelopeFromAddress", iPreserveEnvelopeAddresses) == 0)
                    bPreserveEnvelopeFromAddress = false;
                else
                    bPreserveEnvelopeFromAddress = true;
                CMonitorManager.LogSystem("PreserveEnvelopeFromAddress=" + bPreserveEnvelopeFromAddress);
            }
        }


        //If we don't want to preserve the envelope from address, we use the configured From address
        if (!bPreserveEnvelopeFromAddress) {
            sFrom = CXMLHelper.getChildElementValue(oElement, "From", "asdkjdf1398alsjdo389ur10jalsdkk");
            if (sFrom == "asdkjdf1398alsjdo389ur10jalsdkk")
                throw new ResponseMasterException("Expected a From element in the detailed disposition config file(" + sFilename + "); there were " + children.getLength());
            CMonitorManager.LogSystem("From Address=" + sFrom);
        }

        //If we don't want to preserve the envelope to addresses, we use the configured addresses
        if (!bPreserveEnvelopeToAddresses) {
            // Addresses is required unless envelope To addresses are preserved, and that case only
            // arises in inline mode with PreserveToAddresses set.
            children = oElement.getElementsByTagName("Addresses");
            if (children.getLength() != 1)
                throw new ResponseMasterException("Expected one Addresses element under the Disposition element in the detailed disposition config file(" + sFilename + "); there were " + children.getLength());

            NodeList addresses = ((Element) children.item(0)).getElementsByTagName("Address");
            if (addresses.getLength() == 0)
                throw new ResponseMasterException("Expected at least one Address element under the Addresses element in the detailed disposition config file(" + sFilename + "); there were " + addresses.getLength());

            aAddresses = new String[addresses.getLength()];
            for (int i = 0; i < addresses.getLength(); i++) {
                // Each Address element's first child node supplies the address text.
                aAddresses[i] = addresses.item(i).getFirstChild().getNodeValue();
                CMonitorManager.LogSystem("Address#" + (i + 1) + "=" + aAddresses[i]);
            }
        }

        // Mail settings go into a clone, so the JVM-wide system properties are left unchanged
        // while their other mail keys still carry over to this session.
        Properties props = (Properties) System.getProperties().clone();
        props.put("mail.smtp.host", sSMTPServer);
        props.put("mail.smtp.port", Integer.toString(nSMTPPort));
        // SSL sets only implicit SSL and leaves the STARTTLS keys at whatever the system
        // properties hold.
        switch (tlsOption) {
            case eTlsOption.None:
                props.put("mail.smtp.ssl.enable", "false");
                props.put("mail.smtp.starttls.enable", "false");
                props.put("mail.smtp.starttls.required", "false");
                break;
            case eTlsOption.SSL:
                props.put("mail.smtp.ssl.enable", "true");
                break;
            case eTlsOption.StartTLSRequired:
                props.put("mail.smtp.ssl.enable", "false");
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.starttls.required", "true");
                break;
            case eTlsOption.StartTLS:
                props.put("mail.smtp.ssl.enable", "false");
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.starttls.required", "false");
                break;
            default:
                CMonitorManager.LogError("Unexpected TlsOption=" + Integer.toString(tlsOption));
                throw new ResponseMasterException("Unexpected TlsOption=" + Integer.toString(tlsOption));
        }

        // Session.getInstance with no authenticator builds a new session of its own rather than
        // the shared default one.
        oSession = Session.getInstance(props, null);
        oSession.setDebug(CMain.DEBUG_MAIL);

        //Make sure the Subject, ReceivedTimestamp, MessageObject, Category and RuleMatched fields are here
        try {
            eMessageFields.GetMessageFieldIdFromName("Subject");
            eMessageFields.GetMessageFieldIdFromName("ReceivedTimestamp");
            eMessageFields.GetMessageFieldIdFromName("MessageObject");
            eMessageFields.GetMessageFieldIdFromName("Category");
            eMessageFields.GetMessageFieldIdFromName("RuleMatched");
        } catch (InvalidMessageFieldName e) {
            //This shouldn't happen...
            throw new ResponseMasterException("The ForwardMessage disposition requires the " + e.MessageFieldName + " message field", e);
        }

        CMonitorManager.LogSystem("Finished reading detailed disposition config file=" + sFilename);
    }

    @Override
    public void Dispose(CMessage oMessage) throws ResponseMasterException {
        CMonitorManager.LogTrace("Forwarding message, subject=" + oMessage.getFieldNonNull("Subject") +
                ";receivedDatetime=" + oMessage.getFieldNonNull("ReceivedTimestamp"));

        // useBinary survives between attempts, so once an attempt switches to 8bit every later
        // retry keeps it.
        boolean success = false;
        int nRetry = 0;
        ResponseMasterException errorException = null;
        boolean useBinary = false;
        while (nRetry < nRetries && !success) {
            nRetry++;
            try {
                // The original message is fetched again on each attempt, and the outgoing message
                // is rebuilt from it each time.
                Message oOldMessage = (Message) oMessage.getFieldAsObject("MessageObject");
                Message oNewMessage = null;

                MimeBodyPart oBodyMessage = null;
                // Attachment mode: a new message from sFrom to each configured address, holding a
                // fixed text part followed by the original as a message/rfc822 part.
                if (bAsAttachment) {
                    oNewMessage = new MimeMessage(oSession);
                    oNewMessage.setFrom(new InternetAddress(sFrom));

                    for (int i = 0; i < aAddresses.length; i++)
                        oNewMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(aAddresses[i]));

                    oBodyMessage = new MimeBodyPart();
                    oBodyMessage.setText("Here is the received message:");

                    Multipart oMultipart = new MimeMultipart();
                    oMultipart.addBodyPart(oBodyMessage);

                    oBodyMessage = new MimeBodyPart();
                    oBodyMessage.setContent(oOldMessage, "message/rfc822");

                    oMultipart.addBodyPart(oBodyMessage);

                    oNewMessage.setContent(oMultipart);
                } else {

                    //Re-parse a copy of the original message
                    ByteArrayOutputStream oOutputStream = new ByteArrayOutputStream();
                    oOldMessage.writeTo(oOutputStream);
                    ByteArrayInputStream oInputStream = new ByteArrayInputStream(oOutputStream.toByteArray());
                    oOldMessage = new MimeMessage(oSession, oInputStream);

                    // Wrapping in SMTPMessage allows an envelope sender that differs from the From
                    // header.
                    oNewMessage = new SMTPMessage((MimeMessage) oOldMessage);

                    //Set the envelope from address
                    if (!bPreserveEnvelopeFromAddress) {
                        ((SMTPMessage) oNewMessage).setEnvelopeFrom(sFrom);
                        // Return-Path is rewritten to match the new envelope sender; the From
                        // header changes only when From is not preserved.
                        oNewMessage.setHeader("Return-Path", "<" + sFrom + ">");

                        if (!bPreserveFromAddress)
                            oNewMessage.setFrom(new InternetAddress(sFrom));
                    }

                    // Because envelope To preservation requires header To preservation, aAddresses
                    // is always loaded when this branch runs; all BCC, CC and TO headers are
                    // dropped before the configured addresses are added as TO.
                    if (!bPreserveToAddresses) {
                        //Reset the recipients
                        oNewMessage.setRecipients(Message.RecipientType.BCC, null);
                        oNewMessage.setRecipients(Message.RecipientType.CC, null);
                        oNewMessage.setRecipients(Message.RecipientType.TO, null);

                        for (int i = 0; i < aAddresses.length; i++)
                            oNewMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(aAddresses[i]));
                    }
                }

                oNewMessage.setSubject(BuildSubject(oMessage));

                // Only the first header value is checked, lowercased just for the comparison; any
                // value outside the five standard encodings switches this and all later attempts
                // to 8bit.
                String[] transferEncoding = oNewMessage.getHeader("Content-Transfer-Encoding");
                if (transferEncoding != null && transferEncoding.length > 0) {
                    transferEncoding[0] = transferEncoding[0].toLowerCase();
                    if (!(transferEncoding[0].equals("7bit") || transferEncoding[0].equals("quoted-printable") || transferEncoding[0].equals("base64") || transferEncoding[0].equals("8bit") || transferEncoding[0].equals("binary"))) {
                        CMonitorManager.LogWarning("Invalid Content-Transfer-Encoding=" + transferEncoding[0] + ", for message=" + oMessage.getInfoForLogging());
                        useBinary = true;
                    }
                }

                if (useBinary)
                    oNewMessage.setHeader("Content-Transfer-Encoding", "8bit");

                // With To headers kept but envelope recipients replaced, the message goes only to
                // the configured addresses while still showing its original recipients; otherwise
                // Transport.send delivers to the recipients in the headers.
                if (bPreserveToAddresses && !bPreserveEnvelopeToAddresses) {
                    Address[] aEnvelopeAddresses = new Address[aAddresses.length];
                    for (int i = 0; i < aAddresses.length; i++)
                        aEnvelopeAddresses[i] = new InternetAddress(aAddresses[i]);

                    Transport.send(oNewMessage, aEnvelopeAddresses);
                } else
                    Transport.send(oNewMessage);

                CMonitorManager.LogTrace("Done forwarding message.");

                // A successful send clears any error kept from earlier attempts and leaves the
                // loop at once, skipping the pause.
                success = true;
                errorException = null;
                break;
            } catch (MessagingException e) {
                // An AddressException nested in the MessagingException is not retried; Dispose
                // logs it and returns normally, so the caller sees no failure.
                Exception oUnderlyingException = e.getNextException();
                if (oUnderlyingException != null &&
                        oUnderlyingException instanceof AddressException) {
                    //Don't retry in this case
                    CMonitorManager.LogError("Address exception while forwarding, message will be aborted, msg=" + oMessage.getInfoForLogging(), oUnderlyingException);
                    return;
                } else {
                    CMonitorManager.LogWarning("MessagingException while forwarding msg=" + oMessage.getInfoForLogging(), e);
                    // Only the first failure is kept for the final throw; later ones are just
                    // logged.
                    if (errorException == null)
                        errorException = new ResponseMasterException("MessagingException while forwarding");
                }

                // A decoding error whose text contains this phrase switches the next attempts to
                // an 8bit Content-Transfer-Encoding.
                if (e.toString().indexOf("Error in encoded stream, got") >= 0) {
                    CMonitorManager.LogTrace("Seems to be a Base64 encoding problem, trying 8bit");
                    useBinary = true;
                }
            } catch (IOException e) {
                CMonitorManager.LogWarning("IOException while forwarding msg=" + oMessage.getInfoForLogging(), e);
                if (errorException == null)
                    errorException = new ResponseMasterException("IOException while forwarding", e);
            }
            // The 5-second pause also follows the last failed attempt, before the final error is
            // thrown.
            CHelper.Sleep(5 * 1000);
        }
        // errorException is null here without success only when no attempt ran, so that case
        // passes silently.
        if (!success && errorException != null) {
            CMonitorManager.LogError("Max retries exceeded while forwarding msg=" + oMessage.getInfoForLogging(), errorException);
            throw errorException;
        }
    }

    private String BuildSubject(CMessage oMessage) {
        // Tokens are replaced in order: category, rulematched, then originalsubject. For example,
        // "%category%- Forwarded message from ResponseMaster" with category Billing gives
        // "Billing- Forwarded message from ResponseMaster"; a token that appears inside an earlier
        // replacement value is also replaced.
        return sSubjectFormat.replace("%category%", oMessage.getFieldNonNull("Category")).replace("%rulematched%", oMessage.getFieldNonNull("RuleMatched")).replace("%originalsubject%", oMessage.getFieldNonNull("Subject"));
    }
}
