/*
 * Both callbacks carry the tapped row's position, not the item itself.
 */
package com.bm.nfccitycard.util;

/**
 * Row actions that a card list passes back to its screen.
 */
public interface GeneralInterface {
	void generalClick(int position);

	void ReportForLossCard(int position);
}
