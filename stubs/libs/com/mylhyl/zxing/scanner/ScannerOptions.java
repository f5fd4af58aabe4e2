/*
 * Stand-in for the mylhyl zxing camera scanner (a device): the look of the scan frame, which the
 * stand-in's view does not draw.
 */
package com.mylhyl.zxing.scanner;

public class ScannerOptions {
    public enum LaserStyle {
        NONE, COLOR_LINE, RES_LINE, RES_GRID
    }

    public static class Builder {
        public Builder setScanMode(String scanMode) {
            return this;
        }

        public Builder setTipText(String tipText) {
            return this;
        }

        public Builder setTipTextColor(int color) {
            return this;
        }

        public Builder setLaserStyle(LaserStyle style, int resId) {
            return this;
        }

        public Builder setFrameCornerColor(int color) {
            return this;
        }

        public Builder setFrameTopMargin(int margin) {
            return this;
        }

        public ScannerOptions build() {
            return new ScannerOptions();
        }
    }
}
