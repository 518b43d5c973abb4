/*
 * Computes the text a person wrote in an email body by cutting away any quoted earlier message, a
 * reply attribution line or a mobile signature, and records in the message's FromMobile field
 * whether a mobile signature marked the cut. PassMessages must supply the CMessage first, because
 * GetValue lazily runs ExtractValue, which reads the Body, FromAddress and ToAddress fields from
 * it. ExtractValue tries the static pattern lists in a fixed order: overriding start markers, then
 * exclusions that keep the body whole, then ordinary start markers, then a count of '>' quoted
 * lines, and last the whole Body. The result is cached in _value until SetValue replaces or clears
 * it.
 */
package com.lormevia.ResponseMaster.MessageFields;

import com.lormevia.ResponseMaster.CHelper;
import com.lormevia.ResponseMaster.CMessage;
import com.lormevia.ResponseMaster.CMonitorManager;
import com.lormevia.ResponseMaster.InvalidMessageFieldName;
import com.lormevia.ResponseMaster.eMessageFields;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;

import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message field whose value is the body with its quoted original removed; it also writes the
 * FromMobile field of the message it was given as a side effect of computing that value.
 */
public class BodyWithoutOriginalMessage implements IMessageField {

    /**
     * Message set by PassMessages; ExtractValue and CheckArrayOfRegexes dereference it, so it must
     * be set before the first GetValue.
     */
    private CMessage _message;

    /**
     * Computes the value at most once per non-null cache: an empty body caches "" so it is not
     * recomputed, while SetValue(null) clears the cache so the next call runs ExtractValue again.
     */
    @Override
    public Object GetValue() {
        if (_value == null) {
            ExtractValue();
        }

        return _value;
    }

    /**
     * Only the wrapped CMessage is kept; the native message is ignored, and the body is not read
     * until GetValue is called.
     */
    @Override
    public void PassMessages(CMessage message, Message nativeMessage) throws MessagingException {
        _message = message;
    }

    /**
     * A null clears the cache so the value will be recomputed; a String replaces it; any other
     * type is logged and leaves the current value unchanged.
     */
    @Override
    public void SetValue(Object value) {
        if (value == null) {
            _value = null;
            return;
        }

        if (value instanceof String) {
            _value = (String) value;
        } else {
            CMonitorManager.LogError("Non-string passed to SetValue for BodyWithoutOriginalMessage");
        }
    }

    /**
     * The return values are discarded, so these lookups serve only as checks of the field names
     * this class reads and writes, any of which can raise the declared InvalidMessageFieldName.
     */
    @Override
    public void Verify() throws InvalidMessageFieldName {
        eMessageFields.GetMessageFieldIdFromName("Body");

        eMessageFields.GetMessageFieldIdFromName("FromAddress");
        eMessageFields.GetMessageFieldIdFromName("ToAddress");
        eMessageFields.GetMessageFieldIdFromName("FromMobile");
    }

    /**
     * Nothing to set up; all patterns are built once in the static initializer, so args is
     * ignored.
     */
    @Override
    public void Initialize(String args) {

    }

    @Override
    public void Shutdown() {

    }

    /**
	 * If any of these match in the body, the body is used as is
	 */
	private static Pattern[] excludeOriginalStartRegexes;
	
    /**
	 * In the body, these strings indicate the start of an old message; they take precedence over the exclusion list
	 */
	private static Pattern[] originalStartRegexesThatOverrideExclusion;
	
    /**
	 * In the body, these strings indicate the start of an old message (which we want to include in our body, but remove the old message)
	 */
	private static Pattern[] originalStartRegexes;    
	
	/**
	 * A regex in originalLineMarkerRegexes must match at least 11 times (more than 10) before its
	 * matches are treated as the quoted original; 10 quoted lines are not enough.
	 */
	private static final int originalLineMarkerCountLimit = 10;
	
	/**
	 * If any of these regexes matches more than originalLineMarkerCountLimit times, the matched lines are taken as the old message
	 */
	private static Pattern[] originalLineMarkerRegexes;
     
	/**
	 * Contains patterns that are bound to be found in the text of a mobile device
	 */
	private static HashSet<Pattern> mobilePhonePatterns = new HashSet<>();
	
