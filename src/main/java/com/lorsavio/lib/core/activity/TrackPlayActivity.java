/*
 * Lets the user pick a row from the selection list of AbstractUserSelectActivity and acts on its
 * id. When started with a type extra it hands the id back as a result; otherwise it opens
 * SalesTrackPlayActivity for that id. It finishes in both cases.
 */
package com.lorsavio.lib.core.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lorsavio.lib.common.activity.AbstractUserSelectActivity;

import java.util.Map;

public class TrackPlayActivity extends AbstractUserSelectActivity{

    private String type;
    @Override
    protected void onUserSelected(Map<String, String> row) {
        if(type!=null){
            Intent intent = new Intent();
            intent.putExtra("id",row.get("id"));
            // The result code is 200, not RESULT_OK, so callers must compare against 200.
            setResult(200,intent);
        }else{
            Intent intent = new Intent(this, SalesTrackPlayActivity.class);
            intent.putExtra("id",row.get("id"));
            startActivity(intent);
        }

        finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInst) {
        super.onCreate(savedInst);
        type = getIntent().getStringExtra("type");
    }
}
