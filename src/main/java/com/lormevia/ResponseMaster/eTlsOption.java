package com.lormevia.ResponseMaster;

/**
 * TLS options for an SMTP connection; the ids are those the forward disposition switches on
 */
public class eTlsOption
{
	public static final int None = 1;
	public static final int SSL = 2;
	public static final int StartTLSRequired = 3;
	public static final int StartTLS = 4;		// STARTTLS when the server offers it
	
	/**
	 * Must stay in step with the constants, because an option's id is its index plus one: "SSL" at
	 * index 1 gives 2.
	 */
	private static final String[] _Names = { "None", "SSL", "StartTLSRequired", "StartTLS" };
	
	public static int GetOptionIdFromName(String sName) throws InvalidTlsOptionName
	{
		for (int i=0; i<_Names.length; i++)
		{
			// Case-sensitive.
			if (_Names[i].equals(sName))
				return i + 1;
		}
		
		throw new InvalidTlsOptionName(sName);
	}
}
