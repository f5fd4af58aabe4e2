/*
 * Puts a Message's content and date strings into item_message exactly as they are, with no
 * formatting, using the field names the Message bean declares.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.entity.Message;

import java.util.List;

/**
 * The user's messages: text and date.
 */
public class MessageAdapter extends BaseListAdapter<Message> {

	public MessageAdapter(Context context, List<Message> messages) {
		super(context, messages, R.layout.item_message);
	}

	@Override
	protected void bind(View row, Message item) {
		ViewHolder.<TextView>get(row, R.id.tv_message_content).setText(item.meassgecontent);
		ViewHolder.<TextView>get(row, R.id.tv_message_date).setText(item.meassgedate);
	}
}
