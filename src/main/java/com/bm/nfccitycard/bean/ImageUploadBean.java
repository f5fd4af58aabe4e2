package com.bm.nfccitycard.bean;

import java.io.Serializable;

/**
 * Image-upload reply holding a state string, a message and putInData, an inner UploadBean with
 * seven photo fields.
 */
public class ImageUploadBean implements Serializable {

	private static final long serialVersionUID = -5131025849461073905L;
	public String state; // 图片上传结果
	public String msg; // 提示信息

	/**
	 * Non-static inner class, so each instance needs an enclosing ImageUploadBean.
	 */
	public class UploadBean implements Serializable {
		public String photo; // 头像
		public String photo1;
		public String photo2;
		public String photo3;
		public String photo4;
		public String photo5;
		public String photo6;
	}

	/**
	 * putInData 请求的内容
	 */
	public UploadBean putInData;
}
