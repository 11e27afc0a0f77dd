/*
 * Describes the help action through its localization and icon keys. The same key serves as both
 * label and tooltip, and there are separate normal and hot icon keys.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

public class JavaHelpAction extends SBAction {
	
	/**
     * Constructor.
     */
    public JavaHelpAction() {
        super(false, false);
        final String helpSet = "Animals.hs";
        final ClassLoader classLoader = this.getClass().getClassLoader();
    }
	
	@Override
	public String getActionKey() {
		return "mit.Default.Help";
	}

	@Override
    public String getShortDescriptionKey() {
        return "mit.Default.Help";
    }
	
    @Override
    public String getIconKey() {
        return "tbr.btn.Help";
    }

    public String getHotIconKey() {
        return "tbr.btn.HelpHot";
    }
	
	public void actionPerformed(ActionEvent event) {
	}
	
}
