/*
 * Stand-in for the Kernal ID-card OCR SDK's settings, which the app sets before it opens the
 * SDK's camera screen (CardsCameraActivity reads where to save the pictures).
 */
package kernal.idcard.camera;

import android.content.Context;

import com.kernal.passportreader.sdk.utils.DefaultPicSavePath;

public class CardOcrRecogConfigure {
    private static final CardOcrRecogConfigure INSTANCE = new CardOcrRecogConfigure();

    private boolean saveCut;
    private DefaultPicSavePath savePath;

    public static CardOcrRecogConfigure getInstance() {
        return INSTANCE;
    }

    /** The SDK picks its field names' language from the context; they are Chinese here. */
    public CardOcrRecogConfigure initLanguage(Context context) {
        return this;
    }

    public CardOcrRecogConfigure setSaveCut(boolean saveCut) {
        this.saveCut = saveCut;
        return this;
    }

    /* The card type, crop and head picture choose what the SDK's recogniser looks for; the
       stand-in camera hands on whatever card a test shows it. */
    public CardOcrRecogConfigure setSaveHeadPic(boolean saveHeadPic) {
        return this;
    }

    public CardOcrRecogConfigure setSavePath(DefaultPicSavePath savePath) {
        this.savePath = savePath;
        return this;
    }

    public CardOcrRecogConfigure setnMainId(int nMainId) {
        return this;
    }

    public CardOcrRecogConfigure setnSubID(int nSubID) {
        return this;
    }

    public CardOcrRecogConfigure setnCropType(int nCropType) {
        return this;
    }

    public boolean isSaveCut() {
        return saveCut;
    }

    public DefaultPicSavePath getSavePath() {
        return savePath;
    }
}
