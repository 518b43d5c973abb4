package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CMonitorManager;

import jakarta.mail.Message;

import java.io.ByteArrayOutputStream;

/**
 *  MessageAsRFC822ByteArray - byte[]
 */
public class MessageAsRFC822ByteArray implements IMessageField {
    private byte[] _value = null;
    private Message _oMsg = null;

    public MessageAsRFC822ByteArray() {
    }

    public void SetValue(Object oValue) {
        if ( oValue==null ) {
            _value = null;
            return;
        }
        if ( oValue instanceof byte[] )
            _value = (byte[])oValue;
        else
            CMonitorManager.LogError("Non-byte[] passed to SetValue for MessageObject");
    }

    /**
     * A null cached value means "not loaded", so a SetValue(null) is followed by serialising the
     * message again on the next read.
     */
    public Object GetValue() {
        if ( _value==null )
            LoadValue();
        return _value;
    }

    public void PassMessages(CMessage cmsg, Message omsg) {
        _oMsg = omsg;
    }

	public void Initialize(String sFieldParameters) {
	}

	public void Shutdown() {
	}

	public void Verify() {
		// nothing to verify - don't care what goes in as a source field name
	}
	
    /**
     * Serialises the whole message in RFC 822 form; the 100000 initial capacity only sizes the
     * buffer, since it grows as needed.
     */
    private void LoadValue( ) {
        ByteArrayOutputStream oBAOS = new ByteArrayOutputStream(100000); //  Make a buffer for the output
        try {
            _oMsg.writeTo(oBAOS); // Save message as RFC 822
            oBAOS.flush(); // flush the stream
            oBAOS.close(); // close stream
            _value = oBAOS.toByteArray(); // Copy out the data
        } catch (Exception ex) {
            CMonitorManager.LogError("Exception converting Message to byte[]", ex);
            _value = new byte[0];
        }
    }
}
