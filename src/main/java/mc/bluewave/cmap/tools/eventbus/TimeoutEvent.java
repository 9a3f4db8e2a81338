package mc.bluewave.cmap.tools.eventbus;

/**
 * The session timeout ran out without user interaction.
 */
public class TimeoutEvent {
}
