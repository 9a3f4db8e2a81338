/*
 * Names a license and keeps a list of its Environment entries.
 */
package mc.bluewave.cmap.models;

import java.util.ArrayList;

public class License {
    private String mLabel;
    private ArrayList<Environment> environments;

    /**
     * Starts with an empty environment list, so getEnvironments is non-null until setEnvironments
     * replaces it.
     */
    public License(String label) {
        setLabel(label);
        setEnvironments(new ArrayList<Environment>());
    }

    public ArrayList<Environment> getEnvironments() {
        return environments;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setEnvironments(ArrayList<Environment> environments) {
        this.environments = environments;
    }

    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }

    @Override
    public String toString() {
        // With exactly one environment, that environment's label is returned, e.g. a license whose
        // only environment is "Prod" prints "Prod". A null list or any other size gives the
        // license's own label.
        return null != environments && environments.size() == 1 ? environments.get(0).mLabel : mLabel;
    }
}
