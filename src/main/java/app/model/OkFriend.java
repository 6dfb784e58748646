package app.model;

/**
 * An OK friend offered for an invite; friends sort by their shown name.
 */
public class OkFriend implements Comparable<OkFriend> {
    public String uid;
    public String title;
    public String subtitle;
    public String photoUrl;

    public OkFriend(String uid, String title, String subtitle, String photoUrl) {
        this.uid = uid;
        this.title = title;
        this.subtitle = subtitle;
        this.photoUrl = photoUrl;
    }

    @Override
    public int compareTo(OkFriend other) {
        // Case is ignored, so "anna" and "Anna" compare equal. A null title on either side throws
        // NullPointerException.
        return title.compareToIgnoreCase(other.title);
    }
}
