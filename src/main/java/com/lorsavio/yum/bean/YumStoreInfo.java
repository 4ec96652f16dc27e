/*
 * Represents one store row of the yum_store_info table, together with static helpers that query
 * and update that table through DbOperations and a constructor that fills an instance from a JSON
 * object. Several queries left join visit_record on the store guid and keep rows whose visit date
 * is today's date from TimeUtil.getNetDate(), or rows with no visit record at all. Those queries
 * fill state_check from the record's state, or 0 when there is none. Instance identity for equals
 * and hashCode is the guid alone, and copy moves field values from another instance into this one.
 */
package com.lorsavio.yum.bean;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.tool.controller.ItemTypeProvider;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.TimeUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Annotated fields map to columns of the table named by TABNAME; store_distance, visitTime and
 * is_Plan carry no column annotation and live only in memory.
 */
@DatabaseTable(tableName = YumStoreInfo.TABNAME)
public class YumStoreInfo extends BaseStoreInfo implements Serializable, ItemTypeProvider{

    /**
     * Leaves every field at its Java default, except store_distance, whose initializer sets it to
     * -1.
     */
    public YumStoreInfo(){}

    /**
     * The annotation reads this constant, but every SQL string below spells the table name
     * literally, so renaming the table means editing both.
     */
    public final static String TABNAME = "yum_store_info";
    private static final long serialVersionUID = 7511178545626510071L;

    /**
     * 经度
     */
    @DatabaseField(columnName = "lon")
    private String lon;

