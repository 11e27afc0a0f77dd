package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.biz.SecurityProperties;
import sb.model.Idea;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.model.ThingyMetadata;
import sb.ui.editor.Editor;

public class PasteObjectPropertiesAction extends SBAction {
    private final Editor editor;

    public PasteObjectPropertiesAction(final Editor editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        if (SecurityProperties.getInstance().getCopyrightHolderName() == null) return;
        for (final PageItem pi : editor.getSelectionModel().getSelections()) {
            fillProperties(pi);
        }
    }

    /**
     * Every item that is not an Idea is cast to Thingy, so any other PageItem type in the
     * selection would throw ClassCastException. Holder, address, email, URL, year and description
     * are overwritten. The year comes from the publishing date.
     */
    private void fillProperties(final PageItem selected) {
        if (!(selected instanceof Idea)) {
            final Thingy thingy = (Thingy) selected;
            final ThingyMetadata tm = thingy.getThingyMetadata();
            tm.setCopyrightHolder(SecurityProperties.getInstance().getCopyrightHolderName());
            tm.setCopyrightAddress(SecurityProperties.getInstance().getAddress());
            tm.setCopyrightEmail(SecurityProperties.getInstance().getEmail());
            tm.setCopyrightUrl(SecurityProperties.getInstance().getUrl());
            tm.setCopyrightYear(SecurityProperties.getInstance().getPublishingDate());
            tm.setDescriptionOfWork(SecurityProperties.getInstance().getDescription());
        }
    }

    @Override
    public String getActionKey() {
        return "mit.RightClickMenu.PasteProperties";
    }
}
