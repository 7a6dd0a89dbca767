package com.alvilix.scorm;

import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Method names and error codes follow the SCORM 1.2 runtime API. LMSInitialize, LMSCommit and
 * LMSFinish answer "true"; LMSSetValue keeps the value for its element and answers "true";
 * LMSGetValue answers what was set for the element ("" for one never set).
 */
final public class ScormApi {
	public int errorCode = 0;
	private final Map<String, String> values = new HashMap<String, String>();
	public ScormApi() {} 
	
	@JavascriptInterface
	public String LMSGetErrorString(String code) {
		String err = "Unknown Error";
		// Integer.parseInt throws NumberFormatException for a null or non-numeric code.
		switch (Integer.parseInt(code)) {
			case 0: err = "No error"; break;
			case 101: err = "General exception"; break;
			case 201: err = "Invalid argument error"; break;
			case 202: err = "Element cannot have children"; break;
			case 203: err = "Element not an array - cannot have count"; break;
			case 301: err = "Not initialized"; break;
			case 401: err = "Not implemented error"; break;
			case 402: err = "Invalid set value, element is a keyword"; break;
			case 403: err = "Element is read only"; break;
			case 404: err = "Element is write only"; break;
			case 405: err = "Incorrect Data Type"; break;
			default: err = "Unknown Error"; break;
			} 
		return err;
	}
	
	@JavascriptInterface
	public String LMSGetLastError() { 
		String err = String.format("Error Code:%d", errorCode);
		// The code is cleared once it is read, so an immediate second call reports "Error Code:0".
		errorCode = 0;
		return err;
	}
	
	@JavascriptInterface
	public String LMSCommit(String param) {
		return "true";
	}
	
	@JavascriptInterface
	public String LMSFinish(String param) {
		return "true";
	}
	
	@JavascriptInterface
	public String LMSGetDiagnostic(String param) {
		return "";
	}
	
	@JavascriptInterface
	public String LMSGetValue(String element) {
		String value = values.get(element);
		return value == null ? "" : value;
	}
	
	@JavascriptInterface
	public String LMSInitialize(String param) {
		return "true";
	}
	
	@JavascriptInterface
	public String LMSSetValue(String element, String value) {
		values.put(element, value);
		return "true";
	}
}
