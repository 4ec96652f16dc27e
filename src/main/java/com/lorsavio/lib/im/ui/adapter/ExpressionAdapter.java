/*
 * Fills an emoji grid in which each item string is a drawable name, looked up in the app's package
 * and shown as the cell image. Tapping a cell hands that name to the chat screen's
 * handleEmojiClick; the reflection exceptions it declares are printed and dropped.
 */
package com.lorsavio.lib.im.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.ui.activity.ChatActivity;

import java.util.List;

/**
 * emojicon gridview中item的gridview
 *
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

	private ChatActivity chatActivity;
	public ExpressionAdapter(ChatActivity chatActivity, int textViewResourceId, List<String> objects) {
		super(chatActivity, textViewResourceId, objects);
		this.chatActivity = chatActivity;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.row_expression, null);
		}

		final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.iv_expression_layout);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);

		final String filename = getItem(position);
		// getIdentifier returns 0 when no drawable has this name.
		imageView.setImageResource(getContext().getResources().getIdentifier(filename, "drawable", getContext().getPackageName()));

		// The listener is set again on every bind, so a recycled view reports the position it now
		// shows.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filename = getItem(position);
				try {
					chatActivity.handleEmojiClick(filename);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		});

		return convertView;
	}
}
