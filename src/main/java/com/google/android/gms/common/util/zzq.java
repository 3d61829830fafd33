/*
 * Escapes text for use inside a JSON string literal, and compares two org.json values by
 * structure. The escaper scans with a character-class regex and rebuilds the string only once a
 * match is found. The comparison recurses through nested JSONObject and JSONArray values and falls
 * back to equals for everything else.
 */
package com.google.android.gms.common.util;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class zzq {
   /**
    * Matches backslash, quote, slash, backspace, form feed, newline, carriage return and tab, the
    * same characters the switch below rewrites.
    */
   private static final Pattern ESCAPE_CHARS_PATTERN = Pattern.compile("[\\\\\"/\b\f\n\r\t]");
   private static final Pattern ESCAPE_SEQUENCE_PATTERN = Pattern.compile("\\\\.");

   // Escapes characters that are special in JSON strings
   public static String zza(String value) {
      // Null and empty input come back unchanged. A string with no special characters comes back
      // as the same reference, because the buffer is only created on the first match.
      if(!TextUtils.isEmpty(value)) {
         Matcher matcher = ESCAPE_CHARS_PATTERN.matcher(value);
         StringBuffer buffer = null;

         while(matcher.find()) {
            if(buffer == null) {
               buffer = new StringBuffer();
            }

            String replacement;
            switch(matcher.group().charAt(0)) {
            case '\b':
               // appendReplacement treats backslash as an escape, so each Java literal doubles it
               // again; this one emits a single backslash followed by b.
               replacement = "\\\\b";
               break;
            case '\t':
               replacement = "\\\\t";
               break;
            case '\n':
               replacement = "\\\\n";
               break;
            case '\f':
               replacement = "\\\\f";
               break;
            case '\r':
               replacement = "\\\\r";
               break;
            case '"':
               // Example: input a"b becomes a\"b, because this replacement yields one backslash
               // followed by a quote.
               replacement = "\\\\\\\"";
               break;
            case '/':
               replacement = "\\\\/";
               break;
            case '\\':
               replacement = "\\\\\\\\";
               break;
            default:
               continue;
            }

            matcher.appendReplacement(buffer, replacement);
         }

         if(buffer == null) {
            return value;
         }

         // Copies the text after the last match; without it the output would stop at the last
         // escaped character.
         matcher.appendTail(buffer);
         value = buffer.toString();
      }

      return value;
   }

   // Deep comparison of JSON values
   public static boolean zza(Object first, Object second) {
      // Leaf values are compared with equals and no type conversion, so Integer 1 and Long 1 are
      // unequal. A JSONException during a lookup counts as inequality.
      if(first == null && second == null) {
         return true;
      } else if(first != null && second != null) {
         if(first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject firstObject = (JSONObject)first;
            JSONObject secondObject = (JSONObject)second;
            // With equal sizes, finding every key of the first object in the second proves the key
            // sets match, so no reverse pass is needed.
            if(firstObject.length() != secondObject.length()) {
               return false;
            } else {
               Iterator<String> keys = firstObject.keys();

               while(keys.hasNext()) {
                  String key = keys.next();
                  if(!secondObject.has(key)) {
                     return false;
                  }

                  boolean equal;
                  try {
                     equal = zza(firstObject.get(key), secondObject.get(key));
                  } catch (JSONException e) {
                     return false;
                  }

                  if(!equal) {
                     return false;
                  }
               }

               return true;
            }
         } else if(first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray firstArray = (JSONArray)first;
            JSONArray secondArray = (JSONArray)second;
            // Arrays are compared position by position, so the same elements in another order are
            // unequal.
            if(firstArray.length() != secondArray.length()) {
               return false;
            }

            int index = 0;

            while(true) {
               if(index >= firstArray.length()) {
                  return true;
               }

               boolean equal;
               try {
                  equal = zza(firstArray.get(index), secondArray.get(index));
               } catch (JSONException e) {
                  return false;
               }

               if(!equal) {
                  return false;
               }

               ++index;
            }
         } else {
            // A JSONObject paired with a JSONArray or a scalar also lands here and is judged by
            // equals.
            return first.equals(second);
         }
      } else {
         return false;
      }
   }
}
