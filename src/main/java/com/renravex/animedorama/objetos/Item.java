/*
 * Holds one item's data as plain fields with getters and setters. Only the id is fixed at
 * construction; every other field keeps its default until a setter is called. EditItemActivity
 * fills id, foto, f and server from a stored document, and AddItemActivity reads them to decide
 * whether old pictures are deleted.
 */
package com.renravex.animedorama.objetos;

import android.net.Uri;

/**
 * One item of a user's list or of the public catalogue. foto and f hold the Storage paths of the
 * full and the small picture.
 */
public class Item {

    private String id;
    private Uri foto;
    private Uri f;
    private String name;
    private String year;
    private String video;
    /**
     * Chapter count, current chapter and rating start at 0 and stay so until their setters are
     * called.
     */
    private int capitulos = 0;
    private int current = 0;
    private int raiting = 0;
    /**
     * Type code as AddItemActivity uses it: for example 0, 1 and 2 get their own titles, and -3
     * has no chapters.
     */
    private int type;
    private boolean server;
    /**
     * Starts collapsed; only setExpandido changes it.
     */
    private boolean expandido = false;

    public Item(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Uri getFoto() {
        return foto;
    }

    public void setFoto(Uri foto) {
        this.foto = foto;
    }

    public Uri getF() {
        return f;
    }

    public void setF(Uri f) {
        this.f = f;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public int getCapitulos() {
        return capitulos;
    }

    public void setCapitulos(int capitulos) {
        this.capitulos = capitulos;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getRaiting() {
        return raiting;
    }

    public void setRaiting(int raiting) {
        this.raiting = raiting;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isServer() {
        return server;
    }

    public void setServer(Boolean server) {
        this.server = server;
    }

    public boolean isExpandido() {
        return expandido;
    }

    public void setExpandido(boolean expandido) {
        this.expandido = expandido;
    }
}
