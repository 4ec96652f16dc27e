/*
 * Lists chat messages from a list owned by the caller, using one of 13 row types that
 * MessageViewFactory picks for each message. Recycled views are reused by type. New views come
 * from the factory, and every row is filled through MessageBindable with this adapter and its
 * position.
 */
package com.lorsavio.lib.im.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.ui.view.message.MessageBindable;
import com.lorsavio.lib.im.ui.view.message.MessageViewFactory;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private Context context;


    private List<IMMessage> messages;

	public MessageAdapter(Context context, List<IMMessage> messages) {
		this.context = context;
		// The list is kept by reference; removeItem edits it directly and then refreshes.
		this.messages = messages;
	}

    @Override
	public IMMessage getItem(int position) {
		return messages.get(position);
	}

	public void removeItem(int position){
		messages.remove(position);
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public int getViewTypeCount() {
		// Every type returned by MessageViewFactory.getViewType must fall in 0 to 12, because a
		// list view treats types as indexes below this count.
		return 13;
	}

	@Override
	public int getItemViewType(int position) {
		// An out-of-range position falls back to BaseAdapter's default type.
		if (messages == null || position < 0 || position >= messages.size())
			return super.getItemViewType(position);

		return MessageViewFactory.getViewType(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Any failure in creating or binding, such as a view that is not MessageBindable, makes
		// this return null.
		try {
			int viewType = getItemViewType(position);
            view = convertView;
			if (view == null) {
				view = (View) MessageViewFactory.createView(context, viewType);
			}

			IMMessage message = getItem(position);
			if (message != null && view != null) {
				((MessageBindable) view).bindMessage(message, this, position);
			}
		} catch (Exception e) {
			e.printStackTrace();
			view = null;
		}
		return view;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when removeItem deletes an earlier message.
		return position;
	}

}
