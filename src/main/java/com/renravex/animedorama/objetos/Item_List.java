package com.renravex.animedorama.objetos;

/**
 * One of the user's lists: value is the item type it shows and owner the uid whose items those are.
 */
public class Item_List {

    private String name;
    private String id;
    private int value;
    private String owner;

    /**
     * There are no setters, so a list's fields change only by building a new Item_List.
     */
    public Item_List(String name, String id, int value, String owner) {
        this.name = name;
        this.id = id;
        this.value = value;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getValue() {
        return value;
    }

    public String getOwner() {
        return owner;
    }
}
