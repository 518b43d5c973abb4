/*
 * Provides static text, byte and address helpers: decoding of HTML character references,
 * quoted-printable pairs and MIME header words; substring replacement; character stripping,
 * including a variant that folds accented and look-alike characters for rule matching; hex
 * conversion; and extraction of an email address from a header value. The entity table built at
 * class load feeds decodeEscapedSequenceForHTML, getFromHex backs decodeQP, and getAddress finds
 * the address through getTokenAtPosition and its private delimiter tests. decrypt creates a
 * Blowfish cipher on first use and keeps it in a static field, so the method is synchronized.
 * encryptPassword and decryptPassword apply a reversible per-character substitution behind a fixed
 * eight-character prefix.
 */
package com.lormevia.ResponseMaster;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has only static members, so the entity table, the cipher and the compiled pattern are shared by
 * every caller in the process.
 */
public class CHelper
{
	/**
	 * Maps the text between '&' and ';' of an HTML character reference to its character. Keys are
	 * case sensitive, so "Dagger" and "dagger" are separate entries. It is filled once in the
	 * static block and only read after that.
	 */
	private static Hashtable<String, Character> _EscapeSequenceMap = null;
	
	/**
	 * Runs once when the class is initialized, so the table is complete before any call to
	 * decodeEscapedSequenceForHTML.
	 */
	static
	{
		_EscapeSequenceMap = new Hashtable<String, Character>();
		_EscapeSequenceMap.put("lsquo", new Character((char)0x2018));
		_EscapeSequenceMap.put("rsquo", new Character((char)0x2019));
		_EscapeSequenceMap.put("sbquo", new Character((char)0x201A));
		_EscapeSequenceMap.put("ldquo", new Character((char)0x201C));
		_EscapeSequenceMap.put("rdquo", new Character((char)0x201D));
		_EscapeSequenceMap.put("bdquo", new Character((char)0x201E));
		_EscapeSequenceMap.put("dagger", new Character((char)0x2020));
		_EscapeSequenceMap.put("Dagger", new Character((char)0x2021));
		_EscapeSequenceMap.put("permil", new Character((char)0x2030));
		_EscapeSequenceMap.put("lsaquo", new Character((char)0x2039));
		_EscapeSequenceMap.put("rsaquo", new Character((char)0x203A));
		_EscapeSequenceMap.put("spades", new Character((char)0x2660));
		_EscapeSequenceMap.put("clubs", new Character((char)0x2663));
		_EscapeSequenceMap.put("hearts", new Character((char)0x2665));
		_EscapeSequenceMap.put("diams", new Character((char)0x2666));
		_EscapeSequenceMap.put("oline", new Character((char)0x203E));
		_EscapeSequenceMap.put("larr", new Character((char)0x2190));
		_EscapeSequenceMap.put("uarr", new Character((char)0x2191));
		_EscapeSequenceMap.put("rarr", new Character((char)0x2192));
		_EscapeSequenceMap.put("darr", new Character((char)0x2193));
		_EscapeSequenceMap.put("trade", new Character((char)0x2122));
		_EscapeSequenceMap.put("quot", new Character((char)0x0022));
		_EscapeSequenceMap.put("amp", new Character((char)0x0026));
		_EscapeSequenceMap.put("frasl", new Character((char)0x002f));
		_EscapeSequenceMap.put("lt", new Character((char)0x003c));
		_EscapeSequenceMap.put("gt", new Character((char)0x003e));
		_EscapeSequenceMap.put("ndash", new Character((char)0x2013));
		_EscapeSequenceMap.put("mdash", new Character((char)0x2014));
		// "nbsp" maps to an ordinary space (0x20), not U+00A0, so decoded text holds a plain space
		// where the reference stood.
		_EscapeSequenceMap.put("nbsp", new Character((char)0x0020));
		_EscapeSequenceMap.put("iexcl", new Character((char)0x00A1));
		_EscapeSequenceMap.put("cent", new Character((char)0x00A2));
		_EscapeSequenceMap.put("pound", new Character((char)0x00A3));
		_EscapeSequenceMap.put("curren", new Character((char)0x00A4));
		_EscapeSequenceMap.put("yen", new Character((char)0x00A5));
		_EscapeSequenceMap.put("brvbar", new Character((char)0x00A6));
		// Alias that maps to the same character as "brvbar" just above.
		_EscapeSequenceMap.put("brkbar", new Character((char)0x00A6));
		_EscapeSequenceMap.put("sect", new Character((char)0x00A7));
		_EscapeSequenceMap.put("uml", new Character((char)0x00A8));
		// Alias that maps to the same character as "uml".
		_EscapeSequenceMap.put("die", new Character((char)0x00A8));
		_EscapeSequenceMap.put("copy", new Character((char)0x00A9));
		_EscapeSequenceMap.put("ordf", new Character((char)0x00AA));
		_EscapeSequenceMap.put("laquo", new Character((char)0x00AB));
		_EscapeSequenceMap.put("not", new Character((char)0x00AC));
		_EscapeSequenceMap.put("shy", new Character((char)0x00AD));
		_EscapeSequenceMap.put("reg", new Character((char)0x00AE));
		_EscapeSequenceMap.put("macr", new Character((char)0x00AF));
		// Alias that maps to the same character as "macr".
		_EscapeSequenceMap.put("hibar", new Character((char)0x00AF));
		_EscapeSequenceMap.put("deg", new Character((char)0x00B0));
		_EscapeSequenceMap.put("plusmn", new Character((char)0x00B1));
		_EscapeSequenceMap.put("sup2", new Character((char)0x00B2));
		_EscapeSequenceMap.put("sup3", new Character((char)0x00B3));
		_EscapeSequenceMap.put("acute", new Character((char)0x00B4));
		_EscapeSequenceMap.put("micro", new Character((char)0x00B5));
		_EscapeSequenceMap.put("para", new Character((char)0x00B6));
		_EscapeSequenceMap.put("middot", new Character((char)0x00B7));
		_EscapeSequenceMap.put("cedil", new Character((char)0x00B8));
		_EscapeSequenceMap.put("sup1", new Character((char)0x00B9));
		_EscapeSequenceMap.put("ordm", new Character((char)0x00BA));
		_EscapeSequenceMap.put("raquo", new Character((char)0x00BB));
		_EscapeSequenceMap.put("frac14", new Character((char)0x00BC));
		_EscapeSequenceMap.put("frac12", new Character((char)0x00BD));
		_EscapeSequenceMap.put("frac34", new Character((char)0x00BE));
		_EscapeSequenceMap.put("iquest", new Character((char)0x00BF));
		_EscapeSequenceMap.put("Agrave", new Character((char)0x00C0));
		_EscapeSequenceMap.put("Aacute", new Character((char)0x00C1));
		_EscapeSequenceMap.put("Acirc", new Character((char)0x00C2));
		_EscapeSequenceMap.put("Atilde", new Character((char)0x00C3));
		_EscapeSequenceMap.put("Auml", new Character((char)0x00C4));
		_EscapeSequenceMap.put("Aring", new Character((char)0x00C5));
		_EscapeSequenceMap.put("AElig", new Character((char)0x00C6));
		_EscapeSequenceMap.put("Ccedil", new Character((char)0x00C7));
		_EscapeSequenceMap.put("Egrave", new Character((char)0x00C8));
		_EscapeSequenceMap.put("Eacute", new Character((char)0x00C9));
		_EscapeSequenceMap.put("Ecirc", new Character((char)0x00CA));
		_EscapeSequenceMap.put("Euml", new Character((char)0x00CB));
		_EscapeSequenceMap.put("Igrave", new Character((char)0x00CC));
		_EscapeSequenceMap.put("Iacute", new Character((char)0x00CD));
		_EscapeSequenceMap.put("Icirc", new Character((char)0x00CE));
		_EscapeSequenceMap.put("Iuml", new Character((char)0x00CF));
		_EscapeSequenceMap.put("ETH", new Character((char)0x00D0));
		_EscapeSequenceMap.put("Ntilde", new Character((char)0x00D1));
		_EscapeSequenceMap.put("Ograve", new Character((char)0x00D2));
		_EscapeSequenceMap.put("Oacute", new Character((char)0x00D3));
		_EscapeSequenceMap.put("Ocirc", new Character((char)0x00D4));
		_EscapeSequenceMap.put("Otilde", new Character((char)0x00D5));
		_EscapeSequenceMap.put("Ouml", new Character((char)0x00D6));
		_EscapeSequenceMap.put("times", new Character((char)0x00D7));
		_EscapeSequenceMap.put("Oslash", new Character((char)0x00D8));
		_EscapeSequenceMap.put("Ugrave", new Character((char)0x00D9));
		_EscapeSequenceMap.put("Uacute", new Character((char)0x00DA));
		_EscapeSequenceMap.put("Ucirc", new Character((char)0x00DB));
		_EscapeSequenceMap.put("Uuml", new Character((char)0x00DC));
		_EscapeSequenceMap.put("Yacute", new Character((char)0x00DD));
		_EscapeSequenceMap.put("THORN", new Character((char)0x00DE));
		_EscapeSequenceMap.put("szlig", new Character((char)0x00DF));
		_EscapeSequenceMap.put("agrave", new Character((char)0x00E0));
		_EscapeSequenceMap.put("aacute", new Character((char)0x00E1));
		_EscapeSequenceMap.put("acirc", new Character((char)0x00E2));
		_EscapeSequenceMap.put("atilde", new Character((char)0x00E3));
		_EscapeSequenceMap.put("auml", new Character((char)0x00E4));
		_EscapeSequenceMap.put("aring", new Character((char)0x00E5));
		_EscapeSequenceMap.put("aelig", new Character((char)0x00E6));
		_EscapeSequenceMap.put("ccedil", new Character((char)0x00E7));
		_EscapeSequenceMap.put("egrave", new Character((char)0x00E8));
		_EscapeSequenceMap.put("eacute", new Character((char)0x00E9));
		_EscapeSequenceMap.put("ecirc", new Character((char)0x00EA));
		_EscapeSequenceMap.put("euml", new Character((char)0x00EB));
		_EscapeSequenceMap.put("igrave", new Character((char)0x00EC));
		_EscapeSequenceMap.put("iacute", new Character((char)0x00ED));
		_EscapeSequenceMap.put("icirc", new Character((char)0x00EE));
		_EscapeSequenceMap.put("iuml", new Character((char)0x00EF));
		_EscapeSequenceMap.put("eth", new Character((char)0x00F0));
		_EscapeSequenceMap.put("ntilde", new Character((char)0x00F1));
		_EscapeSequenceMap.put("ograve", new Character((char)0x00F2));
		_EscapeSequenceMap.put("oacute", new Character((char)0x00F3));
		_EscapeSequenceMap.put("ocirc", new Character((char)0x00F4));
		_EscapeSequenceMap.put("otilde", new Character((char)0x00F5));
		_EscapeSequenceMap.put("ouml", new Character((char)0x00F6));
		_EscapeSequenceMap.put("divide", new Character((char)0x00F7));
		_EscapeSequenceMap.put("oslash", new Character((char)0x00F8));
		_EscapeSequenceMap.put("ugrave", new Character((char)0x00F9));
		_EscapeSequenceMap.put("uacute", new Character((char)0x00FA));
		_EscapeSequenceMap.put("ucirc", new Character((char)0x00FB));
		_EscapeSequenceMap.put("uuml", new Character((char)0x00FC));
		_EscapeSequenceMap.put("yacute", new Character((char)0x00FD));
		_EscapeSequenceMap.put("thorn", new Character((char)0x00FE));
		_EscapeSequenceMap.put("yuml", new Character((char)0x00FF));
		
		_EscapeSequenceMap.put("bull", new Character((char)0x2022));
		
		// Decimal references from 128 to 159 are stored as keys here. The table lookup in
		// decodeEscapedSequenceForHTML runs before the numeric parse, so "&#147;" yields 0x201C,
		// the same character as "ldquo", and not control code 147. These are the characters the
		// Windows-1252 code page puts at those byte values.
		_EscapeSequenceMap.put("#128", new Character((char)0x20AC)); 
		_EscapeSequenceMap.put("#130", new Character((char)0x201A)); 
		_EscapeSequenceMap.put("#131", new Character((char)0x0192)); 
		_EscapeSequenceMap.put("#132", new Character((char)0x201E)); 
		_EscapeSequenceMap.put("#133", new Character((char)0x2026)); 
		_EscapeSequenceMap.put("#134", new Character((char)0x2020)); 
		_EscapeSequenceMap.put("#135", new Character((char)0x2021)); 
		_EscapeSequenceMap.put("#136", new Character((char)0x02C6)); 
		_EscapeSequenceMap.put("#137", new Character((char)0x2030)); 
		_EscapeSequenceMap.put("#138", new Character((char)0x0160)); 
		_EscapeSequenceMap.put("#139", new Character((char)0x2039)); 
		_EscapeSequenceMap.put("#140", new Character((char)0x0152)); 
		_EscapeSequenceMap.put("#145", new Character((char)0x2018)); 
		_EscapeSequenceMap.put("#146", new Character((char)0x2019)); 
		_EscapeSequenceMap.put("#147", new Character((char)0x201C)); 
		_EscapeSequenceMap.put("#148", new Character((char)0x201D)); 
		_EscapeSequenceMap.put("#149", new Character((char)0x2022)); 
		_EscapeSequenceMap.put("#150", new Character((char)0x2013)); 
		_EscapeSequenceMap.put("#151", new Character((char)0x2014)); 
		_EscapeSequenceMap.put("#152", new Character((char)0x02DC)); 
		_EscapeSequenceMap.put("#153", new Character((char)0x2122)); 
		_EscapeSequenceMap.put("#154", new Character((char)0x0161)); 
		_EscapeSequenceMap.put("#155", new Character((char)0x203A)); 
		_EscapeSequenceMap.put("#156", new Character((char)0x0153)); 
		_EscapeSequenceMap.put("#159", new Character((char)0x0178)); 
	}
	/**
	 * Created by the first successful call to decrypt and reused by later calls. It is set back to
	 * null if initialization fails, and decrypt's synchronized modifier serializes access to it.
	 */
	private static javax.crypto.Cipher javaxCipher = null;
	
