package mc.bluewave.cmap.models;

/**
 * One server environment of a license: its country code, the label shown to the user and the
 * base url of its server.
 */
public class Environment {
    public String mCountry;
    public String mLabel;
    public String mUrl;

    public Environment(String country, String label, String url) {
        mCountry = country;
        mLabel = label;
        mUrl = url;
    }

    /**
     * The label, as shown in the environment list.
     */
    @Override
    public String toString() {
        return mLabel;
    }
}
