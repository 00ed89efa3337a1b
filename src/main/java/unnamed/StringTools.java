package unnamed;

import java.util.Locale;
import java.util.regex.Pattern;

public class StringTools {

    /** True when the regular expression matches somewhere in the text. */
    public static boolean containsPattern(String text, String regex) {
        return Pattern.compile(regex).matcher(text).find();
    }

    /** A byte count as a short readable size, such as "512 B" or "1.5 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
