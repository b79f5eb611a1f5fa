/*
 * Static shortcut: builds an AppPreferences for the context and returns its YouTube API key.
 */
package unnamed;

import android.content.Context;

public class SettingsHelper {

    public static String getYoutubeApiKey(Context context)
    {
        AppPreferences preferences = new AppPreferences(context);
        return preferences.getYoutubeApiKey();
    }
}
