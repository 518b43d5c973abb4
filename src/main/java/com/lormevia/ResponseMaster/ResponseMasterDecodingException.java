package com.lormevia.ResponseMaster;

public class ResponseMasterDecodingException extends ResponseMasterException
{
	/**
	 * True when the text that failed to decode was probably a URL
	 */
	public boolean ProbablyURL = false;
	
	public ResponseMasterDecodingException(String sMessage)
	{
		super(sMessage);
	}
	
	/**
	 * The one-argument form leaves ProbablyURL false.
	 */
	public ResponseMasterDecodingException(String sMessage, boolean bProbablyURL)
	{
		super(sMessage);
		ProbablyURL = bProbablyURL;
	}
}
