package sb.ui.metadata;

import sb.model.ThingyMetadata;

public class ThingyCopyrightHolderPanel extends CopyrightHolderPanel {
    /**
     * A null meta clears every field.
     */
    public void setMetadata(ThingyMetadata meta){
        setHolderName(meta == null ? null : meta.getCopyrightHolder());
        setAddress(meta==null?null:meta.getCopyrightAddress());
        setEmail(meta==null?null:meta.getCopyrightEmail());
        setURL(meta==null?null:meta.getCopyrightUrl());
        setYear(meta==null?null:meta.getCopyrightYear());
    }
    /**
     * A null meta is ignored rather than rejected.
     */
    public void fillMetadata(ThingyMetadata meta){
        if(meta!=null){
            meta.setCopyrightHolder(getHolderName());
            meta.setCopyrightAddress(getAddress());
            meta.setCopyrightEmail(getEmail());
            meta.setCopyrightUrl(getURL());
            meta.setCopyrightYear(getYear());
        }
    }
}
