/*
 * Persists and restores the app's settings and histories in one record of a MIDP record store, and
 * offers string helpers used elsewhere. initConfig tries the config store: if it exists,
 * loadConfig reads the record and parseConfig fills AppState; otherwise the bundled /res/Config
 * resource is parsed and saveConfig writes it back. saveConfig serializes AppState flags, three
 * history lists and a download link into one delimited string, and writeRecord stores it. When the
 * store is full, writeRecord calls deleteOldRecordStores, which relies on AppState.cachedItems as
 * filled by trimRecordStores.
 */
package org.valdedex.src;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Keeps the configuration as a single record in "ValdeDexConfig.store", with fields separated by
 * "<[`~^]>" and list items by "<[~^`]>".
 */
public final class ConfigStore implements CommandCallback{	
	/**
	 * Owning application; saveConfig reaches the HTTP client through app.state.map, and onCommand
	 * resets the map through it.
	 */
	StreetSmart app;
	public RecordStore store;
	
	public ConfigStore(StreetSmart app){
		new Object();
		this.app = app;
	}
	

	/**
	 * Resolves imageKey under the /res resource folder, so a key should start with a slash, e.g.
	 * "/logo.png" loads "/res/logo.png"; on IOException it logs and returns null.
	 */
	public static Image loadImage(String imageKey) {
        Image image = null;
        try {
            image = Image.createImage("/res" + imageKey);
        } catch (IOException e) {
            System.out.println("Unable to load Image: " + e);
        }
        return image;
    }

	/**
	 * Percent-encodes each character in 0–47, 58–64, 91–96 and 123–255 as lowercase hex, padded to
	 * two digits, and keeps digits, ASCII letters and characters above 255 as they are; e.g. a
	 * space (32, hex 20) becomes "%20" and a newline (10, hex a) becomes "%0a".
	 */
	public static String urlEncode(String toEncode){
		String encoded="";
		if(toEncode.length() < 0){
			return null;
		}
		char c[] = toEncode.toCharArray();
		
		for(int i =0 ;i < c.length;i++){
			if(c[i] >= 0 && c[i] <= 47){
				encoded = encoded + ( "%" + ( Integer.toHexString(c[i]).length() == 1 ? "0" + Integer.toHexString(c[i]) : Integer.toHexString(c[i])));
			}else if(c[i] >= 58 && c[i] <= 64){
				encoded = encoded + ( "%" + ( Integer.toHexString(c[i]).length() == 1 ? "0" + Integer.toHexString(c[i]) : Integer.toHexString(c[i])));
			}else if(c[i] >= 91 && c[i] <= 96){
				encoded = encoded + ( "%" + ( Integer.toHexString(c[i]).length() == 1 ? "0" + Integer.toHexString(c[i]) : Integer.toHexString(c[i])));
			}else if(c[i] >= 123 && c[i] <= 255){
				encoded = encoded + ( "%" + ( Integer.toHexString(c[i]).length() == 1 ? "0" + Integer.toHexString(c[i]) : Integer.toHexString(c[i])));
			}else{
				encoded = encoded + c[i];
			}
		}
		
		return encoded;
		
	}	
	
	/**
	 * Collects the names of the cached record stores, oldest first.
	 */
	public final void trimRecordStores() {
		// Maps each store's last-modified time, as a decimal string, to its name; two stores with
		// the same time share a key, so only the later one in the listing is kept.
		Hashtable temp = new Hashtable();
		String[] db = RecordStore.listRecordStores();
		if (db != null) {
			for (int i = 0; i < db.length; i++) {
				try {
					RecordStore rs = RecordStore.openRecordStore(db[i], false);
					// The GCID, config and search-result stores are left out of the list, so
					// deleteOldRecordStores does not pick them.
					if(!rs.getName().equals("ValdeDexGCID.store") && 
							!rs.getName().equals("ValdeDexConfig.store") && !rs.getName().equals("ValdeDexSearchResult.store")){
						temp.put(Long.toString(rs.getLastModified()), rs.getName());
					}	
					rs.closeRecordStore();
				} catch (Exception e) {
					System.out.println(e.toString());
				}
				db[i] = null;
			}
		}
		// sort the store names by last modification time
		Enumeration loop = temp.keys();
		// cachedItems first holds the timestamp keys because quickSort sorts that vector in place;
		// the sorted keys are then swapped for the matching names.
		AppState.cachedItems = new Vector();
		while (loop.hasMoreElements()) {
			AppState.cachedItems.addElement(loop.nextElement());
		}
		// Keys are ordered by String.compareTo, which matches numeric order for equal-length
		// timestamps, e.g. "1000" before "1001"; with zero or one entry quickSort returns at once
		// because p < r fails.
		quickSort(0, AppState.cachedItems.size() - 1);
		Vector sorted = new Vector();
		for (int i = 0; i < AppState.cachedItems.size(); i++) {
			sorted.addElement(temp.get(AppState.cachedItems
					.elementAt(i)));
		}
		AppState.cachedItems.removeAllElements(); // clean up
		AppState.cachedItems = null;
		AppState.cachedItems = sorted;
		temp.clear();
	}

