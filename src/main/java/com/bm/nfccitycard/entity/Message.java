package com.bm.nfccitycard.entity;

import com.bm.nfccitycard.bean.MyNewsBean;

/**
 * A message of MyMessageQuery, as MyNewsBean holds it.
 */
public class Message extends MyNewsBean {
}
