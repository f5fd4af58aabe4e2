/*
 * Request bean for a photo: an int face and a boolean frontFigure beside the inherited callId.
 * They default to 0 and false.
 */
package com.aldatra.flashmp.core.bean;

/**
 * Method请求-拍照的业务对象
 */
public class MethodTakePhotoBean extends BaseMethodBean {
    /**
     * Kept as a raw int with no range check.
     */
    private int face;
    private boolean frontFigure;

    public int getFace() {
        return face;
    }

    public void setFace(int face) {
        this.face = face;
    }

    public boolean isFrontFigure() {
        return frontFigure;
    }

    public void setFrontFigure(boolean frontFigure) {
        this.frontFigure = frontFigure;
    }

    @Override
    public String toString() {
        return "MethodTakePhotoBean{" +
                "face=" + face +
                ", frontFigure=" + frontFigure +
                '}';
    }
}
