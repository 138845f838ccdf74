/*
 * Stand-in for an NFC tag, a device these machines lack: an android.nfc.Tag whose tag service
 * (INfcTag) keeps the NDEF message written to it and whether it was made read-only. A tag can be
 * built read-only, with room for only so many bytes, or blank (NdefFormatable until formatted).
 */
package standin;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class StandInTag implements InvocationHandler {
	private final int mMaxSize;
	private final Tag mTag;
	private boolean mNdef;
	private boolean mReadOnly;
	private NdefMessage mMessage;

	public StandInTag(int maxSize, boolean readOnly, boolean blank) {
		mMaxSize = maxSize;
		mReadOnly = readOnly;
		mNdef = !blank;
		Bundle extras = new Bundle();
		if (!blank) {
			extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
			extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, readOnly ? Ndef.NDEF_MODE_READ_ONLY : Ndef.NDEF_MODE_READ_WRITE);
			extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		}
		int tech = blank ? TagTechnology.NDEF_FORMATABLE : TagTechnology.NDEF;
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] { INfcTag.class }, this);
		mTag = new Tag(new byte[] { 4, 1, 2, 3 }, new int[] { tech }, new Bundle[] { extras }, 1, 0L, service);
		// Robolectric's connect() only marks the technology object connected; the tag must agree.
		mTag.setConnectedTechnology(tech);
	}

	public Tag getTag() {
		return mTag;
	}

	/**
	 * The last message written, or null.
	 */
	public NdefMessage getMessage() {
		return mMessage;
	}

	public boolean isReadOnly() {
		return mReadOnly;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "isNdef":
				return mNdef;
			case "ndefRead":
				return mMessage;
			case "ndefWrite":
				NdefMessage message = (NdefMessage) args[1];
				if (!mNdef || mReadOnly || message.toByteArray().length > mMaxSize) {
					return ErrorCodes.ERROR_IO;
				}
				mMessage = message;
				return ErrorCodes.SUCCESS;
			case "ndefMakeReadOnly":
				// Making a tag read-only always succeeds here, unlike a real tag, where the
				// operation can fail and leave it writable.
				mReadOnly = true;
				return ErrorCodes.SUCCESS;
			case "formatNdef":
				mNdef = true;
				return ErrorCodes.SUCCESS;
			case "ndefIsWritable":
				return !mReadOnly;
			// isPresent stays true for as long as this object lives, while the platform's service
			// answers false once the tag leaves the field.
			case "isPresent":
			case "isTagUpToDate":
			case "canMakeReadOnly":
				return true;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "StandInTag";
			default:
				// asBinder, timeouts and the rest: nothing to keep.
				return method.getReturnType() == int.class ? ErrorCodes.SUCCESS
						: method.getReturnType() == boolean.class ? false : null;
		}
	}
}
