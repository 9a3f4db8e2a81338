package mc.bluewave.cmap.models;

/**
 * A language offered by the server: its key (ids and flag icon) and its label.
 */
public class Language {
    private LN_Key mKey = new LN_Key();
    private String mLabel;

    public LN_Key getLN_Key() {
        return mKey;
    }

    public String getLN_Label() {
        return mLabel;
    }

    public void setLN_Label(String label) {
        mLabel = label;
    }

    /**
     * The label, as shown in the language lists.
     */
    @Override
    public String toString() {
        return mLabel;
    }
}
