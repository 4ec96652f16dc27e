/*
 * Message row that inflates the alert layout and shows a message's content as text below the
 * shared time label.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;

public class AlertMessageView extends AbstractMessageView implements MessageBindable{
    private TextView alertText;

    public AlertMessageView(Context context) {
        super(context);
    }

    @Override
    public void bindMessage(IMMessage message, MessageAdapter adapter, int position) {
        this.adapter = adapter;
        this.message = message;
        this.position = position;

        updateTimeLabel();
        alertText.setText(message.getContent());
    }

    @Override
    protected void initView() {
        LayoutInflater.from(context).inflate(R.layout.row_alert_message, this);
        alertText = (TextView) findViewById(R.id.alertmsg);
        timeLabel = (TextView) findViewById(R.id.timestamp);
    }

    @Override
    protected void copyMessage() {

    }

    @Override
    protected void favoriteMessage() {

    }

    @Override
    protected void deleteMessage() {

    }

    @Override
    protected void forwardMessage() {

    }
    @Override
    protected void recallMessage(){

    }
}
