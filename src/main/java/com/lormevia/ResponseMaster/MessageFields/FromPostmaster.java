/*
 * Decides whether the message's FromAddress field looks like an automated or system sender and
 * exposes the answer as a Boolean. PassMessages stores the CMessage. The first GetValue reads
 * FromAddress, classifies it with the static addressIsPostmaster, caches the result and drops the
 * CMessage reference. SetValue with a Boolean or null overrides the cache and also drops the
 * reference, so PassMessages must precede GetValue only when SetValue has not been called.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CMonitorManager;
import com.lormevia.ResponseMaster.InvalidMessageFieldName;
import com.lormevia.ResponseMaster.eMessageFields;

import jakarta.mail.Message;

/**
 *  FromPostmaster - Boolean
 */
public class FromPostmaster implements IMessageField {
    /**
     * Null before the first GetValue or after SetValue(null); once cached as null it is returned
     * as null.
     */
    private Boolean _value = null;
    private CMessage _cmsg;
    /**
     * True once a result is cached; a non-Boolean passed to SetValue leaves it false, so GetValue
     * still classifies the address.
     */
    private boolean _GotValue=false;

    public FromPostmaster() {
    }

    public void SetValue(Object oValue) {
        if ( oValue==null ) {
            _value = null;
            _GotValue = true;
            _cmsg = null;
            return;
        }
        if ( oValue instanceof Boolean ) {
            _value = (Boolean)oValue;
            _GotValue = true;
            _cmsg = null;
        } else
            CMonitorManager.LogError("Non-Boolean passed to SetValue for FromPostmaster");
    }

    public Object GetValue() {
        if ( _GotValue )
            return _value;

        // A missing or empty FromAddress counts as automated, since addressIsPostmaster returns
        // true for empty input.
        _value = new Boolean(addressIsPostmaster(_cmsg.getFieldNonNull("FromAddress")));
        // The reference is released once the answer is cached, since no later call needs the
        // message.
        _cmsg = null;
        _GotValue = true;
        return _value;
    }

    public void PassMessages(CMessage cmsg, Message omsg) {
        _cmsg = cmsg;
    }

