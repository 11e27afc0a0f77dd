package ijg.swing;

/**
 * Interface that specifies methods for loading, saving, and managing
 * configurations.
 */
public interface ContainerConfigurator {

    /**
     * Id key.
     */
    public final static String ID_KEY = "id";

    /**
     * Name key.
     */
    public final static String NAME_KEY = "name";

    /**
     * Toolbar place key.
     */
    public final static String PLACE_KEY = "place";

    /**
     * Position/index key.
     */
    public final static String INDEX_KEY = "index";

    /**
     * Toolbar shown or hidden key.
     */
    public final static String VISIBLE_KEY = "visible";

    /**
     * Image key.
     */
    public final static String IMAGE_KEY = "image";

    /**
     * Tooltip key.
     */
    public final static String TOOLTIP_KEY = "tooltip";

    /**
     * Description key.
     */
    public final static String DESCRIPTION_KEY = "description";

    /**
     * Text key.
     */
    public final static String TEXT_KEY = "text";

    /**
     * Locked key.
     */
    public final static String LOCKED_KEY = "locked";

    /**
     * Arrow key.
     */
    public final static String ARROW = "Arrow";

    /**
     * Checkable key.
     */
    public final static String CHECKABLE_KEY = "checkable";

    /**
     * Load the configuration model.
     */
    void load();

    /**
     * Builds the initial configuration model from the container.
     */
    void buildConfigFromContainer();

    /**
     * Reset the configuration model.
     */
    void resetModel();

    /**
     * Show configuration dialog.
     */
    void configure();

    /**
     * Store the configuration model.
     */
    void store();

}
