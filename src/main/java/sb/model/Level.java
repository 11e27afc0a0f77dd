package sb.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Enumerates the available levels of a key object.  The values of this 
 * enumeration are arranged in order such that adjacent elements in a sequence 
 * grant successively increasing levels of rights and privileges on their
 * associated objects.  The values of this enumeration with the "SB_" prefix
 * are associated with sb registration while those with the "BOOK_" prefix are
 * associated with rights and privileges in and to various sb book objects. 
 * 
 */
public enum Level {
    
    /** 
     * The book level representing that no access is available.
     */
    BOOK_NONE(LevelType.BOOK),

    /** 
     * The book level representing that eyes-only access is available.
     */
    BOOK_PREVIEW(LevelType.BOOK),

    /** 
     * The book level representing that full eyes-only access is available.
     */
    BOOK_READ(LevelType.BOOK),

    /** 
     * The book level representing that full eyes-only plus print access is available.
     */
    BOOK_PRINT(LevelType.BOOK),

    /** 
     * The book level representing that full eyes-only plus print plus
     * edit access is available.  Edit access stops where change book ownership
     * starts.
     */
    BOOK_EDIT(LevelType.BOOK),

    /** 
     * The book level representing that full rights and privileges to the book
     * have been granted except for ownership.
     * This level adds no additional access rights and privileges.
     */
    BOOK_LICENSE(LevelType.BOOK),
    
    /** 
     * The book level representing that full rights and privileges including ownership have been granted.
     */
    BOOK_OWNER(LevelType.BOOK),
    
    /**
     * The book level for CONTENT_OWNER representing that full rights and 
     * privileges including ownership have been granted.
     */
    CONTENT_OWNER(LevelType.CONTENT),
    
    /** 
     * The RegistrationLevel for a user can play and read books.
     * This is the default level given for official Shellbooks Reader users.
     */
    SB_READER(LevelType.REGISTRATION),
    
    /** 
     * The RegistrationLevel for a user can play and read books.
     * This is the default level given for official Shellbooks ACCESS users.
     */
    SB_ACCESS(LevelType.REGISTRATION),

    /** 
     * The RegistrationLevel for a user can make and play books.
     */
    SB_PERSONAL(LevelType.REGISTRATION),

    /** 
     * The user has upgraded their Shellbooks PERSONAL to Shellbooks PRO 
     */
    SB_UPGRADE(LevelType.REGISTRATION),

    /** 
     * The RegistrationLevel for a user can make books, play and sell books.
     */
    SB_PRO(LevelType.REGISTRATION),

    /** 
     * The RegistrationLevel for an association.
     */
    ASSOC_OWNER(LevelType.ASSOCIATION);
    
    /**
     * Each constant belongs to one LevelType. Comparisons between levels are only meaningful
     * within a single type.
     */
    private LevelType levelType;
    
    private Level(LevelType levelType) {
        this.levelType = levelType;
    }

    /**
     * @param requiredLevel the level to check against; must be of the same type.
     * @return true if this level is not lower than the required level.
     */
    public boolean allowsAccessTo(Level requiredLevel) {
        // A level equal to the required one grants access. A level of a different type throws
        // IllegalArgumentException instead of returning false.
        return !isLowerThan(requiredLevel);
    }
    
    /**
     * @param level the level to compare with; must be of the same type.
     * @return true if this level orders before the given level.
     */
    public boolean isLowerThan(Level level) {
        checkTypes(level);
        // Order comes from declaration position, so inserting a constant in the middle shifts
        // every later level's rank. For example, BOOK_PRINT ranks below BOOK_EDIT only because it
        // is declared first.
        return (this.compareTo(level) < 0);
    }
    
    /**
     * Convenience method for all levels to access their type.
     * @return the type of this level.
     */
    public LevelType getLevelType() {
        return this.levelType;
    }

    /**
     * Only valid for REGISTRATION type levels.
     * @return true if this is SB_PRO or SB_UPGRADE, false otherwise.
     */
    public boolean isProOrUpgrade() {
        checkRegType();
        // SB_UPGRADE is declared below SB_PRO but above SB_PERSONAL, so an upgrade outranks a
        // personal registration.
        return (this==SB_PRO || this==SB_UPGRADE);
    }
    
    public boolean isPro() {
        checkRegType();
        return this==SB_PRO;
    }

    public boolean isMaker() {
        checkRegType();
        return this==SB_PERSONAL;
    }

    public boolean isUpgrade() {
        checkRegType();
        return this==SB_UPGRADE;
    }

    public boolean isPlayer() {
        checkRegType();
        return this==SB_READER;
    }
    
    public boolean isAccess() {
        checkRegType();
        return this==SB_ACCESS;
    }
    
