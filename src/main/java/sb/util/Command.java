package sb.util;

/**
 * An action run on demand, returning what it made.
 */
public interface Command {
    /**
     * What is returned, and whether it may be null, is up to each implementation.
     */
    Object execute();
}
