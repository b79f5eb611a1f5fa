package unnamed;

/**
 * Plain holder for one comment. title is never assigned here, so toString prints it as null.
 * avatarUrl is left out of toString.
 */
public class YoutubeComment {
    private String avatarUrl;
    private String userName;
    private String title;
    private String comment;
    private String publishedDate;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }



    @Override
    public String toString() {
        return "YoutubeComment [userName=" + userName + ", title=" + title + ", comment=" + comment + ", publishedDate="
                + publishedDate + "]";
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
