package sb.ui.editor.updates;

/**
 * One downloadable part of an update: its name, size, description and whether it is chosen.
 * Parts start chosen; mandatory ones cannot be left out.
 */
public class ModuleData {
	private final String part;
	private final long size;
	private String text;
	private boolean selected = true;
	private boolean mandatory;

	public ModuleData(String part, long size) {
		this.part = part;
		this.size = size;
		this.text = part;
	}

	public String getPart() {
		return part;
	}

	public long getSize() {
		return size;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
		if (mandatory) {
			selected = true;
		}
	}
}
