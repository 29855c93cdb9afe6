/*
 * Names a chat group by id, owner id and group name. updatedBy has only a setter and is never read
 * back through this class.
 */
package com.braberex.model;

public class Groups {
    private String groupId;
    private String ownerId;
    private String groupName;
    private String updatedBy;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
