package valdetor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Null-safe string helpers.
 */
public class NString {
    public static boolean blank(String str) {
        return (str == null) || str.isBlank();
    }

    public static boolean equals(String str1, String str2) {
        return Objects.equals(str1, str2);
    }

    /**
     * The pieces between each occurrence of c, empty ones kept.
     */
    public static String[] splitBy(String str, char c) {
        ArrayList<String> al = new ArrayList<>();
        int nStart = 0;
        int nAt;

        // "a,,b" on ',' gives ["a","","b"], and "a," gives ["a",""]. An empty str gives [""].
        // Unlike String.split, no regex is used and trailing empties are kept.
        while ((nAt = str.indexOf(c, nStart)) >= 0) {
            al.add(str.substring(nStart, nAt));
            nStart = nAt + 1;
        }
        al.add(str.substring(nStart));

        return al.toArray(new String[0]);
    }

    /**
     * The pieces between any of the characters in strDelimiters, empty ones dropped.
     */
    public static List<String> tokenize(String str, String strDelimiters) {
        ArrayList<String> al = new ArrayList<>();
        // "a,,b" with "," gives [a, b]. Each delimiter character counts on its own, not as a
        // sequence.
        StringTokenizer st = new StringTokenizer(str, strDelimiters);

        while (st.hasMoreTokens()) {
            al.add(st.nextToken());
        }

        return al;
    }
}
