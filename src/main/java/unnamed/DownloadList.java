package unnamed;

import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloads of Main, one map an entry. An entry's id is its position in the list.
 * Status codes are set by Main: 2 running, 3 paused, 4 completed, 5 cancelled, 6 queued, 7 failed.
 */
public class DownloadList {

    private final List<Map<String, Object>> entries = new ArrayList<>();

    public int add(String url, View view) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "download";
        }
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        Map<String, Object> entry = new HashMap<>();
        entry.put("url", url);
        entry.put("view", view);
        entry.put("name", name);
        entry.put("destination", new File(folder, name).getPath());
        entry.put("status", 0);
        entry.put("downloaded", 0);
        entry.put("length", 0);
        entries.add(entry);
        return entries.size() - 1;
    }

    public int size() {
        return entries.size();
    }

    public Map<String, Object> get(int id) {
        return entries.get(id);
    }
}
