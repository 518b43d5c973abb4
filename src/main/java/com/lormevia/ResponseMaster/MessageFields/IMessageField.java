package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.IConfigurableItem;
import com.lormevia.ResponseMaster.InvalidMessageFieldName;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;

/**
 * Implementers of this interface provide field extraction. Provided as a standard interface so classes
 * that provide dynamic field extraction can access.
 */
public interface IMessageField extends IConfigurableItem
{

    /**
     * This method will get the value of a field
     */
	abstract public Object GetValue( );

    /**
     * This method will set the value of a field
     */
	abstract public void SetValue( Object oValue );

    /**
     * This method is called first to pass in the messages
     * it is expected that an implementation will save the messages to later retrieve field
     * values.
     */
    abstract public void PassMessages(CMessage cm,Message om) throws MessagingException;
    
    /**
     * Checks the configured source field names against the known message fields, so a bad
     * configuration fails before any message is processed.
     */
    public abstract void Verify() throws InvalidMessageFieldName, IllegalArgumentException;
    
}
