package sb.datatransfer.transferable;

import java.util.HashSet;
import java.util.Set;

import sb.model.GroupThingy;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.util.HtmlEditorPane;
import sb.util.SBDocument;

/**
 * Class for managing data flavors of <code>GroupThingy</code>.
 * 
 * 
 */
public class GroupTransferable extends TextItemsTransferable {

	/**
	 * Constructs a transferable object using specified <code>selnovik</code> and
	 * <code>GroupThingy</code> instances.
	 * 
	 * @param selnovik the <code>Selnovik</code> instance that is the nearest
	 *            <code>Selnovik</code> ancestor to the <code>GroupThingy</code>
	 *            instance
	 * @param pageItem the <code>GroupThingy</code> instance
	 */
	public GroupTransferable(Selnovik selnovik, GroupThingy pageItem) {
		// The text items list must exist before fillExtendedContent adds to it, so the superclass
		// call has to come first.
		super(selnovik, pageItem);
		// One editor pane is reused for each text thingy. Loading each text replaces the document,
		// so every pass scans only that thingy's markup.
		HtmlEditorPane editorPane = new HtmlEditorPane();
		Set<TextThingy> textThingies = fetchTextThingies(pageItem);
		for (TextThingy thingy : textThingies) {
			editorPane.setText(thingy.getDataAsString());
			fillExtendedContent((SBDocument) editorPane.getDocument());
		}
	}

	// collects the text thingies of the group, including nested groups
	protected static Set<TextThingy> fetchTextThingies(GroupThingy groupThingy) {
		// Members that are neither text nor group are skipped. The set drops a thingy that is
		// reached twice.
		Set<TextThingy> result = new HashSet<TextThingy>();
		for (Thingy member : groupThingy.getGroupMembers()) {
			if (member instanceof TextThingy) {
				result.add((TextThingy) member);
			} else if (member instanceof GroupThingy) {
				// Recursion follows nested groups to any depth. A group that contains itself would
				// never finish.
				result.addAll(fetchTextThingies((GroupThingy) member));
			}
		}
		return result;
	}

}
