package mc.bluewave.cmap.models;

/**
 * A request parameter or header: a name and its value.
 */
public class NameValuePair {
    public String name;
    public String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
