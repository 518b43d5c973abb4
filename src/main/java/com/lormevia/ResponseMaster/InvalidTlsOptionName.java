/*
 * Reports a name that eTlsOption does not list.
 */
package com.lormevia.ResponseMaster;

public class InvalidTlsOptionName extends Exception
{
	public InvalidTlsOptionName(String sTlsOptionName)
	{
		super("Invalid TLS option name=" + sTlsOptionName);
	}
}
