package mc.bluewave.cmap.models;

import java.util.ArrayList;

/**
 * A catalog item rule: an action (for example "visibility" or "authenticate") and the tags it
 * applies to.
 */
public class TagRule {
    private String mAction;
    private ArrayList<Tag> mTags = new ArrayList<Tag>();

    public TagRule(String action) {
        mAction = action;
    }

    public void _AddTag(Tag tag) {
        mTags.add(tag);
    }

    public String action() {
        return mAction;
    }

    public ArrayList<Tag> Tags() {
        return mTags;
    }
}
