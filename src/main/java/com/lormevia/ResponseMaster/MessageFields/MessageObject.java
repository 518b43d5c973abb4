/*
 * Stores the Jakarta Mail message itself, which CMain leaves out of its field logging.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CMessage;

import jakarta.mail.Message;

/**
 *  MessageObject - jakarta.mail.Message
 */
public class MessageObject extends StoredValue {
    public void PassMessages(CMessage cmsg, Message omsg) {
        _value = omsg;
    }
}
