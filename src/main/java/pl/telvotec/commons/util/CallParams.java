package pl.telvotec.commons.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * List of name/value call parameters
 *
 */
public class CallParams extends ArrayList<NameValuePair> {

    private static final long serialVersionUID = 8138406253549840720L;

    public CallParams() {
        super();
    }

    public CallParams(int capacity) {
        super(capacity);
    }

    /**
     * Initializes list with an instance of {@link NameValuePair} with given name/value
     *
     * @param name  name of the parameter
     * @param value value of the parameter
     */
    public CallParams(String name, String value) {
        // Default capacity, holding this one pair.
        add(name, value);
    }

    /**
     * Adds parameter to a list
     *
     * @param name  name of the parameter
     * @param value value of the parameter
     */
    public void add(String name, String value) {
        add(new BasicNameValuePair(name, value));
    }

    /**
     * Adds parameter to a list
     *
     * @param name  name of the parameter
     * @param value value of the parameter
     */
    public void add(String name, int value) {
        // Numbers and booleans are stored as text; for example 5 becomes "5" and true becomes
        // "true".
        add(new BasicNameValuePair(name, "" + value));
    }

    /**
     * Adds parameter to a list
     *
     * @param name  name of the parameter
     * @param value value of the parameter
     */
    public void add(String name, boolean value) {
        add(new BasicNameValuePair(name, "" + value));
    }

    /**
     * Removes pair with a name
     *
     * @param key name of the parameter to remove
     */
    public void remove(String key) {
        // Removes every pair with this name, not just the first. TextUtils.equals lets a null key
        // match pairs whose name is null.
        Iterator<NameValuePair> it = iterator();
        while (it.hasNext()) {
            NameValuePair param = it.next();
            if (TextUtils.equals(key, param.getName()))
                it.remove();
        }
    }
}
