package com.lorsavio.lib.common.push;

import android.content.Context;
import android.content.Intent;

import com.lorsavio.lib.tool.mqtt.PushInfo;

/**
 * 推送消息解析器: handles one kind of push (PushMessageMgr picks the parser by PushInfo type, and
 * SysCmdMessageParser by action). parse stores and announces a received push; isInApp is true when
 * the push arrived while the app is in front, so no system notification is needed. getIntent gives
 * the screen a tap on the push opens, or null when it opens none.
 */
public interface PushMessageParser {

    Intent getIntent(Context context, PushInfo pushInfo);

    void parse(Context context, PushInfo pushInfo, boolean isInApp);
}
