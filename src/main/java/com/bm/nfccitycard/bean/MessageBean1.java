/*
 * Message-list reply built on BaseEntity that adds a list of Message entities.
 */
package com.bm.nfccitycard.bean;

import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.entity.Message;

import java.util.List;

/**
 * 消息列表信息
 * 
 * 
 */
public class MessageBean1 extends BaseEntity {
	
	public List<Message> messagelist;
}