    public static boolean addressIsPostmaster(String sAddress) {
        // Null and empty addresses count as automated, so a message with no sender is classed as a
        // postmaster.
        if(sAddress == null) return true;
        if(sAddress.length() == 0) return true;
        sAddress = sAddress.toLowerCase();

        int iATLoc = sAddress.indexOf("@");
        // A result of -1 means there is no '@', and 0 means an empty local part; both return true.
        if(iATLoc <= 0) return true;

        String sLocalPart = sAddress.substring(0,iATLoc);
        // The "mail" suffix rule skips local parts ending in "smail" or "semail": "frontmail"
        // matches, but "jsmail" is false unless another rule hits.
        if ( sLocalPart.indexOf("postmaster") >= 0
                || sLocalPart.indexOf("admin") >= 0
                || sLocalPart.indexOf("daemon") >= 0
                || sLocalPart.indexOf("webmast") >= 0
                || sLocalPart.indexOf("postman") >= 0
                || sLocalPart.indexOf("pagerbot") >= 0
                || sLocalPart.indexOf("listbot") >= 0
                || sLocalPart.indexOf("gateway") >= 0
                || sLocalPart.indexOf("connector") >= 0
                || sLocalPart.indexOf("email.sms") >= 0
                || sLocalPart.indexOf("system") >= 0
                || sLocalPart.indexOf("nondelivery") >= 0
                || sLocalPart.indexOf("post-master") >= 0
                || sLocalPart.indexOf("post_master") >= 0
                || sLocalPart.indexOf("support") >= 0
                || sLocalPart.indexOf("customerservice") >= 0
                || sLocalPart.indexOf("mailer") >= 0
                || sLocalPart.indexOf("mailmarshal") >= 0
                || sLocalPart.indexOf("antivirus") >= 0
                || sLocalPart.indexOf("uce-") >= 0
                || sLocalPart.indexOf("interscan") >= 0
                || sLocalPart.indexOf("spam") >= 0
                || sLocalPart.indexOf("do_not_reply") >= 0
                || sLocalPart.indexOf("notify") >= 0
                || sLocalPart.indexOf("bad-email") >= 0
                || sLocalPart.indexOf("postoffice") >= 0
                || sLocalPart.indexOf("post.office") >= 0
                || sLocalPart.indexOf("smtp") >= 0
                || sLocalPart.indexOf("filter") >= 0
                || sLocalPart.indexOf("mailwarden") >= 0
                || sLocalPart.indexOf("undeliver") >= 0
                || sLocalPart.indexOf("owner-bounce") >= 0
                || sLocalPart.indexOf("mailcleaner") >= 0
                || sLocalPart.indexOf(".root") >= 0
                || sLocalPart.indexOf("mail-bounce") >= 0
                || sLocalPart.indexOf("information.technology") >= 0
                || sLocalPart.indexOf("virus") >= 0
                || sLocalPart.indexOf("monitor") >= 0
                || sLocalPart.indexOf("notifier") >= 0
                || sLocalPart.indexOf("noreply") >= 0
                || sLocalPart.indexOf("noreturn") >= 0
                || sLocalPart.indexOf("no-reply") >= 0
                || sLocalPart.indexOf("no_reply") >= 0
                || sLocalPart.indexOf("automated") >= 0
                || sLocalPart.indexOf("autoresponse") >= 0
                || sLocalPart.indexOf("autoreply") >= 0
                || sLocalPart.indexOf("messenger") >= 0
                || sLocalPart.indexOf("verify") >= 0
                || sLocalPart.indexOf("srv-adm") >= 0
                || sLocalPart.indexOf("devnull") >= 0
                || sLocalPart.indexOf("mailsweeper") >= 0
                || sLocalPart.indexOf("notexist") >= 0
                || sLocalPart.indexOf("webshield") >= 0
                || sLocalPart.indexOf("mimesweeper") >= 0
                || sLocalPart.indexOf("managedmta") >= 0
                || sLocalPart.indexOf("validate") >= 0
                || sLocalPart.equals("root")
                || sLocalPart.equals("poster")
                || sLocalPart.equals("it")
                || sLocalPart.equals("virscan")
                || sLocalPart.equals("service")
                || sLocalPart.equals("abuse")
                || sLocalPart.equals("orapost")
                || sLocalPart.equals("quios")
                || sLocalPart.equals("nobody")
                || sLocalPart.equals("invite")
                || sLocalPart.equals("invitation")
                || sLocalPart.equals("autobot")
                || sLocalPart.equals("community")
                || sLocalPart.equals("windowslive")
                || sLocalPart.equals("gatekeeper")
                || sLocalPart.equals("null")
                || sLocalPart.equals("woome")
                || sLocalPart.endsWith("help")
                || (sLocalPart.endsWith("mail") && !sLocalPart.endsWith("smail") && !sLocalPart.endsWith("semail"))
                || sLocalPart.startsWith("mail")
                || sLocalPart.startsWith("post-")
                || sLocalPart.startsWith("post.")
                || sLocalPart.startsWith("allow")
                || sLocalPart.startsWith("confirm")
                || sLocalPart.startsWith("member")
                || sLocalPart.startsWith("sql")
                 || sAddress.equals("pulse@mx.plaxo.com")
                 || sAddress.equals("motpost2@motorola.com")
                 || sAddress.equals("motpost1@motorola.com") )
             return true;

        return false;
    }
    
	public void Initialize(String sFieldParameters) {
	}

	public void Shutdown() {
	}

	/**
	 * The answer depends on FromAddress, so that name must be a known message field.
	 */
	public void Verify() throws InvalidMessageFieldName {
		eMessageFields.GetMessageFieldIdFromName("FromAddress");  // Make sure it can find the field we will be getting data from
	}
}
