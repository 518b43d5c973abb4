/*
 * Builds the To field from the bare addresses of the To recipients.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CHelper;
import com.lormevia.ResponseMaster.CMessage;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;

/**
 *  To - String: every To address, joined with ";"; null when the message has none
 */
public class To extends StoredValue {
    public void PassMessages(CMessage cmsg, Message omsg) throws MessagingException {
        String sTo = null;
        Address[] aTo = omsg.getRecipients(Message.RecipientType.TO);
        if ( aTo != null ) {
            for ( int i=0;i<aTo.length;i++ )
                sTo = ( sTo == null ? "" : sTo + ";" ) + CHelper.getAddress(aTo[i]);
        }
        _value = sTo;
    }
}
