/*
 * Data holder for a playlist row: playlist id, name, image string and count, plus an autoId that
 * can only be set.
 */
package unnamed;

public class PlaylistEntity {
    private int autoId;
    private int playlistId = 0;
    private String name = "";
    private String image = "";
    private int count = 0;

    public PlaylistEntity() {
    }

    public PlaylistEntity(int playlistId, String name, String image, int count) {
        this.playlistId = playlistId;
        this.name = name;
        this.image = image;
        this.count = count;
    }

    /**
     * autoId has no getter; it appears only in toString, labelled id_auto.
     */
    public void setAutoId(int autoId) {
        this.autoId = autoId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Output is labelled MyPlayListEntity, with each field after the first on its own line;
        // for example, playlistId=3 prints as "playlistId=3" on the second line.
        return "MyPlayListEntity [id_auto=" + autoId + ",\n playlistId=" + playlistId +",\n name=" + name +",\n image=" + image +",\n count=" + count +"]";
    }
}
