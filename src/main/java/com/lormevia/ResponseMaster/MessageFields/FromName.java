/*
 * Builds a display string from the mail message's From addresses, each formatted by
 * CHelper.getAddressWithName and joined with ";". It is computed eagerly in PassMessages with no
 * header fallback, so a message without From addresses yields null. On MessagingException the
 * error is logged and stored in FieldExtractionError, and the value becomes an empty string.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CHelper;
import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CMonitorManager;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;

/**
 *  FromName - String
 */
public class FromName implements IMessageField {
    private String _value = null;

    public FromName() {
    }

    /**
     * Only a String or null is accepted; any other type is logged and ignored, leaving the
     * previous value in place.
     */
    public void SetValue(Object oValue) {
        if ( oValue==null ) {
            _value = null;
            return;
        }
        if ( oValue instanceof String )
            _value = (String)oValue;
        else
            CMonitorManager.LogError("Non-string passed to SetValue for FromName");
    }

    public Object GetValue() {
        return _value;
    }

    public void PassMessages(CMessage cmsg, Message omsg)  {
        String sName = null;

        try {
            Address[] aFrom  = omsg.getFrom();
            if  ( aFrom !=null ) {
                for ( int i=0;i<aFrom.length;i++ ) {
                    if ( sName!=null )
                        sName = sName.concat( ";" + CHelper.getAddressWithName(aFrom[i]) );
                    else
                        sName = CHelper.getAddressWithName(aFrom[i]);
                }
            }

            _value = sName;
        } catch ( MessagingException ex ) {
            String sError = "Error getting message field";
            CMonitorManager.LogError( sError, ex);
            cmsg.SetField( "FieldExtractionError", sError + ", error=" + ex.toString() );
            _value = "";
        }
    }

	public void Initialize(String sFieldParameters) {
	}

	public void Shutdown() {
	}

	public void Verify() {
		// nothing to verify - don't care what goes in as a source field name
	}
}
