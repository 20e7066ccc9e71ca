/*
 * Holds the app's colour palette and user preferences. The constructor loads them from tema.txt in
 * the app's external files directory, and every setter rewrites that file. Colour getters return
 * fixed dark-mode overrides when dark_mode is set. The *Tools getters skip those overrides and
 * return the palette chosen by setTipoTema. The constructor reads the file first, then reapplies
 * the stored theme number, so the palette fields match it; that step also saves the file.
 */
package com.renravex.animedorama.objetos;

import android.graphics.Color;

import com.renravex.animedorama.Manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class Tema {

    /**
     * These literals equal palette 4. The constructor's setTipoTema overwrites principal,
     * secundario and texto, so only fondo, correcto, notificacionColor and incorrecto keep their
     * values here.
     */
    private int principal = Color.parseColor("#397C1E");
    private int secundario = Color.parseColor("#6AB84C");
    private int texto = Color.parseColor("#000000");
    private int correcto = Color.parseColor("#84B716");
    private int fondo = Color.parseColor("#FBF6F6");

    private int notificacionColor = Color.parseColor("#DB4437");
    private int incorrecto = Color.RED;
    private boolean dark_mode = false;
    private boolean sonido = true;
    private boolean notification = true;
    private boolean animes = true;
    private boolean doramas = true;
    private boolean bl = false;
    private boolean movies = true;
    private boolean series = true;
    /**
     * Theme number 0 falls to the default branch of setTipoTema, so with no saved file the default
     * palette applies.
     */
    private int tema = 0;
    private boolean ads = true;

    /**
     * The order matters: loadTema must set tema before setTipoTema applies it. Because setTipoTema
     * saves, every construction rewrites the file.
     */
    public Tema() {
        loadTema();
        setTipoTema(tema);
    }

    /**
     * Counts the enabled categories, from 0 to 5. The flags are read through Manager's Tema rather
     * than this object, so the result reflects whichever instance Manager holds.
     */
    public int getMenuItemsCount(){
        int count = 0;
        if (Manager.getManager().getTema().isAnimes()) count++;
        if (Manager.getManager().getTema().isDoramas()) count++;
        if (Manager.getManager().getTema().isSeries()) count++;
        if (Manager.getManager().getTema().isMovies()) count++;
        if (Manager.getManager().getTema().isBL()) count++;
        return count;
    }

    /**
     * Any n outside 1..12, including 0 and negatives, takes the default palette. Yet n is stored
     * as given, so setTipoTema(13) shows the default colours while getTipoTema returns 13. Only
     * principal, secundario and texto change.
     */
    public void setTipoTema(int n){
        this.tema = n;
        switch (n){
            case 1:
                principal = Color.parseColor("#708E23");
                secundario = Color.parseColor("#A62E5E");
                texto = Color.parseColor("#000000");
                break;
            case 2:
                principal = Color.parseColor("#AD728E");
                secundario = Color.parseColor("#54A3A8");
                texto = Color.parseColor("#000000");
                break;
            case 3:
                principal = Color.parseColor("#33D2A2");
                secundario = Color.parseColor("#992AA1");
                texto = Color.parseColor("#5D6D69");
                break;
            case 4:
                principal = Color.parseColor("#397C1E");
                secundario = Color.parseColor("#6AB84C");
                texto = Color.parseColor("#000000");
                break;
            case 5:
                principal = Color.parseColor("#2F4C7B");
                secundario = Color.parseColor("#6AB84C");
                texto = Color.parseColor("#000000");
                break;
            case 6:
                principal = Color.parseColor("#5A82C2");
                secundario = Color.parseColor("#D84E5C");
                texto = Color.parseColor("#000000");
                break;
            case 7:
                principal = Color.parseColor("#d3e0ea");
                secundario = Color.parseColor("#1687a7");
                texto = Color.parseColor("#276678");
                break;
            case 8:
                principal = Color.parseColor("#1687a7");
                secundario = Color.parseColor("#d3e0ea");
                texto = Color.parseColor("#276678");
                break;
            case 9:
                principal = Color.parseColor("#91684a");
                secundario = Color.parseColor("#eaac7f");
                texto = Color.parseColor("#493323");
                break;
            case 10:
                principal = Color.parseColor("#fde8cd");
                secundario = Color.parseColor("#00917c");
                texto = Color.parseColor("#433520");
                break;
            case 11:
                principal = Color.parseColor("#96bb7c");
                secundario = Color.parseColor("#fad586");
                texto = Color.parseColor("#184d47");
                break;
            case 12:
                principal = Color.parseColor("#6F4E87");
                secundario = Color.parseColor("#eb596e");
                texto = Color.parseColor("#121013");
                break;
            default:
                principal = Color.parseColor("#408FCB");
                secundario = Color.parseColor("#FF9600");
                texto = Color.parseColor("#100C01");
                break;
        }
        saveTema();
    }

    public int getTipoTema(){
        return tema;
    }

    /**
     * Dark mode returns a fixed colour whatever the palette; getPrincipalTools returns the palette
     * value regardless.
     */
    public int getPrincipal() {
        if (dark_mode) return Color.parseColor("#000000");
        return principal;
    }

    public int getPrincipalTools() {
        return principal;
    }

    public int getSecundario() {
        if (dark_mode) return Color.parseColor("#242323");
        return secundario;
    }

    /**
     * In dark mode the background follows getPrincipal; otherwise it returns the fixed fondo
     * literal.
     */
    public int getFondo() {
        if (dark_mode) return getPrincipal();
        return fondo;
    }

    /**
     * In dark mode popups use the dark secondary surface; otherwise they are white.
     */
    public int getBackgroundPopup() {
        if (dark_mode) return getSecundario();
        return Color.WHITE;
    }

    /**
     * In dark mode popup buttons sit on the principal surface; in light mode they use the button
     * colour.
     */
    public int getBackgroundBotonesPopup(){
        if (dark_mode) return getPrincipal();
        return getBotones();
    }

    /**
     * Swaps roles with getBackgroundBotonesPopup: in dark mode the text takes the button colour so
     * it stands out on the principal surface.
     */
    public int getTextBotones() {
        if (dark_mode) return getBotones();
        return getTexto();
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
        saveTema();
    }

    public int getSecundarioTools() {
        return secundario;
    }

    public int getTexto() {
        if (dark_mode) return Color.parseColor("#FFFFFF");
        return texto;
    }

    public int getIncorrecto() {
        return incorrecto;
    }
    public int getCorrecto() {
        return correcto;
    }

    public int getTextoTools() {
        return texto;
    }

    public boolean isDark_mode() {
        return dark_mode;
    }

    public void setDark_mode(boolean dark_mode) {
        this.dark_mode = dark_mode;
        saveTema();
    }

    public boolean isBL() {
        return bl;
    }

    public void setBL(boolean bl) {
        this.bl = bl;
        saveTema();
    }

    public boolean isAnimes() {
        return animes;
    }

    public void setAnimes(boolean animes) {
        this.animes = animes;
        saveTema();
    }

    public boolean isDoramas() {
        return doramas;
    }

    public void setDoramas(boolean doramas) {
        this.doramas = doramas;
        saveTema();
    }

    public boolean isMovies() {
        return movies;
    }

    public void setMovies(boolean movies) {
        this.movies = movies;
        saveTema();
    }

    public boolean isSeries() {
        return series;
    }

    public void setSeries(boolean series) {
        this.series = series;
        saveTema();
    }

    /**
     * In light mode the buttons use secundario, the same value as getBotonesTools; dark mode uses
     * a fixed colour.
     */
    public int getBotones() {
        if (dark_mode) return Color.parseColor("#0D9EF9");
        return secundario;
    }
    public boolean isAds() {
        return ads;
    }

    public void setAds(boolean ads) {
        this.ads = ads;
        saveTema();
    }

    public boolean isSonido() {
        return sonido;
    }

    public void setSonido(boolean sonido) {
        this.sonido = sonido;
        saveTema();
    }

    public int getBotonesTools() {
        return secundario;
    }

    public int getNotificacionColor() {
        return notificacionColor;
    }

    /**
     * Saves on a new thread each call, so several quick setter calls can race and the file may end
     * up with an older state.
     */
    private void saveTema(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(Manager.getManager().getApplicationContext().getExternalFilesDir(null).getAbsolutePath(),"tema.txt")), StandardCharsets.UTF_8)) {
                    // Ten values in a fixed order, which loadTema reads by index, so the two must
                    // change together. Example:
                    // "false,true,true,3,false,true,true,true,true,true".
                    String txt = isDark_mode()+","+isSonido()+","+isNotification()+","+getTipoTema()+","+isBL()+","+isAds()+","+isAnimes()+","+isDoramas()+","+isMovies()+","+isSeries();
                    writer.write(txt);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * With no file, the defaults stay and the constructor's setTipoTema creates the file. Each
     * field has its own try, so a line like "true,false" sets dark_mode and sonido and leaves the
     * rest as defaults. parseBoolean yields false for any text other than "true" (ignoring case),
     * so a garbled flag reads as false. A bad number leaves tema unchanged.
     */
    private void loadTema(){
        File file = new File(Manager.getManager().getApplicationContext().getExternalFilesDir(null).getAbsolutePath(),"tema.txt");
        if (file.exists()){
            try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),StandardCharsets.UTF_8))){
                String txt = bufferedReader.readLine();
                if (txt != null){
                    String data[] = txt.split(",");
                    try {
                        this.dark_mode = Boolean.parseBoolean(data[0]);
                    } catch (Exception e) { }
                    try {
                        this.sonido = Boolean.parseBoolean(data[1]);
                    } catch (Exception e) { }
                    try {
                        this.notification = Boolean.parseBoolean(data[2]);
                    } catch (Exception e) { }
                    try {
                        this.tema = Integer.parseInt(data[3]);
                    } catch (Exception e) { }
                    try {
                        this.bl = Boolean.parseBoolean(data[4]);
                    } catch (Exception e) { }
                    try {
                        this.ads = Boolean.parseBoolean(data[5]);
                    } catch (Exception e) { }
                    try {
                        this.animes = Boolean.parseBoolean(data[6]);
                    } catch (Exception e) { }
                    try {
                        this.doramas = Boolean.parseBoolean(data[7]);
                    } catch (Exception e) { }
                    try {
                        this.movies = Boolean.parseBoolean(data[8]);
                    } catch (Exception e) { }
                    try {
                        this.series = Boolean.parseBoolean(data[9]);
                    } catch (Exception e) { }
                }
            }catch (Exception e){
                // If reading fails, the current defaults or partly loaded values are written back
                // over the file.
                saveTema();
                e.printStackTrace();
            }
        }
    }
}