    public boolean isBookNone() {
        checkBookDrmType();
        return this==BOOK_NONE;
    }
    
    /**
     * Only BOOK_OWNER counts as full access; BOOK_LICENSE does not, even though it grants the same
     * rights apart from ownership.
     */
    public boolean isBookFull() {
        checkBookDrmType();
        return this==BOOK_OWNER;
    }
    
    public boolean isBookPrint() {
        checkBookDrmType();
        return this==BOOK_PRINT;
    }

    public boolean isBookEdit() {
        checkBookDrmType();
        return this==BOOK_EDIT;
    }

    public boolean isBookRead() {
        checkBookDrmType();
        return this==BOOK_READ;
    }
    
    public boolean isBookPreview() {
        checkBookDrmType();
        return this==BOOK_PREVIEW;
    }
    
    public boolean isContentOwner() {
        // CONTENT_OWNER has its own CONTENT type, so this check accepts CONTENT as well as BOOK.
        // Calling it on a registration level throws IllegalStateException.
        checkBookDrmType();
        return this==CONTENT_OWNER;
    }

    /** 
     * Ensures that this level is a REGISTRATION type level.
     */
    private void checkRegType() {
        if (getLevelType()!=LevelType.REGISTRATION)
            throw new IllegalStateException(
                    "method valid only for REGISTRATION type levels.  Actual Type: "+getLevelType());
    }
    
    /** 
     * Ensures that this level is a BOOK or CONTENT type level.
     */
    private void checkBookDrmType() {
        // ASSOCIATION and REGISTRATION levels are rejected here.
        if (!(getLevelType()==LevelType.BOOK || getLevelType()==LevelType.CONTENT) )
            throw new IllegalStateException(
                    "method valid only for DRM type levels. Actual Type: "+getLevelType());
    }
    
    /**
     * Ensures that the level being checked is of the same {@link LevelType} as this level
     * @param level The level to be checked
     */
    private void checkTypes(Level level) {
        if (this.getLevelType()!=level.getLevelType())
           throw new IllegalArgumentException("types don't match: "+this.getLevelType()+" : "+level.getLevelType()); 
    }
    
    /**
     * Generates a list of levels that are of the same {@link LevelType} as the {@code minLevel} provided
     * and not lower than it.
     * @param minLevel  The level for which to generate the higher levels
     * @return  a filtered list of levels
     */
    public static List<Level> getHigherLevels(Level minLevel) {
        List<Level> levels = new LinkedList<Level>();
        for(Level level: values()) {
            // Filtering by type first keeps isLowerThan from throwing on levels of other types.
            // The result includes minLevel itself and follows declaration order.
            if (level.getLevelType()==minLevel.getLevelType())
                if(!level.isLowerThan(minLevel))
                    levels.add(level);
        }
        return levels;
    }
    
    public String getLocalizationId() {
        if(this==SB_PRO) return "sb.ui.KeyChainDialog.levelNameSbPro" ;
        if(this==SB_PERSONAL) return "sb.ui.KeyChainDialog.levelNameSbPersonal" ;
        if(this==SB_UPGRADE) return "sb.ui.KeyChainDialog.levelNameSbUpgrade" ;
        if(this==SB_READER) return "sb.ui.KeyChainDialog.levelNameSbReader" ;
        if(this==SB_ACCESS) return "sb.ui.KeyChainDialog.levelNameSbAccess" ;
        if(this==BOOK_EDIT) return "sb.ui.KeyChainDialog.levelNameBookEdit" ;
        if(this==BOOK_NONE) return "sb.ui.KeyChainDialog.levelNameBookNone" ;
        if(this==BOOK_OWNER) return "sb.ui.BookKeyCreationDialog.levelNameBookOwner" ;
        if(this==BOOK_LICENSE) return "sb.ui.BookKeyCreationDialog.levelNameBookLicense" ;
        if(this==BOOK_PREVIEW) return "sb.ui.KeyChainDialog.levelNameBookPreview" ;
        if(this==BOOK_PRINT) return "sb.ui.KeyChainDialog.levelNameBookPrint" ;
        if(this==BOOK_READ) return "sb.ui.KeyChainDialog.levelNameBookRead" ;
        if(this==CONTENT_OWNER) return "sb.ui.KeyChainDialog.levelNameContentOwner" ;
        if(this==ASSOC_OWNER) return "sb.ui.KeyChainDialog.levelNameAssociationOwner" ;
        // This is reached only if a constant is added without a matching entry above.
        throw new IllegalArgumentException("Invalid key level");
    }

    public static List<Level> getByType(LevelType type) {
        List<Level> levels = new LinkedList<Level>();
        for(Level level: Level.values())
            if(level.getLevelType().equals(type))
                levels.add(level);
        return levels;
    }
}
