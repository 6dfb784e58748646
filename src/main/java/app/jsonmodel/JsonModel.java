package app.jsonmodel;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model filled from a JSON object.
 */
public abstract class JsonModel implements Parcelable {
    /**
     * Subclasses must still implement the Parcelable methods, because this class adds none.
     */
    public JsonModel() {
    }

    /**
     * Fills this model from the object and returns it.
     */
    public abstract JsonModel parseJson(JSONObject object) throws JSONException;
}
