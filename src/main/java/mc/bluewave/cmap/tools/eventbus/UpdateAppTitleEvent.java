package mc.bluewave.cmap.tools.eventbus;

/**
 * A page asks for a new header title.
 */
public class UpdateAppTitleEvent {

    public final String mTitle;

    public UpdateAppTitleEvent(String title) {
        this.mTitle = title;
    }
}
