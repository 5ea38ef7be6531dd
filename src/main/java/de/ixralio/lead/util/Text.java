/*
 * Strips characters whose Unicode script is UNKNOWN from a string and keeps everything else in
 * order.
 */
package de.ixralio.lead.util;

import java.util.ArrayList;

public class Text {

    /**
     * Checks each UTF-16 char on its own. Surrogate halves have script UNKNOWN, so "Hi😀" becomes
     * "Hi", while a BMP symbol such as ☺ (script COMMON) is kept.
     */
    public static String remove_Emojis_For_Devices_API_24_Onwards(String inputStr){
        ArrayList<Character> arrCharOfString = new ArrayList<Character>();
        StringBuilder strB = new StringBuilder();
        for (int iLen = 0; iLen < inputStr.length(); iLen++) {
            if(!String.valueOf(Character.UnicodeScript.of(inputStr.charAt(iLen))).equals("UNKNOWN"))
                arrCharOfString.add(inputStr.charAt(iLen));
        }
        for (int iLen = 0; iLen < arrCharOfString.size(); iLen++) {
            strB.append(arrCharOfString.get(iLen));
        }
        return strB.toString();
    }
}
