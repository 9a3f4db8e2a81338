/*
 * Identifies an entry by the pair ID and CCO_ID. Both take part in equals and hashCode, while
 * CCO_FlagIcon is extra data that does not. Either field may be null, and two nulls count as
 * equal.
 */
package mc.bluewave.cmap.models;

public class LN_Key {
	private String ID, CCO_ID;
    private String CCO_FlagIcon;

	public LN_Key() {
	}

	public LN_Key(String ID) {
		this.ID = ID;
	}

	public LN_Key(String ID, String CCO_ID) {
		this.ID = ID;
		this.CCO_ID = CCO_ID;
	}

    @Override
    public boolean equals(Object obj) {
        // Keys are equal only if both fields match, e.g. ("A","B") equals ("A","B") but not
        // ("A",null).
        return obj instanceof LN_Key
                ? same(getID(), ((LN_Key) obj).getID()) && same(getCCO_ID(), ((LN_Key) obj).getCCO_ID())
                : false;
    }

    @Override
    public int hashCode() {
        // Combines the hashes as 31 * hash(ID) + hash(CCO_ID), with null counting as 0. This
        // matches equals, so equal keys give equal hashes.
        return 31 * (getID() == null ? 0 : getID().hashCode())
                + (getCCO_ID() == null ? 0 : getCCO_ID().hashCode());
    }

    /**
     * Null-tolerant comparison: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

	public String getCCO_FlagIcon() {
		return CCO_FlagIcon;
	}

	public String getCCO_ID() {
		return CCO_ID;
	}

	public String getID() {
		return ID;
	}

	public void setCCO_FlagIcon(String cCO_FlagIcon) {
		CCO_FlagIcon = cCO_FlagIcon;
	}

	public void setCCO_ID(String cCO_ID) {
		CCO_ID = cCO_ID;
	}

	public void setID(String iD) {
		ID = iD;
	}
}
