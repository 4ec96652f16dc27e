package com.lorsavio.lib.im;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.event.SignalEvent;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.utils.ResultParseUtil;
import com.lorsavio.lib.net.okhttp.LargeFileUploadTask;
import com.lorsavio.lib.net.okhttp.TransListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultListener;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.handle.TimeoutCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImClientCommandImpl {
    private static ImClientCommandImpl instance = new ImClientCommandImpl();
    public static ImClientCommandImpl getInstance(){
        return instance;
    }

    private static long lastPullTime;

    private ImClientCommandImpl(){

    }
    /**
     * 发送chat信号
     */
    private void sendSignal(final Context context,final String type, JSONObject msg, File file, final String remark, NetResultListener listener, String taskId, String pushFlag) {
        String mobile = DbEditor.INSTANCE.getString("mobile", "");
        String tenantId = DbEditor.INSTANCE.getString("tenantId", "");

        JSONObject json = new JSONObject();
        if(TextUtils.isEmpty(pushFlag)) {
            json.put("topic", "IM-SIG");
        }else{
            json.put("topic","PUSH/SIG");
        }

        msg.put("appkey", "sale");
        msg.put("clientId", tenantId + "/" + mobile);
        msg.put("token", StringUtils.encodeToken(tenantId + "/" +mobile));

        json.put("message", msg);
        json.put("tenantId", tenantId);
        json.put("mobile", mobile);

        String postData = JSON.toJSONString(json);
        if(listener == null){
            NetResultParser resultParser = new NetResultParser(context);
            resultParser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(final String data) {
                    final SignalEvent event = new SignalEvent();
                    event.setType(type);
                    event.setState(1);
                    event.setValue(data);
                    event.setRemark(remark);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            ImMessageHandler.getInstance().handleSignalEvent(event);
                        }
                    });
                }
            });

            resultParser.setFailCallback(new FailCallback() {
                @Override
                public void doWhenFail(String stateCode, final String message) {
                    final SignalEvent event = new SignalEvent();
                    event.setType(type);
                    event.setState(2);
                    event.setValue(message);
                    event.setRemark(remark);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            ImMessageHandler.getInstance().handleSignalEvent(event);
                        }
                    });
                }
            });
            if(file!=null){
                NetWorkMgr.INSTANCE.post("mobi2", "im_common", postData, file, resultParser, taskId, true);
            }else{
                NetWorkMgr.INSTANCE.post("mobi2", "im_common", postData, null, resultParser, taskId, true);
            }
        }else{
            if(file!=null){
                NetWorkMgr.INSTANCE.post("mobi2", "im_common", postData, file, listener, taskId, true);
            }else{
                NetWorkMgr.INSTANCE.post("mobi2", "im_common", postData, null, listener, taskId, true);
            }
        }
    }

    private void sendIMMessage(Context context,final String type, JSONObject msg, List<File> fileList, final String remark, NetResultListener listener, String taskId, boolean isBase64){
        if(listener == null){
            NetResultParser resultParser = new NetResultParser(context);
            resultParser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(final String data) {
                    final SignalEvent event = new SignalEvent();
                    event.setType(type);
                    event.setState(1);
                    event.setValue(data);
                    event.setRemark(remark);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            ImMessageHandler.getInstance().handleSignalEvent(event);
                        }
                    });
                }
            });

            resultParser.setFailCallback(new FailCallback() {
                @Override
                public void doWhenFail(String stateCode, final String message) {
                    final SignalEvent event = new SignalEvent();
                    event.setType(type);
                    event.setState(2);
                    event.setValue(message);
                    event.setRemark(remark);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            ImMessageHandler.getInstance().handleSignalEvent(event);
                        }
                    });
                }
            });

            resultParser.setTimeoutCallback(new TimeoutCallback() {
                @Override
                public void doWhenTimeout() {
                    final SignalEvent event = new SignalEvent();
                    event.setType(type);
                    event.setState(2);
                    event.setValue(null);
                    event.setRemark(remark);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            ImMessageHandler.getInstance().handleSignalEvent(event);
                        }
                    });
                }
            });

            listener = resultParser;
        }

        NetWorkMgr.INSTANCE.sendIMMessage(type,msg,fileList,listener,taskId,isBase64);
    }

    private NetPostMgr.ResponseInfo sendIMMessageSync(final String type, JSONObject msg, List<File> fileList,  String taskId, boolean isBase64){
        return NetWorkMgr.INSTANCE.sendIMMessageSync(type,msg,fileList,taskId,isBase64);
    }

    private LargeFileUploadTask sendFileWithDialog(Context context,String type, JSONObject msg, File file, String taskId, TransListener listener){
        return NetWorkMgr.INSTANCE.sendIMFileWithCusDialog(context,type,taskId,msg,file,listener);
    }

    private void sendMessageWithFiles(Context context,String type, JSONObject msg, File[] fileLists, final String remark, NetResultListener listener, String taskId, boolean isBase64){
        if (fileLists == null||fileLists.length==0) {
            sendIMMessage(context,type,msg, null, remark, listener, taskId, isBase64);
            return;
        }

        List<File> fileList = new ArrayList<>();
        Collections.addAll(fileList,fileLists);
        sendIMMessage(context,type,msg,fileList,remark,listener,taskId,isBase64);
    }

    public void sendBytes(File fileList, NetResultListener listener) {
        NetWorkMgr.INSTANCE.sendIMBytes("IM001", null,fileList,listener);
    }

    public void queryMsgReceipt(final Context context,String id,boolean isGroup, NetResultListener listener,String taskId){
        JSONObject body = new JSONObject();
        body.put("msgId",id);
        body.put("isGroup", isGroup);

        this.sendIMMessage(context,"IM014",body,null,null,listener,taskId,false);
    }

    public void sendReadReceipts(final Context context,String to,List<String> ids,NetResultListener listener,String taskId){
        if(ids!=null&&!ids.isEmpty()) {
            JSONObject body = new JSONObject();
            body.put("fromUser", BaseApplication.getCurrentUserId());
            body.put("toUser", to);
            body.put("ids",ids);

            this.sendIMMessage(context, "IM006", body, null, null, listener, taskId, false);
        }
    }

    public void queryChatIds(final Context context,int chatType,List<String> ids,NetResultListener listener, String taskId) {
        JSONObject param = new JSONObject();
        param.put("ids", ids);
        param.put("chatType", chatType);
        this.sendIMMessage(context,"IM004", param, null, null, listener,taskId,false);
    }

    public void updateGroupMembers(final Context context,String groupId, Map<String,IMUser> members, NetResultListener listener, String taskId) {
        JSONObject info = new JSONObject();
        info.put("id", groupId);
        JSONArray array = new JSONArray();
        for (IMUser o : members.values()) {
            array.add(o.getGuid());
        }
        info.put("members",array);
        this.sendIMMessage(context,"IM010", info, null, null, listener, taskId, false);
    }

    public void pullOfflineMessages(final Context context, NetResultListener listener, String taskId) {
        long now = System.currentTimeMillis();
        long diff = Math.abs(now - lastPullTime);
        if(diff < 30 * 1000){
            DebugLog.logInfo("ImClientCommandImpl", "主动拉取请求过于频繁，本次不拉取未读消息:"+diff);
            return;
        }else{
            lastPullTime = now;
        }

        if("true".equals(context.getString(R.string.project_enable_mqtt))) {
            JSONObject msg = new JSONObject();
            msg.put("type", "PU-REQ-OFFLINE-MSG");
            String tenantId = DbEditor.INSTANCE.getString("tenantId", "");
            String centerId = DbEditor.INSTANCE.getString("yum_accounting_centerid", null);
            String roleStr = DbEditor.INSTANCE.getString("roleIds",null);
            StringBuilder groupStr = new StringBuilder();
            if(roleStr!=null) {
                String[] roleIds = roleStr.split(",");
                for (String roleId : roleIds) {
                    groupStr.append(tenantId).append("/role_").append(roleId).append(",");
                    if(centerId!=null) {
                        groupStr.append(tenantId).append("/dept_").append(centerId).append("/role_").append(roleId).append(",");
                    }
                }
                if(groupStr.length()>0)groupStr.deleteCharAt(groupStr.length()-1);
            }
            if(groupStr.length()>0) {
                msg.put("groupId", groupStr.toString());
            }
            sendSignal(context, "PU-REQ-OFFLINE-MSG", msg, null, null, listener, taskId, "PUSH_SIG");
        }else{
            String tenantId = DbEditor.INSTANCE.getString("imTenantId", "");
            String url = "message-service/push-online?t-guid=" + tenantId + "&user-guid=" + BaseApplication.getCurrentUserId();
            NetWorkMgr.INSTANCE.execCloudInterface(url,true,null);
        }
    }

    public void createGroup(final Context context,String name, List<IMUser> members,NetResultListener listener, String taskId) {
        JSONObject info = new JSONObject();
        if(name!=null){
            info.put("name", name);
        }
        JSONArray array = new JSONArray();
        if(members!=null) {
            for (IMUser user : members) {
                array.add(user.getGuid());
            }
        }
        info.put("members", array);

        this.sendIMMessage(context,"IM007", info, null, null, listener, taskId, false);
    }

    public void queryMsgStatus(final Context context,String id, boolean isGroup, NetResultListener listener,String taskId){
        JSONObject body = new JSONObject();
        body.put("empGuid",BaseApplication.getCurrentUserId());
        body.put("msgId",id);
        body.put("isGroup", isGroup);
        this.sendIMMessage(context,"IM017",body,null,null,listener,taskId,false);
    }

    public void queryGroupInfo(final Context context,String targetId, NetResultListener listener,String taskId) {
        JSONObject info = new JSONObject();
        info.put("id", targetId);
        this.sendIMMessage(context,"IM009", info, null, null, listener, taskId, false);
    }

    /**
     * 查询分页群组消息
     */
    public void queryPagedGroupMessages(final Context context, final String baseUrl, final int page_index, final int page_size, final long requestTime, final Runnable process){
        NetResultParser resultParser = new NetResultParser(context);
        resultParser.setKeepProgress(true);
        resultParser.setShowErrorMessage(false);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(final String result) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        final boolean isContinue;
                        synchronized (lock) {
                            List<JSONObject> messages = JsonUtils.parseObjectList(result);
                            Collections.sort(messages, new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject o1, JSONObject o2) {
                                    return Long.compare(o1.getLongValue("time"), o2.getLongValue("time"));
                                }
                            });

                            // 本页已满时继续拉取下一页
                            isContinue = messages.size() >= page_size;

                            Map<String, JSONArray> mm = new HashMap<>();
                            JSONArray ms = null;
                            for (JSONObject o : messages) {
                                String group = o.getString("target");
                                ms = mm.get(group);
                                if (ms == null) {
                                    ms = new JSONArray();
                                    mm.put(group, ms);
                                }
                                ms.add(o);
                            }

                            for (String group : mm.keySet()) {
                                JSONObject all = new JSONObject();
                                all.put("group", group);

                                ms = mm.get(group);
                                all.put("count", ms.size());
                                all.put("messages", ms);

                                ResultParseUtil.handleGroupMessages(ImMessageHandler.getInstance(), all.toJSONString(), "Web", null);
                            }
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (isContinue) {
                                    queryPagedGroupMessages(context, baseUrl, page_index + 1, page_size, requestTime, process);
                                } else {
                                    if (process != null) process.run();
                                }
                            }
                        });
                    }
                });
            }
        });
        String url = baseUrl+"?from="+ BaseApplication.getCurrentUserId()+
                "&page_index="+page_index+
                "&page_size="+page_size+
                "&time="+requestTime;
        NetWorkMgr.INSTANCE.execCloudInterface(url,true,resultParser);
    }

    final Object lock = new Object();

    public void queryUnreadMessages(final Context context, final long requestTime, final int page_size, final Runnable process){
        getInstance().queryPagedUserMessages(context,"message-service/message/query-user-unread-msg",1,page_size,requestTime, new Runnable() {
            @Override
            public void run() {
                ImClientCommandImpl.this.queryPagedGroupMessages(context,"message-service/message/query-group-unread-msg",1,page_size,requestTime,process);
            }
        });
    }

    public void queryPagedUserMessages(final Context context, final String baseUrl, final int page_index, final int page_size, final long requestTime, final Runnable process){
        NetResultParser resultParser = new NetResultParser(context);
        resultParser.setKeepProgress(true);
        resultParser.setShowErrorMessage(false);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(final String result) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        final boolean isContinue;
                        synchronized (lock) {
                            List<JSONObject> messages = JsonUtils.parseObjectList(result);
                            Collections.sort(messages, new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject o1, JSONObject o2) {
                                    return Long.compare(o1.getLongValue("time"), o2.getLongValue("time"));
                                }
                            });

                            // 本页已满时继续拉取下一页
                            isContinue = messages.size() >= page_size;

                            Map<String, JSONArray> mm = new HashMap<>();
                            JSONArray ms = null;
                            for (JSONObject o : messages) {
                                String from = o.getString("fromUserMobile");
                                ms = mm.get(from);
                                if (ms == null) {
                                    ms = new JSONArray();
                                    mm.put(from, ms);
                                }
                                ms.add(o);
                            }

                            for (String from : mm.keySet()) {
                                JSONObject all = new JSONObject();
                                all.put("mobile", from);

                                ms = mm.get(from);
                                all.put("count", ms.size());
                                all.put("messages", ms);

                                ResultParseUtil.handleChatMessages(ImMessageHandler.getInstance(), all.toJSONString(), "Web", null);
                            }
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (isContinue) {
                                    queryPagedUserMessages(context, baseUrl, page_index + 1, page_size, requestTime, process);
                                } else {
                                    if (process != null) process.run();
                                }
                            }
                        });
                    }
                });
            }
        });

        String url = baseUrl+"?from="+ BaseApplication.getCurrentUserId()+
                "&page_index="+page_index+
                "&page_size="+page_size+
                "&time="+requestTime;
        NetWorkMgr.INSTANCE.execCloudInterface(url,true,resultParser);
    }

    /**
     * 查询历史消息: at most 20 messages with targetId (the peer's guid when chatType is 0, the group
     * id otherwise) older than time, newest first, in the form the unread queries answer.
     */
    public void queryHistoryMessages(final Context context, String targetId, int chatType, long time, NetResultListener listener){
        String url = "message-service/message/query-history-msg?from="+ BaseApplication.getCurrentUserId()+
                "&target="+targetId+
                "&chat-type="+chatType+
                "&page_size=20"+
                "&time="+time;
        NetWorkMgr.INSTANCE.execCloudInterface(url,true,listener);
    }

    public void recallMessage(final Context context,String guid,int target,long time,NetResultListener listener){
        JSONObject body = new JSONObject();
        body.put("guid",guid);
        body.put("chatType",target);
        body.put("time",time);
        this.sendIMMessage(context,"IM016",body, null, null, listener, null, false);
    }

    public void sendImageUrl(final Context context,String url) {
        JSONObject msg = new JSONObject();
        msg.put("imageUrl", url);
        this.sendIMMessage(context,"IM002", msg, null, null, null, null, false);
    }

    /**
     * 查询群组信息
     */
    public NetPostMgr.ResponseInfo queryGroupDetail(final Context context,String groupId, NetResultListener listener, boolean isSync, String taskId) {
        JSONObject info = new JSONObject();
        info.put("id", groupId);
        if(isSync){
            return this.sendIMMessageSync("IM008", info, null, taskId, false);
        }else {
            this.sendIMMessage(context, "IM008", info, null, null, listener, taskId, false);
            return null;
        }
    }

    /**
     * 清零未读数
     */
    public void clearUnread(final Context context, NetResultListener listener, String taskId) {
        JSONObject info = new JSONObject();
        info.put("empGuid", BaseApplication.getCurrentUserId());
        this.sendIMMessage(context,"IM018", info, null, null, listener, taskId, false);
    }


    /**
     * 向群组添加成员
     */
    public void addGroupMember(final Context context, String groupId, String memberId, NetResultListener listener,String taskId) {
        JSONObject info = new JSONObject();
        info.put("id", groupId);
        info.put("member", memberId);
        this.sendIMMessage(context,"IM011", info, null, null, listener,taskId, false);
    }

    /**
     * 从群组移出成员 (the current user's own guid leaves the group). The business number IM013 is
     * not named anywhere else in the code: it takes the free number after the group commands.
     */
    public void removeMember(final Context context, String groupId, String memberId, NetResultListener listener,String taskId) {
        JSONObject info = new JSONObject();
        info.put("id", groupId);
        info.put("member", memberId);
        this.sendIMMessage(context,"IM013", info, null, null, listener,taskId, false);
    }

    /**
     * 解散群组 (by its creator). The business number IM015 is not named anywhere else in the code.
     */
    public void dismissGroup(final Context context, String groupId, NetResultListener listener,String taskId) {
        JSONObject info = new JSONObject();
        info.put("id", groupId);
        this.sendIMMessage(context,"IM015", info, null, null, listener,taskId, false);
    }

    /**
     * 给当前群组重命名
     */
    public void renameGroup(final Context context, String groupId,String name, NetResultListener listener,String taskId) {
        JSONObject info = new JSONObject();
        info.put("id", groupId);
        info.put("name", name);
        this.sendIMMessage(context,"IM012", info, null, null, listener, taskId, false);
    }

    /**
     * 发送文件消息
     */
    public LargeFileUploadTask sendFileMessage(final Context context,IMMessage imMessage,File file,String taskId,TransListener transListener){
        JSONObject msg = new JSONObject();
        msg.put("id", imMessage.getId());
        msg.put("type", imMessage.getType());
        msg.put("time", System.currentTimeMillis());
        JSONObject content = JSON.parseObject(imMessage.getContent());
        if(file!=null){
            content.put("url", FileUtil.encodeFileName(file.getName()));
        }
        msg.put("content", content.toJSONString());
        IMMessage.ChatType chatType = imMessage.getChatType();
        if(chatType == IMMessage.ChatType.Chat){
            msg.put("target", ImUserHelper.getGuidByMobile(imMessage.getToId()));
        }else{
            msg.put("target", imMessage.getToId());
        }
        msg.put("chatType", chatType.getRemarkNum());
        return sendFileWithDialog(context,"IM003", msg, file, taskId,transListener);
    }

    /**
     * 发送chat格式的文件消息
     */
    public void sendMediaMessage(final Context context, IMMessage imMessage, final File[] fileList, final String id, final NetResultListener listener, String taskId) {
        JSONObject msg = new JSONObject();
        msg.put("id", imMessage.getId());
        IMMessage.Type type = imMessage.getType();
        msg.put("type", type.name());
        msg.put("time", TimeUtil.getNetTimeMillis());
        String content = imMessage.getContent();
        if (type == IMMessage.Type.IMAGE||type == IMMessage.Type.VOICE) {
            JSONObject contentJson = JSON.parseObject(content);
            if (fileList != null && fileList.length > 0) {
                StringBuilder contentList = new StringBuilder();
                for (File file : fileList) {
                    contentList.append(FileUtil.encodeFileName(file.getName())).append(",");
                }
                contentList.deleteCharAt(contentList.length() - 1);
                contentJson.put("name", contentList.toString());
            }
            msg.put("content", contentJson.toJSONString());
        } else if (type == IMMessage.Type.LOCATION) {
            JSONObject contentJson = JSON.parseObject(content);
            if (fileList != null && fileList.length > 0) {
                StringBuilder contentList = new StringBuilder();
                for (File file : fileList) {
                    contentList.append(FileUtil.encodeFileName(file.getName())).append(",");
                }
                contentList.deleteCharAt(contentList.length() - 1);
                contentJson.put("thumbnail", contentList.toString());
            }
            msg.put("content", contentJson.toJSONString());
        }else{
            msg.put("content", content);
        }
        IMMessage.ChatType chatType = imMessage.getChatType();
        if(chatType == IMMessage.ChatType.Chat){
            msg.put("target", ImUserHelper.getGuidByMobile(imMessage.getToId()));
        }else{
            msg.put("target", imMessage.getToId());
        }
        msg.put("chatType", chatType.getRemarkNum());
        this.sendMessageWithFiles(context,"IM003", msg, fileList, id, listener, taskId, true);
    }

    /**
     * 发送位置信息
     * @param file1 缩略图文件
     */
    public NetPostMgr.ResponseInfo sendLocationMessage(IMMessage imMessage, File file, File file1) {
        JSONObject msg = new JSONObject();
        msg.put("id", imMessage.getId());
        msg.put("type", imMessage.getType());
        msg.put("time", System.currentTimeMillis());
        JSONObject content = new JSONObject();
        content.put("url", FileUtil.encodeFileName(file.getName()));
        content.put("thumbnail", FileUtil.encodeFileName(file1.getName()));
        msg.put("content", content);
        IMMessage.ChatType chatType = imMessage.getChatType();
        if(chatType == IMMessage.ChatType.Chat){
            msg.put("target", ImUserHelper.getGuidByMobile(imMessage.getToId()));
        }else{
            msg.put("target", imMessage.getToId());
        }
        msg.put("chatType", chatType.getRemarkNum());
        List<File> files = new ArrayList<>();
        files.add(file);
        files.add(file1);

        return this.sendIMMessageSync("IM003", msg, files, null, true);
    }
}
