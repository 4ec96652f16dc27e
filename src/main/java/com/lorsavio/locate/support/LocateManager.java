/*
 * Runs as one shared instance that takes location fixes from a Locatable client, filters them and
 * hands the chosen point to waiting callers. notifyLocateResult moves each fix onto a single
 * worker thread, where it is passed through, merged with the previous fix, or steered through a
 * two-cluster correction that holds back outlying points until three of them agree. The chosen
 * point is saved as the last location. Corrected points build up in one list and empty delayed
 * fixes in another; both are written as JSON under fixed keys and drained by getCorrectedLocates
 * and getFailLocates. init must run before the start and mode methods, which otherwise only log,
 * and each receiver or runnable registered before a fix is called once, on the main thread, with
 * that fix's result.
 */
package com.lorsavio.locate.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.LocateLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The single enum constant is the process-wide instance. As a Runnable it is the timeout task that
 * postCancelPlan schedules, and as the LocateCallback it receives fixes from the client.
 */
public enum LocateManager implements Runnable,LocateCallback {
    INSTANCE;
    /**
     * Guards the receiver and runnable queues and the corrected and failed lists, which both the
     * worker thread and caller threads touch.
     */
    private final Object mainLock=new Object();
    /**
     * Serializes swapping the logger with every call made through it.
     */
    private final Object loggerLock=new Object();
    /**
     * Set together by setAssist: enableMerge allows geohash-neighbour merging, enableCorrect turns
     * on the weight-cluster correction, and checkSpeed turns on the slow-speed check inside
     * mergeWithNeighbor.
     */
    private boolean enableMerge=true;
    private boolean enableCorrect=false;
    private boolean checkSpeed=false;
    /**
     * Stamped onto the next fix and then reset to TAG_MAIN. A TAG_DELAYED stamp decides whether an
     * empty fix goes to the fail list and whether an uncorrected fix is published.
     */
    private String locateTag="TAG_MAIN";
    /**
     * Holds the pending timeout (this instance) posted by postCancelPlan and removed by
     * stopLocate.
     */
    private Handler mainHandler=new Handler(Looper.getMainLooper());
    private final List<LocationReceiver> mainReceivers=new ArrayList<>();
    private final List<Runnable> delayedRunnables=new ArrayList<>();
    /**
     * Delivers results to receivers and runnables on the main thread.
     */
    private Handler callbackHandler=new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so fixes are processed one at a time in the order they arrive. After
     * init, the weight points and temp lists are read and written only from these tasks.
     */
    private ExecutorService executor= Executors.newSingleThreadExecutor();
    private Locatable locateClient;
    /**
     * When true, the timeout and stopLocate leave the client running.
     */
    private boolean continuousMode=false;
    private LocateLogger logger;
    /**
     * Points accepted around weight1Point. Once three are held they are flushed to correctedList.
     */
    private List<LocationInfo> weight1TempList=new ArrayList<>();
    /**
     * Points gathered around a competing candidate centre, weight2Point.
     */
    private List<LocationInfo> weight2TempList=new ArrayList<>();
    /**
     * Final output points, persisted as a whole on every change until a caller drains them.
     */
    private List<LocationInfo> correctedList=new ArrayList<>();
    /**
     * Empty fixes that came from a delayed request.
     */
    private List<LocationInfo> failList=new ArrayList<>();
    /**
     * Running centre of the accepted cluster, moved toward each new accepted point. It stays null
     * until correction sees its first fix.
     */
    private LocationInfo weight1Point;
    /**
     * Candidate centre started by a fix too far from weight1Point. It is null while no candidate
     * exists.
     */
    private LocationInfo weight2Point;
    /**
     * Cache of the last non-empty output, mirrored under "location_last".
     */
    private LocationInfo lastLocation;

    // Weighted average: 20% of the stored point, 80% of the new one
    private static void mergeLocation(LocationInfo locationInfo1,LocationInfo locationInfo2){
        // Mutates the first argument in place. For example, a stored lat of 30.0 and a new lat of
        // 30.1 give 30.0*0.2+30.1*0.8 = 30.08.
        locationInfo1.setDoubleLat(locationInfo1.getDoubleLat()*0.2+locationInfo2.getDoubleLat()*0.8);
        locationInfo1.setDoubleLng(locationInfo1.getDoubleLng()*0.2+locationInfo2.getDoubleLng()*0.8);
        // Time, tag, check time and speed come wholly from the new point, so the centre's check
        // time follows the latest accepted fix, which isWithinMaxDistance measures elapsed time
        // against.
        locationInfo1.setTime(locationInfo2.getTime());
        locationInfo1.setTag(locationInfo2.getTag());
        locationInfo1.setCheckTime(locationInfo2.getCheckTime());
        locationInfo1.setSpeed(locationInfo2.getSpeed());
    }

