/*
 * Checks that JsonResponseList builds its items from the "response" field of a JSON object,
 * whether that field is an array or an object with items and count, skipping entries that fail to
 * parse. It also checks that the list writes itself to a Parcel and reads itself back. Item is a
 * minimal entity whose only field is a required name.
 */
package app.jsonmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonResponseListTest {

    public static class Item extends JsonModel implements JsonEntity {
        String name;

        @Override
        public JsonModel parseJson(JSONObject object) throws JSONException {
            // getString throws JSONException when "name" is missing, which is how the entry
            // without a name gets skipped.
            name = object.getString("name");
            return this;
        }

        @Override public int describeContents() { return 0; }

        @Override public void writeToParcel(Parcel dest, int flags) { dest.writeString(name); }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            // Rebuilds an item from the single string that writeToParcel wrote.
            @Override public Item createFromParcel(Parcel in) { Item item = new Item(); item.name = in.readString(); return item; }
            @Override public Item[] newArray(int size) { return new Item[size]; }
        };
    }

    @Test
    public void responseArrayIsParsedAndBadItemsSkipped() throws Exception {
        JsonResponseList<Item> list = new JsonResponseList<>(
                new JSONObject("{\"response\":[{\"name\":\"a\"},7,{\"other\":1},{\"name\":\"b\"}]}"), Item.class);
        // Of the four entries only the two objects with a name remain: 7 is not an object and the
        // other object lacks a name.
        assertEquals(2, list.size());
        assertEquals("a", list.get(0).name);
        assertEquals("b", list.get(1).name);
        // A "response" that is neither an array nor an object gives an empty list.
        assertTrue(new JsonResponseList<>(new JSONObject("{\"response\":\"none\"}"), Item.class).isEmpty());
        assertTrue(new JsonResponseList<>(new JSONObject("{\"response\":null}"), Item.class).isEmpty());
    }

    @Test
    public void objectWithItemsAndCountIsParsed() throws Exception {
        JsonResponseList<Item> list = new JsonResponseList<>(
                new JSONObject("{\"response\":{\"count\":40,\"items\":[{\"name\":\"x\"}]}}"), Item.class);
        assertEquals(1, list.size());
        assertEquals("x", list.get(0).name);
        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The layout read here is the item count, then the item class name, then each item's own
        // fields.
        assertEquals(1, parcel.readInt());
        assertEquals(Item.class.getName(), parcel.readString());
        assertEquals("x", parcel.readString());
        // "count" is kept as the total, written after the items.
        assertEquals(40, parcel.readInt());
        // The list is read back through its CREATOR, as an Intent or Bundle does.
        parcel.setDataPosition(0);
        // Writing from position 0 overwrites the earlier bytes; writeParcelable adds the class
        // name so that readParcelable can find the list's CREATOR with the test's class loader.
        parcel.writeParcelable(list, 0);
        parcel.setDataPosition(0);
        JsonResponseList<Item> back = parcel.readParcelable(getClass().getClassLoader());
        assertEquals("x", back.get(0).name);
    }
}
