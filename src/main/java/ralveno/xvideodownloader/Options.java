package ralveno.xvideodownloader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The options screen; Main reads these values from the default shared preferences. */
public class Options extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.options);
    }
}
