/*
 * Sets the Subject field from the first Subject header only, unfolded and then decoded by
 * CHelper.DecodeMimeText. A header read failure throws out of the CMessage constructor.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CHelper;
import com.lormevia.ResponseMaster.CMessage;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeUtility;

/**
 *  Subject - String: the decoded Subject header, null when absent
 */
public class Subject extends StoredValue {
    public void PassMessages(CMessage cmsg, Message omsg) throws MessagingException {
        String[] aSubject = omsg.getHeader("Subject");
        _value = ( aSubject == null || aSubject.length == 0 ) ? null : CHelper.DecodeMimeText(MimeUtility.unfold(aSubject[0]));
    }
}
