package nl.alradex.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.annotation.SuppressLint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that read optional JSON properties, returning the caller's default only when the
 * key is absent.
 */
public class JsonUtils {

	/**
	 * Returns a property as {@link String} from given {@link JSONObject}.
	 * If no property with given name exists, the default value is returned.
	 * @param json the {@link JSONObject} to read the property from
	 * @param elementName the name of the property
	 * @param defaultValue the default value
	 * @return the value, or default value if it doesn't exist on the {@link JSONObject}
	 * @throws JSONException 
	 */
	public static String getOptString(JSONObject json,String elementName,String defaultValue) throws JSONException {
		// A present key always goes through getString, so the result is trimmed and never null.
		return json.has(elementName)?getString(json.getString(elementName)):defaultValue;
	}
	/**
	 * Trims the given string. If string is null, or "null", an empty {@link String} is returned. 
	 * @param string the string to trim
	 * @return the trimmed string
	 */
	public static String getString(String string) {
		// Both a Java null and the literal text "null" map to "", so a JSON null read as text
		// never comes back as the word.
		if (string==null
				|| "null".equals(string)
				) return "";
		return string.trim();
	}
	/**
	 * Returns a property as {@link Date} from given {@link JSONObject}.
	 * If no property with given name exists, the default value is returned.
	 * @param json the {@link JSONObject} to read the property from
	 * @param elementName the name of the property
	 * @param defaultValue the default value
	 * @return the value, or default value if it doesn't exist on the {@link JSONObject}
	 * @throws JSONException
	 */
	public static Date getOptDate(JSONObject json,String elementName,Date defaultValue) throws JSONException {
		// A present but unparseable value yields null, not the default.
		return json.has(elementName)?getDate(json.getString(elementName)):defaultValue;
	}	
	/**
	 * Parses a date as "dd-MM-yyyy" or, failing that, "MMM d, yyyy".
	 * @param string the text to parse
	 * @return the date, or null if empty or not parseable
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date getDate(String string) {
		Date date=null;
		if (StringUtils.isNotEmpty(string)) {
			// A fresh formatter per call, since SimpleDateFormat keeps mutable state and can't be
			// shared across threads. parse(String) may stop before the end, so trailing text is
			// ignored.
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
			try {
				date= formatter.parse(string);
			} catch (ParseException e) {
				// Fallback for month-name dates such as "Mar 5, 2021"; the backend writes English
				// month names, whatever the device's locale.
				formatter = new SimpleDateFormat("MMM d, yyyy", Locale.US);
				try {
					date=formatter.parse(string);
				} catch (ParseException e1) {
					// couldn't parse return null
				}
			}
		}
		return date;
	}
	/**
	 * Returns a property as {@link Date} from given {@link JSONObject}.
	 * If no property with given name exists, the default value is returned.
	 * @param json the {@link JSONObject} to read the property from
	 * @param elementName the name of the property
	 * @param defaultValue the default value
	 * @return the value, or default value if it doesn't exist on the {@link JSONObject}
	 * @throws JSONException
	 */
	public static Date getOptDateTime(JSONObject json,String elementName,Date defaultValue) throws JSONException {
		return json.has(elementName)?getDateTime(json.getString(elementName)):defaultValue;
	}	
	/**
	 * Parses a date and time as "MMM dd, yyyy hh:mm:ss a" or, failing that, "yyyy-MM-dd'T'HH:mm:ss.SSSz".
	 * @param string the text to parse
	 * @return the date, or null if empty or not parseable
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date getDateTime(String string) {
		Date date=null;
		if (StringUtils.isNotEmpty(string)) {
			// hh is the 12-hour clock and needs the AM/PM marker, e.g. "Mar 05, 2021 01:30:00 PM",
			// in English whatever the device's locale.
			SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US);
			try {
				date= formatter.parse(string);
			} catch (ParseException e) {
				// ISO-like form with milliseconds and a zone name, e.g.
				// "2021-03-05T13:30:00.000GMT".
				formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
				try {
					date=formatter.parse(string);
				} catch (ParseException e1) {
					// couldn't parse return null
				}
			}
		}
		return date;
	}	
	/**
	 * Returns a property as {@link Integer} from given {@link JSONObject}.
	 * If no property with given name exists, the default value is returned.
	 * @param json the {@link JSONObject} to read the property from
	 * @param elementName the name of the property
	 * @param defaultValue the default value
	 * @return the value, or default value if it doesn't exist on the {@link JSONObject}
	 * @throws JSONException
	 */
	public static Integer getOptInt(JSONObject json,String elementName,Integer defaultValue) throws JSONException {
		// Unlike getOptDoubleFromString, a present value that can't be read as a number throws
		// JSONException instead of returning the default.
		return json.has(elementName)?Integer.valueOf(json.getInt(elementName)):defaultValue;
	}
	