	/**
	 * Deletes up to ignore + 20 stores (20 when ignore is negative) from the front of cachedItems,
	 * oldest first. If cachedItems has not been built yet, this call only builds it and deletes
	 * nothing.
	 */
	public final void deleteOldRecordStores(final int ignore) {
		if (AppState.cachedItems == null) {
			trimRecordStores();
			return;
		}
		int index = 0;
		int deleteAtleast =0;
		if(ignore > -1){
			deleteAtleast = ignore + 20;
		}else{
			deleteAtleast = 20;
		}
		// Each success removes the entry at index, so the next oldest slides into the same slot; a
		// failed delete leaves the entry and advances index, and still counts toward the limit.
		for (int i = 0; i < deleteAtleast && AppState.cachedItems.size() > 0; i++) {
			try {
				RecordStore.deleteRecordStore((String) AppState.cachedItems
						.elementAt(index));
				AppState.cachedItems
						.removeElementAt(index);
			} catch (Exception e) {
				index++; // ignore and continue
			}
		}
	}

	/**
	 * Sorting using quickSort
	 * 
	 * @param p
	 *            left extreme
	 * @param r
	 *            right extreme
	 */
	private void quickSort(int p, int r) {
		// Uses the element at r as pivot, scans j leftward and i rightward swapping out-of-order
		// pairs until they cross, then puts the pivot at i. The low side is sorted by recursion
		// and the high side by the outer while loop.
		while (p < r) {
			int j = r, i = p - 1;
			String d = (String) AppState.cachedItems.elementAt(j);
			while (true) {
				while ((((String) AppState.cachedItems
						.elementAt(--j)).compareTo(d) > 0)
						&& (j != i + 1)) { // Scan right to left
				}
				while ((((String) AppState.cachedItems
						.elementAt(++i)).compareTo(d) < 0)
						&& (i != j - 1)) { // Scan left to right
				}
				Object t = AppState.cachedItems
						.elementAt(i);
				AppState.cachedItems.setElementAt(AppState.cachedItems
						.elementAt(j), i);
				AppState.cachedItems.setElementAt(t, j);
				if (i >= j) {
					// Pivot in position
					AppState.cachedItems.setElementAt(AppState.cachedItems
							.elementAt(i), j); // Undo that last swap
					AppState.cachedItems.setElementAt(AppState.cachedItems
							.elementAt(r), i);
					AppState.cachedItems.setElementAt(t, r);

					// Recurse low half
					quickSort(p, i - 1);
					// Loop on the high half
					p = i + 1;
					break;
				}
			}
		}
	}

	/**
	 * Splits on each occurrence of delim, trims each piece and drops empty ones; the tail is added
	 * untrimmed unless blank. Scanning resumes one character past each match, e.g. split(" a, ,b
	 * ", ",") gives {"a", "b "}.
	 */
	public static String[] split(String value, String delim) {
		int pos = 0;
		Vector tokens = new Vector();
		while (value.indexOf(delim) != -1) {
			pos = value.indexOf(delim);
			String part = value.substring(0, pos);
			part = part.trim();
			if (part.length() > 0) {
				tokens.addElement(part);
			}
			value = value.substring(pos + 1, value.length());
		}
		if (value.trim().length() != 0) {
			tokens.addElement(value);
		}
		String[] s = new String[tokens.size()];
		for (int i = 0; i < tokens.size(); i++) {
			s[i] = (String) tokens.elementAt(i);
		}
		return s;

	}

