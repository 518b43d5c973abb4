/*
 * Sets the Body field from the message's text. A depth-first search looks first for a text/plain
 * part and, failing that, for a part of any text type.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CMonitorManager;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;

import java.io.IOException;

/**
 *  Body - String: the text of a text/plain message, or of the first text/plain part of a multipart
 *  one (else of its first text part)
 */
public class Body extends StoredValue {
    public void PassMessages(CMessage cmsg, Message omsg) {
        try {
            // With a multipart/alternative of an HTML part then a plain part, this first pass
            // skips the HTML and returns the plain text.
            _value = GetText(omsg, "text/plain");
            // Still null after both passes when the message has no text part at all.
            if ( _value == null )
                _value = GetText(omsg, "text/*");
        } catch ( MessagingException | IOException ex ) {
            String sError = "Error getting message field";
            CMonitorManager.LogError( sError, ex);
            // Records the failure in FieldExtractionError, which comes later in the table but
            // keeps this value because its own PassMessages does nothing.
            cmsg.SetField( "FieldExtractionError", sError + ", error=" + ex.toString() );
            _value = "";
        }
    }

    private static String GetText(Part oPart, String sMimeType) throws MessagingException, IOException {
        if ( oPart.isMimeType(sMimeType) )
            return oPart.getContent().toString();
        // Recurses into each body part in order, so nested multiparts are searched too; non-text
        // leaves give null.
        if ( oPart.isMimeType("multipart/*") ) {
            Multipart oMultipart = (Multipart)oPart.getContent();
            for ( int i=0;i<oMultipart.getCount();i++ ) {
                String sText = GetText(oMultipart.getBodyPart(i), sMimeType);
                if ( sText != null )
                    return sText;
            }
        }
        return null;
    }
}