    /**
     * Restores the seven persisted values. An empty string means the key is absent and gives null
     * or a fresh list. Any parse exception goes up to init, which then resets all of this state.
     */
    private void loadState(){
        String lastTempStr=DbEditor.INSTANCE.getString("location_last", "");
        if(TextUtils.isEmpty(lastTempStr)){
            lastLocation=null;
        }else{
            lastLocation=JsonUtils.fromJson(lastTempStr,LocationInfo.class);
        }

        String w1TempStr=DbEditor.INSTANCE.getString("location_weight1", "");
        if(TextUtils.isEmpty(w1TempStr)){
            weight1Point=null;
        }else{
            weight1Point=JsonUtils.fromJson(w1TempStr,LocationInfo.class);
        }

        String w2TempStr=DbEditor.INSTANCE.getString("location_weight2", "");
        if(TextUtils.isEmpty(w2TempStr)){
            weight2Point=null;
        }else{
            weight2Point=JsonUtils.fromJson(w2TempStr,LocationInfo.class);
        }

        String wtempList1TempStr=DbEditor.INSTANCE.getString("location_weight1_templist", "");
        if(TextUtils.isEmpty(wtempList1TempStr)){
            weight1TempList=new ArrayList<>();
        }else{
            weight1TempList=JsonUtils.fromJsonList(wtempList1TempStr,LocationInfo.class);
        }

        String wtempList2TempStr=DbEditor.INSTANCE.getString("location_weight2_templist", "");
        if(TextUtils.isEmpty(wtempList2TempStr)){
            weight2TempList=new ArrayList<>();
        }else{
            weight2TempList=JsonUtils.fromJsonList(wtempList2TempStr,LocationInfo.class);
        }

        String correctListTempStr=DbEditor.INSTANCE.getString("location_correctlist", "");
        if(TextUtils.isEmpty(correctListTempStr)){
            correctedList=new ArrayList<>();
        }else{
            correctedList=JsonUtils.fromJsonList(correctListTempStr,LocationInfo.class);
        }

        String failListTempStr=DbEditor.INSTANCE.getString("location_faillist", "");
        if(TextUtils.isEmpty(failListTempStr)){
            failList=new ArrayList<>();
        }else{
            failList=JsonUtils.fromJsonList(failListTempStr,LocationInfo.class);
        }
    }

    private void saveLastLocation(LocationInfo locationInfo) {
        // An empty fix neither replaces the cache nor gets written, so a failed fix never becomes
        // the reference for the next merge.
        if(!locationInfo.isEmptyLocate()){
            lastLocation=locationInfo;
            String jsonStr=JsonUtils.toJsonString(locationInfo);
            DbEditor.INSTANCE.putPromptly("location_last", jsonStr);
        }
    }

