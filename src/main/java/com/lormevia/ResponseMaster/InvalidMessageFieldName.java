/*
 * Reports a field name missing from eMessageFields and keeps that name in a public field for the
 * caller.
 */
package com.lormevia.ResponseMaster;

public class InvalidMessageFieldName extends Exception
{
	public String MessageFieldName;
	
	public InvalidMessageFieldName(String sMessageFieldName)
	{
		super("Invalid message field name=" + sMessageFieldName);
		MessageFieldName = sMessageFieldName;
	}
}
