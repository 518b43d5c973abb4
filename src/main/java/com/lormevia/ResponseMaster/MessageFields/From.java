/*
 * Builds the sender string from the mail message's From addresses joined with ";", falling back to
 * the first X-Auto-Reply-From header value when there is no From address. The value is computed
 * eagerly in PassMessages, and GetValue only returns it. SetValue accepts only a String or null
 * and otherwise logs and keeps the old value.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CHelper;
import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CMonitorManager;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;

/**
 *  From - String
 */
public class From implements IMessageField {
    private String _value = null;

    public From() {
    }

    public void SetValue(Object oValue) {
        if ( oValue==null ) {
            _value = null;
            return;
        }
        if ( oValue instanceof String )
            _value = (String)oValue;
        else
            CMonitorManager.LogError("Non-string passed to SetValue for FromAddress");
    }

    public Object GetValue() {
        return _value;
    }

    public void PassMessages(CMessage cmsg, Message omsg)  {
        String sFrom = null;

        try {
            // getFrom returns null when the message has no From header, which leads to the header
            // fallback.
            Address[] aFrom  = omsg.getFrom();
            if  ( aFrom !=null ) {
                // Each address goes through CHelper.getAddress; two addresses give first;second
                // with no trailing separator.
                for ( int i=0;i<aFrom.length;i++ ) {
                    if ( sFrom!=null )
                        sFrom = sFrom.concat( ";" + CHelper.getAddress(aFrom[i]) );
                    else
                        sFrom = CHelper.getAddress(aFrom[i]);
                }
            }

            // Try looking for X-Auto-Reply-From
            if  ( sFrom == null ) {
                String[] aXARF = omsg.getHeader("X-Auto-Reply-From");
                if ( aXARF != null && aXARF.length > 0 )
                    sFrom = aXARF[0];
            }

            // Stays null when neither source yields anything.
            _value = sFrom;
        } catch ( MessagingException ex ) {
            String sError = "Error getting message field";
            CMonitorManager.LogError( sError, ex);
            cmsg.SetField( "FieldExtractionError", sError + ", error=" + ex.toString() );
            // On failure the value is an empty string rather than null, and the error text is
            // stored in the CMessage's FieldExtractionError field.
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
