/*
 * Reads the launch extras naming a group, conversation and user, plus two boolean flags, into
 * protected fields after the parent's setup, and offers a helper that returns an OK result before
 * closing.
 */
package com.lorsavio.lib.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;

public class BaseIMActivity extends IMBaseActivity {
  protected String groupId;
  protected String conversationId;
  protected String userId;
  protected boolean filterGroup = false;
  protected boolean containSelf = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    groupId = getIntent().getStringExtra("groupId");
    conversationId = getIntent().getStringExtra("conversationId");
    userId = getIntent().getStringExtra("userId");
    // When an extra is absent the fallbacks are false and true, the same values the field
    // initializers use.
    filterGroup = getIntent().getBooleanExtra("isFilterGroup", false);
    containSelf = getIntent().getBooleanExtra("isContainSelf", true);
  }

  public void finishWithResult(Intent result) {
    setResult(RESULT_OK, result);
    finishWithAnimation();
  }
}
