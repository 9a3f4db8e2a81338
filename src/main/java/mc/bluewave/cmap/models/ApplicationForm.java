package mc.bluewave.cmap.models;

/**
 * Current step of an SQL report form: the criterion to fill in and the number of steps.
 */
public class ApplicationForm {
    private Criterion CRITERION;
    private int STEPS_COUNT;

    public Criterion getCRITERION() {
        return CRITERION;
    }

    public int getSTEPS_COUNT() {
        return STEPS_COUNT;
    }

    public void setCRITERION(Criterion cRITERION) {
        CRITERION = cRITERION;
    }

    public void setSTEPS_COUNT(int sTEPS_COUNT) {
        STEPS_COUNT = sTEPS_COUNT;
    }
}
