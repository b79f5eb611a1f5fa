/*
 * Feeds a search box's drop-down with query completions held in a cursor. When the adapter's
 * filter runs with typed text, a URL carrying the encoded query and the stored API key is fetched
 * through HttpHelper.fetchText, and the JSON reply is parsed. Each completion becomes a row, and
 * bindView writes that row's name column into the suggestion text view.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.video.floating.play.R;

import java.net.URLEncoder;

import org.json.JSONArray;

public class SearchSuggestionAdapter extends android.support.v4.widget.CursorAdapter {

    private AppPreferences prefs;
    private Context context;

    public SearchSuggestionAdapter(Context context) {
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = context;
        prefs = new AppPreferences(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null) {
            TextView queryText = (TextView) view.findViewById(R.id.tvSuggestion);
            queryText.setText(cursor.getString(cursor.getColumnIndex("name")));
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_menu_windows, null);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Runs on the filter's worker thread, so the blocking fetch below stays off the UI thread;
        // empty input yields a null cursor, meaning no suggestions.
        if (TextUtils.isEmpty(constraint)) {
            return null;
        }

        return fetchSuggestions(context,constraint.toString());
    }

    /**
     * Fetch suggestions from Google Search Suggestions API.
     * @param query a term that needs to be auto completed with suggestions.
     * @return a {@link Cursor} containing suggestions
     */
    private Cursor fetchSuggestions(Context context,String query) {
        // CursorAdapter needs an _id column, and the loop index fills it.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});

        try {
            String url = String.format("http://suggestqueries.google.com/complete/search?hl=en&ds=yt&client=youtube&hjson=t&cp=1&q=%s&key=%s&format=5&alt=json", URLEncoder.encode(query, "UTF-8"), prefs.getYoutubeApiKey());
            String response = HttpHelper.fetchText(url);
            JSONArray json = new JSONArray(response);
            // The completions sit at index 1 of the top-level array, each one an array whose first
            // element is the text. For example, ["ab", [["abc",0],["abd",0]]] gives the rows (0,
            // abc) and (1, abd).
            JSONArray array = json.getJSONArray(1);

            for (int i = 0; i < array.length(); i++) {
                JSONArray itemArray = array.getJSONArray(i);
                String item = itemArray.getString(0);
                // Html.fromHtml turns HTML entities in the suggestion into plain characters.
                String decodedHtml = Html.fromHtml(item).toString();

                cursor.addRow(new String[]{i + "", decodedHtml});
            }
        } catch (Exception e) {
            // Any network or parsing failure is logged, and the rows added so far, possibly none,
            // are still returned.
            e.printStackTrace();
        }

        return cursor;
    }
}
