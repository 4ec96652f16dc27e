package com.lorsavio.lib.common.event;

/**
 * EventBus event: the stored conversations changed (offline messages pulled, notices received), so
 * screens that list conversations reload them from im_conversation.
 */
public class ConversationChangeEvent {
}
