package sb.ui.metadata;

import sb.model.BookMetadata;
import sb.util.bundle.LocaleBundle;

/**
 * edit Book metadata copyright holder details
 */
public class BookCopyrightHolderPanel extends CopyrightHolderPanel {

    /**
     * populate fields with values from {@link sb.model.BookMetadata}
     * @param bm {@link sb.model.BookMetadata} to populate
     */
    public void setMetadata(final BookMetadata bm){
        // Labels are reset to the default texts every time, undoing any relabelling done by a
        // caller.
        lblName.setText(LocaleBundle.getText("sb.ui.metadata.Name"));
        lblYear.setText(LocaleBundle.getText("sb.ui.metadata.Year"));
        // bm must not be null.
        setHolderName(bm.getCopyrightHolder());
        setAddress(bm.getCopyrightAddress());
        setEmail(bm.getCopyrightEmail());
        setURL(bm.getCopyrightUrl());
        setYear(bm.getCopyrightYear());
    }

    /**
     * fill metadata with the values contained in the fields
     * @param bm {@link sb.model.BookMetadata} to fill
     */
    public void fillMetadata(final BookMetadata bm){
        bm.setCopyrightHolder(getHolderName());
        bm.setCopyrightAddress(getAddress());
        bm.setCopyrightEmail(getEmail());
        bm.setCopyrightUrl(getURL());
        // The URL stored is trimmed, because getURL trims it; the other values are stored exactly
        // as typed.
        bm.setCopyrightYear(getYear());
   }
}
