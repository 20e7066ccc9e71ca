/*
 * Holds app-wide state for a Firebase-backed Android app: it creates the auth, Firestore and
 * Storage clients on start, keeps the current screens, and tracks admin and ad status. Each screen
 * setter also replaces the shared context, so getContext returns the screen set most recently, and
 * network alerts are shown there. setAnimeDorama is the main entry: it looks up the signed-in
 * email in the admin and then the premium collection, and it registers the network receivers the
 * first time it runs. bienvenida uses a marker file in external storage to tell a first run from
 * later ones when it sets up ad consent.
 */
package com.renravex.animedorama;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.storage.FirebaseStorage;
import com.renravex.animedorama.objetos.ConsentimientoEEE;
import com.renravex.animedorama.objetos.Tema;
import com.renravex.animedorama.ui.AddItemActivity;
import com.renravex.animedorama.ui.AnimeDorama;
import com.renravex.animedorama.ui.Internet_Connection;
import com.renravex.animedorama.ui.SearchItem;
import com.renravex.animedorama.ui.lists.List_ItemsSpecial;
import com.renravex.animedorama.ui.tools.Admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Manager extends Application {

    /**
     * Set in onCreate before any other field. It is null until the Application has been created,
     * so getManager returns null before that.
     */
    public static Manager manager;
    private String version = " Version 1.0.2";

    private Context context;
    private Thread hilo_internet;

    private Tema tema;

    private SearchItem searchItem;
    private AnimeDorama animeDorama;
    private Admin adminView;
    private AddItemActivity addItemActivity;
    private List_ItemsSpecial list_itemsSpecial;

    private byte[] foto_bytes;

    private FirebaseAuth mAuth;
    private FirebaseFirestore db;
    private FirebaseStorage storage;

    private String id;
    private String email;

    /**
     * Reset to false on every setAnimeDorama call and set to true only when the admin query finds
     * a match. isAdmin therefore reads false until that query completes.
     */
    private boolean admin = false;
    /**
     * Starts as true and is cleared only when the signed-in email is found in the premium
     * collection.
     */
    private boolean showAds = true;
    /**
     * Guards registerForNetworkChangeEvents so the receivers are registered once for the process,
     * not once per AnimeDorama screen.
     */
    private boolean networkRegistered = false;

    public String getPolicy(){
        // Example: with the code resource "X", each ';' in destino becomes "X", giving the policy
        // address with "/X/Home/".
        return destino.replace(";", getManager().getString(R.string.code));
    }

    public String getWeb(){
        // Builds the same string as getPolicy, then removes every "Policy", so the last segment
        // "AnimeDoramaPolicy" becomes "AnimeDorama".
        return destino.replace(";", getManager().getString(R.string.code)).replace("Policy", "");
    }

    // ';' is replaced by the code resource
    private String destino = "https://policies.example/;/Home/AnimeDoramaPolicy";

    @Override
    public void onCreate() {
        super.onCreate();
        manager = this;

        tema = new Tema();

        mAuth = FirebaseAuth.getInstance();
        mAuth.useAppLanguage();
        db = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();

        // The token arrives asynchronously. getID returns null until this callback succeeds, and
        // stays null if the task fails.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        id = task.getResult().getToken();

                    }
                });
    }

    @Override
    public void onTerminate() {
        try{
            if(hilo_internet != null){
                if(hilo_internet.isAlive()){
                    hilo_internet.interrupt();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onTerminate();
    }

    public boolean isShowAds() {
        return showAds;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static Manager getManager() {
        return manager;
    }

    public void logout() {
        try{
            // If Firebase sign-out throws, the method returns early and the Google client is never
            // signed out.
            mAuth.signOut();
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        try{
            // Configure Google Sign In
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            // Builds a Google client with default sign-in plus email and signs it out. Any failure
            // in this block is silently ignored.
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(getManager(), gso);
            googleSignInClient.silentSignIn();
            googleSignInClient.signOut();
        }catch (Exception e){}
    }

    public Admin getAdminView() {
        return adminView;
    }

    public void setAdminView(Admin adminView) {
        this.adminView = adminView;
        context = adminView;
    }

    public FirebaseFirestore getDB() {
        return db;
    }

    public FirebaseStorage getStorage() {
        return storage;
    }

    public void setUser(String user_name, String user_email, boolean AdsResponse) {


        // Merges the field enable=true into the document named by the current user's uid; merge
        // keeps the document's other fields. With no signed-in user, getCurrentUser() is null, and
        // the exception is caught and printed.
        try{
            Map<String, Object> user = new HashMap<>();
            user.put("enable", true);

            getManager().getDB().collection("user").document(getManager().getmAuth().getCurrentUser().getUid())
                    .set(user, SetOptions.merge());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getID() {
        return id;
    }

    public AddItemActivity getAddItemActivity() {
        return addItemActivity;
    }

    public void setAddItemActivity(AddItemActivity addItemActivity) {
        this.addItemActivity = addItemActivity;
        context = addItemActivity;
    }

    public Context getContext() {
        return context;
    }

    public AnimeDorama getAnimeDorama() {
        return animeDorama;
    }

    public void setAnimeDorama(AnimeDorama animeDorama) {
        admin = false;
        this.animeDorama = animeDorama;
        context = animeDorama;

        // The thread only starts the queries. The completion listeners run later, so admin and
        // showAds change after this method has returned. A failed query leaves both flags at their
        // current values.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Admins skip the check; otherwise premium users get no ads
                getDB().collection("admin").whereEqualTo("admin", getmAuth().getCurrentUser().getEmail())
                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().size() > 0) {
                                admin = true;
                            }else{
                                // This runs only when the email is not an admin; admins skip both
                                // the premium lookup and the ad setup.
                                getDB().collection("premium").whereEqualTo("user", getmAuth().getCurrentUser().getEmail())
                                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    public void onComplete(Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            if (task.getResult().size() > 0) {
                                                showAds = false;
                                            }else{
                                                // The email is neither admin nor premium, so consent
                                                // is set up through bienvenida and ads are enabled
                                                // on the current AnimeDorama screen.
                                                bienvenida();
                                                getManager().getAnimeDorama().setADs();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }).start();

        // This call runs after this.animeDorama is assigned, because registration reads
        // getAnimeDorama(). The receivers are registered once for the process; the alert goes to
        // whichever screen getContext() returns then.
        if (!networkRegistered) {
            networkRegistered = true;
            registerForNetworkChangeEvents(getManager());
        }

    }

    /**
     * The marker file's existence separates a first run from later runs. A first run writes the
     * file and asks for consent through revisarAds. A later run applies the stored setting from
     * the theme's isAds.
     */
    public void bienvenida(){
        try{
            String bienvenida = "bienvenida.txt";
            // getExternalFilesDir can return null when storage is unavailable. The outer catch
            // then handles the resulting exception and nothing is done.
            File sdCard = getManager().getApplicationContext().getExternalFilesDir(null);
            File file = new File(sdCard.getAbsolutePath(), bienvenida);
            if(!file.exists()){
                try{
                    // The file is written on a separate thread, and revisarAds is called right
                    // away without waiting for the write to finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                File sdCard = getManager().getApplicationContext().getExternalFilesDir(null);
                                File file = new File(sdCard.getAbsolutePath(), bienvenida);
                                try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                                    out.write("true");
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }).start();
                }catch (Exception e){
                    e.printStackTrace();
                }

                new ConsentimientoEEE().revisarAds();
            } else {
                new ConsentimientoEEE().setAds(getManager().getTema().isAds() ? true : false);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The system broadcast for Wi-Fi enable/disable changes. It is handled by the same receiver as
     * connectivity changes.
     */
    private static final String WIFI_STATE_CHANGE_ACTION = "android.net.wifi.WIFI_STATE_CHANGED";

    public static void registerForNetworkChangeEvents(Context conex) {

        // The same Internet_Connection instance is registered for both system filters on the given
        // context.
        Internet_Connection internet = Internet_Connection.getInstance();

        IntentFilter conection = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        conex.registerReceiver(internet, conection);

        IntentFilter wifi = new IntentFilter(WIFI_STATE_CHANGE_ACTION);
        conex.registerReceiver(internet, wifi);

        IntentFilter intentFilter = new IntentFilter("com.renravex.animedorama.NetworkAvailable");
        // This needs getAnimeDorama() to be non-null, which is why setAnimeDorama assigns the
        // screen before calling this method.
        LocalBroadcastManager.getInstance(getManager().getAnimeDorama()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A missing extra counts as false, so a broadcast without
                        // "isNetworkAvailable" also shows the alert, on whichever screen
                        // getContext() returns at that moment.
                        if(!intent.getBooleanExtra("isNetworkAvailable", false)){
                            Internet_Connection.getInstance().showAlert(Manager.getManager().getContext());
                        } else{
                            Internet_Connection.getInstance().cancel();
                        }

                    }
                }, intentFilter);
    }

    public Tema getTema() {
        return tema;
    }

    public String getVersion() {
        return version;
    }

    public FirebaseAuth getmAuth() {
        return mAuth;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isInternetConnection(){
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getManager().getSystemService(Context.CONNECTIVITY_SERVICE);

            // Returns true only when there is an active network and it reports connected. A null
            // active network, or any exception, gives false.
            if(connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isConnected()
            ) return true;
            else return false;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public byte[] getFoto_bytes() {
        return foto_bytes;
    }

    public void setFoto_bytes(byte[] foto_bytes) {
        this.foto_bytes = foto_bytes;
    }

    public SearchItem getSearchItem() {
        return searchItem;
    }

    public void setSearchItem(SearchItem searchItem) {
        this.searchItem = searchItem;
        context = searchItem;
    }

    public boolean isAdmin() {
        return admin;
    }

    public List_ItemsSpecial getList_itemsSpecial() {
        return list_itemsSpecial;
    }

    public void setList_itemsSpecial(List_ItemsSpecial list_itemsSpecial) {
        this.list_itemsSpecial = list_itemsSpecial;
        context = list_itemsSpecial;
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast throws ClassCastException. Although the
     * variables are named newWidth and newHeight, the scale is width/newWidth, so the bitmap
     * shrinks. For example, a 200x100 bitmap becomes 100x50 on API 26 and up, and 50x25 below
     * that.
     */
    public Bitmap getDrawableSized(Drawable drawable){

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            Bitmap bitmapOrg = ((BitmapDrawable) drawable).getBitmap();

            int width = bitmapOrg.getWidth();
            int height = bitmapOrg.getHeight();
            int newWidth = width * 2;
            int newHeight = height * 2;

            // width/(width*2) is 0.5 for any non-zero width.
            float scaleWidth = ((float) width) / newWidth;
            float scaleHeight = ((float) height) / newHeight;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, false);

            return bitmap;
        }else{

            Bitmap bitmapOrg = ((BitmapDrawable) drawable).getBitmap();

            int width = bitmapOrg.getWidth();
            int height = bitmapOrg.getHeight();
            int newWidth = width * 4;
            int newHeight = height * 4;

            // width/(width*4) is 0.25, so older devices get a quarter-size bitmap.
            float scaleWidth = ((float) width) / newWidth;
            float scaleHeight = ((float) height) / newHeight;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            // Filtering is off (false), so the scaled bitmap uses nearest-neighbour sampling.
            Bitmap bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, false);

            return bitmap;
        }

    }

}
