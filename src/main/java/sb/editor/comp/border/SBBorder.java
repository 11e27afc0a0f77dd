package sb.editor.comp.border;

import java.awt.Component;
import javax.swing.border.AbstractBorder;

public abstract class SBBorder extends AbstractBorder {
	protected Component borderComponent;
	protected SBBorder(Component c) {
		borderComponent = c;
	}
}