	/**
	 * Keeps empty pieces and does not trim, so n matches of delim give n + 1 entries; e.g.
	 * ("a,,b", ",") gives {"a", "", "b"} and an empty value gives {""}.
	 */
	public static String[] splitKeepEmpty(String value, String delim) {
		int pos = 0;
		Vector tokens = new Vector();
		int stringLen = delim.length();
		pos = value.indexOf(delim);
		while (pos >= 0) {
			String s1 = value.substring(0, pos);
			tokens.addElement(s1);
			value = value.substring(pos + stringLen);
			pos = value.indexOf(delim);
		}
		tokens.addElement(value);

		String[] s = new String[tokens.size()];
		if (tokens.size() > 0) {
			for (int i = 0; i < tokens.size(); i++) {
				s[i] = (String) tokens.elementAt(i);
			}
			return s;
		}
		return s;
	}

	/**
	 * Parse Records
	 * 
	 * @param record
	 *            to parse
	 */
	private static void parseRecords(String record,Vector list) {
		// Cuts record at each list-item delimiter, as written by appendLines, and appends the
		// pieces to list in reverse, so the last saved item comes first; e.g. "a<[~^`]>b<[~^`]>"
		// adds "b" then "a".
		final String RECORD_DELIM = "<[~^`]>";
		Vector records = new Vector();
		int pos;
		do {
			pos = record.indexOf(RECORD_DELIM);
			if (pos >= 0) {
				String val = record.substring(0, pos);
				records.addElement(val);
				record = record.substring(pos
						+ RECORD_DELIM.length());
			}
		} while (record.length() > 0);
		for (int i = records.size() - 1; i >= 0; i--) {
			list.addElement(records.elementAt(i));
		}
	}

	/**
	 * Parse config string
	 * 
	 * @param data
	 *            to parse
	 */
	private void parseConfig(final String data) {
		// Reads fields in the order saveConfig writes them: three 0/1 flags, search, mobile and
		// email histories, then the map download link. A field is applied only when its text
		// before the next delimiter is non-empty, so an empty field leaves the AppState value
		// unchanged.
		if (data != null) {
			final String DELIM = "<[`~^]>";
			StringBuffer str;
			int pos;
			int pos1;
			pos = data.indexOf(DELIM);
			if (pos > 0) {
				// Any nonzero integer sets the flag; a non-numeric value throws
				// NumberFormatException out of this method.
				AppState.showTerms = (Integer.parseInt(data.substring(0, pos)) != 0);
			}
			// Each step rebuilds str from just past the delimiter, so str holds the unread
			// remainder.
			str = new StringBuffer(data.substring(pos + DELIM.length()));
			pos1 = str.toString().indexOf(DELIM);
			if (pos1 > 0) {
				AppState.findMeActive= (Integer.parseInt(str.toString()
						.substring(0, pos1)) != 0);
			}

			str = new StringBuffer(str.toString().substring(
					pos1 + DELIM.length()));

			pos1 = str.toString().indexOf(DELIM);
			if (pos1 > 0) {
				AppState.versionCheckFlag = (Integer.parseInt(str.toString()
						.substring(0, pos1)) != 0);
			}
			
			str = new StringBuffer(str.toString().substring(
					pos1 + DELIM.length()));

			
			if (str != null && 1 < str.toString().length()) {
				pos1 = str.toString().indexOf(DELIM);
				if (pos1 > 0) {
					// Items are added after whatever the vector already holds; the vector is not
					// cleared first.
					parseRecords(str.toString().substring(0, pos1),AppState.searchHistory);
				}
				str = new StringBuffer(str.toString().substring(
						pos1 + DELIM.length()));
			}

			if (str != null && 1 < str.toString().length()) {
				pos1 = str.toString().indexOf(DELIM);
				if (pos1 > 0) {
					parseRecords(str.toString().substring(0, pos1),AppState.mobileHistory);
				}
				str = new StringBuffer(str.toString().substring(
						pos1 + DELIM.length()));
			}

			if (str != null && 1 < str.toString().length()) {
				pos1 = str.toString().indexOf(DELIM);
				if (pos1 > 0) {
					parseRecords(str.toString().substring(0, pos1),AppState.emailHistory);
				}
				str = new StringBuffer(str.toString().substring(
						pos1 + DELIM.length()));
			} 

			pos1 = str.toString().indexOf(DELIM);
			if (pos1 > 0) {		
				// The download link is the last field read; anything after its delimiter is
				// ignored.
				AppState.mapDownloadLink = str.toString().substring(0, pos1);
			}
			
			str = new StringBuffer(str.toString().substring(
					pos1 + DELIM.length()));
			
		}
	}

