package valdetor.math;

/**
 * Lenient number parsing.
 */
public class Integer {
    /**
     * The number in str, or 0 when str is null or not a number.
     */
    public static int parse(String str) {
        int n = 0;

        if (str != null) {
            try {
                // Trimming lets " 42 " parse as 42. Out-of-range input such as "3000000000" also
                // gives 0.
                n = java.lang.Integer.parseInt(str.trim());
            }
            catch (NumberFormatException ex) {
                n = 0;
            }
        }

        return n;
    }
}
