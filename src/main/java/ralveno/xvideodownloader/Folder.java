/*
 * Shows the names of the files in the public Downloads directory as a plain one-line list, read
 * once when the screen is created.
 */
package ralveno.xvideodownloader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Lists the names of the files in the download folder. */
public class Folder extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // File.list() returns null when the directory does not exist or cannot be read, and the
        // names come in no set order.
        String[] names = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list();
        ListView list = new ListView(this);
        // The null case is turned into an empty array here, so the adapter always gets a list and
        // the screen is simply empty.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names == null ? new String[0] : names));
        setContentView(list);
    }
}
