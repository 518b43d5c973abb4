package com.lormevia.ResponseMaster;

/**
 * Writes one line per log entry to the console, with its level; a throwable's stack follows the line
 */
public class CMonitorManager
{
	public static void LogSystem(String sMessage)
	{
		Log("SYSTEM", sMessage, null);
	}
	
	public static void LogTrace(String sMessage)
	{
		Log("TRACE", sMessage, null);
	}
	
	public static void LogWarning(String sMessage)
	{
		Log("WARNING", sMessage, null);
	}
	
	public static void LogWarning(String sMessage, Throwable oThrowable)
	{
		Log("WARNING", sMessage, oThrowable);
	}
	
	public static void LogError(String sMessage)
	{
		Log("ERROR", sMessage, null);
	}
	
	public static void LogError(String sMessage, Throwable oThrowable)
	{
		Log("ERROR", sMessage, oThrowable);
	}
	
	/**
	 * Synchronized so another thread's entry cannot split a line from its stack dump. All output
	 * goes to System.out, which the tests capture.
	 */
	private static synchronized void Log(String sLevel, String sMessage, Throwable oThrowable)
	{
		System.out.println(sLevel + ": " + sMessage);
		if (oThrowable != null)
			System.out.print(CHelper.getStackDump(oThrowable));
	}
}
