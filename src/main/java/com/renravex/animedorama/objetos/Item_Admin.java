package com.renravex.animedorama.objetos;

/**
 * An entry of the "admin" or "premium" collection: the document id and the email it holds.
 */
public class Item_Admin {

    private String id;
    private String name;

    /**
     * Both values are stored as passed in, with no check.
     */
    public Item_Admin(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
