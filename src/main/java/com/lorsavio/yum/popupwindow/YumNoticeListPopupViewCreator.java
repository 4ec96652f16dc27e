/*
 * Shows one popup that combines a numbered block of event alerts with a tappable list of notices,
 * either of which may be absent. bindDialog takes both lists and the red and blue text colors from
 * the frame, and it must run before createContentView, which uses them. When alerts are present,
 * the notice list sits under a second label; otherwise it sits under the first label. Tapping a
 * notice that has a URL posts its read receipt, opens it through an intent action, and closes the
 * popup.
 */
package com.lorsavio.yum.popupwindow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.popupwindow.PopupContentProvider;
import com.lorsavio.lib.component.popupwindow.PopupFrame;
import com.lorsavio.lib.core.notify.NormalNotifyConverter;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.yum.R;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class YumNoticeListPopupViewCreator implements PopupContentProvider {

    private AlertDialog dialog;
    private Context context;

    private int blueColor;
    private int redColor;

    private List<NotificationsInfo> notices;
    private List<String> alertLines;

    private void dismissDialog()
    {
        if(dialog!=null){
            dialog.dismiss();
        }
    }

    @Override
    public void bindDialog(AlertDialog dialog, PopupFrame popupFrame) {
        this.dialog = dialog;
        this.context = popupFrame.getContext();

        JSONObject paramObj = popupFrame.getParam();
        // Either list may be null, and createContentView treats null the same as an empty list.
        notices = (List<NotificationsInfo>) paramObj.get("data");
        alertLines = (List<String>) paramObj.get("data2");

        blueColor = context.getResources().getColor(R.color.text_blue);
        redColor = context.getResources().getColor(R.color.text_red);
    }

    @Override
    public View createContentView() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.yum_activity_main_popuwindow, null);

        View closeBtn = dialogView.findViewById(R.id.closeBtn);
        TextView notifyLabel = dialogView.findViewById(R.id.notifyLabel);
        TextView alertView = dialogView.findViewById(R.id.alertView);
        TextView ptsbLabel = dialogView.findViewById(R.id.notifyLabel2);

        ListView listView = dialogView.findViewById(R.id.listView);

        if(alertLines!=null&&!alertLines.isEmpty()){
            notifyLabel.setText("事件提醒");
            alertView.setVisibility(View.VISIBLE);
            ptsbLabel.setVisibility(View.VISIBLE);

            // Numbers each line from 1 and puts a newline only between lines. For example, [A, B]
            // becomes 1.A, a newline, then 2.B, with no trailing break.
            StringBuilder sb = new StringBuilder();
            int i = 1;
            for (String line : alertLines) {
                sb.append(i).append(".").append(line);
                if(i!=alertLines.size()){
                    sb.append("\n");
                }
                i++;
            }
            alertView.setText(sb.toString());
            // with event alerts shown, the notice list belongs to the second label
            notifyLabel = ptsbLabel;
        } else {
            // Here the second label and the alert text are hidden, so notifyLabel still refers to
            // the first label in the steps below.
            notifyLabel.setText("通知公告");
            alertView.setVisibility(View.GONE);
            ptsbLabel.setVisibility(View.GONE);
        }

        closeBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismissDialog();
            }
        });

        // Visibility in both branches goes through notifyLabel, which by now is whichever label
        // heads the notice list.
        if(notices!=null&& !notices.isEmpty()){
            notifyLabel.setVisibility(View.VISIBLE);
            // A list follows the alerts, so the alert area gets a plain white background. The else
            // branch instead gives it the bottom frame background, so that it closes off the
            // dialog.
            alertView.setBackgroundColor(Color.WHITE);
            listView.setVisibility(View.VISIBLE);
            CommonAdapter adapter = new CommonAdapter<NotificationsInfo>(
                    context,
                    R.layout.ybyn_recycle_item_popupwindow_notify,
                    notices) {
                @Override
                protected void convert(ViewHolder holder, final NotificationsInfo data, int position) {

                    TextView statusView = (TextView) holder.getView(R.id.item_status);
                    statusView.setVisibility(View.VISIBLE);

                    holder.setText(R.id.item_name, data.getTitle());
                    holder.setVisible(R.id.item_set_top, data.isSetTop());
                    holder.setText(R.id.item_time, data.getCreatetime());

                    // A status of 0 means unread and is shown in red. Any other value counts as
                    // read and is shown in blue.
                    if (data.getRead_status() == 0) {
                        statusView.setText("未读");
                        statusView.setTextColor(redColor);
                    } else {
                        statusView.setText("已读");
                        statusView.setTextColor(blueColor);
                    }

                    // url and id are captured for this row on each bind, and the row's click
                    // listener is replaced on each bind, so a reused row view always opens its
                    // current notice.
                    final String url = data.getUrl();
                    final String id = data.getGuid();
                    holder.getConvertView().setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // Tapping a notice without a URL does nothing: no receipt is posted
                            // and the popup stays open.
                            if (TextUtils.isEmpty(url)) {
                                return;
                            }
                            // The receipt is posted before the screen is started, so it has
                            // already been sent even if starting the activity then fails.
                            NormalNotifyConverter.postReceipt(data);

                            // The target screen is found only by this intent action string. It
                            // receives url, can_be_comment and guid as extras.
                            Intent intent = new Intent("android.intent.action.HtmlInfoActivity");
                            intent.putExtra("url", url);
                            intent.putExtra("can_be_comment", data.getCanBeComment());
                            intent.putExtra("guid", id);
                            context.startActivity(intent);
                            dismissDialog();
                        }
                    });
                }
            };
            listView.setAdapter(adapter);
        } else {
            // With no notices, the list and its label are hidden. This leaves only the alerts, or
            // only the first label and the close button when there are no alerts either.
            notifyLabel.setVisibility(View.GONE);
            alertView.setBackgroundResource(R.drawable.common_frame_bottombg_white2);
            listView.setVisibility(View.GONE);
        }

        return dialogView;
    }
}
