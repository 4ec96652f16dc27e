package com.lorsavio.lib.im.ui.view.message;

import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;

/**
 * 消息绑定接口，实现了该接口的类，可以将传入的消息绑定到对应的View中
 */
public interface MessageBindable
{
	/**
	 * 将消息绑定到对应的视图中去
	 * @param message  消息
	 * @param adapter  消息适配器
	 * @param index  消息在消息列表中的索引
	 */
	public void bindMessage(IMMessage message, MessageAdapter adapter, int index);
}
