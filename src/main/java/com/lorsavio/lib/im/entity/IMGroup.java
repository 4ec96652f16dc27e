package com.lorsavio.lib.im.entity;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.tool.bean.IMUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 群组bean: a row of im_group (id, name, icon, count, creator, isrealname), as IMGroupHelper reads
 * and writes it. createTime and members are not columns: they are filled when a group detail from
 * the server is parsed (ResultParseUtil.parseGroup) and live only in memory.
 */
@DatabaseTable(tableName = IMGroup.TABNAME)
public class IMGroup implements Serializable {

    public static final String TABNAME = "im_group";

    private static final long serialVersionUID = 3361880520371532917L;

    @DatabaseField(columnName = "id", id = true)
    private String id;

    @DatabaseField(columnName = "name")
    private String name;

    /**
     * Local path of the group's composed avatar; "" or null when none has been made.
     */
    @DatabaseField(columnName = "icon")
    private String icon;

    /**
     * Mobile of the group owner (IMGroupHelper stores ownerTelno here and compares members'
     * mobiles with it).
     */
    @DatabaseField(columnName = "creator")
    private String creator;

    /**
     * Stored as the text "true" or "false": true once the group has a name of its own, false while
     * the name is joined from member names.
     */
    @DatabaseField(columnName = "isrealname")
    private boolean isrealname;

    private long createTime;

    private List<IMUser> members;

    public IMGroup() {
    }

    /**
     * Null users are skipped, so a member list built from lookups never holds null entries.
     */
    public void addMember(IMUser member) {
        if (member == null) {
            return;
        }
        if (members == null) {
            members = new ArrayList<>();
        }
        members.add(member);
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCreator() {
        return creator;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    /**
     * Never null: a group without parsed members gives an empty list.
     */
    public List<IMUser> getMembers() {
        if (members == null) {
            members = new ArrayList<>();
        }
        return members;
    }

    public String getName() {
        return name;
    }

    public boolean isIsrealname() {
        return isrealname;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
