/*
 * Posts data exactly as PostDataCommand does; the postCommand override only forwards to the
 * parent's parsing.
 */
package mc.bluewave.cmap.command;

import mc.bluewave.cmap.core.AppPrefs;

public class DefaultPostDataCommand extends PostDataCommand {

    public DefaultPostDataCommand(AppPrefs callback) {
        super(callback);
    }

    @Override
    protected void postCommand(String data) {
         super.postCommand(data);
    }
}
