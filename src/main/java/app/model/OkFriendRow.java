package app.model;

/**
 * A VK friend row in the invite list.
 */
public class OkFriendRow {
    /**
     * The user id is a long here, while OkFriend keeps a string uid.
     */
    public long userId;
    public String title;
    public String subtitle;
    public String photoUrl;

    public OkFriendRow(long userId, String title, String subtitle, String photoUrl) {
        this.userId = userId;
        this.title = title;
        this.subtitle = subtitle;
        this.photoUrl = photoUrl;
    }
}
