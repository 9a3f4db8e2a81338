package mc.bluewave.cmap.models;

/**
 * One tag of a catalog rule: a tag code and its value.
 */
public class Tag {
    public String code;
    public String value;
}
