/*
 * Identifies one member of a group, with names and the id of the user who added them.
 */
package com.braberex.model;

public class Member {
    private String groupId;
    /**
     * memberId and addedBy start as "" rather than null, so their getters return an empty string
     * when the value was never set.
     */
    private String memberId = "";
    /**
     * firstName and lastName have getters but no setters, so they stay null unless filled from
     * outside.
     */
    private String firstName;
    private String lastName;
    private String addedBy = "";
    private String updatedBy;

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