	/**
	 * If the thread is interrupted, the wait ends early and the exception is absorbed, so a caller
	 * cannot tell whether the full time passed.
	 */
	public static void Sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException ie) {}
	}

	/**
	 * Replaces each non-overlapping match from left to right, resuming the search just past the
	 * previous match. Matching can ignore case, but the kept text is copied from the original.
	 * Example: ("aXbx", "x", "-", true) searches the lowercased "axbx", finds index 1 and appends
	 * "a-", then finds index 3 and appends "b-". Now nextIndex is 4, which equals the length, so
	 * the result is "a-b-". Offsets found in the lowercased copy are applied to the original
	 * string, which requires lowercasing to leave the length unchanged.
	 */
	public static String replaceString(String searchIn, String toSearchFor,
			String replaceWithThis, boolean caseInsensitive)
	{
		// An empty search string must be rejected. indexOf("") matches at nextIndex itself, so
		// nextIndex would never advance and the loop would never end.
		if (searchIn == null || searchIn.length() == 0 || toSearchFor == null || toSearchFor.length() == 0)
			return searchIn;
		
		// A null replacement turns every match into a deletion.
		if (replaceWithThis == null) replaceWithThis = "";
		
		StringBuffer sb = new StringBuffer((int)(((double)searchIn.length()) * 1.2)); // Initial capacity 20% larger to compensate for expansion
		
		String cSearchIn = searchIn, cSearchFor = toSearchFor;
		if (caseInsensitive) { cSearchIn = cSearchIn.toLowerCase(); cSearchFor = cSearchFor.toLowerCase(); }
		
		int nextIndex = 0;
		int currentIndex = cSearchIn.indexOf(cSearchFor, nextIndex);
		while (currentIndex >= 0)
		{
			// Slices come from searchIn, not cSearchIn, so text outside the matches keeps its
			// original case.
			sb.append(searchIn.substring(nextIndex, currentIndex));
			sb.append(replaceWithThis);
			
			nextIndex = currentIndex + cSearchFor.length();
			// When a match ends exactly at the end of the string, the loop stops without another
			// search.
			if (nextIndex >= searchIn.length())
				currentIndex = -1;		// End of string
			else
				currentIndex = cSearchIn.indexOf(cSearchFor, nextIndex);
		}
		
		// Appends the unmatched tail after the last replacement. If the last match reached the
		// end, nothing is left to add.
		if (nextIndex < searchIn.length())
			sb.append(searchIn.substring(nextIndex));
		
		return sb.toString();
	}
	
	/**
	 * Turns two hex digit characters from a quoted-printable "=XY" escape into one char from 0 to
	 * 255. Example: ('4','1') becomes "41", getFromHex gives the byte 0x41, and the result is 'A'.
	 * getFromHex counts characters that are not hex digits as 0, so ('G','1') gives char 1.
	 */
	public static char decodeQP(char hexChar1, char hexChar2)
	{
		// Hex ascii pairs. Rather than try to do this manually, I let getFromHex deal with it
		// and wrap the result in a try/catch
		try
		{
			String hexValue = Character.toString(hexChar1) + Character.toString(hexChar2);
			// The byte is signed, so "E9" comes back as -23. Masking with 0xFF gives 233, the
			// unsigned value, before the cast to char.
			return (char)(getFromHex(hexValue)[0] & 0xFF);
		}
		catch (ResponseMasterException rue)
		{		
		}
		
		// Not a correct mapping - substitute a question mark
		return '?';
	}
	
	/**
	 * Takes the text between '&' and ';' and returns one char. An empty argument gives back '&'
	 * itself. The named table is tried first, and it includes the "#128" to "#159" keys. Next
	 * comes "#x" plus hex, or "#" plus decimal, each up to Character.MAX_VALUE (65535). Examples:
	 * "#x41" and "#65" both give 'A', and "#147" is found in the table. Anything else throws
	 * ResponseMasterDecodingException.
	 */
	public static char decodeEscapedSequenceForHTML(String escapeChars) throws ResponseMasterDecodingException
	{
		if (escapeChars.length() == 0)
			return '&';
		
		boolean found = false;
		char mappedChar = '?';
		
		if (_EscapeSequenceMap.containsKey(escapeChars))
		{
			found = true;
			Character charObj = _EscapeSequenceMap.get(escapeChars);
			mappedChar = charObj.charValue();
		}
		
		if (found == false && escapeChars.charAt(0) == '#')
		{
			try
			{
				// For "#x" with nothing after it, IsHex("") is true and parseInt("") throws
				// NumberFormatException. A value too large for an int, such as "#99999999999",
				// also throws. Both cases are caught below, logged, and rethrown as
				// ResponseMasterDecodingException.
				if (escapeChars.length() >= 2 && (escapeChars.charAt(1) == 'x' || escapeChars.charAt(1) == 'X'))
				{
					// Hex reference
					if (IsHex(escapeChars.substring(2)) && Integer.parseInt(escapeChars.substring(2), 16) <= Character.MAX_VALUE)
					{
						mappedChar = (char)Integer.parseInt(escapeChars.substring(2), 16);
						found = true;
					}
				}
				else if (escapeChars.length() >= 2)
				{
					// Decimal reference
					if (IsDigits(escapeChars.substring(1)) && Integer.parseInt(escapeChars.substring(1), 10) <= Character.MAX_VALUE)
					{
						mappedChar = (char)Integer.parseInt(escapeChars.substring(1), 10);
						found = true;
					}
				}
			}
			catch (Exception ex)
			{
				CMonitorManager.LogError("Exception getting HTML escape sequence", ex); 
				throw new ResponseMasterDecodingException("Invalid HTML escape sequence=" + escapeChars + ", error=" + ex);
			}
		}
	
		if (found)
			return mappedChar;
		else
		{
			// Text containing '=' (as in "&id=5" from a URL query) is reported with the
			// two-argument exception and true. Other unknown names get a message that shows the
			// sequence in "&...;" form.
			if (escapeChars.indexOf("=") >= 0)
				throw new ResponseMasterDecodingException("Error decoding, probably a URL", true);
			else
				throw new ResponseMasterDecodingException("Couldn't decode HTML escape sequence= &" + escapeChars + ";");
		}
	}
	
	/**
	 * Decrypts the content of the stream and returns the plaintext minus its first 8 bytes. On the
	 * first call, or after an earlier failed initialization, it builds the
	 * Blowfish/CBC/PKCS5Padding cipher. The key is made by XOR-ing each element of CMain.RULE_KEY
	 * with a constant mask. Per the JCE contract, doFinal returns the cipher to its initialized
	 * state, which is what lets one instance decrypt again on the next call. Any Exception or
	 * Error is logged and wrapped in ResponseMasterException.
	 */
	protected static synchronized byte[] decrypt(InputStream is, int byteInArrayReadSoFar) throws ResponseMasterException
	{
		if (javaxCipher == null)
		{
			byte[] keyBytes = new byte[CMain.RULE_KEY.length];
			for (int i=0; i<CMain.RULE_KEY.length; i++)
				keyBytes[i] = (byte)(((int)CMain.RULE_KEY[i]) ^ 0x7b);
			
			try
			{
				// Init cipher 
				javaxCipher = javax.crypto.Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
				javax.crypto.spec.SecretKeySpec secret = new javax.crypto.spec.SecretKeySpec(keyBytes, "Blowfish");
				byte[] ivSpecBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
				javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(ivSpecBytes);
				javaxCipher.init(javax.crypto.Cipher.DECRYPT_MODE, secret, ivSpec);
			}
			catch (Exception ex)
			{
				// Clearing the field makes the next call try initialization again instead of using
				// a cipher that was never initialized.
				javaxCipher = null;
				CMonitorManager.LogError("Exception while initializing decryption engine", ex);
				throw new ResponseMasterException("Exception while decrypting new rules", ex);
			}
			catch (Error er)
			{
				javaxCipher = null;
				CMonitorManager.LogError("Error while initializing decryption engine", er);
				throw new ResponseMasterException("Error while decrypting new rules", er);
			}
		}
		
		// Make the buffer large enough for all the data we will get.
		try
		{
			// A single read() into a buffer twice the size of the caller's hint provides all the
			// ciphertext that is decrypted. The caller must supply a stream whose full content
			// comes back from that one read and fits in the buffer; whatever the read returns is
			// treated as the whole input.
			byte[] inputBytes = new byte[byteInArrayReadSoFar * 2];
			int readByteCount = is.read(inputBytes);
			// This method closes the caller's stream, so the stream cannot be read again after the
			// call.
			is.close();
			
			// Decrypt
			byte[] decrypted = new byte[javaxCipher.getOutputSize(readByteCount)];
			int readBytesLength = javaxCipher.doFinal(inputBytes, 0, readByteCount, decrypted);
			
			// Strip the first 8 bytes of this byte array
			byte[] finalResult = new byte[readBytesLength - 8];
			System.arraycopy(decrypted, 8, finalResult, 0, readBytesLength - 8);
			
			return finalResult;
		}
		catch (java.lang.Exception ex)
		{
			// Exception while decrypting
			CMonitorManager.LogError("Exception while decrypting new rules", ex);
			throw new ResponseMasterException("Exception while decrypting new rules", ex);
		}
		catch (java.lang.Error er)
		{
			// Exception while decrypting
			CMonitorManager.LogError("Error while decrypting new rules", er);
			throw new ResponseMasterException("Error while decrypting new rules", er);
		}
	}
	
	/**
	 * Strings that do not start with the fixed eight-character prefix are treated as plain text
	 * and returned unchanged. The bare prefix stands for an empty password. Otherwise each
	 * character after the prefix goes through MapCharReverse. A null argument throws
	 * NullPointerException at length().
	 */
	public static String decryptPassword(String encryptedPassword)
	{
		if (encryptedPassword.length() < 8 || encryptedPassword.startsWith("1kajs902") == false)
		{
			// Just return value
			return encryptedPassword;
		}
		else if (encryptedPassword.length() == 8)
		{
			// An empty password
			return "";
		}
		else
		{
			// Decrypt the thing
			String restPortion = encryptedPassword.substring(8);
			// setLength fills the buffer with '\0' characters, so setCharAt can write at every
			// index in the loop below.
			StringBuffer result = new StringBuffer(restPortion.length()); 
			result.setLength(restPortion.length());
			for (int i=0; i<restPortion.length(); i++)
			{
				// Decrypt character
				char encodedChar = restPortion.charAt(i);
				char decodedChar = MapCharReverse(encodedChar);
				result.setCharAt(i, decodedChar);
			}
			
			return result.toString();
		}
	}
	
	/**
	 * Adds the prefix and substitutes each character with MapChar, so the output is 8 characters
	 * longer than the input. Input that already starts with the prefix is returned as it is, so a
	 * second call does not encode twice. This also means a plain password that begins with the
	 * prefix is never encoded. An empty password becomes the bare prefix, which decryptPassword
	 * turns back into "".
	 */
	public static String encryptPassword(String password)
	{
		// encrypts the password in a VERY simple way , simple string replacements
		if (password.length() < 8 || password.startsWith("1kajs902") == false)
		{
			// Not encrypted yet
			
			StringBuffer result = new StringBuffer(8 + password.length());
			result.append("1kajs902");
			// Extends the buffer with '\0' after the 8 prefix characters so that setCharAt(i + 8)
			// stays in range.
			result.setLength(8 + password.length());
			for (int i=0; i<password.length(); i++)
			{
				char ch = password.charAt(i);
				char mappedCh = MapChar(ch);
				result.setCharAt(i + 8, mappedCh);
			}
			
			return result.toString();
		}
		else
		{
			// Password is already encrypted, so just return it
			return password;
		}
	}
	
	/**
	 * Maps each printable ASCII character (space through '~') to another printable ASCII
	 * character. Any other character, including control and non-ASCII characters, becomes a space.
	 * MapCharReverse maps that space back to whichever printable character MapChar sends to space,
	 * so such characters do not survive a round trip.
	 */
	protected static char MapChar(char ch)
	{
		// Simple substitution of printable ASCII characters; anything else becomes a space
		int charInt = (int)ch;
		
		int mappedCharInt;
		switch (charInt)
		{
			case (int)' ': mappedCharInt = 72; break;
			case (int)'!': mappedCharInt = 91; break;
			case (int)'"': mappedCharInt = 92; break;
			case (int)'#': mappedCharInt = 95; break;
			case (int)'$': mappedCharInt = 34; break;
			case (int)'%': mappedCharInt = 115; break;
			case (int)'&': mappedCharInt = 74; break;
			case (int)'\'': mappedCharInt = 103; break;
			case (int)'(': mappedCharInt = 65; break;
			case (int)')': mappedCharInt = 46; break;
			case (int)'*': mappedCharInt = 47; break;
			case (int)'+': mappedCharInt = 93; break;
			case (int)',': mappedCharInt = 32; break;
			case (int)'-': mappedCharInt = 114; break;
			case (int)'.': mappedCharInt = 77; break;
			case (int)'/': mappedCharInt = 62; break;
			case (int)'0': mappedCharInt = 55; break;
			case (int)'1': mappedCharInt = 68; break;
			case (int)'2': mappedCharInt = 80; break;
			case (int)'3': mappedCharInt = 121; break;
			case (int)'4': mappedCharInt = 123; break;
			case (int)'5': mappedCharInt = 64; break;
			case (int)'6': mappedCharInt = 83; break;
			case (int)'7': mappedCharInt = 107; break;
			case (int)'8': mappedCharInt = 75; break;
			case (int)'9': mappedCharInt = 111; break;
			case (int)':': mappedCharInt = 89; break;
			case (int)';': mappedCharInt = 82; break;
			case (int)'<': mappedCharInt = 105; break;
			case (int)'=': mappedCharInt = 70; break;
			case (int)'>': mappedCharInt = 42; break;
			case (int)'?': mappedCharInt = 63; break;
			case (int)'@': mappedCharInt = 112; break;
			case (int)'A': mappedCharInt = 67; break;
			case (int)'B': mappedCharInt = 106; break;
			case (int)'C': mappedCharInt = 78; break;
			case (int)'D': mappedCharInt = 109; break;
			case (int)'E': mappedCharInt = 39; break;
			case (int)'F': mappedCharInt = 76; break;
			case (int)'G': mappedCharInt = 60; break;
			case (int)'H': mappedCharInt = 71; break;
			case (int)'I': mappedCharInt = 40; break;
			case (int)'J': mappedCharInt = 87; break;
			case (int)'K': mappedCharInt = 69; break;
			case (int)'L': mappedCharInt = 81; break;
			case (int)'M': mappedCharInt = 54; break;
			case (int)'N': mappedCharInt = 45; break;
			case (int)'O': mappedCharInt = 61; break;
			case (int)'P': mappedCharInt = 108; break;
			case (int)'Q': mappedCharInt = 56; break;
			case (int)'R': mappedCharInt = 125; break;
			case (int)'S': mappedCharInt = 43; break;
			case (int)'T': mappedCharInt = 73; break;
			case (int)'U': mappedCharInt = 90; break;
			case (int)'V': mappedCharInt = 37; break;
			case (int)'W': mappedCharInt = 110; break;
			case (int)'X': mappedCharInt = 96; break;
			case (int)'Y': mappedCharInt = 79; break;
			case (int)'Z': mappedCharInt = 86; break;
			case (int)'[': mappedCharInt = 98; break;
			case (int)'\\': mappedCharInt = 53; break;
			case (int)']': mappedCharInt = 66; break;
			case (int)'^': mappedCharInt = 118; break;
			case (int)'_': mappedCharInt = 49; break;
			case (int)'`': mappedCharInt = 100; break;
			case (int)'a': mappedCharInt = 52; break;
			case (int)'b': mappedCharInt = 38; break;
			case (int)'c': mappedCharInt = 119; break;
			case (int)'d': mappedCharInt = 124; break;
			case (int)'e': mappedCharInt = 57; break;
			case (int)'f': mappedCharInt = 51; break;
			case (int)'g': mappedCharInt = 97; break;
			case (int)'h': mappedCharInt = 41; break;
			case (int)'i': mappedCharInt = 102; break;
			case (int)'j': mappedCharInt = 116; break;
			case (int)'k': mappedCharInt = 36; break;
			case (int)'l': mappedCharInt = 104; break;
			case (int)'m': mappedCharInt = 126; break;
			case (int)'n': mappedCharInt = 85; break;
			case (int)'o': mappedCharInt = 120; break;
			case (int)'p': mappedCharInt = 33; break;
			case (int)'q': mappedCharInt = 101; break;
			case (int)'r': mappedCharInt = 35; break;
			case (int)'s': mappedCharInt = 113; break;
			case (int)'t': mappedCharInt = 88; break;
			case (int)'u': mappedCharInt = 117; break;
			case (int)'v': mappedCharInt = 59; break;
			case (int)'w': mappedCharInt = 48; break;
			case (int)'x': mappedCharInt = 122; break;
			case (int)'y': mappedCharInt = 99; break;
			case (int)'z': mappedCharInt = 84; break;
			case (int)'{': mappedCharInt = 50; break;
			case (int)'|': mappedCharInt = 58; break;
			case (int)'}': mappedCharInt = 94; break;
			case (int)'~': mappedCharInt = 44; break;
			
			default: mappedCharInt = (int)' '; break;			// No mapping for this character
		}
		
		return (char)mappedCharInt;
	}
	
	
	/**
	 * Each assignment matches at most one input because every condition tests a different
	 * character, so the order of the lines does not change the result. A character that appears in
	 * no line keeps the starting value, a space.
	 */
	protected static char MapCharReverse(char ch)
	{
		// Inverse of MapChar; anything unknown becomes a space
		int charInt = (int)ch;
		int unmappedInt = (int)' ';
		unmappedInt = (charInt == (int)'H' ? 32 : unmappedInt);
		unmappedInt = (charInt == (int)'[' ? 33 : unmappedInt);
		unmappedInt = (charInt == (int)'\\' ? 34 : unmappedInt);
		unmappedInt = (charInt == (int)'_' ? 35 : unmappedInt);
		unmappedInt = (charInt == (int)'"' ? 36 : unmappedInt);
		unmappedInt = (charInt == (int)'s' ? 37 : unmappedInt);
		unmappedInt = (charInt == (int)'J' ? 38 : unmappedInt);
		unmappedInt = (charInt == (int)'g' ? 39 : unmappedInt);
		unmappedInt = (charInt == (int)'A' ? 40 : unmappedInt);
		unmappedInt = (charInt == (int)'.' ? 41 : unmappedInt);
		unmappedInt = (charInt == (int)'/' ? 42 : unmappedInt);
		unmappedInt = (charInt == (int)']' ? 43 : unmappedInt);
		unmappedInt = (charInt == (int)' ' ? 44 : unmappedInt);
		unmappedInt = (charInt == (int)'r' ? 45 : unmappedInt);
		unmappedInt = (charInt == (int)'M' ? 46 : unmappedInt);
		unmappedInt = (charInt == (int)'>' ? 47 : unmappedInt);
		unmappedInt = (charInt == (int)'7' ? 48 : unmappedInt);
		unmappedInt = (charInt == (int)'D' ? 49 : unmappedInt);
		unmappedInt = (charInt == (int)'P' ? 50 : unmappedInt);
		unmappedInt = (charInt == (int)'y' ? 51 : unmappedInt);
		unmappedInt = (charInt == (int)'{' ? 52 : unmappedInt);
		unmappedInt = (charInt == (int)'@' ? 53 : unmappedInt);
		unmappedInt = (charInt == (int)'S' ? 54 : unmappedInt);
		unmappedInt = (charInt == (int)'k' ? 55 : unmappedInt);
		unmappedInt = (charInt == (int)'K' ? 56 : unmappedInt);
		unmappedInt = (charInt == (int)'o' ? 57 : unmappedInt);
		unmappedInt = (charInt == (int)'Y' ? 58 : unmappedInt);
		unmappedInt = (charInt == (int)'R' ? 59 : unmappedInt);
		unmappedInt = (charInt == (int)'i' ? 60 : unmappedInt);
		unmappedInt = (charInt == (int)'F' ? 61 : unmappedInt);
		unmappedInt = (charInt == (int)'*' ? 62 : unmappedInt);
		unmappedInt = (charInt == (int)'?' ? 63 : unmappedInt);
		unmappedInt = (charInt == (int)'p' ? 64 : unmappedInt);
		unmappedInt = (charInt == (int)'C' ? 65 : unmappedInt);
		unmappedInt = (charInt == (int)'j' ? 66 : unmappedInt);
		unmappedInt = (charInt == (int)'N' ? 67 : unmappedInt);
		unmappedInt = (charInt == (int)'m' ? 68 : unmappedInt);
		unmappedInt = (charInt == (int)'\'' ? 69 : unmappedInt);
		unmappedInt = (charInt == (int)'L' ? 70 : unmappedInt);
		unmappedInt = (charInt == (int)'<' ? 71 : unmappedInt);
		unmappedInt = (charInt == (int)'G' ? 72 : unmappedInt);
		unmappedInt = (charInt == (int)'(' ? 73 : unmappedInt);
		unmappedInt = (charInt == (int)'W' ? 74 : unmappedInt);
		unmappedInt = (charInt == (int)'E' ? 75 : unmappedInt);
		unmappedInt = (charInt == (int)'Q' ? 76 : unmappedInt);
		unmappedInt = (charInt == (int)'6' ? 77 : unmappedInt);
		unmappedInt = (charInt == (int)'-' ? 78 : unmappedInt);
		unmappedInt = (charInt == (int)'=' ? 79 : unmappedInt);
		unmappedInt = (charInt == (int)'l' ? 80 : unmappedInt);
		unmappedInt = (charInt == (int)'8' ? 81 : unmappedInt);
		unmappedInt = (charInt == (int)'}' ? 82 : unmappedInt);
		unmappedInt = (charInt == (int)'+' ? 83 : unmappedInt);
		unmappedInt = (charInt == (int)'I' ? 84 : unmappedInt);
		unmappedInt = (charInt == (int)'Z' ? 85 : unmappedInt);
		unmappedInt = (charInt == (int)'%' ? 86 : unmappedInt);
		unmappedInt = (charInt == (int)'n' ? 87 : unmappedInt);
		unmappedInt = (charInt == (int)'`' ? 88 : unmappedInt);
		unmappedInt = (charInt == (int)'O' ? 89 : unmappedInt);
		unmappedInt = (charInt == (int)'V' ? 90 : unmappedInt);
		unmappedInt = (charInt == (int)'b' ? 91 : unmappedInt);
		unmappedInt = (charInt == (int)'5' ? 92 : unmappedInt);
		unmappedInt = (charInt == (int)'B' ? 93 : unmappedInt);
		unmappedInt = (charInt == (int)'v' ? 94 : unmappedInt);
		unmappedInt = (charInt == (int)'1' ? 95 : unmappedInt);
		unmappedInt = (charInt == (int)'d' ? 96 : unmappedInt);
		unmappedInt = (charInt == (int)'4' ? 97 : unmappedInt);
		unmappedInt = (charInt == (int)'&' ? 98 : unmappedInt);
		unmappedInt = (charInt == (int)'w' ? 99 : unmappedInt);
		unmappedInt = (charInt == (int)'|' ? 100 : unmappedInt);
		unmappedInt = (charInt == (int)'9' ? 101 : unmappedInt);
		unmappedInt = (charInt == (int)'3' ? 102 : unmappedInt);
		unmappedInt = (charInt == (int)'a' ? 103 : unmappedInt);
		unmappedInt = (charInt == (int)')' ? 104 : unmappedInt);
		unmappedInt = (charInt == (int)'f' ? 105 : unmappedInt);
		unmappedInt = (charInt == (int)'t' ? 106 : unmappedInt);
		unmappedInt = (charInt == (int)'$' ? 107 : unmappedInt);
		unmappedInt = (charInt == (int)'h' ? 108 : unmappedInt);
		unmappedInt = (charInt == (int)'~' ? 109 : unmappedInt);
		unmappedInt = (charInt == (int)'U' ? 110 : unmappedInt);
		unmappedInt = (charInt == (int)'x' ? 111 : unmappedInt);
		unmappedInt = (charInt == (int)'!' ? 112 : unmappedInt);
		unmappedInt = (charInt == (int)'e' ? 113 : unmappedInt);
		unmappedInt = (charInt == (int)'#' ? 114 : unmappedInt);
		unmappedInt = (charInt == (int)'q' ? 115 : unmappedInt);
		unmappedInt = (charInt == (int)'X' ? 116 : unmappedInt);
		unmappedInt = (charInt == (int)'u' ? 117 : unmappedInt);
		unmappedInt = (charInt == (int)';' ? 118 : unmappedInt);
		unmappedInt = (charInt == (int)'0' ? 119 : unmappedInt);
		unmappedInt = (charInt == (int)'z' ? 120 : unmappedInt);
		unmappedInt = (charInt == (int)'c' ? 121 : unmappedInt);
		unmappedInt = (charInt == (int)'T' ? 122 : unmappedInt);
		unmappedInt = (charInt == (int)'2' ? 123 : unmappedInt);
		unmappedInt = (charInt == (int)':' ? 124 : unmappedInt);
		unmappedInt = (charInt == (int)'^' ? 125 : unmappedInt);
		unmappedInt = (charInt == (int)',' ? 126 : unmappedInt);

		return (char)unmappedInt;
	}

	public static String getTokenAtPosition(String buffer, int position)
	{
		int start, end;
		int endBuffer = buffer.length() - 1;
		
		for (start=position; start<=endBuffer; start++)
		{
			if (characterIsAddressWhitespace(buffer, start) == false)
			{
				position = start;		// Move to the first non-whitespace character
				break;
			}
		}
		
		// Finds the first delimiter after the token, then steps back one so that end is the index
		// of the token's last character.
		for (end=position; end<=endBuffer; end++)
		{
			if (characterIsAddressWhitespace(buffer, end))
				break;
		}
		end--;
		
		
		// Scans back from the adjusted position to the delimiter before the token, then steps
		// forward one to the token's first character.
		for (start=position; start>=0; start--)
		{
			if (characterIsAddressWhitespace(buffer, start))
				break;
		}
		start++;
		
		// When only delimiters remain from position on, end falls below start. For example, "a  "
		// at position 1 gives end 0 and start 2, so "" is returned.
		if (end >= start)
			return buffer.substring(start, end+1);
		else
			return "";
	}
	
	/**
	 * Determines whether a character is whitespace or not when trying to parse out an email address
	 */
	private static boolean characterIsAddressWhitespace(char ch, char chLeft, char chRight)
	{
		// Used by getTokenAtPosition 
		
		if (Character.isWhitespace(ch) || ch == '>' || ch == '<' || ch == '[' || ch == ']' || ch == '(' || ch == ')' ||
				ch == ':' || ch == '`' || ch == '\'' || ch == '\"' || ch == ',' || ch == (char)0xa0)
		{
			// A lone apostrophe still splits tokens. Only an apostrophe next to another apostrophe
			// stays in the token, so in "a''b" both are kept.
			if (ch == '\'' && (chLeft == '\'' || chRight == '\''))
				return false;		// Could be an apostrophe within an email address
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Supplies the neighbours for the three-argument test. At either end of the buffer the missing
	 * neighbour is '\0', which is never an apostrophe, so an apostrophe at an edge always counts
	 * as a delimiter.
	 */
	private static boolean characterIsAddressWhitespace(String buffer, int i)
	{
		char ch = '\0', chLeft = '\0', chRight = '\0';
		
		ch = buffer.charAt(i);
		
		if (i-1>=0) chLeft = buffer.charAt(i-1);
		if (i+1<buffer.length()) chRight = buffer.charAt(i+1);
		
		return characterIsAddressWhitespace(ch, chLeft, chRight);
	}
	
	/**
	 * Returns the index of the last content character on the line that starts at fromOffset,
	 * leaving out "\n" and a "\r" just before it. Example: "ab\r\ncd" from 0 finds '\n' at 3,
	 * steps back to the '\r' at 2, then to 1. An empty line such as "\nX" from 0 gives -1, which
	 * is fromOffset - 1. With no newline, the last index of the buffer is used, and a final '\r'
	 * is dropped there as well.
	 */
	public static int getEOLIndex(String buffer, int fromOffset)
	{
		// Get index of the last character of the line (or of the string if there is no newline)
		
		int eolIndex = buffer.indexOf("\n", fromOffset);
		if (eolIndex < 0)
			eolIndex = buffer.length() - 1;
		else
			eolIndex -= 1;				// Back up to the return character if there is one
		// The eolIndex >= fromOffset check stops this step from reading before fromOffset, or at
		// -1, when the line is empty.
		if (eolIndex >= fromOffset && buffer.charAt(eolIndex) == '\r') eolIndex--;		// If there is a return character, back up one more character
		
		return eolIndex;
	}
	
	/**
	 * Never returns null. If the trace cannot be written, including when ex is null and
	 * printStackTrace throws NullPointerException, the result is "".
	 */
	public static String getStackDump(Throwable ex)
	{
		String stackDump = null;
		try
		{
			StringWriter swOut = new StringWriter();
			ex.printStackTrace(new PrintWriter(swOut));
			stackDump = swOut.toString();
		}
		catch (Exception ex2)
		{
		}
		
		if (stackDump == null) stackDump = "";

		return stackDump;
	}
	
	public static String getAddress(Address address)
	{
		if (address == null)
			return null;
		else
		{
			String addressStr = address.toString();
			
			// Email address only, no name
			int atIndex = addressStr.lastIndexOf("@");
			if (atIndex > 0)
				return getTokenAtPosition(addressStr, atIndex);			// Find the @ and return whole email address
			else
			{
				int leftAngleBracketIndex = addressStr.indexOf("<");
				if (leftAngleBracketIndex >= 0)
				{
					// Try to get address from angle brackets
					int rightAngleBracketIndex = addressStr.indexOf(">", leftAngleBracketIndex);
					
					if (rightAngleBracketIndex > 0)
						return addressStr.substring(leftAngleBracketIndex+1, rightAngleBracketIndex);
					else
						return addressStr.substring(leftAngleBracketIndex+1);
				}
				else
					return addressStr;
			}
		}
	}
	
	/**
	 * Returns the address's own string form. For an InternetAddress this includes any personal
	 * name, unlike getAddress.
	 */
	public static String getAddressWithName(Address address)
	{
		if (address == null)
			return null;
		else
			return address.toString();
	}
	
	/**
	 * Lets callers concatenate or compare a value that may be null without checking it first.
	 */
	public static String NullToEmptyString(String s)
	{
		if (s == null)
			return "";
		else
			return s;
	}
	
	/**
	 * Removes whitespace in place. Each kept character moves left by the number of characters
	 * removed so far, and the buffer is then cut to the new length. Example: " a b" removes index
	 * 0, moves 'a' to 0, removes index 2, moves 'b' to 1, and setLength(2) gives "ab".
	 */
	public static String StripWhitespace(String strToStrip)
	{
		if (strToStrip == null)
			return null;
		else
		{
			StringBuffer sb = new StringBuffer(strToStrip);		// Use string buffer the easy way
			int removedCharCount = 0;
			int strToStripLength = strToStrip.length();
			for (int i=0; i<strToStripLength; i++)
			{
				char c = sb.charAt(i);
				// 0x00A0 is tested separately because Character.isWhitespace does not count
				// non-breaking spaces.
				if (Character.isWhitespace(c) || c == 0x00a0)		// Cope with non-breaking whitespace
					removedCharCount++;
				else
				{
					// Current position needs to be updated to no longer be white space
					sb.setCharAt(i - removedCharCount, sb.charAt(i));
				}
			}
			
			sb.setLength(strToStripLength - removedCharCount);		// Ensure that string is correct length
			return sb.toString();
		}
	}
	
	/**
	 * Normalizes text for rule matching. It removes whitespace, combining marks, underscores,
	 * U+00A0 and U+FEFF. It folds the listed accented and look-alike Latin letters, upper or lower
	 * case, to a lowercase ASCII letter, and maps some full-width and CJK punctuation and curly
	 * quotes to ASCII. Unlisted characters stay as they are, including ASCII capitals. Example:
	 * "Café_Noir" gives "CafeNoir", while "É" alone gives "e". The same left-shift compaction as
	 * StripWhitespace is used.
	 */
	public static String StripWhitespaceForRules(String strToStrip)
	{
		if (strToStrip == null)
			return null;
		else
		{
			StringBuffer sb = new StringBuffer(strToStrip);		// Use string buffer the easy way
			int removedCharCount = 0;
			int strToStripLength = strToStrip.length();
			for (int i=0; i<strToStripLength; i++)
			{
				char c = sb.charAt(i);
				// Removing NON_SPACING_MARK characters turns a decomposed "e" plus U+0301 into
				// plain "e", matching the folding of the precomposed forms below.
				int type = Character.getType(c);
				if (        Character.isWhitespace(c) 
						|| type == Character.NON_SPACING_MARK		// combining accents
				        || c == '_'
				        || c == 0x00a0 		// non-breaking space
				        || c == 0xfeff 		// zero-width non-breaking space
				   )		
					removedCharCount++;
				else
				{
					// Characters with no case here fall through unchanged and are written back as
					// they are.
					switch (c)
					{
					// Replace accented and look-alike characters
					case 0x00e0:	// àáãäåæ
					case 0x00e1:
					case 0x00e3:
					case 0x00e4:
					case 0x00e5:
					case 0x00e6:
					case 0x1EA7:
					case 0x1EA1:
					case 0x0103:	// ă
					case 0x0105:
					case 0x0101:
					case 0x00c0:	// ÀÁÃÄÅÆ
					case 0x00c1:
					case 0x00c3:
					case 0x00c4:
					case 0x00c5:
					case 0x00c6:
					case 0x1EAD:
						c = 'a';
						break;
					
					case 0x00e8:	// èéêęë
					case 0x00e9:
					case 0x00ea:
					case 0x00eb:
					case 0x0119:
					case 0x1EC7:
					case 0x0113:
					case 0x00c8:	// ÈÉÊË
					case 0x00c9:
					case 0x00ca:
					case 0x00cb:
					case 0x011b:
					case 0x1EC3:
					case 0x1EBF:
						c = 'e';
						break;
					
					case 0x00ec:	// ìíîï
					case 0x00ed:
					case 0x00ee:
					case 0x00ef:
					case 0x12B:		// ī
					case 0x0131:
					case 0x00cc:	// ÌÍÎÏ
					case 0x00cD:
					case 0x00ce:
					case 0x00Cf:
						c = 'i';
						break;
					
					case 0x00f2:	// òóôõöő
					case 0x00f3:
					case 0x00f4:
					case 0x00f5:
					case 0x00f6:
					case 0x0151:
					case 0x00f8:
					case 0x1ED9:
					case 0x1ED5:
					case 0x1EDD:
					case 0x01A1:
					case 0x1ee3:
					case 0x00d0: 	// ÐÒÓÔÕÖ
					case 0x00D2:
					case 0x00D3:
					case 0x00d4:
					case 0x00D5:
					case 0x00d6:
					case 0x00D8:	// Ø
						c = 'o';
						break;
					
					case 0x00f9:	// ùúûüűů 
					case 0x00fa:
					case 0x00fb:
					case 0x00fc:
					case 0x016f:
					case 0x0171:
					case 0x01b0:
					case 0x16b:		// ū
					case 0x1ee7:
					case 0x1eed:
					case 0x1ef1:
					case 0x00d9:	// ÙÚÛÜ
					case 0x00da:
					case 0x00db:
					case 0x00dc:
						c = 'u';
						break;
						
					case 0x00fd:	// ýÿ
					case 0x00ff:
					case 0x00dd:	// Ý
						c = 'y';
						break;
					
					case 0x00fe:	// þ
					case 0x00de:	// Þ
						c = 't';
						break;
					
					case 0x0107:	// ćç
					case 0x00e7:
					case 0x010d:	// č
					case 0x00c7:	// Ç
						c = 'c';
						break;
					
					case 0x00f1:	// ñņń
					case 0x0146:
					case 0x0144:
					case 0x00d1:	// Ñ
						c = 'n';
						break;
					
					case 0x0142:	// ł 
				    case 0xFF4C:	// ｌ 
						c = 'l';
						break;
					
					case 0x015B:	// ś
					case 0x0161:	// š
					case 0x00DF:	// ß
					case 0x015f:	// ş
						c = 's';
						break;
					
					case 0x017a:	// źżž
					case 0x017c:
					case 0x017e:
						c = 'z';
						break;
					
					case 0x0111:	// đ
					case 0x010f:	// ď
						c = 'd';
						break;
					
					case 0x011f:	// ğ
						c = 'g';
						break;
					
					case 0x0163:	// ţ
					case 0x0165:	// ť
					case 0xFF54:	// ｔ
						c = 't';
						break;
					
					case 0xFF4D:	// ｍ
						c = 'm';
						break;
					
					case 0xFF48:	// ｈ
						c = 'h';
						break;
					
					case 0x0159:  // ř  
						c = 'r';
						break;
					
					case 0x00F0:  // ð
						c = 'o';
						break;
					
					// Greek eta with an accent folds to the unaccented Greek eta, not to an ASCII
					// letter.
					case 0x03AE:  // ή			// Eta
					case 0x0389:  // Ή 
						c = 'η';				// Eta without accent
						break;
					
					case 0xFF0C: c = ','; break;
					case 0x3000: c = ' '; break;
					case 0x3001: c = ','; break;
					case 0x3002: c = '.'; break;
					case 0xFF01: c = '!'; break;
					
					// Single-quote-like marks, including the acute accent 0x00B4 and the C1 code
					// 0x0092, all become an ASCII apostrophe. The next group does the same for
					// double quotes.
					case 0x2018:
					case 0x2019: 
					case 0x2032:
					case 0x2035:
					case 0x0092:
					case 0x201B:
					case 0x00B4:
						c = '\''; 
						break;
					
					case 0x2033:
					case 0x2036:
					case 0x201C:
					case 0x201D: 
					case 0x201E: 
					case 0x201F: 
						c = '"'; 
						break;
					
					case 0xFF0F: c = '/'; break;
					
					} // switch (c)

					
					// Current position needs to be updated to no longer be white space
					sb.setCharAt(i - removedCharCount, c);
				} // else (not whitespace)
			} // for
			
			// The buffer still holds stale characters after the compacted prefix. Cutting it to
			// the original length minus the removals drops them.
			sb.setLength(strToStripLength - removedCharCount);		// Ensure that string is correct length
			return sb.toString();
		}
	}
	
	/**
	 * Removes every occurrence of any character in charsToStrip, anywhere in the string, by
	 * left-shift compaction. Example: "a-b-c" with {'-'} gives "abc". An empty charsToStrip leaves
	 * the content unchanged.
	 */
	public static String StripCharacters(String strToStrip, char[] charsToStrip)
	{
		if (strToStrip == null)
			return null;
		else
		{
			StringBuffer sb = new StringBuffer(strToStrip);		// Use string buffer the easy way
			int removedCharCount = 0;
			int strToStripLength = strToStrip.length();
			for (int i=0; i<strToStripLength; i++)
			{
				char c = sb.charAt(i);
				boolean shouldStrip = false;
				for (int j=0; j<charsToStrip.length; j++)
				{
					if (c == charsToStrip[j])
					{
						shouldStrip = true;
						break;
					}
				}
				
				if (shouldStrip)
					removedCharCount++;
				else
				{
					// Move the kept character into place
					sb.setCharAt(i - removedCharCount, sb.charAt(i));
				}
			}
			
			sb.setLength(strToStripLength - removedCharCount);		// Ensure that string is correct length
			return sb.toString();
		}
	}
	
	/**
	 * Counts leading characters that are in charsToStrip and stops at the first one that is not.
	 * When nothing matches, the same String instance is returned. When every character matches,
	 * substring(length) gives "".
	 */
	public static String StripCharactersFront(String strToStrip, char[] charsToStrip)
	{
		if (strToStrip == null)
			return null;
		else
		{
			int removedCharCount = 0;
			int strToStripLength = strToStrip.length();
			for (int i=0; i<strToStripLength; i++)
			{
				char c = strToStrip.charAt(i);
				boolean shouldStrip = false;
				for (int j=0; j<charsToStrip.length; j++)
				{
					if (c == charsToStrip[j])
					{
						shouldStrip = true;
						break;
					}
				}
				
				if (shouldStrip)
					removedCharCount++;
				else
					break;
			}
			
			if (removedCharCount == 0)
				return strToStrip;		// Didn't change anything
			else
				return strToStrip.substring(removedCharCount);					// Stripping characters off front. If index == 5, substring will return from index 5 onwards.
		}
	}
	
	/**
	 * Strips the front first and then the end. A null input passes through both steps and returns
	 * null. Example: "--x--" with {'-'} gives "x".
	 */
	public static String StripCharactersFrontAndEnd(String strToStrip, char[] charsToStrip)
	{
		String intermediateResult = StripCharactersFront(strToStrip, charsToStrip);
		String finalResult = StripCharactersEnd(intermediateResult, charsToStrip);
		
		return finalResult;
	}
	
	/**
	 * Mirrors StripCharactersFront by scanning from the last character backwards. A string made
	 * only of strip characters becomes "".
	 */
	public static String StripCharactersEnd(String strToStrip, char[] charsToStrip)
	{
		if (strToStrip == null)
			return null;
		else
		{
			int removedCharCount = 0;
			int strToStripLength = strToStrip.length();
			for (int i=strToStripLength-1; i >= 0; i--)
			{
				char c = strToStrip.charAt(i);
				boolean shouldStrip = false;
				for (int j=0; j<charsToStrip.length; j++)
				{
					if (c == charsToStrip[j])
					{
						shouldStrip = true;
						break;
					}
				}
				
				if (shouldStrip)
					removedCharCount++;
				else
					break;
			}
			
			if (removedCharCount == 0)
				return strToStrip;
			else
				return strToStrip.substring(0, strToStripLength - removedCharCount);
		}
	}
	
	/**
	 * Decodes RFC 2047 encoded words in a header value. Text that is null or cannot be decoded
	 * comes back undecoded. MimeUtility.decodeText skips an encoded word glued to the text before
	 * it. The loop handles that by inserting a space before the first "=?", decoding, and then
	 * removing that space. Example: "Re:=?utf-8?Q?caf=C3=A9?=" is passed as "Re:
	 * =?utf-8?Q?caf=C3=A9?=", decodes to "Re: café", and returns "Re:café".
	 */
	public static String DecodeMimeText(String mimeEncoded)
	{
		// Use the built in MimeUtility decoder

		if (mimeEncoded == null)
			return mimeEncoded;

		try
		{
			// An "UNKNOWN" charset label is rewritten to utf-8 so the decoder has a charset it can
			// use. This reassigns mimeEncoded, so the fallback at the end returns the rewritten
			// text.
			if (mimeEncoded.indexOf("=?UNKNOWN?Q?") >= 0)
				mimeEncoded = mimeEncoded.replace("=?UNKNOWN?Q?", "=?utf-8?Q?");

			// Call decodeText. Won't handle encoded words directly attached to plain text
			String result = MimeUtility.decodeText(mimeEncoded);			

			// Remaining encoded words inside otherwise plain text (mixed text)
			while (result != null && result.indexOf("=?") > 0 && result.indexOf("?=") > 0)
			{
				// We have mixed encoding. Turn into an encoded phrase so we can pass into MimeUtility.decodeText
				int nextDelimiter = result.indexOf("=?");
				String firstPart = MimeUtility.decodeText(result.substring(0, nextDelimiter) + " " + result.substring(nextDelimiter));		// force into an encoded phrase (MimeUtility.decodeText) doesn't recognize isolated encoding as encoded

				// Each pass must make the text shorter and keep the prefix plus the inserted
				// space. Otherwise nothing was decoded and the loop would repeat forever, so the
				// current result is returned instead.
				if (firstPart != null && firstPart.length() > nextDelimiter + 1 && firstPart.length() < result.length())			// Decoded result has to be shorter than result
				{
					// Good decoding - update result and continue
					result = firstPart.substring(0, nextDelimiter) + firstPart.substring(nextDelimiter + 1);			// remove the space that was added at nextDelimiter
				}
				else
				{
					// We can't make any ground by calling decodeText anymore, so return what we've got
					return result;
				}
			}

			// Standard decoding successful
			return result;
		}
		catch (UnsupportedEncodingException uee)
		{
			// Decoding failed
		}
		
		// Return original string
		return mimeEncoded;
	}

	/**
	 * A name starting with '+' is resolved against the directory of absConfigFileName and returned
	 * as an absolute path. Any other name, including null, is returned unchanged.
	 */
	public static String HandleRelativeConfigFileName(String absConfigFileName, String newConfigFileName)
	{
		// EG. absConfigFileName = C:\ResponseMaster\config.txt
		//     newConfigFileName = +spamconfig.txt

		if (newConfigFileName == null || newConfigFileName.trim().startsWith("+") == false)
			return newConfigFileName;
		else
		{
			newConfigFileName = newConfigFileName.trim();
			// Without a base path, a placeholder file in "." is used so that getParent gives "."
			// and the new name resolves against the working directory.
			if (absConfigFileName == null || absConfigFileName.trim().length() == 0)
			{
				// No base file name - use the current directory
				absConfigFileName = "." + File.separatorChar + "abc.txt";
			}
			// Forward slashes are turned into the platform separator before File splits the path,
			// so a base path written with '/' also works on Windows.
			File f = new File(absConfigFileName.replace('/', File.separatorChar));
			String pathOnly = f.getParent();
			String newFullFilename = pathOnly + File.separatorChar + newConfigFileName.substring(1);
			File fNew = new File(newFullFilename);
			return fNew.getAbsolutePath();
		}
	}

	/**
	 * Writes two uppercase hex digits per byte, high nibble first. Example: {-1, 10} becomes 255
	 * and 10, giving "FF0A". An empty array gives "".
	 */
	public static String getHex(byte[] input)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<input.length; i++)
		{
			// Unsigned value of the byte
			int byteValue = input[i];
			// Bytes are signed in Java, so adding 256 turns -1 into 255 before the nibbles are
			// split.
			if (byteValue < 0) byteValue += 256;
			
			int lowNibble = byteValue % 16;
			int highNibble = (byteValue - lowNibble) / 16;
			
			if (highNibble < 10) sb.append(highNibble);
			else sb.append((char)(highNibble - 10 + 'A'));
			
			if (lowNibble < 10) sb.append(lowNibble);
			else sb.append((char)(lowNibble - 10 + 'A'));
		}
		
		return sb.toString();
	}
	
	/**
	 * Inverse of getHex. Each pair of characters becomes high*16 + low, and upper or lower case
	 * hex digits are accepted. An odd length throws, while characters that are not hex digits
	 * silently count as 0. Example: "FF" stores 240 as the byte -16, then adds 15 to get -1
	 * (0xFF). Empty input gives an empty array.
	 */
	public static byte[] getFromHex(String input) throws ResponseMasterException
	{
		if (input.length() % 2 != 0)
			throw new ResponseMasterException("Error decoding hex, odd number of characters");
		
		char[] inputChars = input.toCharArray();
		byte[] bytes = new byte[inputChars.length / 2];
		for  (int i=0; i<inputChars.length; i++)
		{
			int digitWeight = 0;
			
			if (i % 2 == 0)
			{
				bytes[i/2] = 0;
				digitWeight = 16;
			}
			else digitWeight = 1;
			
			// Upper and lower case hex digits are accepted; anything else counts as 0
			int letterValue = 0;
			switch (inputChars[i])
			{
			case 'A':
			case 'a': letterValue = 10; break;
			case 'B':
			case 'b': letterValue = 11; break;
			case 'C':
			case 'c': letterValue = 12; break;
			case 'D':
			case 'd': letterValue = 13; break;
			case 'E':
			case 'e': letterValue = 14; break;
			case 'F':
			case 'f': letterValue = 15; break;
			case '0': letterValue = 0; break;
			case '1': letterValue = 1; break;
			case '2': letterValue = 2; break;
			case '3': letterValue = 3; break;
			case '4': letterValue = 4; break;
			case '5': letterValue = 5; break;
			case '6': letterValue = 6; break;
			case '7': letterValue = 7; break;
			case '8': letterValue = 8; break;
			case '9': letterValue = 9; break;
			}
	
			bytes[i/2] += letterValue * digitWeight;
		}
		
		 return bytes;
	}
	
	
	
	 /**
	  * Reads in 4096-byte chunks until read returns -1 and returns the bytes collected. The stream
	  * is not closed, so the caller still owns it.
	  */
	 public static byte[] ReadToEnd(java.io.InputStream is) throws IOException
	 {
		byte[] buffer = new byte[4096];
		java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
		
		int bytesRead = is.read(buffer);
		while (bytesRead >= 0)
		{
			written.write(buffer, 0, bytesRead);
			bytesRead = is.read(buffer);
		}
		
		// Done
		return written.toByteArray();
	 }
	 
	 /**
	  * An empty string returns true. Character.isDigit also accepts non-ASCII digits, which
	  * Integer.parseInt can parse as well.
	  */
	 public static boolean IsDigits(String checkText)
	 {
		char[] chars = checkText.toCharArray();
		for (int i=0; i<chars.length; i++)
		{
			if (Character.isDigit(chars[i]) == false)
				return false;
		}
		
		return true;
	 }
	 
	/**
	 * An empty string returns true. decodeEscapedSequenceForHTML relies on parseInt to reject that
	 * case.
	 */
	public static boolean IsHex(String checkText)
	{
		char[] chars = checkText.toCharArray();
		for (int i=0; i<chars.length; i++)
		{
			if (Character.isDigit(chars[i]) 
					|| chars[i] == 'a' || chars[i] == 'b' || chars[i] == 'c' || chars[i] == 'd' || chars[i] == 'e' || chars[i] == 'f' 
					|| chars[i] == 'A' || chars[i] == 'B' || chars[i] == 'C' || chars[i] == 'D' || chars[i] == 'E' || chars[i] == 'F' 
			            )
				continue;
			else
				return false;
		}
		
		return true;
	}
	
	/**
	 * Like IsHex, but only uppercase letters A to F are accepted. An empty string returns true.
	 */
	public static boolean IsUppercaseHex(String checkText)
	{
		char[] chars = checkText.toCharArray();
		for (int i=0; i<chars.length; i++)
		{
			if (Character.isDigit(chars[i]) 
					|| chars[i] == 'A' || chars[i] == 'B' || chars[i] == 'C' || chars[i] == 'D' || chars[i] == 'E' || chars[i] == 'F' 
			            )
				continue;
			else
				return false;
		}
		
		return true;
	}

	/**
	 * Cuts the trimmed value at the first ';', then at the first space, then at the first '\r'.
	 * Each cut happens only when the character comes after index 0. Example: "text/html;
	 * charset=utf-8" gives "text/html". Case is not changed.
	 */
	public static String GetPlainMimeType(String fullMimeType)
	{
		// Returns the MIME type without parameters, e.g. "text/plain" for "text/plain; charset=us-ascii"
		if (fullMimeType == null)
			return null;

		String temp = fullMimeType.trim();

		if (temp.indexOf(";") > 0)
			temp = temp.substring(0, temp.indexOf(";"));

		if (temp.indexOf(" ") > 0)
			temp = temp.substring(0, temp.indexOf(" "));

		if (temp.indexOf("\r") > 0)
			temp = temp.substring(0, temp.indexOf("\r"));

		return temp;
	}
	
	/**
	 * Requires the whole string to be local part, '@', domain, '.', and a final label of 2 to 4
	 * letters, ignoring case. Surrounding spaces or angle brackets make the match fail, and so
	 * does a last label longer than 4 letters.
	 */
	private static Pattern addressValidPattern = Pattern.compile("[A-Z0-9._%+\\-$/~=]+@[A-Z0-9.-]+\\.[A-Z]{2,4}", Pattern.CASE_INSENSITIVE);

	public static boolean addressLooksValid(String address)
	{
		// Calls are serialized on the shared pattern object. The Matcher is created and used
		// inside the block.
		synchronized (addressValidPattern)
		{
			Matcher m = addressValidPattern.matcher(address);
			if (m.matches())
				return true;
			else
				return false;
		}		
	}
}
