/*
 * Mutable record of one video: id, thumbnail URL, duration, plain and HTML titles, summary,
 * timestamp and a selection flag; its strings default to empty and its numbers to 0.
 */
package unnamed;

import android.text.Html;

public class VideoItem {
    private String htmlTitle = "";
    private String id = "";
    private String thumbnailUrl = "";
    private int duration = 0;
    private String title = "";
    private String summary = "";
    private long timestamp = 0;
    /**
     * Selection flag, false until setSelected is called.
     */
    private boolean selected = false;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
     
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Derived on each call from htmlTitle, not from title: Html.fromHtml drops tags and decodes
     * entities, so "a &amp; <b>b</b>" becomes "a & b".
     */
    public String getPlainTitle() {
        return Html.fromHtml(htmlTitle).toString();
    }

    public void setHtmlTitle(String htmlTitle) {
        this.htmlTitle = htmlTitle;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
