/*
 * Wraps a Jakarta Mail message as an array of field objects, one per eMessageFields entry and
 * indexed by field id. The constructor creates them all and then lets each read the message in
 * table order; the getters and SetField find a field by name through the table.
 */
package com.lormevia.ResponseMaster;

import com.lormevia.ResponseMaster.MessageFields.IMessageField;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;

/**
 * One message with a fresh field object for each entry of eMessageFields
 */
public class CMessage
{
	private IMessageField[] _Fields;
	
	public CMessage(Message oMsg) throws ResponseMasterException, MessagingException
	{
		// Sized from the table at construction, so fields added to the table later are not part of
		// this message.
		_Fields = new IMessageField[eMessageFields.GetCount()];
		for (int i=0; i<_Fields.length; i++)
			_Fields[i] = eMessageFields.CreateField(i);
		
		// Every field exists before any is handed the messages, since some set others
		for (int i=0; i<_Fields.length; i++)
			_Fields[i].PassMessages(this, oMsg);
	}
	
	private IMessageField GetFieldObject(String sName)
	{
		try
		{
			int nId = eMessageFields.GetMessageFieldIdFromName(sName);
			// An id beyond this array means the field was added to the table after this message
			// was built; that case and an unknown name both log and give null.
			if (nId < _Fields.length)
				return _Fields[nId];
		}
		catch (InvalidMessageFieldName ex)
		{
		}
		
		CMonitorManager.LogError("Unknown message field=" + sName);
		return null;
	}
	
	public Object getFieldAsObject(String sName)
	{
		IMessageField oField = GetFieldObject(sName);
		if (oField == null)
			return null;
		else
			return oField.GetValue();
	}
	
	public String getField(String sName)
	{
		Object oValue = getFieldAsObject(sName);
		if (oValue == null)
			return null;
		else
			return oValue.toString();
	}
	
	public String getFieldNonNull(String sName)
	{
		return CHelper.NullToEmptyString(getField(sName));
	}
	
	/**
	 * An unknown name is logged by the lookup and otherwise ignored.
	 */
	public void SetField(String sName, Object oValue)
	{
		IMessageField oField = GetFieldObject(sName);
		if (oField != null)
			oField.SetValue(oValue);
	}
	
	public String getInfoForLogging()
	{
		return "GUID=" + getFieldNonNull("MessageGUID") + ", From=" + getFieldNonNull("FromAddress") + ", Subject=" + getFieldNonNull("Subject");
	}
}
