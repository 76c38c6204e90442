/*
 * Wraps a private SharedPreferences file holding a picker folder name and a debug flag.
 */
package picker.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PickerPreferences {

    public SharedPreferences prefs;

    public PickerPreferences(Context context) {
        prefs = context.getSharedPreferences("com.kbeanie.multipicker.preferences",
                Context.MODE_PRIVATE);
    }

    public void setFolderName(String folderName) {
        // apply writes to disk asynchronously, but getFolderName sees the new value at once.
        prefs.edit().putString("folder_name", folderName).apply();
    }

    public String getFolderName() {
        // Returns null until setFolderName has stored a value.
        return prefs.getString("folder_name", null);
    }

    public boolean isDebugMode() {
        // False unless key_debug was set; nothing here writes it.
        return prefs.getBoolean("key_debug", false);
    }
}
