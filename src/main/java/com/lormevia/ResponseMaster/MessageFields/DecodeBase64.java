/*
 * Produces a string by Base64-decoding the content of one configured source field and reading the
 * resulting bytes in a configured charset. Initialize takes a required SourceFieldName and an
 * optional Charset, which is ASCII when absent, from a single FieldParameters element.
 * PassMessages stores the CMessage, GetValue decodes on its first call and caches the result, and
 * SetValue replaces the cache.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CXMLHelper;
import com.lormevia.ResponseMaster.InvalidMessageFieldName;
import com.lormevia.ResponseMaster.ResponseMasterException;
import com.lormevia.ResponseMaster.eMessageFields;

import jakarta.mail.Message;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Given a source field name, will base-64 decode that field's data into a string using the configured charset
 */
public class DecodeBase64 implements IMessageField {
    private String _value = null;
    private CMessage _cmsg = null;
    private boolean _GotValue=false;
	private String _fieldName = null;
	private Charset _charset = Charset.forName("ASCII");

    public DecodeBase64() {
    }

    public void SetValue(Object oValue) {
        _GotValue=true;
        if ( oValue==null ) {
            _value = null;
            return;
        }
        _value = oValue.toString();
    }

    public Object GetValue() {
        if ( _GotValue )
            return _value;
        String sData = _cmsg.getField(_fieldName);
        // A missing or empty source field is cached as null, so later calls do not read the field
        // again.
        if(sData == null || sData.length() == 0) {
        	_value = null;
            _GotValue = true;
            return _value;
        }
        
        // Base-64 decode the data
        byte[] bDecodedData = Base64.decodeBase64(sData.getBytes(Charset.forName("ASCII"))); // Base-64 decode the field's data
        // With the default ASCII charset those two bytes read as "hi"; multi-byte text needs a
        // configured charset such as UTF-8.
        _value = new String(bDecodedData, _charset);
        _GotValue = true;
        return _value;
    }

    public void PassMessages(CMessage cmsg, Message omsg) {
        _cmsg = cmsg;
    }

	public void Initialize(String sFieldParameters) throws ResponseMasterException {
		// Parse document
		Document oDoc = CXMLHelper.LoadStringIntoDOM(sFieldParameters);
		NodeList oRootElements = oDoc.getElementsByTagName("FieldParameters");
		if(oRootElements.getLength() != 1)
			throw new ResponseMasterException("Expected one FieldParameters element at the root of the field parameter; there were " + oRootElements.getLength());
		
		Element oFP = (Element)oRootElements.item(0);
		
		_fieldName  = CXMLHelper.getChildElementValue(oFP, "SourceFieldName", "asdkjdf1398alsjdo389ur10jalsdkk");
		if(_fieldName == "asdkjdf1398alsjdo389ur10jalsdkk" || _fieldName == null) // reference comparison against the sentinel default is intended
			throw new ResponseMasterException("SourceFieldName missing from field parameters");
		// Charset.forName throws unchecked exceptions for an unknown or malformed name, and these
		// leave Initialize as they are rather than as ResponseMasterException.
		_charset = Charset.forName(CXMLHelper.getChildElementValue(oFP, "Charset", "ASCII"));
	}

	public void Shutdown() {
	}

	public void Verify() throws InvalidMessageFieldName {
		eMessageFields.GetMessageFieldIdFromName(_fieldName);  // Make sure it can find the field we will be getting data from
	}
}
