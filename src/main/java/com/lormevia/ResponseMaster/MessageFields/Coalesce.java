/*
 * Produces a field value from the first configured source field whose content on the current
 * message is non-empty, or from a configured default when all are empty. Initialize reads an XML
 * string holding exactly one FieldParameters element, with a comma-separated SourceFieldNames list
 * and an optional DefaultValue. PassMessages stores the CMessage, and GetValue computes the value
 * once and caches it. Initialize must run before Verify or GetValue, because both loop over
 * _fieldNames, and PassMessages must run before the first GetValue.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CXMLHelper;
import com.lormevia.ResponseMaster.InvalidMessageFieldName;
import com.lormevia.ResponseMaster.ResponseMasterException;
import com.lormevia.ResponseMaster.eMessageFields;

import jakarta.mail.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Returns the first non-empty value among the configured fields, or the default value
 */
public class Coalesce implements IMessageField {
    private String _value = null;
    private CMessage _cmsg = null;
    /**
     * Set once a value is computed or supplied by SetValue, so a null cached by SetValue(null) is
     * returned as is rather than extracted again.
     */
    private boolean _GotValue=false;
	private String _defaultValue = "";

	private String[] _fieldNames;

    public Coalesce() {
    }

    public Object GetValue() {
        if ( !_GotValue )
            ExtractValue();
        return _value;
    }

    private void ExtractValue() {
    	// Names are tried in the configured order: with SourceFieldNames "A,B", an empty A and a B
    	// holding "x" yield "x".
    	for(String sFieldName : _fieldNames) {
            // The result is used without a null check, so this relies on getFieldNonNull returning
            // a string.
            String sFieldContent = _cmsg.getFieldNonNull(sFieldName);
            if(sFieldContent.length() > 0) {
            	_value = sFieldContent;
            	_GotValue = true;
            	return;
            }
    	}
    	_value = _defaultValue;
        _GotValue = true;
    }

    public void PassMessages(CMessage cmsg, Message omsg) {
        _cmsg = cmsg;
    }


    public void SetValue(Object oValue) {
        _GotValue=true;
        if ( oValue==null ) {
            _value = null;
            return;
        }
        _value = oValue.toString();
    }
    
    public void Verify() throws InvalidMessageFieldName {
    	for(String sFieldName : _fieldNames)
    		eMessageFields.GetMessageFieldIdFromName(sFieldName); // Make sure the field is in the list
    }

	public void Initialize(String sFieldParameters) throws ResponseMasterException {
		Document oDoc = CXMLHelper.LoadStringIntoDOM(sFieldParameters);
		NodeList oRootElements = oDoc.getElementsByTagName("FieldParameters");
		if(oRootElements.getLength() != 1)
			throw new ResponseMasterException("Expected one FieldParameters element at the root of the field parameter; there were " + oRootElements.getLength());
		
		Element oFP = (Element)oRootElements.item(0);
		
		String sSourceFieldNames = CXMLHelper.getChildElementValue(oFP, "SourceFieldNames", "asdkjdf1398alsjdo389ur10jalsdkk");
		if(sSourceFieldNames == "asdkjdf1398alsjdo389ur10jalsdkk" || sSourceFieldNames == null) // reference comparison against the sentinel default is intended
			throw new ResponseMasterException("SourceFieldNames missing from field parameters");
		// No trimming is done, so "A, B" gives the name " B" with a leading space, and Verify
		// checks that exact string.
		_fieldNames = sSourceFieldNames.split(",");
		_defaultValue = CXMLHelper.getChildElementValue(oFP, "DefaultValue", "");
	}

	public void Shutdown() {
	}
}
