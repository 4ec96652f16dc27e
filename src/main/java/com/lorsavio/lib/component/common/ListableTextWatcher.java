package com.lorsavio.lib.component.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

/**
 * 列表中输入框共用的 TextWatcher。
 * 每行的数据(JSONObject)按位置登记(putJson),输入框获得焦点时挂上本监听并记下该行位置,
 * 失去焦点时移除;输入的文字写入当前行数据的 key 字段。这样列表复用行视图时,
 * 文字不会写到别的行的数据里。
 */
public class ListableTextWatcher implements TextWatcher {
    private final SparseArray<JSONObject> jsonByPosition = new SparseArray<>();
    private String key;
    /**
     * 当前正在编辑的行位置,-1 表示没有
     */
    private int currentPosition = -1;

    /**
     * 绑定列表行中的输入框:有焦点时文字变化写入 position 行的数据。
     * 每次绑定行视图时调用;会替换输入框原有的焦点监听。
     */
    public static void initEditText(final EditText editText, final ListableTextWatcher watcher, final int position) {
        // 行视图被复用时先摘掉旧的挂接,防止后面的 setText 写进上一行的数据
        editText.removeTextChangedListener(watcher);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    watcher.currentPosition = position;
                    editText.addTextChangedListener(watcher);
                } else {
                    editText.removeTextChangedListener(watcher);
                }
            }
        });
        if (editText.hasFocus()) {
            watcher.currentPosition = position;
            editText.addTextChangedListener(watcher);
        }
    }

    /**
     * 登记 position 行的数据;同一位置再次登记时替换
     */
    public void putJson(int position, JSONObject json) {
        jsonByPosition.put(position, json);
    }

    /**
     * 输入内容写入的字段名
     */
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        JSONObject json = jsonByPosition.get(currentPosition);
        if (json != null && key != null) {
            json.put(key, s.toString());
        }
    }
}