    static {
        // One scratch vector is reused: each group of patterns is added, copied into its array,
        // then cleared before the next group, so the order of the adds is the order of the arrays.
        Vector<Pattern> matchList = new Vector<>();

        // MULTILINE lets ^ and $ match at every line, so a marker can be found at the start of any
        // line in the body, not only at its start.
        int regexOptions = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE;
        
        // Without MULTILINE, ^ and \A match only at the start of the whole body; patterns using
        // this set add (\n|^) themselves when they need line starts.
        int regexOptionsNoMultiline = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; 

        // Alternation of device and mail client names, each with optional surrounding whitespace,
        // appended to many signature patterns below; one branch accepts up to 22 arbitrary
        // characters before "smartphone".
        String regexStrMobilePhones = "\\s*((BlackBerry)|(BlackBerry 10)|(iPad)|(iPad 2)|(iPhone)|(iPod)|(HTC)|(Huawei)|(Samsung)|(Samsung Mobile)|(Galaxy)|(MacBook Pro)|(三星)|(tableta BlackBerry)|(smartphone BlackBerry)|(.{0,22}smartphone)|(ASUS)|(Doro)|(I pad)|(I Pad)|(Bs 472)|(Quadriga iPad)|(Vodafone Smart)|(4G Ready)|(Android)|(Windows Phone)|(XFINITY Connect)|(Móvil LG)|(Virgin Mobile)|(Outlook)|(Windows Mail)|(Correu del Windows)|(OWA for iPad)|(Yahoo Mail voor iPad)|(iCloud)|(Nextel Email)|(der GMX iPhone)|(Cellular South)|(Verizon Wireless)|(Wiko))\\s*";

        // Exclusion markers: if any of these is found, ExtractValue returns the examined body
        // unchanged instead of cutting at a later marker.
        matchList.add(Pattern.compile("^This report relates to a message you sent with the following header fields[:]", regexOptions));
        matchList.add(Pattern.compile("Your original mail message is attached[.]", regexOptions));
        matchList.add(Pattern.compile("^This is the message which generated this notification[:]", regexOptions));
        matchList.add(Pattern.compile("^The following mail failed to be delivered[.:]{0,3}", regexOptions));
        matchList.add(Pattern.compile("^MailMarshal.{0,200}has stopped the following message", regexOptions));
        // DOTALL lets .{0,500} cross line breaks, so the subject text between the two phrases may
        // span up to 500 characters over several lines.
        matchList.add(Pattern.compile("Your message.{0,500}did not reach the following recipient[(]s[)]", regexOptionsNoMultiline | Pattern.DOTALL));
        matchList.add(Pattern.compile("Your message.{0,500}was not delivered", regexOptionsNoMultiline | Pattern.DOTALL));
        // \A with .{0,1000} limits this to a phrase appearing within the first 1000 characters of
        // the body.
        matchList.add(Pattern.compile("\\A.{0,1000}The following recipient[(]s[)] could not be reached", regexOptionsNoMultiline | Pattern.DOTALL));
        matchList.add(Pattern.compile("Message history for recipient", regexOptionsNoMultiline | Pattern.DOTALL));
        // Built with the dash helper, so this matches a line such as a run of dashes, the phrase,
        // and another run of dashes.
        matchList.add(BuildRegexForDashOriginalMessageDash("Forwarded message"));
        // These four use the start-of-message helper, so they count only when the phrase begins
        // within the first 10 characters of the body.
        matchList.add(BuildRegexForStartOfMessage("The following message was determined"));
        matchList.add(BuildRegexForStartOfMessage("This is an informative message sent by"));
        matchList.add(BuildRegexForStartOfMessage("Your message did not reach some or all of the intended recipients"));
        matchList.add(BuildRegexForStartOfMessage("The message described as"));

        // Copying into a plain array fixes the exclusion list; excludeOriginalStartRegexes is
        // checked in this order, and the first match stops the search.
        excludeOriginalStartRegexes = new Pattern[matchList.size()];
        matchList.copyInto(excludeOriginalStartRegexes);
        matchList.clear();

        // If these match, we use them and ignore the exclude list
        matchList.add(Pattern.compile("-{3,100}\\s*Below this line is a copy of the message", regexOptions));
        // Lines that introduce a copied message; ExtractValue checks this group before the
        // exclusion list, so a match here cuts the body even when an exclusion marker is also
        // present.
        matchList.add(Pattern.compile("^Message contents? follows?[:]", regexOptions));
        
        // Arrays are filled in the static initializer once per class load and only read afterwards
        // by ExtractValue and CheckArrayOfRegexes.
        originalStartRegexesThatOverrideExclusion = new Pattern[matchList.size()];
        matchList.copyInto(originalStartRegexesThatOverrideExclusion);
        matchList.clear();

        // Main start markers: separator lines built by the dash helper around a phrase in several
        // languages; the phrase is inserted as raw regex, so bracket classes and ? in it keep
        // their regex meaning.
        matchList.add(BuildRegexForDashOriginalMessageDash("Original Message"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Original message follows"));
        matchList.add(BuildRegexForDashOriginalMessageDash("原始邮件"));
        matchList.add(BuildRegexForDashOriginalMessageDash("原邮件"));
        matchList.add(BuildRegexForDashOriginalMessageDash("以下为原信的部分信息"));
        matchList.add(BuildRegexForDashOriginalMessageDash("ข้อความต้นฉบับ"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Origineel bericht"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Original Nachricht"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Original-Nachricht"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Message d'origine"));
        // Here [.]? makes each dot optional, so the phrase matches with or without the
        // abbreviation dots.
        matchList.add(BuildRegexForDashOriginalMessageDash("Urspr[.]? Mitt[.]?"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Ursprüngliche Nachricht"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Ursprungligt meddelande"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Oprindelig besked"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Original Headers?"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Původní zpráva"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Mail d'origine"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Original Message Headers?"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Mensaje original"));
        // The phrase is inserted unescaped, so its dots and commas act as regex syntax; a dot
        // matches any single character.
        matchList.add(BuildRegexForDashOriginalMessageDash("This is a copy of the message, including all the headers."));
        matchList.add(BuildRegexForDashOriginalMessageDash("Start of Your message"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Messaggio"));
        matchList.add(BuildRegexForDashOriginalMessageDash("Messaggio originale"));

        // Matches a line with two or more dashes on both sides of the phrase; the optional "e-?"
        // and ".?" allow the hyphen and a trailing character to vary.
        matchList.add(Pattern.compile("^.*-{2,100} ?Enclosed below is the initial part of the received e-?mail.? ?-{2,100}", regexOptions));
        matchList.add(Pattern.compile("^The message you sent me follows[:]?$", regexOptions));
        matchList.add(Pattern.compile("^Here[']s what you sent us[:]", regexOptions));
        matchList.add(Pattern.compile("^Part of original text[:]", regexOptions));
        matchList.add(Pattern.compile("^This is a notification for below message[:]", regexOptions));
        matchList.add(Pattern.compile("Original Message [(]attached here as plain text[)][:]", regexOptions));
        matchList.add(Pattern.compile("^Your original message is as follows[:]", regexOptions));
        // Matches a line holding just the words, then optional whitespace including line breaks,
        // then four dashes, so the separator may sit on the next line.
        matchList.add(Pattern.compile("^Your message\\s*$\\s*----", regexOptions)); 
        matchList.add(Pattern.compile("^Your body follows[:]", regexOptions)); 
        matchList.add(Pattern.compile("^The original message was[:]", regexOptions)); 
        matchList.add(Pattern.compile("^[ ]*-*[ ]*Unsent message below[:]", regexOptions));
        matchList.add(Pattern.compile("^\\s*Original\\s*Message\\s*From\\s*[:]", regexOptions));

        // A line that has a run of at least two dashes, the word "wrote" somewhere after it, and
        // another run of dashes ending the line.
        matchList.add(Pattern.compile("^.{0,100}-{2,100}.* wrote.*-{2,100}$", regexOptions));
        
        // DOTALL lets .{0,100} run across line breaks, so an attribution whose address in angle
        // brackets is wrapped onto a later line still matches; an optional mailto or javascript
        // tag may sit inside the brackets.
        matchList.add(Pattern.compile("^On.{0,100}[<][^ <>]*([<]mailto[^ <>]*[>])?([<]javascript[^ <>]*[>])?[>] wrote ?[:]", regexOptions|Pattern.DOTALL));
        // 20[012][01-9] accepts the years 2000 through 2029, so "On ... 2015 at ... wrote:"
        // matches while a line without such a year does not.
        matchList.add(Pattern.compile("^On.*20[012][01-9].* at .* wrote ?[:]", regexOptions));
        matchList.add(Pattern.compile("^\\s*20[012][01-9].* [<][^ <>]*[>][:]", regexOptions));
        matchList.add(Pattern.compile("^On.*20[012][01-9].{0,20}[,].{0,20}wrote[:]", regexOptions));
        matchList.add(Pattern.compile("^.{0,50}пользователь.{0,50}написал[:]", regexOptions));
        // Without MULTILINE the start is either the body start or a newline; when a newline is
        // matched it is part of the match, so the kept prefix ends before that newline.
        matchList.add(Pattern.compile("(\\n|^)On [^\\n]*[,][^\\n]*[<][^ <>\\n]*[>]\\s*wrote\\s*[:]", regexOptionsNoMultiline));
        matchList.add(Pattern.compile("^Op.{0,100}[<][^ <>]*[>]\\s*het\\s*volgende\\s*geschreven\\s*[:]", regexOptions | Pattern.DOTALL));
        matchList.add(Pattern.compile("^Den.*skrev.*[<][^ <>]*[>]\\s*følgende\\s*[:]", regexOptions));
        matchList.add(Pattern.compile("^.{0,50}kirjoitti.{0,30}kello.{0,10}[:]", regexOptions));
        matchList.add(Pattern.compile("^Il.*[<][^ <>]*[>]\\s*ha\\s*scritto\\s*[:]", regexOptions));
        matchList.add(Pattern.compile("^Den.*skrev.*[<][^ <>]*[>]\\s*[:]", regexOptions));
        matchList.add(Pattern.compile("^.*korisnik.*[<][^ <>]*[>]\\s*napisao\\s*je\\s*[:]", regexOptions));     
        // The optional leading > lets a quoted attribution line match; [^?.!]* keeps the text
        // before the angle bracket free of sentence punctuation, and DOTALL lets the 100-character
        // bracket span cross lines.
        matchList.add(Pattern.compile("(\\n|^)[>]?\\s*El [^?.!]*[<].{0,100}[>]\\s*escribió\\s*[:]", regexOptionsNoMultiline | Pattern.DOTALL));
        matchList.add(Pattern.compile("^.{0,50}[<].{0,100}[>]\\s*escribió\\s*[:]", regexOptions));
        matchList.add(Pattern.compile("(\\n|^)Vào.*[<][^ <>]*[>]\\s*đã\\s*viết\\s*[:]", regexOptionsNoMultiline | Pattern.DOTALL));
        matchList.add(Pattern.compile("(\\n|^)Em.*[<][^ <>]*[>]\\s*escreveu ?[:]", regexOptionsNoMultiline));
        matchList.add(Pattern.compile("^.*[<][^ <>]*[>]\\s*escreveu\\s*[:]", regexOptions));
        matchList.add(Pattern.compile("^În.*[<][^ <>]*[>] a scris\\s*[:]", regexOptions));
        matchList.add(Pattern.compile("^[01-9]+.*skrev.*[<][^ <>]*[>]\\s*[:]", regexOptions));
        matchList.add(Pattern.compile("^.{0,50}[<][^ <>]*[>]\\s*のメッセージ\\s*[:]", regexOptions));
        matchList.add(Pattern.compile("^El.*a las.{0,5}[:].{0,5}.{0,30} escribió ?[:]", regexOptions));
        matchList.add(Pattern.compile("^\\p{Z}*Le.*[<][^ <>]*[>]\\p{Z}*a((\\s)|(\\p{Z}))*écrit\\p{Z}*[:]", regexOptions));
        matchList.add(Pattern.compile("^.*[<][^ <>]*[>]\\p{Z}*a\\p{Z}*écrit\\p{Z}*[:]", regexOptions));
        matchList.add(Pattern.compile("^.*saatinde.{0,50}[<][^ <>]*[>]\\s*şunları\\s*yazdı\\s*[:]", regexOptions)); 
        matchList.add(Pattern.compile("^.*tarihinde.{0,50}[<][^ <>]*[>]\\s*yazdı\\s*[:]", regexOptions));       
        matchList.add(Pattern.compile("^Le.*[,].{0,20} a écrit ?[:]", regexOptions));
        matchList.add(Pattern.compile("^Pada.*[,].{0,20} menulis ?[:]", regexOptions));
        matchList.add(Pattern.compile("^Am .* schrieb .* [<][^ <>]*[>][:]", regexOptions));
        matchList.add(Pattern.compile("^Am .{0,40}schrieb.{0,100}[:]", regexOptions));
        matchList.add(Pattern.compile("^เมื่อ.*[<][^ <>]*[>]\\s*เขียนว่า\\s*[:]", regexOptions));       
        matchList.add(Pattern.compile("^Ngày.*[<][^ <>]*[>]\\s*viết\\s*[:]", regexOptions));   
        matchList.add(Pattern.compile("^.{0,100}[<][^ <>]*[>] wrote[:]", regexOptions));
        matchList.add(Pattern.compile("^.{0,100}[<][^ <>]*[>] έγραψε[:]", regexOptions));
        // One or two digits, a space, then " skrev " and a line ending in a colon, as in a
        // day-first date attribution.
        matchList.add(Pattern.compile("^[01-9]{1,2} .* skrev .*[:]$", regexOptions));
        matchList.add(Pattern.compile("^.{0,100}Вт.*[<][^ <>]*[>] ?пишет:", regexOptions));
        matchList.add(Pattern.compile("^.{0,100}[<][^ <>]*[>] ?писал[(]а[)][:]", regexOptions));
        matchList.add(Pattern.compile("^.{0,100}在.*[<][^ <>]*[>] ?写道[：:]", regexOptions));
        matchList.add(Pattern.compile("^.{0,100}오후.*[<][^ <>]*[>]\\s*작성\\s*[：:]", regexOptions)); 
        matchList.add(Pattern.compile("^In a message dated.{0,100}\\swrites[:]", regexOptions | Pattern.DOTALL));
        matchList.add(Pattern.compile("^.{0,100}بتاريخ.{0,20}، كتبها[<][^ <>]*[>][:]", regexOptions));
        // The Arabic words are built from Unicode escapes and joined into the next three
        // attribution patterns.
        String arabicFi = "\u0641\u064a";
        String arabicKataba = "\u0643\u062a\u0628";
        matchList.add(Pattern.compile("^(\u200f)?" + arabicFi + ".{0,100}[<][^ <>]*[>]\\s*" + arabicKataba + "[:]", regexOptions));
        matchList.add(Pattern.compile("^.{0,20}" + arabicFi + ".{0,100}" + arabicKataba + ".{0,100}[<][^ <>]*[>]\\s*[:]", regexOptions));
        String arabicBataarik = "\u0628\u062a\u0627\u0631\u064A\u062E";
        String arabicKitabah = "\u0643\u062a\u0628\u0647\u0627";
        matchList.add(Pattern.compile("^.{0,20}" + arabicBataarik + ".{0,100}" + arabicKitabah + ".{0,100}[<][^ <>]*[>]\\s*[:]", regexOptions));

        // From here each pattern is added both to the start list and to mobilePhonePatterns, so a
        // cut made by one of them sets FromMobile to true.
        Pattern mobilePattern;
        mobilePattern = Pattern.compile("^.{0,100}Gesendet mit" + regexStrMobilePhones, 
        		regexOptions);
        matchList.add(mobilePattern);        
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^Diese Nachricht wurde von meinem" + regexStrMobilePhones + ".{0,50}gesendet", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^\\s*发自我的" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^從我的" + regexStrMobilePhones + "傳送", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^发送自我的" + regexStrMobilePhones + "智能手机", regexOptions);
        matchList.add(mobilePattern);               
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: 已从iPhone手机发送
        mobilePattern = Pattern.compile("^已从" + regexStrMobilePhones + "手机发送", regexOptions);
        matchList.add(mobilePattern);         
        mobilePhonePatterns.add(mobilePattern);
        
        /*
         * The following look for text that is followed [not necessarily immediately] by some mobile device indicator.
         */

        mobilePattern = Pattern.compile("^.{0,100}Sent (wirelessly )?from my .{0,40}" + regexStrMobilePhones,
        		regexOptions);  
        // Allows up to 100 leading characters, so the signature can follow other text on the same
        // line, and up to 40 characters between "my" and the device name.
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^.{0,100}Sent ((via)|(from)|(using)) (my )?" + regexStrMobilePhones, 
        		regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^\\s*Sent from my" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^\\s*Dikirim dari telepon.{0,20}saya", regexOptions);
        matchList.add(mobilePattern);    
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Sent from my T-Mobile Samsung Galaxy Note II phone on the T-Mobile 4GLTE network from my Android Phone network from my HTC Dream (T-Mobile G1).
        mobilePattern = Pattern.compile("^.{0,100}Sent from my.*network from", regexOptions);
        matchList.add(mobilePattern);  
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^.{0,100}enohP-eyE yM morF tneS", regexOptions);
        matchList.add(mobilePattern);  
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Отправлено с Samsung Galaxy Note 2
        mobilePattern = Pattern.compile("^.{0,100}Отправлено с " + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);  
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^" + regexStrMobilePhones + "から送信", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^" + "الخاص بي" + regexStrMobilePhones + "من جهاز الـ", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^" + "\u200fمن جهاز الـ" + regexStrMobilePhones + "الخاص بي", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);        
        
        // Example: الخاص بيiPhoneمن جهاز الـ
        mobilePattern = Pattern.compile("^" + "الخاص بي" + regexStrMobilePhones + "من جهاز الـ", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^((\u200f)|(\u202b))*" + "من جهاز الـ" + regexStrMobilePhones + "الخاص بي", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: تم الإرسال من الهاتف الذكي HTC Desire HD
        mobilePattern = Pattern.compile("^" + "تم الإرسال من الهاتف الذكي" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Sent from my Vodafone iPhone.
        mobilePattern = Pattern.compile("^.{0,100}Sent ((from)|(for)) my .{0,30}" + regexStrMobilePhones, 
        		regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);

        mobilePattern = Pattern.compile("^.{0,100}Inviat[ao] da" + regexStrMobilePhones, 
        		regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^.{0,100}Sendt fra min" + regexStrMobilePhones, 
        		regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Gửi từ điện thoại thông minh Samsung Galaxy của tôi
        mobilePattern = Pattern.compile("^\\s*Gửi từ điện thoại thông minh" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^\\s*Envoyé de mon" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^\\s*Enviat des de[:]?" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);        
        
        mobilePattern = Pattern.compile("^.{0,100}Envoyé depuis mon" + regexStrMobilePhones, 
        		regexOptions); 
        matchList.add(mobilePattern);        
        mobilePhonePatterns.add(mobilePattern);
               
        mobilePattern = Pattern.compile("^.{0,100}Envoyé depuis le" + regexStrMobilePhones, 
        		regexOptions); 
        matchList.add(mobilePattern);        
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Envoyé depuis Samsung Galaxy
        mobilePattern = Pattern.compile("^.{0,100}Envoyé depuis" + regexStrMobilePhones, 
        		regexOptions); 
        matchList.add(mobilePattern);        
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^.{0,100}Envoyé depuis un mobile", 
        		regexOptions); 
        matchList.add(mobilePattern);        
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Envoyé par Sta
        mobilePattern = Pattern.compile("^Envoyé par Sta", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^Đã gửi từ" + regexStrMobilePhones + "của tôi", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^\\s*Enviado desde mi" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Enviado desde mi smartphone Samsung.
        mobilePattern = Pattern.compile("^.{0,100}Enviado desde mi smartphone" + regexStrMobilePhones,
        		regexOptions); 
        matchList.add(mobilePattern);        
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Enviado desde Galaxy S4 para Android™ 
        mobilePattern = Pattern.compile("^\\s*Enviado desde .{0,20} para" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Enviado usando BlackBerry à BoldTM 9650 na Orange
        mobilePattern = Pattern.compile("^\\s*Enviado usando" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);

        mobilePattern = Pattern.compile("^ส่งจาก" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);        
        
        mobilePattern = Pattern.compile("^나의" + regexStrMobilePhones + "에서 보냄", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^由我的" + regexStrMobilePhones + "傳送", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Enviado do meu iPhone
        mobilePattern = Pattern.compile("^.{0,100}Enviad[ao] do meu" + regexStrMobilePhones, 
        		regexOptions); 
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Verstuurd vanaf mijn HTC
        mobilePattern = Pattern.compile("^Verstuurd vanaf mijn" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^Enviado via" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Skickat från min Samsung Galaxy Tab
        mobilePattern = Pattern.compile("^Skickat från min" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Von meinem HTC gesendet
        mobilePattern = Pattern.compile("^Von meinem" + regexStrMobilePhones + "gesendet", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
       
        mobilePattern = Pattern.compile("^Von" + regexStrMobilePhones + "gesendet", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Not anchored with ^, so this signature is found anywhere within a line rather than only
        // at its start.
        mobilePattern = Pattern.compile("Sent from Yahoo Mail for" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Sent from Yahoo!7 Mail on Android
        mobilePattern = Pattern.compile("^Sent from Yahoo(!7)? Mail on Android", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("<a href=\"https://overview.mail.yahoo.com\\?\\.src=", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Mensaje enviado desde mi iphone
        mobilePattern = Pattern.compile("^Mensaje enviado desde mi" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);

        mobilePattern = Pattern.compile("^Message sent from a" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);   
        
        // Example: Sent on the Samsung's Mobile with Verizon Wireless 4G LTE.
        mobilePattern = Pattern.compile("^Sent on the .{0,40} with" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);

        // Example: Sent on the US Cellular Network
        mobilePattern = Pattern.compile("^Sent on the .{0,40} Network", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Sent on the AT&T Samsung Galaxy from my HTC One using AT&T 4G LTE
        mobilePattern = Pattern.compile("^Sent on the .{0,40} from my" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Sent on a Motorola DROID™ X2 from Verizon Wireless.
        mobilePattern = Pattern.compile("^Sent on a .{0,40}" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);   
        
        // Example: Sent from my Android device
        mobilePattern = Pattern.compile("^Sent from my .{0,20}?Android ((phone)|(device)|(tablet))", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);   
        
        // Example: From my Android phone on Google Talk.
        mobilePattern = Pattern.compile("^From my Android ((phone)|(device)|(tablet))", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Envoyé depuis mon téléphone Nokia
        mobilePattern = Pattern.compile("^Envoyé depuis mon téléphone Nokia", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);   
               
        // Example: Sent from my Nokia phone.
        mobilePattern = Pattern.compile("^Sent from my Nokia phone", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Sent from my Verizon Wireless 4G smartphone.
        mobilePattern = Pattern.compile("^Sent from my Verizon Wireless .{0,50}phone", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);

        // Example: sent by Droid
        mobilePattern = Pattern.compile("^sent by Droid", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: -- Sent from my 16T's Mobile
        mobilePattern = Pattern.compile("^-* *Sent from my .{0,20} ((Mobile)|(phone)|(tablet)|(Device))", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);

        mobilePattern = Pattern.compile("^Enviado desde .{0,20} Mobile", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
                
        mobilePattern = Pattern.compile("^Sent via the HTC .{0,20} AT[&]T", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // Example: Sent from my HTC Droid DNA using AT&T 4G/LTE
        mobilePattern = Pattern.compile("^Sent from (my )?" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);

        // Example: Sent from Mom's Samsung Galaxy S4
        mobilePattern = Pattern.compile("^Sent from .{0,20}[']s" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^Sent from .{0,20}s[']" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
       
        mobilePattern = Pattern.compile("^Отправлено с" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern); 
        mobilePhonePatterns.add(mobilePattern);

        mobilePattern = Pattern.compile("^Verzonden vanaf" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);

        mobilePattern = Pattern.compile("^Verzonden van" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^مرسل من الهاتف المحمول" + regexStrMobilePhones, regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        //T-Mobile. America's First Nationwide 4G Network
        mobilePattern = Pattern.compile("^T-Mobile\\. America's First Nationwide 4G Network$", regexOptions);
        // Anchored at both ends, so it matches only when the line consists of exactly this
        // signature text.
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^Στάλθηκε από το" + regexStrMobilePhones + "μου", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        mobilePattern = Pattern.compile("^" + regexStrMobilePhones + "'umdan gönderildi", regexOptions);
        matchList.add(mobilePattern);
        mobilePhonePatterns.add(mobilePattern);
        
        // The following are not mobile specific
        matchList.add(Pattern.compile("^In response to[:]", regexOptions));
        // A line starting and ending with >>> that contains an address in angle brackets between
        // them.
        matchList.add(Pattern.compile("^>>>.*[<][^ <>]*[>].*>>>$", regexOptions));
        // Same bracketing with a time such as 10:45 in place of an address; [01-9] covers all
        // digits.
        matchList.add(Pattern.compile("^>>>.*[01-9]{1,2}[:][01-9]{1,2}.*>>>$", regexOptions));
        // A line of at least three underscores followed, within 20 characters that may cross the
        // line break because of DOTALL, by a Date: or From: label.
        matchList.add(Pattern.compile("^[ ]*[_]{3,100}.{0,20}((Date[:])|(From[:]))", regexOptions | Pattern.DOTALL));
        // Two or three digit groups each followed by a slash, as in a date such as 3/4/2020, then
        // an address in angle brackets and a colon; the next pattern allows the line to end after
        // the bracket instead.
        matchList.add(Pattern.compile("^([01-9]{1,4}[/]){2,3}.*[<][^ <>]*[>][:]", regexOptions));
        matchList.add(Pattern.compile("^([01-9]{1,4}[/]){2,3}.*[<][^ <>]*[>]$", regexOptions));
        matchList.add(Pattern.compile("^[ \\-]*Mensagem encaminhada de", regexOptions));
        matchList.add(Pattern.compile("^Videresendt melding[:]", regexOptions));
        matchList.add(Pattern.compile("^\\s*Message d'origine\\s*.{0,5}De[:]", regexOptions | Pattern.DOTALL));

        // Header blocks: each builds a pattern for consecutive lines that each begin with one of
        // the listed labels followed by a colon, such as a copied From, To, Sent, Subject block.
        matchList.add(BuildRegexForHeaders("From", "To", "Sent", "Subject"));
        matchList.add(BuildRegexForHeaders("From", "To", "Date", "Subject"));
        matchList.add(BuildRegexForHeaders("From", "Date", "Time", "To"));
        
        matchList.add(BuildRegexForHeaders("Od", "Komu", "Odesláno", "Předmět"));
        matchList.add(BuildRegexForHeaders("От", "Тема", "Кому", "Дата"));
        matchList.add(BuildRegexForHeaders("Von", "Gesendet", "An", "Betreff"));
        matchList.add(BuildRegexForHeaders("Van", "Verzonden", "Aan", "Onderwerp"));
        matchList.add(BuildRegexForHeaders("De", "Enviado el", "Para", "Asunto"));
        matchList.add(BuildRegexForHeaders("De", "Envoy[eé]", "[AÀ]", "Objet"));
        matchList.add(BuildRegexForHeaders("Fra", "Emne", "Dato", "Kl[.]slæt"));

        // Three-label variants need only three consecutive header lines, so they can match a
        // shorter block that none of the four-label patterns above covers.
        matchList.add(BuildRegexForHeaders("From", "Date", "Subject"));
        matchList.add(BuildRegexForHeaders("From", "To", "Subject"));
        matchList.add(BuildRegexForHeaders("Enviado", "Para", "Asunto"));
        matchList.add(BuildRegexForHeaders("De", "[AÀ]", "Copie à", "Objet"));
        matchList.add(BuildRegexForHeaders("De", "Date", "[AÀ]", "CC"));

        matchList.add(BuildRegexForHeaders("To", "Subject", "Sent"));

        matchList.add(BuildRegexForHeaders("From", "Posted At", "Posted To", "Conversation"));
        matchList.add(BuildRegexForHeaders("Message Received", "From", "To", "CC"));
        
        // Start markers are fixed here; CheckArrayOfRegexes tries every one and keeps the earliest
        // match in the body, so their order matters only for a tie at the same index.
        originalStartRegexes = new Pattern[matchList.size()];
        matchList.copyInto(originalStartRegexes);
        matchList.clear();
        
        // Each line beginning with > counts toward the original line marker count
        matchList.add(Pattern.compile("^[>].*$", regexOptions)); 
        // Line-marker regexes are counted rather than located: ExtractValue uses them only when no
        // start marker matched.
        originalLineMarkerRegexes = new Pattern[matchList.size()];
        matchList.copyInto(originalLineMarkerRegexes);
        matchList.clear();
    }

    /**
     * Characters stripped from the front and end of the text that is left after the original message was removed
     */
    private static char[] charactersToTrim = { '-', '_', '\r', '\n', '\t', ' ', ',', 160 };

    /**
     * The text of the body with the original message removed
     */
    private String _value = null;

    /**
     * Accumulator for CheckArrayOfRegexes; it is an inner class, so instances are created through
     * an enclosing BodyWithoutOriginalMessage.
     */
    class CheckArrayOfRegexesResult {
    	
    	/**
    	 * CheckArrayOfRegexes starts it as (false, Integer.MAX_VALUE, null), so MinStartIndex is
    	 * meaningful only when AnyMatched is true.
    	 */
    	public CheckArrayOfRegexesResult(boolean anyMatched, int minStartIndex, Pattern patternMatched) {
    		this.AnyMatched = anyMatched;
    		this.MinStartIndex = minStartIndex;
    		this.PatternMatched = patternMatched;
    	}
    	
    	public boolean AnyMatched;
    	public int MinStartIndex;
    	public Pattern PatternMatched;
    	
    	/**
    	 * If startLocation is less than MinStartIndex, update MinStartIndex and PatternMatched
    	 * @param patternMatched
    	 * @param startLocation
    	 */
    	public void MergeMatch(Pattern patternMatched, int startLocation) {
    		// The first match is always recorded whatever its index, so the MAX_VALUE placeholder
    		// is never compared against.
    		if (!AnyMatched) {
    			AnyMatched = true;
    			MinStartIndex = startLocation;
    			PatternMatched = patternMatched;
    			return;
    		}
    		
			// Strict less-than keeps the earlier pattern on a tie: if A matched at 80 and B later
			// also at 80, A stays; if B matched at 40, B replaces A.
			if (startLocation < MinStartIndex) {
				MinStartIndex = startLocation;
    			PatternMatched = patternMatched;
			}
    	}
    }
    
    /**
     * Check an array of regular expressions to see if any of them match the text
     * 
     * @param regexes
     * @param text
     * @return The {@link CheckArrayOfRegexesResult} object; PatternMatched will be null if no matches against the provided string
     */
    private CheckArrayOfRegexesResult CheckArrayOfRegexes(Pattern[] regexes, String text) {

    	// All regexes are run and the earliest hit kept, e.g. matches at 300 and 120 give
    	// MinStartIndex 120 and that second pattern.
    	CheckArrayOfRegexesResult result = new CheckArrayOfRegexesResult(false, Integer.MAX_VALUE, null);
    	Matcher matcher;

        for (int i = 0; i < regexes.length; i++) {

            Pattern regex = regexes[i];
            // Each shared static Pattern is locked while its matcher is built and used, so callers
            // that lock on the same Pattern objects are serialized per pattern.
            synchronized (regex) {
                matcher = regex.matcher(text);

                if (matcher.find()) {
                	
                	// Only the first find of each regex is considered; when that match is skipped
                	// below, the regex adds nothing even if it would match again later in the
                	// text.
                	int startIndex = matcher.start();

                	// Skip a match near the start whose header block names the bounce's own From or To address
                	if (startIndex < 10 && text.length() > 110 && text.substring(startIndex, startIndex + 100).startsWith("From") 
                			&& _message.getFieldNonNull("FromAddress").length() > 5 
                			&& text.substring(startIndex, startIndex + 100).toLowerCase().contains(_message.getFieldNonNull("FromAddress").toLowerCase()))
                	{
                		// This skip applies only when the match starts within the first 10
                		// characters and the text is over 110 long, so startIndex + 100 is below
                		// 110 and the 100-character substring stays in range; the block must begin
                		// with "From" and contain the bounce's From address (over 5 characters),
                		// compared in lower case.
                		CMonitorManager.LogTrace("Skipping apparent original message since it is supposedly from the From address of the bounce");
                	} else if (startIndex < 10 && text.length() > 110 && text.substring(startIndex, startIndex + 100).startsWith("To:") 
		                && _message.getFieldNonNull("ToAddress").length() > 5
		                && text.substring(startIndex, startIndex + 100).toLowerCase().contains(_message.getFieldNonNull("ToAddress").toLowerCase()))
                	{
                		// The same test for a block beginning with "To:" that contains the
                		// bounce's To address; either skip leaves the result unchanged for this
                		// regex.
                		CMonitorManager.LogTrace("Skipping apparent original message since it is supposedly to the To address of the bounce");
                	} else {
                        // A match that passed both checks competes for the earliest start through
                        // MergeMatch.
                        result.MergeMatch(regex, startIndex);
                	}
                }
            }
        }

        // When nothing matched, AnyMatched is false and PatternMatched is null, which callers must
        // test before using MinStartIndex.
        return result;
    }

    /**
     * Try to find and strip off the original message
     */
    private void ExtractValue() {

        // Every branch below sets both _value and, except the final fallback, the FromMobile
        // field, so a caller sees both updated after one GetValue.
        String bodyVal = _message.getField("Body");

        // A null, empty or whitespace-only body caches "" and clears FromMobile without running
        // any pattern.
        if (bodyVal == null || bodyVal.trim().length() == 0) {
            _value = "";
            _message.SetField("FromMobile", false);
            return;
        }

        // Only the first 10K characters are examined
        if (bodyVal.length() > 10000) {
            // Only the first 10000 characters are searched, so a marker beyond that index is never
            // found; e.g. a 25000-character body is examined as its first 10000 characters.
            bodyVal = bodyVal.substring(0, 10000);
        }

        // Now, check the original start regexes that override exclusion
        CheckArrayOfRegexesResult checkArrayOfRegexesResult = CheckArrayOfRegexes(originalStartRegexesThatOverrideExclusion, bodyVal);
        // An overriding marker wins even if an exclusion marker is also present, because the
        // exclusion list is checked only after this branch.
        if (checkArrayOfRegexesResult.AnyMatched) {

        	// There was a match of one of the regexes that overrides exclusion, so keep the text before the match
        	_value = CHelper.StripCharactersFrontAndEnd(bodyVal.substring(0, checkArrayOfRegexesResult.MinStartIndex), charactersToTrim);
        	// FromMobile is true only when the pattern that decided the cut is one of the mobile
        	// signature patterns.
        	_message.SetField("FromMobile", mobilePhonePatterns.contains(checkArrayOfRegexesResult.PatternMatched));
        	return;
        }
        
        // Now, check the excludes for original message start
        for (int i = 0; i < excludeOriginalStartRegexes.length; i++) {
            // The first exclusion that matches anywhere stops the search; later exclusions are not
            // tried.
            Pattern regex = excludeOriginalStartRegexes[i];
            
            synchronized (regex) {

                Matcher m = regex.matcher(bodyVal);

                if (m.find()) {
                    // The body contained an exclude for original message start, so just return the body as is
                    _value = bodyVal;
                    // The value here is the examined text, which for a body longer than 10000
                    // characters is only its first 10000 characters.
                    _message.SetField("FromMobile", false);
                    return;
                }
            }
        }

        // Find the earliest of the regexes that matches, and use it as the original start
        checkArrayOfRegexesResult = CheckArrayOfRegexes(originalStartRegexes, bodyVal);
        // The earliest match among all start markers decides the cut, so an attribution at index
        // 200 beats a header block at index 900.
        if (checkArrayOfRegexesResult.AnyMatched) {

            // We found a match for the original message, so just return the part before the match
        	_value = CHelper.StripCharactersFrontAndEnd(bodyVal.substring(0, checkArrayOfRegexesResult.MinStartIndex), charactersToTrim);
        	// A mobile signature deciding the cut marks the message as sent from a mobile device;
        	// any other start marker clears FromMobile.
        	_message.SetField("FromMobile", mobilePhonePatterns.contains(checkArrayOfRegexesResult.PatternMatched));
        	return;
        }

        // There was no match for one of the original message start blocks, so use the marker [> lines] method
    	_message.SetField("FromMobile", false);

        // Marker fallback: a body with many '>' quoted lines is cut around them, e.g. a reply
        // above eleven quoted lines keeps only the reply.
        Matcher matcher;

        // The first marker regex with enough matches decides the value and ends the method;
        // regexes with too few matches are skipped.
        for (int i = 0; i < originalLineMarkerRegexes.length; i++) {
            Pattern originalLineMarkerRegex = originalLineMarkerRegexes[i];
            
            // The count restarts at zero for each marker regex, so matches of different regexes
            // are never added together.
            int originalLineMarkerCount = 0;

            synchronized (originalLineMarkerRegex) {
                // Counting stops once the count reaches 11, one more than the limit, so a body
                // with hundreds of quoted lines is not fully counted here.
                matcher = originalLineMarkerRegex.matcher(bodyVal);
                
                // Count how many matches this regex has
                while (matcher.find() && originalLineMarkerCount <= originalLineMarkerCountLimit) {
                    // The find in the loop condition runs before the limit test, so the count can
                    // be at most originalLineMarkerCountLimit + 1.
                    originalLineMarkerCount++;
                }

                // A count of 10 or less means too few quoted lines, so the next marker regex is
                // tried.
                if (originalLineMarkerCount <= originalLineMarkerCountLimit) {
                    // This line marker regex does not have enough matches to classify this as the start location of the original
                    continue;
                }

                // This line marker regex has enough matches; the original message starts at its first match

                matcher = originalLineMarkerRegex.matcher(bodyVal);
                
                // Perform one find to start 
                matcher.find();
                // A fresh matcher is created because the counting loop has consumed the first; at
                // least 11 matches exist here, so this find succeeds.
                int firstMatchStart = matcher.start();

                // Starting from the first match start, then overwritten by the end of each later
                // match, so it ends as the end of the last quoted line.
                int lastMatchEnd = firstMatchStart;

                // Calculate the end point of the last match
                while (matcher.find()) {
                    // Unquoted lines lying between the first and last quoted lines fall inside
                    // this span and are dropped with the quoted ones.
                    lastMatchEnd = matcher.end();
                }

                // Anything before the first match goes into the value
                _value = "";
                
                // Text before the first quoted line is kept; when quoting begins at index 0 the
                // value starts as "".
                if (firstMatchStart > 0) {
                    _value = CHelper.StripCharactersFrontAndEnd(bodyVal.substring(0, firstMatchStart), charactersToTrim);
                }

                // Text after the last quoted line is trimmed and appended after a CRLF, e.g.
                // "Thanks", eleven quoted lines, then "Bye" gives "Thanks\r\nBye".
                if (lastMatchEnd < bodyVal.length()) {
                    // If there is more text after the last > marked line, include it
                    _value += "\r\n" + bodyVal.substring(lastMatchEnd).trim();
                }
            }

            // Reached only for a regex that passed the count check, so the first qualifying marker
            // regex settles the value.
            return;
        }
    	
        // If all else fails just put the whole message body in the value
       	_value = _message.getField("Body"); 
    }

    /**
     * ^.* makes the match start at the beginning of the separator line, so the kept prefix ends
     * just before that line; dashes or equals signs may surround the phrase.
     */
    private static Pattern BuildRegexForDashOriginalMessageDash(String text) {
        return Pattern.compile("^.*[\\-=]{2,100}[ ]*" + text + "[ ]*[\\-=]{2,100}", Pattern.MULTILINE | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * \A.{0,10} allows the phrase only after at most 10 leading characters of the body; DOTALL
     * lets those characters include line breaks.
     */
    private static Pattern BuildRegexForStartOfMessage(String text) {
        return Pattern.compile("\\A.{0,10}" + text, Pattern.DOTALL | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    }

    /**
     * Four-label overload: the built pattern requires one label line followed by exactly three
     * more.
     */
    private static Pattern BuildRegexForHeaders(String header1, String header2, String header3, String header4) {
    	return BuildRegexForHeaders(new String[] {header1, header2, header3, header4});
    }
    
    /**
     * Three-label overload: one label line followed by exactly two more.
     */
    private static Pattern BuildRegexForHeaders(String header1, String header2, String header3) {
    	return BuildRegexForHeaders(new String[] {header1, header2, header3});
    }

    /**
     * For From, To, Subject the pattern is a first line with any of the three labels and a colon,
     * then exactly two following lines each starting, after an optional > and spaces, with any of
     * the labels.
     */
    private static Pattern BuildRegexForHeaders(String[] headers) {
        StringBuilder text = new StringBuilder();

        // The first label may follow dashes, underscores or whitespace and is not anchored with ^,
        // so it can begin mid-line; later lines are anchored with ^.
        text.append("[\\-_]*\\s*(");

        for (int i = 0; i < headers.length; i++) {
            if (i != 0) {
                text.append("|");
            }
            
            text.append("(");
            text.append(headers[i]);
            text.append("[ ]*[:]");
            text.append(")");
        }

        // Labels are inserted as raw regex, so classes such as Envoy[eé] and [AÀ] work, and the
        // same label may satisfy several lines because the order is not fixed.
        text.append(").*$\\s*");
        // Each following line may start with an optional > and spaces, so a header block inside
        // quoted text also matches.
        text.append("(^[>]?[ ]*(");
        
        for (int i = 0; i < headers.length; i++) {
            if (i != 0) {
                text.append("|");
            }
            
            text.append("(");
            text.append(headers[i]);
            text.append("[ ]*[:]");
            text.append(")");
        }

        text.append(").*$\\s*)");

        // The remaining header lines must follow exactly headers.length - 1 times
        text.append("{");
        // The repeat count is fixed at headers.length - 1, e.g. {3,3} for four labels, so the
        // block needs that many lines after the first.
        text.append(headers.length - 1);
        text.append(",");
        text.append(headers.length - 1);
        text.append("}");

        // MULTILINE anchors ^ and $ at each line of the block; case-insensitive matching lets
        // from: and FROM: match the same label.
        return Pattern.compile(text.toString(), Pattern.MULTILINE | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    }
    
}
