package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CMessage;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;

/**
 *  A field that keeps the value it is set to (FromMobile, Category, RuleMatched, OriginalToAddress,
 *  FieldExtractionError); empty until set. The fields read from the message extend it.
 */
public class StoredValue implements IMessageField {
    protected Object _value = null;

    public StoredValue() {
    }

    public void SetValue(Object oValue) {
        _value = oValue;
    }

    public Object GetValue() {
        return _value;
    }

    /**
     * Does nothing, so a value another field set during construction is not overwritten.
     */
    public void PassMessages(CMessage cmsg, Message omsg) throws MessagingException {
    }

	public void Initialize(String sFieldParameters) {
	}

	public void Shutdown() {
	}

	public void Verify() {
		// nothing to verify - don't care what goes in as a source field name
	}
}
