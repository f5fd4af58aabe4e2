package com.bm.corelibs;

import com.bm.nfccitycard.R;

/**
 * The app's resource ids that the corelibs views read.
 */
public class ResourceIds {

	public static final class styleable {
		public static final int[] CircularBar = R.styleable.CircularBar;
		public static final int CircularBar_circularColor = R.styleable.CircularBar_circularColor;
		public static final int CircularBar_circularBackgroundColor = R.styleable.CircularBar_circularBackgroundColor;
		public static final int CircularBar_circularWidth = R.styleable.CircularBar_circularWidth;
	}
}
