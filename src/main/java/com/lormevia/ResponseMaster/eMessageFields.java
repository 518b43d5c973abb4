/*
 * Holds a process-wide table of message fields in three parallel vectors that AddField grows
 * together under the class lock, so index i in each vector is the same field. The static block
 * adds the built-in fields; configuration and tests append more. Entries are never removed, so ids
 * stay stable. CreateField instantiates the class for an id by reflection and hands it its
 * parameter string.
 */
package com.lormevia.ResponseMaster;

import com.lormevia.ResponseMaster.MessageFields.IMessageField;

import java.util.Vector;

/**
 * The table of message fields: each name with the class that supplies it and that class's parameter
 * string. A field's id is its place in the table.
 */
public class eMessageFields
{
	private static final String PACKAGE = "com.lormevia.ResponseMaster.MessageFields.";
	private static final String STORED = PACKAGE + "StoredValue";
	
	private static Vector<String> _Names = new Vector<String>();
	private static Vector<String> _ClassNames = new Vector<String>();
	private static Vector<String> _Parameters = new Vector<String>();
	
	static
	{
		// Built-ins come first, so their ids are fixed. Some names differ from their classes:
		// FromAddress comes from From and ToAddress from To.
		AddField("MessageObject", PACKAGE + "MessageObject", "");
		AddField("MessageGUID", PACKAGE + "MessageGUID", "");
		AddField("FromAddress", PACKAGE + "From", "");
		AddField("FromName", PACKAGE + "FromName", "");
		AddField("FromPostmaster", PACKAGE + "FromPostmaster", "");
		AddField("ToAddress", PACKAGE + "To", "");
		AddField("Subject", PACKAGE + "Subject", "");
		AddField("ReceivedTimestamp", PACKAGE + "ReceivedTimestamp", "");
		AddField("Body", PACKAGE + "Body", "");
		AddField("BodyWithoutOriginalMessage", PACKAGE + "BodyWithoutOriginalMessage", "");
		AddField("MessageAsRFC822ByteArray", PACKAGE + "MessageAsRFC822ByteArray", "");
		// These five share StoredValue, which only keeps what SetField gives it.
		AddField("FromMobile", STORED, "");
		AddField("Category", STORED, "");
		AddField("RuleMatched", STORED, "");
		AddField("OriginalToAddress", STORED, "");
		AddField("FieldExtractionError", STORED, "");
	}
	
	public static synchronized void AddField(String sName, String sClassName, String sParameters)
	{
		_Names.add(sName);
		_ClassNames.add(sClassName);
		_Parameters.add(sParameters);
	}
	
	public static synchronized int GetMessageFieldIdFromName(String sName) throws InvalidMessageFieldName
	{
		// indexOf returns the first match, so a later field with an existing name is still created
		// for each message but never found by name.
		int nId = _Names.indexOf(sName);
		if (nId < 0)
			throw new InvalidMessageFieldName(sName);
		return nId;
	}
	
	public static synchronized int GetCount()
	{
		return _Names.size();
	}
	
	public static synchronized String GetName(int nId)
	{
		return _Names.get(nId);
	}
	
	/**
	 * A fresh field object for the id, initialized with its parameter string
	 */
	public static IMessageField CreateField(int nId) throws ResponseMasterException
	{
		String sClassName, sParameters;
		// Only the lookups happen under the lock; construction and Initialize run outside it.
		synchronized (eMessageFields.class)
		{
			sClassName = _ClassNames.get(nId);
			sParameters = _Parameters.get(nId);
		}
		
		IMessageField oField;
		try
		{
			oField = (IMessageField)Class.forName(sClassName).getDeclaredConstructor().newInstance();
		}
		catch (Exception ex)
		{
			throw new ResponseMasterException("Couldn't create message field class=" + sClassName, ex);
		}
		// Initialize errors propagate as ResponseMasterException, which CMain's startup
		// verification loop surfaces before any connection is made.
		oField.Initialize(sParameters);
		return oField;
	}
}
