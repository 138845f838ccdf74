/*
 * Holds one contact field's display type, display value and ready-made vCard lines, plus an
 * exported flag the UI can flip before Contact builds its vCard.
 */
package com.dalnetra.contacts;

/**
 * One field of a contact (a name, phone, email, address, organisation or website row), with its
 * vCard lines. Every item starts exported.
 */
public class ContactItem {
	private final String mMimetype;
	private final String mTypeDisplay;
	private final String mValueDisplay;
	private final String mVCard;
	/**
	 * Contact.getExportedItems reads this flag afresh each time it is called.
	 */
	private boolean mExported = true;

	ContactItem(String mimetype, CharSequence typeDisplay, String valueDisplay, String vcard) {
		mMimetype = mimetype;
		// String.valueOf turns the label, often a CharSequence from resources, into a String once.
		mTypeDisplay = String.valueOf(typeDisplay);
		mValueDisplay = valueDisplay;
		mVCard = vcard;
	}

	public String getMimetype() {
		return mMimetype;
	}

	public String getTypeDisplay() {
		return mTypeDisplay;
	}

	public String getValueDisplay() {
		return mValueDisplay;
	}

	public boolean isExported() {
		return mExported;
	}

	public void setExported(boolean exported) {
		mExported = exported;
	}

	/**
	 * The item's vCard lines, each ending in CRLF.
	 */
	String getVCard() {
		return mVCard;
	}
}
