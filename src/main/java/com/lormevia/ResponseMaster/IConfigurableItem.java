package com.lormevia.ResponseMaster;

/**
 * An item that is set up from a parameter string before use and shut down after
 */
public interface IConfigurableItem
{
	/**
	 * Throws when the parameters lack what the item needs, before any message is seen.
	 */
	public void Initialize(String sParameters) throws ResponseMasterException;
	
	public void Shutdown();
}