    /**
     * Key of the store: equals, hashCode and every lookup and update below match on this value.
     */
    @DatabaseField(columnName = "guid")
    private String guid;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "code")
    private String code;

    @DatabaseField(columnName = "contact")
    private String contact;

    /**
     * 纬度
     */
    @DatabaseField(columnName = "lat")
    private String lat;

    @DatabaseField(columnName = "image")
    private String image;

    @DatabaseField(columnName = "store_level")
    private String store_level;

    @DatabaseField(columnName = "address")
    private String address;

    @DatabaseField(columnName = "capital")
    private String capital;

    @DatabaseField(columnName = "agency_guid")
    private String agency_guid;

    @DatabaseField(columnName = "master")
    private String master;
    /**
     * 管理KA经理
     */
    @DatabaseField(columnName = "vconsultant_guid")
    private String vconsultant_guid;
    /**
     * 资源确认人
     */
    @DatabaseField(columnName = "vminister_guid")
    private String vminister_guid;

    @DatabaseField(columnName = "tenant_id")
    private String tenant_id;

    @DatabaseField(columnName = "full_addr")
    private String full_addr;// 详细地址

    @DatabaseField(columnName = "data_time")
    private String data_time;// 数据时间

    @DatabaseField(columnName = "create_time")
    private String create_time;// 创建时间

    @DatabaseField(columnName = "open_time")
    private String open_time; // 开店时间

    @DatabaseField(columnName = "operating_state")
    private String operating_state;// 营业状态

    @DatabaseField(columnName = "trading_area")
    private String trading_area; // 商圈

    @DatabaseField(columnName = "closing_date")
    private String closing_date; // 闭店日期

    @DatabaseField(columnName = "closing_cause")
    private String closing_cause;// 闭店原因

    @DatabaseField(columnName = "store_area")
    private String store_area; // 门店面积（平米）

    @DatabaseField(columnName = "hav_store_img")
    private String hav_store_img;// 是否有店招（是否有店招：1有/0没有）

    @DatabaseField(columnName = "deposit_amount")
    private String deposit_amount;// 押金金额

    @DatabaseField(columnName = "counter_quantity")
    private String counter_quantity;// 柜台数量

    @DatabaseField(columnName = "backboard_size")
    private String backboard_size;// 背景板尺寸

    @DatabaseField(columnName = "prototype_quantity")
    private String prototype_quantity;// 售卖品类数量

    @DatabaseField(columnName = "model_quantity")
    private String model_quantity;// 售卖机型数量

    /**
     * Comma-joined sale time slots, e.g. "07:00~10:00,13:00~16:00"; YumSaleTimeActivity writes the
     * column after a first-time submit.
     */
    @DatabaseField(columnName = "sale_time")
    private String sale_time;// 门店销售时间

    @DatabaseField(columnName = "dsm_guid")
    private String dsm_guid;// 大区经理

    @DatabaseField(columnName = "ts_guid")
    private String ts_guid;// 片区经理

    @DatabaseField(columnName = "dsr_guid")
    private String dsr_guid;// 业代

    @DatabaseField(columnName = "vts_guid")
    private String vts_guid;// 片区销售代表

    @DatabaseField(columnName = "vsm_guid")
    private String vsm_guid;// 大区销售总经理

    /**
     * Holds 1 or 0; getInVisitPlan and getOutVisitPlan filter on it, and getAll sorts on it
     * descending so that 1 comes before 0.
     */
    @DatabaseField(columnName = "isVisitStore")
    private int isVisitStore;// 当前是否拜访门店的计划客户 0:不是 1：是

    /**
     * Marked readOnly; the join queries supply it through the alias state_check, computed as
     * ifnull(t2.state,0), so a store without a matching visit record reads as 0.
     */
    @DatabaseField(columnName = "state_check", readOnly = true)
    private int state_check;// 签到状态 0:未拜访 1:拜访中 2.已完成

    /**
     * Stays -1 until setStore_distance is called; it has no column, so a database round trip does
     * not keep it.
     */
    private int store_distance = -1;// 门店离当前位置的距离

    @DatabaseField(columnName = "dealerId")
    private String dealerId;

    private String visitTime;

    /**
     * 是否进入拜访计划
     */
    private int is_Plan;

    /*
     * 清空门店历史拜访状态
     */
    public static void clearHistoryVisitState() {
        // Static methods are not overridden, so this only forwards to the base class version under
        // the subclass name.
        BaseStoreInfo.clearHistoryVisitState();
    }

    /**
     * 获取计划内拜访客户列表
     */
    public static List<YumStoreInfo> getInVisitPlan() {
        // The left join keeps every store with isVisitStore equal to the first argument. ifnull
        // turns a missing visit record into 'NONE', so the filter keeps stores with a record for
        // today or with no record at all. Stores whose only records are for other dates drop out.
        // Each matching record yields its own row.
        String sql = "select t1.*,ifnull(t2.visti_date,'NONE') visti_date_str,ifnull(t2.state,0) state_check from yum_store_info t1 left join visit_record t2 on t1.guid = t2.store_guid where t1.isVisitStore = ? and (visti_date_str = ? or visti_date_str = 'NONE')";
        // Argument order follows the placeholders: "1" binds isVisitStore, and the network date
        // binds visti_date_str.
        return DbOperations.queryList(YumStoreInfo.class, sql, new String[]{"1", TimeUtil.getNetDate()});
    }

    /**
     * 获取计划外客户列表
     */
    public static List<YumStoreInfo> getOutVisitPlan() {
        String sql = "select t1.*,ifnull(t2.visti_date,'NONE') visti_date_str,ifnull(t2.state,0) state_check from yum_store_info t1 left join visit_record t2 on t1.guid = t2.store_guid where t1.isVisitStore = ? and (visti_date_str = ? or visti_date_str = 'NONE')";
        // Same query as getInVisitPlan, with "0" bound to isVisitStore, so it lists the stores
        // whose flag is 0.
        return DbOperations.queryList(YumStoreInfo.class, sql, new String[]{"0", TimeUtil.getNetDate()});
    }

    /*
     * 通过guid获取客户信息
     *
     * @param store_guid
     *
     * @return
     */
    public static YumStoreInfo getStoreStausWithGuid(String store_guid) {
        String sql = "select t1.*,ifnull(t2.visti_date,'NONE') visti_date_str,ifnull(t2.state,0) state_check from yum_store_info t1 left join visit_record t2 on t1.guid = t2.store_guid where t1.guid=? and (visti_date_str = ? or visti_date_str = 'NONE')";
        // Only the guid condition differs from the plan queries. A store whose only visit records
        // carry other dates yields no row.
        return DbOperations.queryObject(YumStoreInfo.class, sql, new String[]{store_guid, TimeUtil.getNetDate()});
    }

    /**
     * 获取门店拜访状态
     *
     * @param store_guid
     *
     * @return
     */
    public static YumStoreInfo getStoreWithCheckStateByGuid(String store_guid) {
        // The condition 1=1 has no effect on the result. Because the date placeholder comes first
        // here, the argument array lists the date before the guid, the reverse of
        // getStoreStausWithGuid.
        String sql = "select t1.*,ifnull(t2.visti_date,'NONE') visti_date_str,ifnull(t2.state,0) state_check from yum_store_info t1 left join visit_record t2 on t1.guid = t2.store_guid where 1=1 and (visti_date_str = ? or visti_date_str = 'NONE') and t1.guid=?";
        return DbOperations.queryObject(YumStoreInfo.class, sql, new String[]{TimeUtil.getNetDate(), store_guid});
    }

    /**
     * 通过guid获取一个门店
     *
     * @param store_guid
     *
     * @return
     */
    public static YumStoreInfo getStoreWithGuid(String store_guid) {
        // Reads the table alone, with no join, so today's visit state from visit_record is not
        // part of this result.
        String sql = "select * from yum_store_info where guid=?";
        return DbOperations.queryObject(YumStoreInfo.class, sql, new String[]{store_guid});
    }

    /**
     * 获取已完成的计划内客户
     *
     * @return
     */
    public static List<YumStoreInfo> getVisitedPlan() {
        // Keeps rows whose joined visit state is 2 for today's date. No isVisitStore condition is
        // applied, so stores with either flag value qualify.
        String sql = "select t1.*,ifnull(t2.visti_date,'NONE') visti_date_str,ifnull(t2.state,0) state_check from yum_store_info t1 left join visit_record t2 on t1.guid = t2.store_guid where 1=1 and (visti_date_str = ? or visti_date_str = 'NONE') and state_check = 2";
        return DbOperations.queryList(YumStoreInfo.class, sql, new String[]{TimeUtil.getNetDate()});
    }

    public static List<YumStoreInfo> getAll() {
        // Descending on isVisitStore puts stores flagged 1 ahead of those flagged 0; the order
        // inside each group is not specified.
        String sql = "select * from yum_store_info order by " +
                "isVisitStore desc";
        return DbOperations.queryList(YumStoreInfo.class, sql, null);
    }

    public static List<YumStoreInfo> getAllOrderByName() {
        // COLLATE LOCALIZED is Android SQLite's locale-aware collation, so names sort by the
        // device language rather than by raw code points.
        String sql = "select * from yum_store_info order by " +
                "name COLLATE LOCALIZED";
        return DbOperations.queryList(YumStoreInfo.class, sql, null);
    }

    public static List<YumStoreInfo> queryLike(String keyword) {
        String sql = "select * from yum_store_info where name like ? or code like ? order by " +
                "name COLLATE LOCALIZED";
        // The keyword is wrapped as a substring pattern on both columns; for example "12" becomes
        // "%12%" and matches any name or code containing 12. A % or _ inside the keyword acts as a
        // wildcard. A null keyword is concatenated as the text "null".
        return DbOperations.queryList(YumStoreInfo.class, sql, new String[]{"%" + keyword + "%", "%" + keyword + "%"});
    }

    /**
     * 更新门店详细地址
     *
     * @param store_guid
     * @param lat
     * @param lon
     * @param full_addr
     */
    public static void updateStoreFullAddr(String store_guid, String lat, String lon, String full_addr) {
        // The SQL binds lon before lat, while the method takes lat before lon; the array in the
        // next line follows the SQL, so keep the two in step when reordering.
        String sql = "update yum_store_info set lon=?,lat=?,full_addr=? where guid = ?";
        DbOperations.execSql(sql, new Object[]{lon, lat, full_addr, store_guid});
    }

    /**
     * 更新门店图片信息
     *
     * @param store_guid
     * @param imagePath
     */
    public static void updateStoreImage(String store_guid, String imagePath) {
        // Only the stored row changes; any YumStoreInfo already in memory keeps its old image
        // until it is read again.
        String sql = "update yum_store_info set image = ? where guid = ?";
        DbOperations.execSql(sql, new Object[]{imagePath, store_guid});
    }

    /**
     * 复制另一个门店的字段
     *
     * @param info
     */
    public void copy(YumStoreInfo info) {
        guid = info.guid;
        name = info.name;
        code = info.code;
        agency_guid = info.agency_guid;
        master = info.master;
        contact = info.contact;
        lon = info.lon;
        lat = info.lat;
        address = info.address;
        full_addr = info.full_addr;
        tenant_id = info.tenant_id;
        data_time = info.data_time;
        create_time = info.create_time;
        open_time = info.open_time;
        operating_state = info.operating_state;
        trading_area = info.trading_area;
        closing_date = info.closing_date;
        closing_cause = info.closing_cause;
        store_area = info.store_area;
        hav_store_img = info.hav_store_img;
        deposit_amount = info.deposit_amount;
        counter_quantity = info.counter_quantity;
        backboard_size = info.backboard_size;
        prototype_quantity = info.prototype_quantity;
        model_quantity = info.model_quantity;
        dsm_guid = info.dsm_guid;
        ts_guid = info.ts_guid;
        dsr_guid = info.dsr_guid;
        vminister_guid = info.vminister_guid;
        vts_guid = info.vts_guid;
        vsm_guid = info.vsm_guid;
        vconsultant_guid = info.vconsultant_guid;
        isVisitStore = info.isVisitStore;
        state_check = info.state_check;
        store_distance = info.store_distance;
        is_Plan = info.is_Plan;
        image = info.image;
        store_level = info.store_level;
        capital = info.capital;
        sale_time = info.sale_time;
        dealerId = info.dealerId;
    }

    @Override
    public boolean equals(Object obj) {
        // Same reference is equal; after that, a null or any other runtime class (subclasses
        // included) is unequal.
        if (this == obj) return true;
        if (obj == null) return false;
        if (YumStoreInfo.class != obj.getClass()) return false;
        YumStoreInfo other = (YumStoreInfo) obj;
        // Outcomes by guid: this null and other non-null gives false; both null gives true through
        // the next branch; a non-null guid gives String.equals, which is false when the other guid
        // is null.
        if (this.guid == null && other.guid != null) {
            return false;
        } else if (this.guid == null || this.guid.equals(other.guid)) {
            return true;
        }
        return false;
    }

    @Override
    public String getAddress() {
        // Returns full_addr, not the address field, so setAddress does not change what this getter
        // returns.
        return full_addr;
    }

    public String getAgency_guid() {
        return agency_guid;
    }

    public String getBackboard_size() {
        return backboard_size;
    }

    @Override
    public String getCapital() {
        return capital;
    }

    public String getClosing_cause() {
        return closing_cause;
    }

    public String getClosing_date() {
        return closing_date;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getContact() {
        return contact;
    }

    public String getCounter_quantity() {
        return counter_quantity;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getCustom_level() {
        // Replaces a null store_level with "" on the object itself, so after this call
        // getStore_level also returns "" instead of null.
        if (store_level == null) {
            store_level = "";
        }
        return store_level;
    }

    public String getData_time() {
        return data_time;
    }

    public String getDealerId() {
        return dealerId;
    }

    public String getDeposit_amount() {
        return deposit_amount;
    }

    public String getDsm_guid() {
        return dsm_guid;
    }

    public String getDsr_guid() {
        return dsr_guid;
    }

    public String getFull_addr() {
        return full_addr;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public String getHav_store_img() {
        return hav_store_img;
    }

    public String getImage() {
        return image;
    }

    public int getIsVisitStore() {
        return isVisitStore;
    }

    public int getIs_Plan() {
        return is_Plan;
    }

    @Override
    public String getLat() {
        return lat;
    }

    @Override
    public String getLon() {
        return lon;
    }

    @Override
    public String getMaster() {
        return master;
    }

    public String getModel_quantity() {
        return model_quantity;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOpen_time() {
        return open_time;
    }

    public String getOperating_state() {
        return operating_state;
    }

    @Override
    public String getProperty_guid() {
        // Returns null whatever the object holds.
        return null;
    }

    public String getPrototype_quantity() {
        return prototype_quantity;
    }

    /**
     * 获取门店销售日
     *
     * @return 门店销售日
     */
    @Override
    public String getSale_time() {
        // Returns the stored string unchanged, without splitting it into slots.
        return sale_time;
    }

    public int getState_check() {
        return state_check;
    }

    public String getStore_area() {
        return store_area;
    }

    @Override
    public int getStore_distance() {
        return store_distance;
    }

    @Override
    public String getStore_level() {
        return store_level;
    }

    @Override
    public String getStore_type_name() {
        // Returns null whatever the object holds.
        return null;
    }

    public String getTenant_id() {
        return tenant_id;
    }

    public String getTrading_area() {
        return trading_area;
    }

    public String getTs_guid() {
        return ts_guid;
    }

    public String getVconsultant_guid() {
        return vconsultant_guid;
    }

    public String getVisitTime() {
        return visitTime;
    }

    public String getVminister_guid() {
        return vminister_guid;
    }

    public String getVsm_guid() {
        return vsm_guid;
    }

    public String getVts_guid() {
        return vts_guid;
    }

    @Override
    public int hashCode() {
        // Depends only on guid, so it agrees with equals. A null guid hashes to 31 * 11 = 341;
        // otherwise the result is 341 plus the guid's String hash, with int overflow wrapping.
        final int prime = 31;
        int result = 11;
        result = prime * result + (guid == null ? 0 : guid.hashCode());
        return result;
    }

    public void setAddress(String address) {
        // Sets only address; getAddress reads full_addr, so set both when the value must come back
        // from getAddress.
        this.address = address;
    }

    public void setAgency_guid(String agency_guid) {
        this.agency_guid = agency_guid;
    }

    public void setBackboard_size(String backboard_size) {
        this.backboard_size = backboard_size;
    }

    public void setCapital(String capital) {
        this.capital = capital;
    }

    public void setClosing_cause(String closing_cause) {
        this.closing_cause = closing_cause;
    }

    public void setClosing_date(String closing_date) {
        this.closing_date = closing_date;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setCounter_quantity(String counter_quantity) {
        this.counter_quantity = counter_quantity;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setData_time(String data_time) {
        this.data_time = data_time;
    }

    public void setDealerId(String dealerId) {
        this.dealerId = dealerId;
    }

    public void setDeposit_amount(String deposit_amount) {
        this.deposit_amount = deposit_amount;
    }

    public void setDsm_guid(String dsm_guid) {
        this.dsm_guid = dsm_guid;
    }

    public void setDsr_guid(String dsr_guid) {
        this.dsr_guid = dsr_guid;
    }

    public void setFull_addr(String full_addr) {
        this.full_addr = full_addr;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setHav_store_img(String hav_store_img) {
        this.hav_store_img = hav_store_img;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIsVisitStore(int isVisitStore) {
        this.isVisitStore = isVisitStore;
    }

    public void setIs_Plan(int is_Plan) {
        this.is_Plan = is_Plan;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public void setModel_quantity(String model_quantity) {
        this.model_quantity = model_quantity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpen_time(String open_time) {
        this.open_time = open_time;
    }

    public void setOperating_state(String operating_state) {
        this.operating_state = operating_state;
    }

    public void setPrototype_quantity(String prototype_quantity) {
        this.prototype_quantity = prototype_quantity;
    }

    public void setSale_time(String sale_time) {
        this.sale_time = sale_time;
    }

    public void setState_check(int state_check) {
        this.state_check = state_check;
    }

    public void setStore_area(String store_area) {
        this.store_area = store_area;
    }

    public void setStore_distance(int store_distance) {
        // Only in memory; it replaces the -1 default set at construction.
        this.store_distance = store_distance;
    }

    public void setStore_level(String store_level) {
        this.store_level = store_level;
    }

    public void setTenant_id(String tenant_id) {
        this.tenant_id = tenant_id;
    }

    public void setTrading_area(String trading_area) {
        this.trading_area = trading_area;
    }

    public void setTs_guid(String ts_guid) {
        this.ts_guid = ts_guid;
    }

    public void setVconsultant_guid(String vconsultant_guid) {
        this.vconsultant_guid = vconsultant_guid;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }

    public void setVminister_guid(String vminister_guid) {
        this.vminister_guid = vminister_guid;
    }

    public void setVsm_guid(String vsm_guid) {
        this.vsm_guid = vsm_guid;
    }

    public void setVts_guid(String vts_guid) {
        this.vts_guid = vts_guid;
    }

    public YumStoreInfo(JSONObject json){
        // Each key is read with fastjson's getString, so a key missing from the JSON leaves that
        // field null. Fields with no key here keep their defaults: isVisitStore 0, state_check 0,
        // store_distance -1.
        setGuid(json.getString("storeId"));
        setCode(json.getString("storeCode"));
        setName(json.getString("storeName"));
        setAddress(json.getString("address"));
        // The same "address" value goes into both address and full_addr, so getAddress and the
        // stored full_addr column both start from it.
        setFull_addr(json.getString("address"));
        setContact(json.getString("storeTel"));
        setMaster(json.getString("storeUser"));
        setLat(json.getString("lat"));
        // The JSON key is "lng" while the field is lon.
        setLon(json.getString("lng"));
        setImage(json.getString("image"));
        setStore_level(json.getString("customerLevel"));
        setAgency_guid(json.getString("customerId"));
        // customerName and storeType are stored in vconsultant_guid and vminister_guid as written
        // here, so code that reads those getters gets these JSON values.
        setVconsultant_guid(json.getString("customerName"));
        setVminister_guid(json.getString("storeType"));
        setOperating_state(json.getString("validFlag"));

        // Assigned directly, since no setter call is used for this one key.
        dealerId = json.getString("dealerId");
    }
    @Override
    public int getItemType() {
        // Every instance reports item type 0, whatever its data.
        return 0;
    }

}
