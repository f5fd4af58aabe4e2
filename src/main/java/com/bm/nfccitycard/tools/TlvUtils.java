/*
 * Walks a hex string one item at a time: it reads the tag, then the length after it, then takes
 * that many bytes of value and moves past them. Every position counts hex characters, so byte
 * counts are doubled.
 */
package com.bm.nfccitycard.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the BER-TLV items that follow one another in a card reply (hex text). A constructed
 * item's value is left whole; read it again for the items inside.
 */
public class TlvUtils {

	/** The items of hex, in order; a cut-off or non-hex item ends the list. */
	public static List<Tlv> builderTlvList(String hex) {
		List<Tlv> tlvs = new ArrayList<Tlv>();
		int position = 0;
		try {
			// Four characters, one tag byte and one length byte, are the least an item needs, so a
			// shorter remainder ends the walk.
			while (hex != null && position + 4 <= hex.length()) {
				String tag = getTag(hex, position);
				LPositon length = getLengthAndPosition(hex, position + tag.length());
				// End of the value in characters; for example 9F3602001A has tag 9F36, length 02,
				// value 001A and end 10.
				int end = length.get_position() + length.get_vL() * 2;
				// A cut-off length (-1) or a value that runs past the text ends the list, and the
				// items already read are kept.
				if (length.get_vL() < 0 || end > hex.length()) {
					break;
				}
				tlvs.add(new Tlv(tag, hex.substring(length.get_position(), end)));
				position = end;
			}
		} catch (NumberFormatException e) {
			// not hex from here on: the items before it stand
		}
		return tlvs;
	}

	/** A tag is one byte, or more when its low five bits are all set: then each byte with its top bit set is followed by another. */
	private static String getTag(String hex, int position) {
		int end = position + 2;
		// For example 9F has low bits 11111, so at least one more tag byte follows, while 5A is a
		// one-byte tag.
		if ((Integer.parseInt(hex.substring(position, end), 16) & 0x1F) == 0x1F) {
			while (end + 2 <= hex.length() && (Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) != 0) {
				end += 2;
			}
			// The loop stops on the first byte without its top bit, and this takes that last byte
			// in; Math.min clips a tag cut off by the end of the text.
			end += 2;
		}
		return hex.substring(position, Math.min(end, hex.length()));
	}

	/** The value's length in bytes and where the value starts; -1 as length when the length is cut off. */
	private static LPositon getLengthAndPosition(String hex, int position) {
		if (position + 2 > hex.length()) {
			return new LPositon(-1, position);
		}
		int first = Integer.parseInt(hex.substring(position, position + 2), 16);
		// Below 0x80 the byte is the length itself. Otherwise its low seven bits count the length
		// bytes that follow, so 8181 means one byte with value 0x81, that is 129.
		if (first < 0x80) {
			return new LPositon(first, position + 2);
		}
		int bytes = first & 0x7F;
		int end = position + 2 + bytes * 2;
		// Zero length bytes (the indefinite form) or more than three are refused, which also keeps
		// the parsed length within an int.
		if (bytes == 0 || bytes > 3 || end > hex.length()) {
			return new LPositon(-1, position);
		}
		return new LPositon(Integer.parseInt(hex.substring(position + 2, end), 16), end);
	}

}
