package com.braberex.model;

/**
 * Describes one chat contact by identifier, owner id, name, image id and a type code, with a
 * getter and setter for each field.
 */
public class ChatContact {
    private String identifier;
    private String ownerId;
    private String name;
    private String imageId;
    /**
     * 1 person, 3 announcement, 5 group.
     */
    private int type;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    /**
     * Returns one of the codes listed on the field. A new object reports 0, which matches none of
     * those kinds until setType is called.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
