package app.model;

/**
 * A note from an OK user; the sender's name, location and photo stay empty when unknown.
 */
public class OkNote implements Cloneable {
    public String message = "";
    public String uid = "";
    public String image = "";
    public String payload = "";
    public long timestamp = 0;
    public String name = "";
    public String location = "";
    public String photo = "";
    public boolean shown = false;

    @Override
    public OkNote clone() {
        try {
            // A shallow copy is enough here, because every field is a String or a primitive and
            // the copy shares nothing that can change.
            return (OkNote) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
