/*
 * Value display modes, each with a user-facing label and a size limit; only COMPACT carries a
 * nonzero limit, 500.
 */
package utils.docsview;

public enum ValueDisplayMode{

    /**
     * OFF and FULL_VALUES share the limit 0, so the size limit alone cannot tell them apart; use
     * the is-methods instead.
     */
    OFF( "Off", 0 ),
    COMPACT( "Compact", 500 ),
    FULL_VALUES( "Full Values", 0 );

    private final int sizeLimit;
    private final String description;

    private ValueDisplayMode(final String description,final int sizeLimit){
        this.description=description;
        this.sizeLimit=sizeLimit;
    }

    public String getDescription(){
        return this.description;
    }

    public int getSizeLimit(){
        return this.sizeLimit;
    }

    /**
     * valueOf(name()) returns this same constant, so each is-check amounts to an identity
     * comparison with that constant.
     */
    public boolean isOff(){
        return ValueDisplayMode.valueOf(this.name())==OFF;
    }

    public boolean isCompact(){
        return ValueDisplayMode.valueOf(this.name())==COMPACT;
    }

    public boolean isFullValues(){
        return ValueDisplayMode.valueOf(this.name())==FULL_VALUES;
    }
}
