/*
 * Runs one pass of the mail processor. It loads the XML configuration, appends its Field entries
 * to the eMessageFields table and verifies every field. Next it builds one disposition per
 * Disposition entry, each from its own file, and opens the configured store folder read-write.
 * Each message is wrapped in a CMessage, its fields are logged, and it is handed to every
 * disposition in configuration order. Afterwards dispositions are closed and the folder and store
 * shut, whether or not the pass failed; a failure ends the process with status 1.
 */
package com.lormevia.ResponseMaster;

import com.lormevia.ResponseMaster.dispositions.IDisposition;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CMain
{
	/**
	 * The key of the encrypted rule files; it is not part of this project, so decryption refuses
	 */
	public static final char[] RULE_KEY = {};
	
	public static boolean DEBUG_MAIL = false;
	
	/**
	 * Reads the configuration file args[0], sets up its fields and dispositions, and disposes of
	 * every message in the configured store folder
	 */
	public static void main(String[] args)
	{
		// Created outside the try so the closing loop below reaches every disposition built before
		// a failure.
		Vector<IDisposition> vDispositions = new Vector<IDisposition>();
		Store oStore = null;
		Folder oFolder = null;
		boolean bFailed = false;
		try
		{
			String sConfigFile = new File(args[0]).getAbsolutePath();
			Element oRoot = CXMLHelper.LoadFileIntoDOM(sConfigFile).getDocumentElement();
			
			NodeList oFields = oRoot.getElementsByTagName("Field");
			for (int i=0; i<oFields.getLength(); i++)
			{
				Element oField = (Element)oFields.item(i);
				eMessageFields.AddField(oField.getAttribute("Name"), oField.getAttribute("Class"), oField.getTextContent());
			}
			// Runs only after all configured fields are added, so a field may name sources defined
			// later in the file; a throwaway instance of each is created and checked before any
			// connection is made.
			for (int i=0; i<eMessageFields.GetCount(); i++)
				eMessageFields.CreateField(i).Verify();
			
			NodeList oDispositions = oRoot.getElementsByTagName("Disposition");
			for (int i=0; i<oDispositions.getLength(); i++)
			{
				Element oElement = (Element)oDispositions.item(i);
				IDisposition oDisposition = (IDisposition)Class.forName(oElement.getAttribute("Class")).getDeclaredConstructor().newInstance();
				// Added before ReadFromFile, so a disposition whose file fails to load is still
				// closed.
				vDispositions.add(oDisposition);
				oDisposition.ReadFromFile(CHelper.HandleRelativeConfigFileName(sConfigFile, oElement.getAttribute("File")));
			}
			
			// A missing Store element leaves this null, and the first lookup below then throws
			// into the outer catch.
			Element oStoreElement = (Element)oRoot.getElementsByTagName("Store").item(0);
			Session oSession = Session.getInstance(System.getProperties());
			oSession.setDebug(DEBUG_MAIL);
			oStore = oSession.getStore(CXMLHelper.getChildElementValue(oStoreElement, "Protocol", "imap"));
			// A missing Port gives -1, which Jakarta Mail takes as the protocol's default port.
			oStore.connect(CXMLHelper.getChildElementValue(oStoreElement, "Host", null), CXMLHelper.getChildElementValue(oStoreElement, "Port", -1),
					CXMLHelper.getChildElementValue(oStoreElement, "User", null), CHelper.decryptPassword(CXMLHelper.getChildElementValue(oStoreElement, "Password", "")));
			oFolder = oStore.getFolder(CXMLHelper.getChildElementValue(oStoreElement, "Folder", "INBOX"));
			oFolder.open(Folder.READ_WRITE);
			
			Message[] aMessages = oFolder.getMessages();
			CMonitorManager.LogSystem("Messages in folder=" + aMessages.length);
			for (int i=0; i<aMessages.length; i++)
			{
				// A field failure in this constructor is not caught by the inner catch, so the
				// whole pass stops at this message.
				CMessage oMessage = new CMessage(aMessages[i]);
				CMonitorManager.LogSystem("Message: " + oMessage.getInfoForLogging());
				for (int j=0; j<eMessageFields.GetCount(); j++)
				{
					String sName = eMessageFields.GetName(j);
					Object oValue = oMessage.getFieldAsObject(sName);
					// Byte arrays are logged by length and the Message object not at all; other
					// values print through string concatenation, a null as "null".
					if (oValue instanceof byte[])
						CMonitorManager.LogSystem("  " + sName + "=<" + ((byte[])oValue).length + " bytes>");
					else if (oValue instanceof Message == false)
						CMonitorManager.LogSystem("  " + sName + "=" + oValue);
				}
				
				for (IDisposition oDisposition : vDispositions)
				{
					try
					{
						// Only ResponseMasterException is caught per disposition, so the next
						// disposition still gets the message.
						oDisposition.Dispose(oMessage);
					}
					catch (ResponseMasterException ex)
					{
						CMonitorManager.LogError("Disposition failed for message=" + oMessage.getInfoForLogging(), ex);
					}
				}
			}
		}
		catch (Exception ex)
		{
			CMonitorManager.LogError("Stopping: configuration or connection error", ex);
			bFailed = true;
		}
		
		for (IDisposition oDisposition : vDispositions)
			oDisposition.Close();
		try
		{
			if (oFolder != null && oFolder.isOpen())
				oFolder.close(false);
			if (oStore != null)
				oStore.close();
		}
		catch (Exception ex)
		{
			CMonitorManager.LogWarning("Error closing the store", ex);
		}
		
		// Exits only on failure, so a successful run returns normally to a caller such as the
		// test.
		if (bFailed)
			System.exit(1);
	}
}
