package com.lormevia.ResponseMaster.dispositions;

/**
 * A disposition whose cached state can be dropped
 */
public interface IResettableDisposition extends IDisposition {
    public void Reset();
}
