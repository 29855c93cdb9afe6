/*
 * Mutable holder of one team member's ID, name, check-in flag and image string, which toJSON
 * copies into a flat JSONObject with one key per field.
 */
package com.braberex.model;

import android.util.Log;

import org.json.JSONObject;

public class TeamMember {

    private String teamMemberID;

    private String memberName;

    private boolean isCheckin;

    private String image;

    public String getTeamMemberID() {
        return teamMemberID;
    }

    public void setTeamMemberID(String teamMemberID) {
        this.teamMemberID = teamMemberID;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public boolean isCheckin() {
        return isCheckin;
    }

    public void setCheckin(boolean checkin) {
        isCheckin = checkin;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Returns null if any put throws, so callers need a null check. Null string fields are left
     * out of the object rather than written as JSON null.
     */
    public JSONObject toJSON() {
        JSONObject teamMember = null;
        try {
            teamMember = new JSONObject();
            teamMember.put("teamMemberID", this.teamMemberID);
            teamMember.put("memberName", this.memberName);
            // The flag is stored as the text "true" or "false", not as a JSON boolean, so a reader
            // must compare strings or parse the value.
            teamMember.put("isCheckin", String.valueOf(this.isCheckin));
            teamMember.put("image", this.image);
        } catch (Exception e) {
            Log.e("Contact: ", e.getMessage());
            return null;
        }
        return teamMember;
    }
}
