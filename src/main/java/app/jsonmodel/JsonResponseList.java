/*
 * Collects JSON-parsed entities into a list that can also be sent through a Parcel. Every List
 * method forwards to the private items ArrayList. The parse methods fill that list: parseResponse
 * unwraps a "response" key and passes an array to parseArray or an object to parseObject, and both
 * end in addParsedItems, which builds each entity through a Parser such as ClassInstantiator.
 * writeToParcel and the Parcel constructor must use the same order: size, each element, then
 * totalCount.
 */
package app.jsonmodel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents list of entities parsed from a JSON response
 */
public class JsonResponseList<T extends JsonModel & Parcelable & JsonEntity> extends JsonModel implements List<T> {


    /**
     * Backing store for every List method. Parsing only appends, so two parse calls on one
     * instance keep the results of both.
     */
    private ArrayList<T> items = new ArrayList<>();

    /**
     * Set only from a parsed "count" field or from a Parcel, so it is separate from size(). -1
     * means no count was parsed, and add or remove never change it.
     */
    private int totalCount = -1;

    @Override
    public boolean addAll(@NonNull Collection<? extends T> c) {
        return items.addAll(c);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public boolean contains(@NonNull Object o) {
        return items.contains(o);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> c) {
        return items.containsAll(c);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> c) {
        return items.removeAll(c);
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> c) {
        return items.retainAll(c);
    }

    @Override
    public int size() {
        return items.size();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    /**
     * The method's own T shadows the class's T, so the array type comes from the caller. ArrayList
     * fills the given array or allocates a larger one.
     */
    @NonNull
    @Override
    @SuppressWarnings("SuspiciousToArrayCall")
    public <T> T[] toArray(@NonNull T[] a) {
        return items.toArray(a);
    }

    @Override
    public void add(int index, T element) {
        items.add(index, element);
    }

    @Override
    public boolean addAll(int index, @NonNull Collection<? extends T> c) {
        return items.addAll(index, c);
    }

    public JsonResponseList() {
    }

    public JsonResponseList(JSONObject dataJson, final Class<? extends T> client) {
        parseResponse(dataJson, client);
    }

    public JsonResponseList(JSONArray dataJsonArray, Class<? extends T> client) {
        parseArray(dataJsonArray, client);
    }

    @Override
    public boolean add(T element) {
        return items.add(element);
    }

    // Reading goes through the Parcel constructor.
    public static final Parcelable.Creator<JsonResponseList> CREATOR = new Parcelable.Creator<JsonResponseList>() {
        @Override
        public JsonResponseList createFromParcel(Parcel source) {
            return new JsonResponseList(source);
        }

        @Override
        public JsonResponseList[] newArray(int size) {
            return new JsonResponseList[size];
        }
    };

    @Override
    public JsonModel parseJson(JSONObject object) throws JSONException {
        // A generic list cannot choose an element type from one object, so lists are built through
        // the constructors or the parse methods.
        throw new JSONException("Operation is not supported while class is generic");
    }

    /**
     * Simple class instantiator for parsed objects
     *
     * @param <D> type of instance
     */
    static public final class ClassInstantiator<D extends JsonModel> implements Parser<D> {

        private final Class<? extends D> type;

        public ClassInstantiator(Class<? extends D> type) {
            this.type = type;
        }

        @Override
        public D create(final JSONObject data) throws IllegalAccessException, InstantiationException, JSONException {

            // если тип имеет преобразующий конструктор, используем его
            Constructor<? extends D> constructor = null;
            try {
                // getConstructor throws when the type has no public constructor taking a
                // JSONObject. That exception, and any exception thrown inside the constructor, is
                // swallowed below, so creation falls through to the no-arg path.
                constructor = type.getConstructor(JSONObject.class);
                if (constructor != null) {
                    return constructor.newInstance(data);
                }
            } catch (Exception e) {
                // do nothing
            }

            // преобразуем через parseJson
            final D result = type.newInstance();
            // Needs a public no-arg constructor. Its exceptions and any JSONException from
            // parseJson go to the caller, and the JsonModel that parseJson returns is cast to D.
            return (D) result.parseJson(data);
        }
    }

    public JsonResponseList(Parcel in) {
        // Reads in the order writeToParcel writes: element count, the elements, then totalCount.
        final int len = in.readInt();

        for (int i = 0; i < len; i++) {
            items.add(in.readParcelable(getClass().getClassLoader()));
        }

        totalCount = in.readInt();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int indexOf(Object o) {
        return items.indexOf(o);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public ListIterator<T> listIterator() {
        return items.listIterator();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public List<T> subList(int fromIndex, int toIndex) {
        return items.subList(fromIndex, toIndex);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public ListIterator<T> listIterator(int index) {
        return items.listIterator(index);
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        return items.get(index);
    }

    @SuppressWarnings("unchecked")
    public T set(int index, T element) {
        return items.set(index, element);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int lastIndexOf(Object o) {
        return items.lastIndexOf(o);
    }

    @SuppressWarnings("unchecked")
    public T remove(int index) {
        return items.remove(index);
    }

    /**
     * Generic parser
     */
    public interface Parser<D> {
        D create(final JSONObject data) throws IllegalAccessException, InstantiationException, JSONException;
    }

    public void parseArray(JSONArray dataJsonArray, final Class<? extends T> client) {
        addParsedItems(dataJsonArray, new ClassInstantiator<>(client));
    }

    public void addParsedItems(JSONArray dataJsonArray, final Parser<? extends T> parser) {
        // A null array adds nothing. Each element is skipped on its own if it is not a JSON
        // object, fails to build or comes back null, so [{..}, 5, {..}] yields two items.
        if (dataJsonArray != null) {
            for (int i = 0; i < dataJsonArray.length(); i++) {
                try {
                    final JSONObject obj = dataJsonArray.getJSONObject(i);
                    final T item = (T) parser.create(obj);
                    if (item != null) {
                        items.add(item);
                    }
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to an object of the same runtime class whose elements match items in order.
        // ArrayList.equals accepts that object because this class implements List.
        return getClass().equals(o.getClass()) && items.equals(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void parseResponse(final JSONObject responseJson, final Class<? extends T> client) {

        // {"response":[...]} goes to parseArray. {"response":{"count":2,"items":[a,b]}} recurses
        // on the inner object, which has no "response" key, so parseObject adds a and b and sets
        // totalCount to 2. A "response" that is neither an array nor an object recurses with null
        // and adds nothing.
        if (responseJson != null && responseJson.has("response")) {
            final JSONArray responseAsArray = responseJson.optJSONArray("response");

            if (responseAsArray != null) {
                parseArray(responseAsArray, client);
            } else {
                parseResponse(responseJson.optJSONObject("response"), client);
            }

        } else {
            parseObject(responseJson, new ClassInstantiator<>(client));
        }
    }

    /**
     * Parses object, like {'count':..., 'items':[...]
     */
    public void parseObject(JSONObject response, final Parser<? extends T> client) {
        if (response != null) {
            addParsedItems(response.optJSONArray("items"), client);
            // Keeps the previous totalCount when "count" is absent or not numeric, so a response
            // without it leaves -1.
            totalCount = response.optInt("count", totalCount);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());

        for (T obj : this) {
            dest.writeParcelable(obj, flags);
        }

        dest.writeInt(totalCount);
    }
}
