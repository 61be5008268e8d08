/*
 * Reversibly scrambles text: Encrypt Base64-encodes the input, swaps the case of every letter,
 * puts the fixed key in front and Base64-encodes the result again, while Decrypt undoes these
 * steps in reverse order.
 */
package com.evvano.biblestoryforchildren.utils;

public class Encoder {
    private static String hardKey = "9JaVhpSV";

    /**
     * Inverts the case of each letter and leaves other characters alone, so applying it twice
     * gives back the input; for example "aB3" becomes "Ab3".
     */
    private static String CharSwap(String s)
    {
        StringBuffer r = new StringBuffer();

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            if (Character.isUpperCase(c)) r.append(Character.toLowerCase(c));
            else if (Character.isLowerCase(c)) r.append(Character.toUpperCase(c));
            else r.append(c);
        }

        return r.toString();
    }

    public static String Decrypt(String str) {
        try {
            // The prefix is dropped by the key's length alone, without checking its content; any
            // exception, such as one from malformed input, returns an empty string.
            return FromBase64(CharSwap(FromBase64(str).substring(hardKey.length())));
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static String Encrypt(String str) {
        return ToBase64(hardKey + CharSwap(ToBase64(str)));
    }

    public static String FromBase64(String str) {
        return new String(Base64.decodeFast(str));
    }

    public static String ToBase64(String str) {
        return Base64.encodeToString(str.getBytes(), false);
    }
}