	/**
	 * Load config from datastore
	 * 
	 */
	private boolean loadConfig() {
		// Returns true only when a record passing the "Config" filter was found and parsed; a
		// missing store or a parse error prints the stack trace and returns false.
		RecordStore rs = null;
		boolean initialized = false;
		try {
			RecordNameFilter rf = new RecordNameFilter("Config");
			rs = RecordStore.openRecordStore("ValdeDexConfig.store",
					false);
			RecordEnumeration re = rs.enumerateRecords(rf, null, false);

			if (re.hasNextElement()) {
				// The record starts with the two-byte length and name written by writeUTF in
				// writeRecord, so for "Config" the config text begins after 2 + 6 = 8 bytes.
				String str = new String(re.nextRecord());
				str.length();
				String val;

				// skip the length prefix and the record name
				val = str.substring("Config".length() + 2);

				// close the data store
				rs.closeRecordStore();
				// rs is nulled so that, if parseConfig throws, the catch block does not close the
				// store a second time.
				rs = null;

				parseConfig(val);
				initialized = true;
			} else {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// close the data store if opened
			try {
				// rs is null here when opening failed; the resulting exception is swallowed.
				rs.closeRecordStore();
			} catch (Exception e2) {
				// don't care
			}
			e.printStackTrace();
		}
		return initialized;
	}

	/**
	 * Writes each item with newlines turned into spaces and outer whitespace trimmed, then the
	 * list-item delimiter; every element must be a String.
	 */
	private static void appendLines(final Vector v,final StringBuffer buff) {
		if (v == null || buff == null) {
			return;
		}
		final int n = v.size();
		for (int i = 0; i < n; i++) {
			buff.append(((String) v.elementAt(i)).replace('\n', ' ').trim())
					.append("<[~^`]>");
		}
	}

	/**
	 * Flags are stored as "1" or "0", which parseConfig reads back as nonzero or zero.
	 */
	private static String boolToString(boolean val) {
		return val == true ? "1" : "0";
	}

	/**
	 * Write all the master configuration parameter to RecordStore
	 * 
	 * 
	 */
	public final void saveConfig() {
		// Field order must match parseConfig: showTerms, findMeActive, version result, three
		// histories, download link, each followed by DELIM.
		try {
			final String DELIM = "<[`~^]>";
			final StringBuffer buff = new StringBuffer();
			boolean isSupportedVersion = false;
						
			buff.append(boolToString(AppState.showTerms)).append(DELIM);

			buff.append(boolToString(AppState.findMeActive))
					.append(DELIM);

			
			try {
				// The third field stores the result of the client version check, not
				// versionCheckFlag itself; it is "0" when the check is off, no HTTP client is
				// reachable, or the check returns null or throws.
				if (AppState.versionCheckFlag && app.state != null && 
						app.state.map != null && app.state.map.http != null) {
					final Boolean val = app.state.map.http.checkClientVersion();
					if(val != null)
						isSupportedVersion = val.booleanValue() == true ? true : false;
				}
			} catch (Exception e) {
				//exception but we should continue writing other records
			}
			
			buff.append(boolToString(isSupportedVersion))
			.append(DELIM);						

			appendLines(AppState.searchHistory, buff);

			buff.append(DELIM);

			appendLines(AppState.mobileHistory, buff);

			buff.append(DELIM);

			appendLines(AppState.emailHistory, buff);

			buff.append(DELIM);
			
			// A null link is appended as the text "null".
			buff.append(AppState.mapDownloadLink); 
			

			buff.append(DELIM);			

			// write the data back to the data store
			writeRecord(buff.toString(), "Config");
		} catch (Exception e) {
			// failed to write the token back the data store
		}
	}

	/**
	 * Write a record to a data store
	 * 
	 * @param data
	 *            Record data
	 * @param data_store
	 *            Record name
	 */
	private void writeRecord(final String data, final String data_store) {
		// Makes at most two attempts. The record is the UTF-written name followed by the raw bytes
		// of data, replacing record 1 when the store has records, otherwise added as the first
		// one.
		RecordStore rs = null;

		DataOutputStream dos = null;
		ByteArrayOutputStream bos;
		byte[] bs;

		for (int count = 1; count < 3; count++) {

			try {
				// open the data store
				rs = RecordStore.openRecordStore(
						"ValdeDexConfig.store", true);

				// write the record name to the stream
				bos = new ByteArrayOutputStream();
				
				dos = new DataOutputStream(bos);

				dos.writeUTF(data_store);
				dos.write(data.getBytes());

				// flush the stream and get the encoded byte buffer from it
				dos.flush();

				bs = bos.toByteArray();

				// check for existing record
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, bs, 0, bs.length);
				} else {
					rs.addRecord(bs, 0, bs.length);
				}
				// close the stream and the DataStore
				dos.close();
				dos = null;
				bos = null;
				bs = null;
				rs.closeRecordStore();
				rs = null;

				break;
			} catch (RecordStoreFullException e) {

				// On a full store, closes the stream and store, frees space with
				// deleteOldRecordStores and lets the loop retry once; on the first such call that
				// method only builds the cache list, so nothing is freed before the retry.
				try {
					if (dos != null) {
						dos.close();
					}
				} catch (Exception e1) {
				}
				try {
					// and close the DataStore
					rs.closeRecordStore();
				} catch (Exception e1) {
				}
				// free space and try again
				deleteOldRecordStores(-1);
				e.printStackTrace();
			} catch (Exception rse) {
				// Any other failure ends without a retry.
				rse.printStackTrace();
				try {
					rs.closeRecordStore();
				} catch (Exception e1) {
				}
				return;
			}
		}
	}

	/**
	 * Initialise config from datastore
	 * 
	 */
	public final boolean initConfig() {
		// Opening with create set to false throws when the store does not exist, which leads to
		// the default-config path; loaded stays true on that path, otherwise it is loadConfig's
		// result.
		RecordStore rs = null;
		boolean loaded = true;
		try {
			rs = RecordStore.openRecordStore("ValdeDexConfig.store",
					false);
			try {
				rs.closeRecordStore();
			} catch (Exception e) {

			}
			loaded = loadConfig();
		} catch (Exception e) {
			// close the data store
			try {
				rs.closeRecordStore();
			} catch (Exception e1) {
				/* Do nothing */
			}

			// fall back to the bundled default config
			String data = null;
			// Reads the bundled resource in one read sized by available(); if the resource is
			// missing, in is null, the exception is swallowed, data stays null and parseConfig
			// does nothing before saveConfig writes the current AppState.
			InputStream in = getClass().getResourceAsStream("/res/Config");
			try {
				byte[] b = new byte[in.available()];
				in.read(b, 0, in.available());
				data = new String(b);
				in.close();
				b = null;
				in = null;
			} catch (Exception e1) {

			}
			parseConfig(data);
			saveConfig();
		}

		return loaded;
	}
	
	
	
	/**
	 * Searches again after each inserted text, which is not scanned. For example, ("aXbX", "X", "-")
	 * gives "a-b-". Any exception, such as a null source, returns "".
	 */
	public static  String replaceAll(String source, String oldstring, String newstring) {
		int i = -1;
		String new_string = "";
		
		try{
			// When oldstring is absent, the loop runs once and returns source unchanged.
			i = source.indexOf(oldstring);

			
			do {
				if (i > -1) {
					new_string = (source.substring(0, i));
					new_string = new_string + newstring
							+ (source.substring(i + oldstring.length()));

					source = new_string; 
					i = source.indexOf(oldstring, i + newstring.length());
					
				} else {
					new_string = source;
				}
			} while (i > -1);
			
		}catch(Exception ex){
					
		}
		return new_string;
	}	
	
	/**
	 * Builds the result in one pass over the original source, so inserted text is never rescanned;
	 * e.g. ("aXXb", "X", "XY") gives "aXYXYb". A null source throws instead of returning "".
	 */
	public static  String replaceEvery(String source, String oldstring, String newstring) {
		String new_string = "";
		StringBuffer new_msg = new StringBuffer();
		int i = source.indexOf(oldstring);
		int pos = 0;
		int len = oldstring.length();

		while (i != -1) {
			new_string = source.substring(pos, i);
			new_msg.append(new_string);
			new_msg.append(newstring);
			pos = i + len;

			i = source.indexOf(oldstring, pos);
		}
		new_string = source.substring(pos, source.length());
		new_msg.append(new_string);
		return new_msg.toString();
	}


	/**
	 * Only the "Ok" answer to the memory-full message resets the map; every call hands the alert's
	 * callback back to the map.
	 */
	public final void onCommand(final String promptMsg, final String choice,AlertController alert) {
		if(promptMsg.equals("Application memory full. Cannot save data!") && choice.equals("Ok")){						
			app.state.map.resetMap();		
		}
		
		alert.setCallback(app.state.map);			
		
	}
}
