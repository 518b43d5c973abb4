/*
 * Sets the timestamp from the received date, which Jakarta Mail returns as null when unknown, else
 * from the sent date; both may be null.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CMessage;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;

/**
 *  ReceivedTimestamp - java.util.Date: the received date, else the sent date
 */
public class ReceivedTimestamp extends StoredValue {
    public void PassMessages(CMessage cmsg, Message omsg) throws MessagingException {
        _value = omsg.getReceivedDate();
        if ( _value == null )
            _value = omsg.getSentDate();
    }
}