	/**
	 * Returns a property as {@link Long} from given {@link JSONObject}.
	 * If no property with given name exists, the default value is returned.
	 * @param json the {@link JSONObject} to read the property from
	 * @param elementName the name of the property
	 * @param defaultValue the default value
	 * @return the value, or default value if it doesn't exist on the {@link JSONObject}
	 * @throws JSONException
	 */
	public static Long getOptLong(JSONObject json,String elementName,Long defaultValue) throws JSONException {
		return json.has(elementName)?Long.valueOf(json.getLong(elementName)):defaultValue;
	}
	
	/**
	 * Returns a property as {@link Double} from given {@link JSONObject}.
	 * If no property with given name exists, the default value is returned.
	 * @param json the {@link JSONObject} to read the property from
	 * @param elementName the name of the property
	 * @param defaultValue the default value
	 * @return the value, or default value if it doesn't exist on the {@link JSONObject}
	 * @throws JSONException
	 */
	public static Double getOptDouble(JSONObject json,String elementName,Double defaultValue) throws JSONException {
		return json.has(elementName)?Double.valueOf(json.getDouble(elementName)):defaultValue;
	}

	/**
	 * Returns a property as {@link Double} from given {@link JSONObject}.
	 * If no property with given name exists, the default value is returned.
	 * @param json the {@link JSONObject} to read the property from
	 * @param elementName the name of the property
	 * @param defaultValue the default value
	 * @return the value, or default value if it doesn't exist on the {@link JSONObject}
	 * @throws JSONException
	 */
	public static Double getOptDoubleFromString(JSONObject json,String elementName,Double defaultValue) throws JSONException {
		if (json.has(elementName)) {
			String value = json.getString(elementName);
			try {
				// Bad text keeps the default; Double.parseDouble also accepts forms like " 1e3 "
				// or "NaN".
				defaultValue=Double.parseDouble(value);
			} catch (NumberFormatException e) {
				// couldn't convert, so it will remain the default value
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns a property as {@link Boolean} from given {@link JSONObject}.
	 * If no property with given name exists, the default value is returned.
	 * @param json the {@link JSONObject} to read the property from
	 * @param elementName the name of the property
	 * @param defaultValue the default value
	 * @return the value, or default value if it doesn't exist on the {@link JSONObject}
	 * @throws JSONException
	 */
	public static boolean getOptBoolean(JSONObject json,String elementName,boolean defaultValue) throws JSONException {
		if (json.has(elementName)) {
			try {
				defaultValue=json.getBoolean(elementName);
			} catch (Exception e) {
				// Non-boolean values fall back to their text: "T" or "Y" in any case mean true,
				// anything else, such as "1" or "N", means false.
				String s = json.getString(elementName);
				if (s.equalsIgnoreCase("T") || s.equalsIgnoreCase("Y")) {
					defaultValue=true;
				}
				else {
					defaultValue=false;
				}
			}
		}
		return defaultValue;
	}
	
	
}
