/*
 * Parses INI-style text into one packed string plus one int per line, and answers lookups by
 * section and key. parse splits the text into lines and hands each to parseLine, which appends the
 * line body to a buffer and records its length and whether it is a section header. The buffer
 * becomes content when parsing ends. getValue then walks those records in order, summing lengths
 * to find each line's offset in content. Text comes from an asset through the two-argument
 * constructor or from an app-private file through load.
 */
package com.sellalia.utils;

import android.content.Context;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

/**
 * INI文件读取类
 */
public final class IniFile {

      Context context;
      String fileName;
      String content = "";
      StringBuffer buffer = null;
      /**
       * One entry per stored line. count is the number of entries in use and capacity is the array
       * size.
       */
      int[] lineOffsets = null;
      int capacity = 0;
      int count = 0;
      
      public void parse(String cfg) {
          buffer = new StringBuffer(1024);
          content = "";
          lineOffsets = new int[512];
          capacity = 512;
          count = 0;
          final StringBuffer line = new StringBuffer(1024);
          // Only '\r' ends a line; '\n' is dropped and a byte-order mark is skipped wherever it
          // appears, so "a=1\r\nb=2" yields the lines a=1 and b=2.
          for (int i = 0, len = cfg.length(); i < len; i++) {
              final char h = cfg.charAt(i);
              if (h != '\uFEFF') {
                 if (h == '\r') {
                     parseLine(line);
                     line.delete(0, line.length());
                 } else if (h != '\n') {
                     line.append(h);
                 }
             }
         }
         if (line.length() > 0) {
             parseLine(line);
         }
         // buffer is only needed while parsing, so it is released once content holds the joined
         // text.
         this.content = buffer.toString();
         buffer = null;
     }
  
      public void load(Context context, String filename) {
          this.context = context;
          this.fileName = filename;
          try {
              InputStream in = this.context.openFileInput(fileName);
              // available() is taken as the whole file size. On any exception the object is reset
              // to an empty configuration.
              byte[] buffer = new byte[in.available()];
              in.read(buffer);
              parse(EncodingUtils.getString(buffer, "UTF-8"));
              in.close();
          } catch(Exception e) {
              parse("");
              DebugLog.logError(e.toString());
          }
      }
  
      public IniFile() {
      }	
  
	  public IniFile(Context context, String filename) {
          this.context = context;
          parse(readAsset(context,filename));
      }
  
      // 每行长度左移一位保存，最低位标记是否为节名
      boolean parseLine(StringBuffer sb) {
          // Empty lines store nothing. For "[net]", end is 4, so "net" is stored with metadata (3
          // << 1) | 1 = 7, and any text after ']' is dropped. For "a=1" the whole line is stored
          // with metadata 6. A line starting with '[' but having no ']' is kept as a plain line,
          // and "[]" is skipped.
          final String line = sb.toString();
          int talen = line.length();
          if (talen == 0)
              return false;
          int metadata_len = talen << 1;
          int lineStart = 0;
          int lineEnd = talen;
          if (line.charAt(0) == '[') {
              final int end = line.indexOf(']');
              if (end != -1) {
                  if (end <= 1)
                      return false; // []
                  talen = end - 1; // [...]
                  metadata_len = (talen << 1) | 1;
                  lineStart = 1;
                  lineEnd = end;
              }
          }
          buffer.append(line.substring(lineStart, lineEnd));
          // The array grows by 128 entries whenever it is full, copying the entries already
          // stored.
          if (count >= capacity) {
              int[] t = lineOffsets;
              lineOffsets = new int[capacity + 128];
              capacity += 128;
              System.arraycopy(t, 0, lineOffsets, 0, count);
          }
          lineOffsets[count] = metadata_len;
          count++;
          return true;
      }

      
      public String getValue(String section, String key, String defaultValue) {
          // A null or empty section or key returns "" rather than defaultValue.
          if (section == null || key == null
         		 || section.length() == 0
         		 || key.length() == 0)
              return "";
         int content_offset = 0;
         int i = 0;
         // Finds the first header matching section, leaving i and content_offset at the line after
         // it. If none matches, i ends at count, the second loop is skipped, and defaultValue is
         // returned.
         for (; i < count; i++) {
             final int line_len_and_meta = lineOffsets[i];
             final int line_len = line_len_and_meta >> 1;
             if ((line_len_and_meta & 1) != 0
                  && (StringUtils.compareStringRegion(section, content, content_offset, line_len) == 0)) {
                 i++;
                 content_offset += line_len;
                 break;
             }
             content_offset += line_len;
         }
         for (; i < count; i++) {
             final int line_len_and_meta = lineOffsets[i];
             final int line_len = line_len_and_meta >> 1;
             // Reaching the next header ends the section without a match.
             if ((line_len_and_meta & 1) != 0)
                 break;
             // start is used as an absolute index into content: the key length is start -
             // content_offset, and the value runs from start + 1 to the end of the line. With
             // content "neta=1", the line a=1 has offset 3 and length 3, '=' sits at 4, and the
             // value is "1".
             final int start = StringUtils.indexOfCharInRange(
            		  content, content_offset, line_len, '=');
             if (start != -1) {
                 if (StringUtils.compareStringRegion(key, content, content_offset, start
                        - content_offset) == 0) {
                     return content.substring(start + 1, content_offset + line_len);
                 }
             }
             content_offset += line_len;
         }
         return defaultValue;
      }
      
      public boolean getBoolean(String section, String key, boolean defaultValue){
    	  try{
    		  String c = getValue(section, key, "");
    		  // "0" gives false and any other integer gives true. A non-numeric value makes
    		  // parseInt throw NumberFormatException, which is not an Error, so it reaches the
    		  // caller.
    		  if (c.equals(""))
    			  return defaultValue;
    		  return Integer.parseInt(c) != 0;
    	  }catch(Error e){
    		  e.printStackTrace();
    	  }
    	  return false;
      }
      
      public int getInt(String section, String key, int defaultValue){
      	
          String c = getValue(section, key, "");//不判断默认值
          	// For the SmsSwitch section, every key reads as 0 while SmsConfig.isSmsDisabled
          	// returns true.
          	if(android.text.TextUtils.equals(section,"SmsSwitch")){
          		if(SmsConfig.isSmsDisabled()){
					return 0;
				}
			}
          if (c.equals(""))
            return defaultValue;
          // A non-numeric value throws NumberFormatException to the caller.
          return Integer.parseInt(c);
      }
      
      public int readInt(String section, String key, int defaultValue) {
          return getInt(section, key, defaultValue);
      }

      public int getIntValue(String section, String key, int defaultValue) {
          return getInt(section, key, defaultValue);
      }

      public String readString(String section, String key, String defaultValue) {
          return getValue(section, key, defaultValue);
      }

      public String getString(String section, String key, String defaultValue) {
          return getValue(section, key, defaultValue);
      }

      /**
       * Returns "" when the asset can't be opened or read, which parse turns into an empty
       * configuration.
       */
      public String readAsset(Context context, String filename){
    	  String config="";
      	  try {
    			InputStream in = context.getResources().getAssets().open(filename);
    			byte[] buffer = new byte[in.available()];
    			in.read(buffer);
    			config = EncodingUtils.getString(buffer, "UTF-8");
    			in.close();
    	  } catch(Exception e) {
    			DebugLog.logError(e.toString());
    	  }
    	  return config;
      }
     
}
