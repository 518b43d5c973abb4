/*
 * The project's checked exception, with an optional wrapped cause for failures such as XML loading
 * or field creation.
 */
package com.lormevia.ResponseMaster;

public class ResponseMasterException extends Exception
{
	public ResponseMasterException(String sMessage)
	{
		super(sMessage);
	}
	
	public ResponseMasterException(String sMessage, Throwable oCause)
	{
		super(sMessage, oCause);
	}
}
