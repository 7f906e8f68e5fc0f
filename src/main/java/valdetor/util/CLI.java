package valdetor.util;

import java.io.File;
import java.util.Arrays;

/**
 * Command line switches and the values that follow them.
 */
public class CLI {
    String[] args;

    public CLI(String[] args) {
        this.args = args;
    }

    public boolean hasBasicSwitch(String strSwitch) {
        // Only exact matches count: "-send" does not match "--send".
        return Arrays.asList(args).contains(strSwitch);
    }

    public String getNextAfterBasicSwitch(String strSwitch) {
        return getNextAfterBasicSwitch(strSwitch, 0);
    }

    public File getNextAfterBasicSwitchAsFile(String strSwitch, int nOffset) {
        String str = getNextAfterBasicSwitch(strSwitch, nOffset);

        return (str == null) ? null : new File(str);
    }

    /**
     * The nOffset-th value after strSwitch, counting from 0; null when the switch is absent, or
     * the arguments end or another switch comes first.
     */
    String getNextAfterBasicSwitch(String strSwitch, int nOffset) {
        // Only the first occurrence of the switch is used.
        int nAt = Arrays.asList(args).indexOf(strSwitch);

        if (nAt < 0) {
            return null;
        }

        // Every argument from the switch up to the wanted one must exist and not start with "-".
        // With {"-send","a","b","-x"}, offset 1 gives "b" and offset 2 gives null.
        for (int i = nAt + 1; i <= nAt + 1 + nOffset; i++) {
            if ((i >= args.length) || args[i].startsWith("-")) {
                return null;
            }
        }

        return args[nAt + 1 + nOffset];
    }
}
