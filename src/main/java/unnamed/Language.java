/*
 * Holds the app's English texts in a static map that is filled once when the class loads, and
 * hands them out by key. The tests compare what the screen shows with these same lookups, so
 * changing a text here changes what they expect.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** The English texts of the app, by key. */
public class Language {

    /**
     * Written only in the static block below; get only reads it.
     */
    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put("alldownloadswillbecancelled", "All downloads will be cancelled");
        TEXTS.put("cancel", "Cancel");
        TEXTS.put("cancelled", "Cancelled");
        TEXTS.put("cancelleddownloads", "Cancelled downloads");
        TEXTS.put("cannotdownload", "Cannot download the file");
        TEXTS.put("clean", "Clean");
        TEXTS.put("completed", "Completed");
        TEXTS.put("completeddownloads", "Completed downloads");
        TEXTS.put("delete", "Delete");
        TEXTS.put("doyouwantcloseapp", "Do you want to close the app?");
        // Keys need not match their texts word for word: this key gives the text for failed
        // downloads.
        TEXTS.put("erroneousdownloads", "Failed downloads");
        TEXTS.put("exit", "Exit");
        TEXTS.put("no", "No");
        TEXTS.put("open", "Open");
        TEXTS.put("pause", "Pause");
        TEXTS.put("paused", "Paused");
        TEXTS.put("preparing", "Preparing");
        TEXTS.put("restart", "Restart");
        TEXTS.put("resume", "Resume");
        TEXTS.put("running", "Running");
        TEXTS.put("urlincorrect", "The URL is incorrect");
        TEXTS.put("waitinginqueue", "Waiting in queue");
        TEXTS.put("yes", "Yes");
    }

    /**
     * A key that is not in the map, such as a misspelt one, gives null rather than an exception,
     * so the caller ends up with null text.
     */
    public static String get(String key) {
        return TEXTS.get(key);
    }
}
