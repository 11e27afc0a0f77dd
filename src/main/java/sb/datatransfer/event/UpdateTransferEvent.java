/*
 * Transfer event that also carries a drag-and-drop action code, which can be replaced after
 * construction.
 */
package sb.datatransfer.event;

public class UpdateTransferEvent extends TransferEvent {

	private int dndAction;

	public UpdateTransferEvent(Object source, int dndAction) {
		super(source);
		this.dndAction = dndAction;
	}

	/**
	 * @return Returns the dndAction.
	 */
	public int getDndAction() {
		return dndAction;
	}

	/**
	 * @param dndAction
	 *            The dndAction to set.
	 */
	public void setDndAction(int dndAction) {
		this.dndAction = dndAction;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(Integer.toHexString(this.hashCode()));
		buf.append("@[");
		buf.append("source=");
		buf.append(getSource());
		buf.append(", dndAction=");
		buf.append(dndAction);
		buf.append(']');
		return buf.toString();
	}
	
}
