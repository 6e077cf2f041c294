/*
 * One row of a contact list: a member row, a separator carrying tag text, or any cell type given
 * with a tag; rows sort by the member's showing name.
 */
package com.vellanex.sobrr.base.component;

import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

public class ContactItem implements Comparable {

    public ContactCellType cellType;
    public DBFreeMember member;
    public String tag;
    public boolean isLoading = false;

    public static enum ContactCellType {
        MEMBER,
        SEPARATOR,
        CONTACTS,
        SEARCH,
        NO_CREW,
        Me,
    }
    
    /**
     * Leaves cellType, member and tag null.
     */
    public ContactItem() {}
    
    public ContactItem(DBFreeMember member) {
        this.member = member;
        this.cellType = ContactItem.ContactCellType.MEMBER;
    }
    
    public ContactItem(String tag) {
        this.tag = tag;
        this.cellType = ContactCellType.SEPARATOR;
    }
    
    public ContactItem(String tag, ContactCellType ct) {
        this.tag = tag;
        this.cellType = ct;
    }

	@Override
	public int compareTo(Object another) {
		ContactItem other = (ContactItem)another;
		return this.member.getShowingName().compareTo(other.member.getShowingName());
	}
}