    /**
     * A null key or value is skipped, and a serialization or write exception is printed and
     * swallowed, so the correction pass carries on.
     */
    private static void persistValue(String key,Object value){
        if(key!=null&&value!=null){
            try{
                String jsonValue=JsonUtils.toJsonString(value);
                DbEditor.INSTANCE.putPromptly(key, jsonValue);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * True only after init has stored a client and that client reports itself initialized.
     */
    public boolean isInited() {
        if(locateClient!=null&&locateClient.isInitialized()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * This and the wrappers below do nothing until setLoggable has supplied a logger.
     */
    public void enableLog(boolean enable){
        synchronized (loggerLock){
            if(logger!=null){
                logger.setEnabled(enable);
            }
        }

    }
    public void log(String str){
        synchronized (loggerLock){
            if(logger!=null){
                logger.log(str);
            }
        }
    }

    public void log(String tag,String str){
        synchronized (loggerLock){
            if(logger!=null){
                logger.logWithTag(tag,str);
            }
        }
    }

    /**
     * Resumes and suspends only the logger, not the location client.
     */
    public void resume(){
        synchronized (loggerLock){
            if(logger!=null){
                logger.resume();
            }
        }
    }

    public void suspend(){
        synchronized (loggerLock){
            if(logger!=null){
                logger.suspend();
            }
        }
    }

    @Override
    public void postCancelPlan() {
        // Schedules this instance's run() 5000 ms later on the main thread as the locate timeout.
        // In normal mode stopLocate cancels it.
        mainHandler.postDelayed(this,5000);
    }

    private void startClient(){
        if(locateClient!=null){
            locateClient.locate();
        }
    }

    private void stopClient(){
        if(locateClient!=null){
            locateClient.stopLocate();
        }
    }

    public void setLoggable(LocateLogger logger){
        synchronized (loggerLock){
            this.logger=logger;
        }
    }

    /**
     * Allows 55 m/s for each whole second between the two check times. A 10 s gap gives a 550 m
     * limit, so a point 600 m away fails. Fixes less than a second apart get a zero limit, so only
     * a point at zero distance passes.
     */
    private static boolean isWithinMaxDistance(LocationInfo locationInfo,LocationInfo weight1Point){
        long time=locationInfo.getCheckTime();
        long prevTime=weight1Point.getCheckTime();
        // Integer division truncates, so a gap of 1999 ms counts as 1 s.
        long seconds=(time-prevTime)/1000;
        if(seconds<0){
            // A negative gap (check time going backwards) is treated as 600 s, which allows 33000
            // m.
            seconds=600L;
        }

        float maxMovingSpeed=55;//米/秒，相当于每小时200公里
        double maxMeters=maxMovingSpeed*seconds;
        double distanceFromPrevious = GeoDistanceUtil.distanceFromStrings(locationInfo.getLat(), locationInfo.getLng(), weight1Point.getLat(), weight1Point.getLng());
        // This method is static, so it logs through the shared instance.
        INSTANCE.log("距最新权重点位置距离:" + distanceFromPrevious + "米");
        INSTANCE.log("间隔时间:" + seconds + "秒");
        INSTANCE.log("最大限制距离:" + maxMeters + "米");
        if(distanceFromPrevious<=maxMeters){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Called only for a fix slower than 0.2 m/s with checkSpeed on. It either keeps the current
     * fix or returns a copy of the previous position carrying the current city code, the current
     * tag and a fresh check time.
     */
    private LocationInfo handleSlowSpeed(@NonNull LocationInfo curr,@NonNull LocationInfo last){
        double distanceFromPrevious = GeoDistanceUtil.distanceFromStrings(curr.getLat(), curr.getLng(), last.getLat(), last.getLng());
        LocationInfo result=curr.clone();
        log("本次定位速度:" + curr.getSpeed() + "米/秒");
        // Only a second slow fix in a row is questioned; if the previous fix was moving, the
        // current one is kept.
        if(last.getSpeed()<0.2){
            // A jump of more than 2000 m is taken as real movement despite the low speed.
            if(distanceFromPrevious>2000){
                log("定位速度过小,但距离超出最大误差2000.0米,取本次位置");
            }else{
                int lastLevel = curr.getAccuracyLevel();
                int oldLevel = last.getAccuracyLevel();
                float lastRadius = curr.getRadius();
                float oldRadius = last.getRadius();
                log("本次定位:level-" + lastLevel + ",radius:" + lastRadius);
                log("上次定位:level-" + oldLevel + ",radius:" + oldRadius);
                // The code treats a higher accuracy level number as worse. If the old level is
                // positive and the new level is higher, the old position wins. At an equal level
                // the new fix must shrink its radius to at most a fifth, so an old radius of 50
                // needs a new radius of 10 or less.
                if (oldLevel > 0 && lastLevel >= oldLevel) {
                    if (lastLevel > oldLevel) {
                        result = copyWithCityCode(last,result.getCityCode());
                        result.setTag(curr.getTag());
                        result.setCheckTime(System.currentTimeMillis());
                        log("定位速度过小,且精度级别低,取上一点位置");
                    } else if (lastRadius <= oldRadius * 0.2) {
                        log("定位速度过小,但定位精度高,取本次位置");
                    } else {
                        result = copyWithCityCode(last,result.getCityCode());
                        result.setTag(curr.getTag());
                        result.setCheckTime(System.currentTimeMillis());
                        log("定位速度过小且定位精度不高,取上一点位置");
                    }
                } else if (lastRadius < oldRadius) {
                    log("定位速度过小,但精度级别高,取本次位置");
                } else {
                    result = copyWithCityCode(last,result.getCityCode());
                    result.setTag(curr.getTag());
                    result.setCheckTime(System.currentTimeMillis());
                    log("定位速度过小且定位精度不高,取上一点位置");
                }
            }
        }else{
            log("定位速度首次过小,取本次位置");
        }
        return result;
    }

    /**
     * Needs a non-null weight1Point. A point within reach joins the main cluster and pulls its
     * centre 80% toward itself. A point out of reach starts or replaces the candidate centre, and
     * the caller gets the previous position instead. The error flag only changes the log text.
     */
    private LocationInfo correctWithWeight(@NonNull LocationInfo curr,@NonNull LocationInfo last,boolean error){
        log("checkWeigth1 start:secondCheck="+error);
        LocationInfo result = null;
        boolean withinMaxDistance=isWithinMaxDistance(curr,weight1Point);
        if(withinMaxDistance){
            // The point is first merged against the previous output, so a neighbour fix enters the
            // cluster at the previous position.
            result=mergeWithNeighbor(curr,last);
            mergeLocation(weight1Point,result);
            LocateManager.persistValue("location_weight1", weight1Point);

            weight1TempList.add(result);
            if(weight1TempList.size()>=3){
                // publishCorrected empties the list it is given, so passing weight1TempList itself
                // both publishes and clears it.
                publishCorrected(weight1TempList);
                DbEditor.INSTANCE.removePromptly("location_weight1_templist");
            }else{
                persistValue("location_weight1_templist", weight1TempList);
            }
        }else{
            weight2Point=curr.clone();
            // The list gets its own clone, so later moves of weight2Point by mergeLocation leave
            // the stored sample unchanged.
            weight2TempList.add(weight2Point.clone());
            persistValue("location_weight2", weight2Point);
            persistValue("location_weight2_templist", weight2TempList);
            result = copyWithCityCode(last,curr.getCityCode());
            result.setTag(curr.getTag());
            result.setCheckTime(System.currentTimeMillis());
            log("位置距离最新权重点偏远，取上次位置");
        }

        log("checkWeigth1 end:secondCheck="+error);
        return result;
    }

    /**
     * Flushes both clusters before dropping their centres. Main-cluster points go out as they are.
     * Candidate points are placed at the last main-cluster position but keep their own time, tag
     * and check time, or go out unchanged when the main list is empty. For example, main [A,B] and
     * candidate [C] publish A, B, and B's position with C's time.
     */
    private void resetWeights() {
        weight1Point=null;
        weight2Point=null;
        List<LocationInfo> list = new ArrayList<>();
        LocationInfo owner=null;
        if(!weight1TempList.isEmpty()){
            owner=weight1TempList.get(weight1TempList.size()-1);
            list.addAll(weight1TempList);
        }

        for (LocationInfo locationInfo : weight2TempList) {
            if(owner==null){
                list.add(locationInfo);
            }else{
                LocationInfo copy=owner.clone();
                copy.setTime(locationInfo.getTime());
                copy.setTag(locationInfo.getTag());
                copy.setCheckTime(locationInfo.getCheckTime());
                list.add(copy);
            }
        }
        // This clears only the local list; the temp lists are cleared just below.
        publishCorrected(list);
        weight1TempList.clear();
        weight2TempList.clear();
        DbEditor.INSTANCE.remove("location_weight1");
        DbEditor.INSTANCE.remove("location_weight2");
        DbEditor.INSTANCE.remove("location_weight1_templist");
        DbEditor.INSTANCE.remove("location_weight2_templist");

        // The four removals share this single commit.
        DbEditor.INSTANCE.commit();
    }

    private LocationInfo copyWithCityCode(LocationInfo last,String cityCode){
        // Clones the previous point so that neither the cache nor a cluster sample is changed by
        // the caller's later edits.
        LocationInfo locationInfo=last.clone();
        locationInfo.setCityCode(cityCode);
        return locationInfo;
    }

    /**
     * Returns either a clone of the current fix or a copy of the previous position. With merging
     * on, the previous position wins when GeoDistanceUtil.isNeighbor accepts the current
     * coordinates against the previous fix's 8-character geohash.
     */
    private LocationInfo mergeWithNeighbor(@NonNull LocationInfo curr,@NonNull LocationInfo last){
        LocationInfo result =curr.clone();
        // With no usable previous fix there is nothing to merge against.
        if(last.isEmptyLocate()){
            return result;
        }
        boolean resolved=false;

        if(enableMerge) {
            String lastGeohash = last.getGeohash(8);
            boolean isNeighbor= GeoDistanceUtil.isNeighbor(curr.getLat(), curr.getLng(), lastGeohash);
            if (isNeighbor) {
                resolved=true;
                if(curr.isHasDetailAddr()&&!last.isHasDetailAddr()){
                    // This edits the caller's object in place, for example the cached last
                    // location, so a detailed address found now carries over to later outputs.
                    last.setAddress(curr.getAddress());
                    last.setHasDetailAddr(true);
                }
                result =copyWithCityCode(last,result.getCityCode());
                result.setTag(curr.getTag());
                result.setCheckTime(System.currentTimeMillis());
                log("位置距离上一点较近，取上一点位置");
            }
        }

        if(!resolved && checkSpeed && curr.getSpeed()<0.2){
            result=handleSlowSpeed(curr,last);
        }else if(!resolved){
            log("根据定位参数设置,取本次位置。isNeighbor:false,checkSpeed:"+checkSpeed+",speed:"+curr.getSpeed()+",enableMerge:"+enableMerge);
        }

        return result;
    }

    /**
     * With correction off, only neighbour merging applies. With correction on there are three
     * states: no centre, where the fix seeds weight1 and is returned unchanged; weight1 only,
     * where correctWithWeight handles the fix; and a live candidate, where the fix either grows
     * the candidate, makes it win after three points, or makes it be discarded.
     */
    private LocationInfo correctLocation(@NonNull LocationInfo curr,@NonNull LocationInfo last){
        LocationInfo result = curr.clone();
        if(enableCorrect){
            if(weight2Point ==null){
                if(weight1Point ==null){
                    initWeight(curr);
                }else{
                    result=correctWithWeight(curr,last,false);
                }
            }else{
                boolean withinMaxDistance=isWithinMaxDistance(curr, weight2Point);
                if(withinMaxDistance){
                    if(weight2TempList.isEmpty()){
                        // The first point near the candidate is merged against the overall
                        // previous output. Later points are merged against the candidate's latest
                        // sample.
                        result=mergeWithNeighbor(curr,last);
                    }else{
                        LocationInfo owner=weight2TempList.get(weight2TempList.size()-1);
                        if(owner==null){
                            result=curr.clone();
                        }else{
                            result=mergeWithNeighbor(curr,owner);
                        }
                    }

                    weight2TempList.add(result);
                    // The third consecutive point near the candidate makes the candidate win. Its
                    // centre becomes weight1Point, and the held-back main points are republished
                    // at the winning position.
                    if(weight2TempList.size()>=3){
                        List<LocationInfo> templist = new ArrayList<>();
                        for(LocationInfo temp:weight1TempList){
                            String time = temp.getTime();
                            String tag = temp.getTag();
                            long checkTime = temp.getCheckTime();
                            // Main-cluster points take the winning position but keep their own
                            // time, tag and check time, so the output history is moved onto the
                            // new cluster.
                            LocationInfo temp1=result.clone();
                            temp1.setTime(time);
                            temp1.setTag(tag);
                            temp1.setCheckTime(checkTime);
                            templist.add(temp1);
                        }

                        templist.addAll(weight2TempList);
                        weight1TempList.clear();
                        weight2TempList.clear();
                        publishCorrected(templist);
                        DbEditor.INSTANCE.remove("location_weight1_templist");
                        DbEditor.INSTANCE.remove("location_weight2_templist");
                        DbEditor.INSTANCE.commit();
                        // The centre is cloned before weight2Point is set to null so that the new
                        // main centre survives.
                        weight1Point =weight2Point.clone();
                        persistValue("location_weight1", weight1Point);

                        weight2Point =null;
                        DbEditor.INSTANCE.removePromptly("location_weight2");

                        log("w2TempList元素个数大于等于3,取本次最终位置");
                    }else{
                        // With fewer than three points, the candidate centre moves but the caller
                        // still sees the previous position.
                        mergeLocation(weight2Point,result);
                        persistValue("location_weight2", weight2Point);
                        persistValue("location_weight2_templist", weight2TempList);

                        result = copyWithCityCode(last,result.getCityCode());
                        result.setTag(curr.getTag());
                        result.setCheckTime(System.currentTimeMillis());
                        log("w2TempList元素个数小于3,取上次位置");
                    }
                }else{
                    // Copied and cleared before correctWithWeight, because that call may start a
                    // new weight2 cluster. Clearing afterwards would wipe it.
                    List<LocationInfo> tempList = new ArrayList<>(weight2TempList);
                    weight2TempList.clear();
                    weight2Point =null;
                    DbEditor.INSTANCE.remove("location_weight2");
                    DbEditor.INSTANCE.remove("location_weight2_templist");
                    DbEditor.INSTANCE.commit();

                    // This may start a fresh candidate, which the earlier clearing left room for.
                    // Its result is also the position stamped onto the discarded candidate's
                    // points.
                    result=correctWithWeight(curr,last,true);
                    List<LocationInfo> templist = new ArrayList<>();
                    for(LocationInfo temp:tempList){
                        String time = temp.getTime();
                        String tag = temp.getTag();
                        long checkTime = temp.getCheckTime();
                        LocationInfo temp1=result.clone();
                        temp1.setTime(time);
                        temp1.setTag(tag);
                        temp1.setCheckTime(checkTime);
                        templist.add(temp1);
                    }
                    publishCorrected(templist);
                }
            }
        }else{
            result=mergeWithNeighbor(curr,last);
        }
        return result;
    }

    /**
     * Seeds the main cluster. The list holds a separate clone, so later merges into the centre do
     * not alter the stored first sample.
     */
    private void initWeight(@NonNull LocationInfo locationInfo){
        weight1Point =locationInfo.clone();
        weight1TempList.add(weight1Point.clone());
        persistValue("location_weight1", weight1Point);
        persistValue("location_weight1_templist", weight1TempList);
        log("w1权重点为空,取本次位置");
    }

    private void recordFailedLocation(@NonNull LocationInfo locationInfo){
        log("刷新延迟失败定位点集合");
        // Locked because getFailLocates drains this list from caller threads. The whole list is
        // rewritten to storage each time.
        synchronized (mainLock){
            failList.add(locationInfo);
            persistValue("location_faillist", failList);
        }
    }

    private void publishCorrected(@NonNull List<LocationInfo> list){
        // An empty list causes no log and no write. Otherwise every item moves into correctedList
        // and the given list is emptied.
        if(!list.isEmpty()){
            log("刷新最终输出点集合");
            synchronized (mainLock){
                correctedList.addAll(list);
                list.clear();
                persistValue("location_correctlist", correctedList);
            }
        }
    }

    public boolean isEnableCorrect(){
        return enableCorrect;
    }

    public boolean isCheckSpeed(){
        return checkSpeed;
    }

    public boolean isEnableMerge(){
        return enableMerge;
    }

    /**
     * All three flags change together and apply from the next fix that is processed.
     */
    public void setAssist(boolean mergeEnable,boolean correctEnable,boolean speedEnable){
        enableMerge=mergeEnable;
        enableCorrect=correctEnable;
        checkSpeed=speedEnable;
    }

    public List<LocationInfo> getFailLocates(){
        synchronized (mainLock){
            // Returns a snapshot and clears both memory and storage, so each failed point is
            // handed out only once.
            List<LocationInfo> result = new ArrayList<>(failList);
            failList.clear();
            DbEditor.INSTANCE.removePromptly("location_faillist");
            return result;
        }
    }

    /**
     * A null label returns every point; otherwise only exact tag matches are returned. clear
     * removes all points, including ones with another tag that were not returned. For example, a
     * TAG_DELAYED query with clear set drops the TAG_MAIN points as well.
     */
    public List<LocationInfo> getCorrectedLocates(boolean clear,String locateLabel){
        synchronized (mainLock){
            List<LocationInfo> result = new ArrayList<>();
            for(LocationInfo locationInfo:correctedList){
                if(locateLabel==null){
                    result.add(locationInfo);
                }else{
                    String label = locationInfo.getTag();
                    if(locateLabel.equals(label)){
                        result.add(locationInfo);
                    }
                }
            }

            if(clear){
                correctedList.clear();
                DbEditor.INSTANCE.removePromptly("location_correctlist");
            }
            return result;
        }
    }

    public LocateManager init(Context context, Locatable locateClient) {
        // A null context returns without storing the client, which leaves isInited false.
        if(context==null){
            return this;
        }else{
            this.locateClient=locateClient;
            Context appContext=context.getApplicationContext();
            if(appContext==null){
                return this;
            }else{
                if(locateClient!=null){
                    // The client is started with the application context and this instance as its
                    // callback before the saved state is loaded.
                    locateClient.start(appContext,this);
                }

                try{
                    loadState();
                }catch (Exception e){
                    // Any failure while loading discards all restored state, so the correction
                    // starts from nothing.
                    e.printStackTrace();
                    weight1Point=null;
                    weight2Point=null;
                    lastLocation=null;
                    weight1TempList=new ArrayList<>();
                    weight2TempList=new ArrayList<>();
                    correctedList=new ArrayList<>();
                    failList=new ArrayList<>();
                }
                return this;
            }
        }
    }

    /**
     * Toggles between the two modes.
     */
    public void swithMode(){
        if(continuousMode){
            turnToNormalMode();
        }else{
            turnToContinuousMode();
        }
    }

    @Override
    public boolean isLocateContinuously(){
        return continuousMode;
    }

    public void turnToContinuousMode(){
        if(!isInited()){
            log("the method LocateManager.init must be called first");
            return;
        }
        // If already continuous, the client is only started again.
        if(continuousMode){
            startClient();
        }else{
            // The flag is set before the client is stopped and restarted, so it already reads true
            // when the client starts again.
            continuousMode =true;
            stopClient();
            startClient();
        }
    }

    public void turnToNormalMode(){
        if(!isInited()){
            log("the method LocateManager.init must be called first");
            return;
        }
        // Leaving continuous mode stops the client without a restart; the next start request
        // starts it again.
        if(continuousMode){
            continuousMode =false;
            stopClient();
        }
    }

    @Override
    public LocationInfo getLastLocation(){
        // The cache is returned without the checks below.
        if(lastLocation!=null){
            return lastLocation;
        }else{
            String lastTemp=DbEditor.INSTANCE.getString("location_last", "");
            if(TextUtils.isEmpty(lastTemp)){
                return null;
            }else{
                LocationInfo locationInfo=JsonUtils.fromJson(lastTemp,LocationInfo.class);
                // A stored point is accepted only if it parses, is non-empty and has a detailed
                // address; otherwise there is no previous fix and correction is reseeded.
                if(locationInfo==null){
                    return null;
                }else if(locationInfo.isEmptyLocate()){
                    return null;
                }else if(!locationInfo.isHasDetailAddr()){
                    return null;
                }else{
                    lastLocation=locationInfo;
                    return lastLocation;
                }
            }
        }
    }

    public void startMainLocationClient(LocationReceiver locationReceiver){
        if(!isInited()){
            log("the method LocateManager.init must be called first");
            return;
        }
        // The receiver is queued for exactly the next result. A null receiver still starts the
        // client.
        synchronized(mainLock){
            if(locationReceiver!=null){
                mainReceivers.add(locationReceiver);
            }
        }
        startClient();
    }

    public void startDelayedLocationClient(Runnable runnable){
        if(!isInited()){
            log("the method LocateManager.init must be called first");
            return;
        }
        synchronized (mainLock){
            // Marks the next fix as delayed, which routes it to the fail list when empty and
            // publishes it when correction is off.
            locateTag="TAG_DELAYED";
            if(runnable!=null){
                delayedRunnables.add(runnable);
            }
        }
        startClient();
    }

    @Override
    public void notifyLocateResult(@NonNull LocationInfo curr,boolean isLast){
        // All processing runs on the single worker, so correction state changes one fix at a time.
        executor.execute(new Runnable(){
            @Override
            public void run() {
                LocationInfo result=null;

                try {
                    // The tag is used up here, so only the first fix after
                    // startDelayedLocationClient is marked delayed.
                    curr.setTag(locateTag);
                    locateTag="TAG_MAIN";
                    log("定位完毕，发布定位结果");
                    log("本次定位位置:\nlat-"+curr.getLat()+"\nlng-"+curr.getLng()+"\naddr-"+curr.getAddress());
                    result=curr;

                    // A final or empty fix skips correction and is not saved; it is delivered
                    // unchanged.
                    if(isLast || curr.isEmptyLocate()){
                        if(curr.isEmptyLocate() && "TAG_DELAYED".equals(curr.getTag())){
                            recordFailedLocation(curr);
                        }
                    }else{
                        LocationInfo last= getLastLocation();
                        if(last==null){
                            if(enableCorrect){
                                log("上次有效位置为空,重设纠偏参数。");
                                // Without a previous fix, the old clusters are flushed and the
                                // current fix seeds a new one. The result stays the current fix.
                                resetWeights();
                                initWeight(curr);
                            }
                        }else{
                            if (enableMerge || enableCorrect) {
                                log("上次定位位置:\nlat-" + last.getLat() + "\nlng-" + last.getLng() + "\naddr-" + last.getAddress());
                            }

                            if(enableCorrect){
                                long seconds=(curr.getCheckTime()-last.getCheckTime())/1000;
                                if(seconds<0){
                                    seconds=600L;
                                }

                                // For example, a gap of 10800 s exceeds 7200 s. After the reset
                                // both centres are null, so correctLocation reseeds from this fix.
                                if(seconds>7200L){
                                    log("定位间隔时间超出7200秒,重设纠偏参数。");
                                    resetWeights();
                                }
                            }

                            if(enableMerge||enableCorrect){
                                result=correctLocation(curr,last);
                            }else{
                                log("根据定位参数设置,取本次位置。enableMerge:"+enableMerge+",enableCorrect:"+enableCorrect);
                            }
                        }

                        // The corrected result, not the raw fix, becomes the reference for the
                        // next fix.
                        saveLastLocation(result);
                    }

                    // With correction off the clusters never publish, so a delayed fix goes to the
                    // output list directly.
                    if (!enableCorrect && !result.isEmptyLocate()) {
                        if ("TAG_DELAYED".equals(result.getTag())) {
                            log("本次为延迟定位且纠偏功能关闭，准备刷新最终输出点集合");
                            List<LocationInfo> resultList= new ArrayList<>();
                            resultList.add(result);
                            publishCorrected(resultList);
                        }
                    }

                    log("enableMerge:"+enableMerge);
                    log("enableCorrect:"+enableCorrect);
                    log("checkSpeed:"+checkSpeed);
                    log("最终定位位置:\nlat-"+result.getLat()+"\nlng-"+result.getLng()+"\naddr-"+result.getAddress());
                }catch (Exception e){
                    // Exceptions are printed, and receivers are still notified. They get null if
                    // the exception comes before result is assigned.
                    e.printStackTrace();
                }

                List<LocationReceiver> receivers = null;
                List<Runnable> runnables = null;
                // The queues are copied and cleared under the lock, so a registration made during
                // delivery waits for the next fix.
                synchronized (mainLock){
                    receivers = new ArrayList<>(mainReceivers);
                    mainReceivers.clear();
                    runnables = new ArrayList<>(delayedRunnables);
                    delayedRunnables.clear();
                }
                final List<LocationReceiver> receiverWapper1 = receivers;
                final List<Runnable> runnableWapper1 = runnables;
                final LocationInfo result1 = result;
                // Runs on the main thread, calling receivers first and then runnables.
                callbackHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        for(LocationReceiver receiver:receiverWapper1){
                            if(receiver!=null){
                                receiver.onReceive(result1);
                            }
                        }

                        for(Runnable runnable:runnableWapper1){
                            if(runnable!=null){
                                runnable.run();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void run() {
        // The timeout fires only when no fix has arrived and stopLocate did not cancel it. In
        // normal mode it also stops the client.
        if(!continuousMode){
            log("定位超时，停止定位");
            stopLocate();
        }

        LocationInfo locationInfo = new LocationInfo("0", "0", "暂时无法获取地址,请刷新再试");
        locationInfo.setType("定位失败");
        // A placeholder failure point at "0","0" goes through the normal path, so it uses up the
        // tag and releases waiting callers.
        notifyLocateResult(locationInfo, false);
    }

    @Override
    public void stopLocate(){
        // In continuous mode this does nothing and leaves any pending timeout in place.
        if(!continuousMode){
            mainHandler.removeCallbacks(this);
            stopClient();
        }
    }
}
