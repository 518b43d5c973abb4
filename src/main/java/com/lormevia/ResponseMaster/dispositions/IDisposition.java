package com.lormevia.ResponseMaster.dispositions;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.ResponseMasterException;

/**
 * What is done with a message: set up from a detailed disposition config file, applied to each
 * message, and closed at the end
 */
public interface IDisposition {
    public void ReadFromFile(String sFilename) throws ResponseMasterException;

    /**
     * Called once per message. A thrown error is logged by main, and the next disposition still
     * runs.
     */
    public void Dispose(CMessage oMessage) throws ResponseMasterException;

    /**
     * Called even when ReadFromFile failed.
     */
    public void Close();
}
