/*
 * Assigns each message a random identifier, the decimal absolute value of a random long, when
 * PassMessages is called. GetValue returns it, and SetValue replaces it with a String or null.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CMonitorManager;

import jakarta.mail.Message;

import java.util.Random;

/**
 *  MessageGUID - String
 */
public class MessageGUID implements IMessageField {
    /**
     * Shared by all instances, so every PassMessages call draws the next value from one sequence
     * and replaces any earlier identifier.
     */
    private static Random oRandom = new Random();

    private String _value = null;

    public MessageGUID() {
    }

    public void SetValue(Object oValue) {
        if ( oValue==null ) {
            _value = null;
            return;
        }
        if ( oValue instanceof String )
            _value = (String)oValue;
        else
            CMonitorManager.LogError("Non-string passed to SetValue for MessageGUID");
    }

    public Object GetValue() {
        return _value;
    }

    public void PassMessages(CMessage cmsg, Message omsg) {
        _value = String.valueOf(  Math.abs(oRandom.nextLong()) );
    }

	public void Initialize(String sFieldParameters) {
	}

	public void Shutdown() {
	}

	public void Verify() {
		// nothing to verify - don't care what goes in as a source field name
	}
}
