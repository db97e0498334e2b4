/*
 * Collects static helpers for dates, number parsing, file-type checks by extension, name and
 * e-mail validation, storage-size formatting and cache paths. Date helpers build a new
 * SimpleDateFormat on each call and use the device's time zone. The older parse methods fall back
 * to a fixed date, while StrToDateWithJsonFormat returns null. Extension checks lower-case the
 * name and test suffixes; IsImage and IsValidName fill their static lists on first use.
 * GetTemporaryFolder roots the per-customer cache that FileSystemUtil and GetCameraImageFile build
 * on.
 */
package dhq.common.util;

import dhq.common.data.ObjItem;
import dhq.common.data.ObjItemComparator;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class StringUtil {
	/**
	 * Quoted, comma-separated image suffixes; IsImage strips each pair of quotes, turning "'.jpg'"
	 * into ".jpg".
	 */
	public static String strImgExts = "'.jpg','.jpeg','.png','.bmp','.tiff','.gif'";
	/**
	 * Filled from strImgExts on the first IsImage call and reused by every later call.
	 */
	public static List<String> ImgExts = new ArrayList<String>(); 
	
    /**
     * Characters that IsValidName rejects; the list is created on its first call.
     */
    static List<String> invalidChars = null;

    //Check Username
    static final Pattern USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\-\\_]{1,50}");
    //Check Email
    static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"+"\\@"+"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"+"(\\."+"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}"+")+");
   
    /**
     * Formats with a 24-hour clock in the device's default locale and time zone.
     */
    public static String DateToStr(Date date){
    	SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
         return df.format(date);
    }
    /**
     * Same text as DateToStr, followed by a constant ".000" whatever the date's milliseconds.
     */
    public static String DateToStr1(Date date){
    	SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
         return df.format(date) + ".000";
    }
    public static String DateToHMS(Date date){
    	SimpleDateFormat df=new SimpleDateFormat("HH:mm:ss");    
         return df.format(date);
    }
    /**
     * Reads "MM/dd/yyyy hh:mm:ss" with the 12-hour hh field and no AM/PM marker. Any failure,
     * including null input, returns a fixed fallback date built with Date.UTC instead of throwing.
     */
    public static Date StrToDate(String obj){
    	Date date;
    	try{
	    	SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
	    	date = format.parse(obj);
		}
		catch(Exception e){
			date = new Date(Date.UTC(1970, 1, 1, 1, 1, 1));
		}
    	return date;
    }
    /**
     * Uses the same fallback as StrToDate, for "yyyy-MM-dd HH:mm:ss".
     */
    public static Date StrToDate1(String obj){
        Date date;
        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = format.parse(obj);
        }
        catch(Exception e){
            date = new Date(Date.UTC(1970, 1, 1, 1, 1, 1));
        }
        return date;
    }
	public static Date UTCToLocalDate(Date UTCDate){
		// getTimezoneOffset gives the minutes behind UTC at that date, so in UTC+8 it is -480.
		// Subtracting it adds 8 hours, turning a UTC wall time parsed as local into the matching
		// local time. A zero offset returns the same object.
		int timezoneoffset = UTCDate.getTimezoneOffset();
		if(timezoneoffset != 0){
			long millOffset = timezoneoffset * 60L * 1000L;
	    	Date newDate = new Date();
	    	newDate.setTime(UTCDate.getTime() - millOffset);
	    	return newDate;
	    }
		else{
			return UTCDate;
		}
    }
    
    public static Date LocalDateToUTC(Date LocalDate){
    	// The reverse shift: in UTC+8 the offset is -480 minutes, so 8 hours are subtracted.
    	int timezoneoffset = LocalDate.getTimezoneOffset();
    	if(timezoneoffset != 0){
    		long millOffset = timezoneoffset * 60L * 1000L;
        	Date newDate = new Date();
        	newDate.setTime(LocalDate.getTime() + millOffset);
        	return newDate;        	
    	}
    	else{
			return LocalDate;
		}
    }

    public static Date USADateToUTC(Date LocalDate){
        // A fixed -8 hours instead of the device's offset: -8 × 60 × 60 × 1000 = -28,800,000 ms,
        // so 12:00 becomes 04:00.
        int timezoneoffset = -8;
        if(timezoneoffset != 0){
            long millOffset = timezoneoffset * 60L * 60L * 1000L;
            Date newDate = new Date();
            newDate.setTime(LocalDate.getTime() + millOffset);
            return newDate;
        }
        else{
            return LocalDate;
        }
    }

    public static int StrToInt(Object obj) {
         int i = 0;
		 try {
			String str = obj.toString();
			// Cuts at the first dot unless it is the first character, so "12.7" gives 12 and
			// "-3.9" gives -3. ".5", null, overflow and non-digits all give 0.
			int i1 = str.indexOf(".");
			if(i1>0) str = str.substring(0,i1);
			i = Integer.parseInt(str);
		} catch (Exception e) {
		}
		 return i;
    }

    public static long StrToLong(Object obj) {
         long l = 0;
         try {
 			String str = obj.toString();
 			// No decimal handling, so "12.7" gives 0, as do null and overflow.
 			l = Long.parseLong(str);
 		} catch (Exception e) {
 		}
 		 return l;
    }
    
    public  static Double StrToDouble(Object obj){
    	Double d;
		try {
			String str = obj.toString();
			d = Double.parseDouble(str);
		} catch (Exception e) {
			// Gives a boxed 0.0 for null or unparseable text.
			d = 0.0;
		}
		return d;
    }

	public static  String StrArrToStr(String[] strArr){
		if(strArr == null || strArr.length == 0) return "";
		String s = "";
		for(int i=0;i<strArr.length;++i){
			// Joined with no separator: {"a","b"} gives "ab", and a null element adds "null".
			s = s + strArr[i];
		}
		return s;
	}

	public static String FormatCash(double Cash) {
		// Two rounded decimals in the default locale's decimal mark, with no grouping: 1234.5
		// gives "$1234.50".
		return "$" +  String.format("%.2f",Cash);
    }

	public static String EncrptyBySHA(String inputString) {
		try {
			// The SHA-1 digest of the UTF-8 bytes (20 bytes) is handed to Base64.encode; a missing
			// algorithm or charset yields "".
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update( inputString.getBytes("utf8") );
			byte[] sha1hash = md.digest();
			int value=0;
			for (int i=0; i < sha1hash.length; i++) {
				value = sha1hash[i];
				if (value < 0) {
					value += 256;
					sha1hash[i] = (byte) value;
				}
			}
			return Base64.encode( sha1hash );
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
    }
	
	public static boolean IsImage(String filename) {
		if(filename.equals("")) return false;
		if(ImgExts.size() == 0){
			String[] exts = strImgExts.split(",");
			for(int i=0;i<exts.length;++i){
				ImgExts.add(exts[i].substring(1,exts[i].length()-1));
			}
		}
		String s = filename.toLowerCase();
		for(int i=0;i<ImgExts.size();++i)
        {
            // Suffix match on the lower-cased name, so "A.JPG" counts but "xjpg" without a dot
            // does not.
            if(s.endsWith(ImgExts.get(i)))
            {
            	return  true;
            }
        }
		return  false;
    }
	
	public static boolean IsTextFile(String filename) {
		boolean bRet = false;
		if(filename.equals("")) bRet = false;
		else{
			String s = filename.toLowerCase();
			// Plain suffix tests, so any name ending in ".c" qualifies.
			if(s.endsWith(".html") || s.endsWith(".htm") || s.endsWith(".txt") || s.endsWith(".c") ||
					s.endsWith(".cpp") || s.endsWith(".cs") || s.endsWith(".vb") || s.endsWith(".java"))
				bRet = true;
		}
		return bRet;
	}
	
	public static boolean IsAudio(String filename) {
		boolean bRet = false;
		if(filename.equals("")) bRet = false;
		else{
			String s = filename.toLowerCase();
			if(s.endsWith(".m4a") || s.endsWith(".mp3") || s.endsWith(".mid") ||
					s.endsWith(".xmf") || s.endsWith(".ogg") || s.endsWith(".wav"))
				bRet = true;
		}
		return bRet;
	}

	public static boolean IsMovie(String filename) {
		boolean bRet = false;
		if(filename.equals("")) bRet = false;
		else{
			String s = filename.toLowerCase();
			if(s.endsWith(".3gp") || s.endsWith(".mp4") || s.endsWith(".rm") ||
					s.endsWith(".wma") || s.endsWith(".avi") || s.endsWith(".mov") ||
					s.endsWith(".rmvb") || s.endsWith(".wmv") || s.endsWith(".flv") || s.endsWith(".asf"))
				bRet = true;
		}
		return bRet;
	}
	
	public static boolean IsValidName(String name){
		boolean bRet = false;
		// Null and empty names are invalid. Otherwise a name is valid only when none of its
		// characters is in invalidChars; "a:b" fails.
		if(name == null || name.equals("")) return false;
		if(invalidChars == null){
			invalidChars = new ArrayList<String>();
			invalidChars.add("\\");
			invalidChars.add("/");
			invalidChars.add(":");
			invalidChars.add("*");
			invalidChars.add("?");
			invalidChars.add("\"");
			invalidChars.add("<");
			invalidChars.add(">");
			invalidChars.add("|");
			invalidChars.add("&");
			invalidChars.add("?");
		}
		for(int i=0;i< name.length();++i){
			if(invalidChars.contains(name.charAt(i)+"")){
				bRet = false;
				return bRet;
			}
			else{
				bRet = true;
			}
		}
		return bRet;
	}

    public static String FormatStorage(long l){
    	String strRet = "";
    	// Thresholds are strict, so exactly 1024 bytes prints "1024B". Values are cut, not
    	// rounded, to two decimals and printed by Double.toString. 1536 gives "1.5KB", and
    	// 1,500,000 gives 150000000/1048576 = 143.05, cut to 143, so "1.43MB".
    	if(l > 1024 * 1024 * 1024)
    		strRet = (double)((long)((double)l * 100 / (1024 * 1024 * 1024)) / 100.0) + "GB";
    	else if(l > 1024 * 1024)
    		strRet = (double)((long)((double)l * 100 / (1024 * 1024)) / 100.0) + "MB";
    	else if(l > 1024)
    		strRet = (double)((long)((double)l * 100 / 1024) / 100.0) + "KB";
    	else
    		strRet = l + "B";
    	return strRet;
    }
    
    public static String StrToSQLValue(String value){
    	// Doubles each single quote and wraps the text in quotes, so it's becomes 'it''s'.
    	value = value!=""?value.replace("'", "''") : value;
    	return "'"+ value  +"'";
    }
    public static String GetParentPath(String path){
    	int i;
    	if(path.equals("") || path == null)
    		return path;
    	else{
    		// Splits only at the last backslash, or failing that at the last "//". "a\\b\\c" gives
    		// "a\\b", while "a/b", or a split found at index 0, leaves the path unchanged.
    		i = path.lastIndexOf("\\");
    		if(i<0) i = path.lastIndexOf("//");
    		if(i>0)
    			path = path.substring(0, i);
    	}
    	return path;
    }
    
    public static String GetSDCardRoot(){
    	return Environment.getExternalStorageDirectory().getPath();
    }
    //递归创建文件夹
    public static boolean CreateDirectoryRecursive(String filePath){
    	// Normalizes to a leading and a trailing slash, then creates each prefix that ends before
    	// a slash. "a/b" becomes "/a/b/", and "/a" then "/a/b" are created. Returns true even when
    	// mkdirs fails.
    	if(!filePath.startsWith("/")) filePath = "/" + filePath;
    	if(!filePath.endsWith("/"))  filePath = filePath + "/";
    	int i =  filePath.indexOf("/",1);
		for(;i>0;i = filePath.indexOf("/",i+1)){
			String path = filePath.substring(0,i);
			File f = new File(path);
			if(!f.exists())
				f.mkdirs();
		}
    	return true;
    }
    public static String GetTemporaryFolder(){
    	// Needs ApplicationBase's Customer to be set. The returned path ends in "/" and is
    	// returned even when mkdirs fails.
    	String cacheRoot = StringUtil.GetSDCardRoot() + "/CloudStorage/FileManager/" + ApplicationBase.getInstance().Customer.CustomerID + "/Cache/";
    	File file;
    	try{
    		file = new File(cacheRoot);
    		if(!file.exists()){
    			file.mkdirs();
        	}
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return cacheRoot;
    }

    public static String GetCameraImageFile(){
    	String filePath = GetTemporaryFolder() +"camera/";

    	File file = new File(filePath);
    	// delete succeeds only on a plain file or an empty folder, so a folder holding photos
    	// stays; mkdir then covers a missing folder.
    	if(file.exists()){
    		file.delete();
    	}
    	file.mkdir();
		Calendar cal = Calendar.getInstance();
		Date d = new Date();
		// Fields are unpadded, and HOUR uses the 12-hour clock with no marker. Two calls in the
		// same second share one name, and the existing file is kept.
		String fileName = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) +" " +
				cal.get(Calendar.HOUR) + "." + cal.get(Calendar.MINUTE) + "." + cal.get(Calendar.SECOND);
		fileName += ".jpg";
		filePath += fileName;
		File file1 = new File(filePath);
		if(!file1.exists()){
			try {
				// Creates an empty file at the path; a failure is only printed, and the path is
				// still returned.
				file1.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	return filePath;
    }

	public static boolean CheckUsername(String username){
		// matches() requires the whole text to fit: 1 to 50 letters, digits, hyphens or
		// underscores.
		boolean bRet = USERNAME_PATTERN.matcher(username).matches();
		return  bRet;
	}
	public static boolean CheckEmail(String email){
		// The whole text must match: a local part, "@", then a domain with at least one
		// dot-separated label.
		boolean bRet = EMAIL_ADDRESS_PATTERN.matcher(email).matches();
		return  bRet;
	}

	public static List<ObjItem> SortFileFolder(List<ObjItem> src,ObjItemComparator comparator){
		// Sorts src in place and returns it. For each pair i<j, the comparator result decides: 1
		// swaps them, while -1 and any other value leave them. -2 moves the j item to position i,
		// swaps it with the first earlier item that compares as 1 against it, and advances i. Null
		// input gives null.
		if(src == null ) return null;
        int size = src.size();
        for(int i=0; i< size;++i){
        	for(int j=i+1; j<size;++j){
        		int ret = comparator.compare(src.get(i), src.get(j));
        		switch(ret){
	        		case -1:
	        			break;
	        		case 1:
	        			swapData(src,i,j);
	        			break;
	        		case -2:
	        			// Inserting at i shifts the j item to j+1, so removing j+1 drops the
	        			// original copy and keeps the list size.
	        			src.add(i,src.get(j));
	        			src.remove(j+1);
	        			for(int k=0;k< i; ++k){
	        				if(comparator.compare(src.get(k), src.get(i)) == 1){
	        					swapData(src,i,k);
	        					break;
	        				}
	        			}
	        			i++;
	        			break;
	        		default:
	        			break;
        		}
        	}
        }
        return src;
	}
	
	private static void swapData(List<ObjItem> src,int i,int j){
		// Swaps positions i and j with add/remove pairs. For [A,B,C] with i=0 and j=2 the steps
		// give [C,A,B,C], [C,B,C], [C,B,A,C], then [C,B,A].
		ObjItem temp = src.get(i);
		src.add(i,src.get(j));
		src.remove(i+1);
		src.add(j,temp);
		src.remove(j+1);
	}
    /** The date in the given SimpleDateFormat pattern, with ASCII digits, in the device's time zone. */
    public static String DateToStrWithFormat(Date date, String format) {
        // An invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /** "2023-05-01 01:02:03 PM" style: 12-hour clock with the AM/PM marker. */
    public static String DateToStrwithAMPM(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US).format(date);
    }

    /** Hours and minutes, "HH:mm". */
    public static String getShortTimeStr(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    /**
     * Parses a date as the live viewers and the app send it: "MM/dd/yyyy HH:mm:ss" with up to 7
     * fraction digits ("MM/dd/yyyy HH:mm:ss.0000000"), or ISO "yyyy-MM-ddTHH:mm:ss[.fff][Z]", also
     * shortened to minutes or hours. The wall time is read in the device's time zone, as StrToDate
     * does. Returns null for a text in none of these forms.
     */
    public static Date StrToDateWithJsonFormat(String text) {
        if (text == null)
            return null;
        String t = text.trim();
        // The trailing Z is dropped, so UTC text is still read as local wall time.
        if (t.endsWith("Z") || t.endsWith("z"))
            t = t.substring(0, t.length() - 1);
        int dot = t.lastIndexOf('.');
        int millis = 0;
        // A dot counts as a fraction mark only after the last colon, so a date with no time keeps
        // its dots.
        if (dot > t.lastIndexOf(':') && dot > 0 && t.lastIndexOf(':') > 0) {
            // Pads and cuts the fraction to milliseconds: "5" gives 500, and "1234567" gives 123.
            // Non-digits make the whole parse return null.
            String fraction = (t.substring(dot + 1) + "000").substring(0, 3);
            try {
                millis = Integer.parseInt(fraction);
            } catch (NumberFormatException e) {
                return null;
            }
            t = t.substring(0, dot);
        }
        String[] patterns = {"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy HH", "MM/dd/yyyy",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing plus the full-length check means a pattern must consume the whole
            // text; the first pattern that fits wins, and the fraction's milliseconds are added.
            format.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date date = format.parse(t, pos);
            if (date != null && pos.getIndex() == t.length())
                return new Date(date.getTime() + millis);
        }
        return null;
    }

    /** Parses "MM/dd/yyyy hh:mm:ss AM"; a text without the marker is read as StrToDate reads it. */
    public static Date StrToDateWithTT(String text) {
        try {
            // Any failure, including a missing marker or null, falls back to StrToDate and its
            // fixed date.
            return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).parse(text);
        } catch (Exception e) {
            return StrToDate(text);
        }
    }

    /**
     * The watermark text: the organisation name followed by the current time in format, a
     * SimpleDateFormat pattern of R.array.waterTimeFormatS. "System Default" (or an empty or
     * unusable pattern) uses the device's date and time format; "None" leaves the time out. Returns
     * "" when both parts are empty.
     */
    public static String getWaterTimeStr(String format, String org, Context context) {
        Date now = new Date();
        String time;
        // "None" is matched after trimming, while "System Default" is compared as given. A pattern
        // that SimpleDateFormat rejects falls back to the device format.
        if (format != null && format.trim().equalsIgnoreCase("None")) {
            time = "";
        } else if (format == null || format.trim().isEmpty() || format.equalsIgnoreCase("System Default")) {
            time = systemTimeStr(now, context);
        } else {
            try {
                time = new SimpleDateFormat(format, Locale.getDefault()).format(now);
            } catch (IllegalArgumentException e) {
                time = systemTimeStr(now, context);
            }
        }
        // An org that is null or blank gives the time alone. Otherwise name and time are joined by
        // one space, or the name stands alone when the time is empty.
        String name = org == null ? "" : org.trim();
        if (name.isEmpty())
            return time;
        return time.isEmpty() ? name : name + " " + time;
    }

    private static String systemTimeStr(Date date, Context context) {
        // Without a context this uses the JVM's short date and medium time. With one, it uses the
        // device's date format plus a 24-hour or 12-hour time, as the device is set.
        if (context == null)
            return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM).format(date);
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "hh:mm:ss a", Locale.getDefault()).format(date);
    }

    /** The device's maker and model, e.g. "Samsung SM-G991B" (the model alone if it names the maker). */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // A maker that the model already starts with, ignoring case, is not repeated, and an empty
        // maker always matches. The first letter is then upper-cased.
        String name = model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)) ? model : manufacturer + " " + model;
        name = name.trim();
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The extra text the app adds to its web views' user agent: app, version, Android, device. */
    public static String getUserAgent() {
        ApplicationBase app = ApplicationBase.getInstance();
        // Fields are joined by "; ", and the text ends with "' android".
        return app.getApplicationName() + "; " + app.GetAppVersion() + "; Android_" + Build.VERSION.RELEASE + "; "
                + Build.MODEL + "; " + getDeviceName() + "' android";
    }

    /** True for null, "" and the text "null" (as the server sends an absent value). */
    public static boolean strIs_NULLSTR_NUll_Empty(String str) {
        // Trims first, so " NULL " also counts.
        return str == null || str.trim().isEmpty() || str.trim().equalsIgnoreCase("null");
    }

    /** The value that follows key (e.g. "&objID=") in url, up to the next "&"; "" when absent. */
    public static String getParamValue(String url, String key) {
        if (url == null || key == null)
            return "";
        // Uses the first occurrence of key: for "a=1&objID=7&b=2" and key "&objID=" the value is
        // "7". With no later "&", the rest of the url is returned.
        int start = url.indexOf(key);
        if (start < 0)
            return "";
        start += key.length();
        int end = url.indexOf('&', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    /** 53 gives "2 days 5 hours", 24 "1 day", 5 "5 hours". */
    public static String convertHoursToDaysAndHours(int hours) {
        // 0 gives "0 hours", because the hour part is written whenever there are no days.
        int days = hours / 24;
        int rest = hours % 24;
        StringBuilder sb = new StringBuilder();
        if (days > 0)
            sb.append(days).append(days == 1 ? " day" : " days");
        if (rest > 0 || days == 0) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(rest).append(rest == 1 ? " hour" : " hours");
        }
        return sb.toString();
    }

    private static boolean endsWithAny(String filename, String... exts) {
        // Null is false, and matching ignores case through a US-locale lower-casing.
        if (filename == null)
            return false;
        String s = filename.toLowerCase(Locale.US);
        for (String ext : exts) {
            if (s.endsWith(ext))
                return true;
        }
        return false;
    }

    public static boolean IsZip(String filename) {
        return endsWithAny(filename, ".zip", ".rar", ".7z", ".gz", ".tar", ".bz2");
    }

    public static boolean IsXls(String filename) {
        return endsWithAny(filename, ".xls", ".xlsx", ".csv");
    }

    public static boolean IsPpt(String filename) {
        return endsWithAny(filename, ".ppt", ".pptx", ".pps");
    }

    public static boolean IsPdf(String filename) {
        return endsWithAny(filename, ".pdf");
    }

    public static boolean IsHtml(String filename) {
        return endsWithAny(filename, ".html", ".htm", ".xhtml");
    }

    /** A folder path ends with a separator. */
    public static boolean IsFolder(String filename) {
        return endsWithAny(filename, "/", "\\");
    }

    public static boolean IsExe(String filename) {
        return endsWithAny(filename, ".exe", ".msi", ".bat");
    }

    public static boolean IsDoc(String filename) {
        return endsWithAny(filename, ".doc", ".docx", ".rtf", ".odt");
    }

    public static boolean IsApkFile(String filename) {
        return endsWithAny(filename, ".apk");
    }
}
