/*
 * Shows an admin screen with two lists read from Firestore, the "admin" collection and the
 * "premium" collection, and lets the user add a name to either. onCreate registers the activity
 * with Manager, wires views and buttons, builds the toolbar through setToolbar and then calls
 * checkDarkMode, which sets the Tema dark flag and calls update. update recolours the screen from
 * Manager's Tema, creates fresh List_Admin adapters and calls getItems. getItems runs two
 * background threads that query Firestore, sort by name and hand each list to its adapter on the
 * UI thread. addUser opens a dialog that writes a new document and, on success, calls update again
 * to reload both lists.
 */
package com.renravex.animedorama.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Item_Admin;
import com.renravex.animedorama.objetos.List_Admin;
import com.renravex.animedorama.ui.PopupDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Admin extends AppCompatActivity {

    private AppBarConfiguration appBarConfiguration;
    private Toolbar toolbar;
    private CollapsingToolbarLayout col;
    private RecyclerView mRecyclerView;
    private RecyclerView mRecyclerViewUsers;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mAdapterUsers;
    private LinearLayoutManager mLayoutManager;
    private LinearLayoutManager mLayoutManagerUsers;
    /**
     * Adapters for the two lists, replaced by new instances on every update call: type 0 is the
     * admin collection and type 1 the premium collection, the same codes addUser takes.
     */
    private List_Admin admins;
    private List_Admin users;
    private ProgressBar circularProgressbar;
    private Button bt_cancel;
    private TextView txt_admins;
    private TextView txt_users;
    private ImageView img_admin;
    private ImageView img_user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        // Done before anything else so that Manager.getAdminView, used below to build the layout
        // managers, already returns this activity.
        Manager.getManager().setAdminView(this);

        img_admin = (ImageView)findViewById(R.id.img_admin);
        img_user = (ImageView)findViewById(R.id.img_user);

        circularProgressbar = (ProgressBar) findViewById(R.id.circularProgressbar);
        // Shown at start and again on each update; getItems hides it when a list arrives.
        circularProgressbar.setVisibility(View.VISIBLE);
        // SRC_IN keeps only the spinner's own pixels and paints them in the Tema getBotones
        // colour.
        circularProgressbar.getIndeterminateDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_IN);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_admins);
        mRecyclerViewUsers = (RecyclerView) findViewById(R.id.recycler_users);

        mLayoutManager = new LinearLayoutManager(Manager.getManager().getAdminView());
        mLayoutManagerUsers = new LinearLayoutManager(Manager.getManager().getAdminView());

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerViewUsers.setLayoutManager(mLayoutManagerUsers);

        col = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        // Title drawing is turned off on the collapsing layout so that only the toolbar shows a
        // title.
        col.setTitleEnabled(false);

        bt_cancel = (Button)findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Called on the UI thread, runOnUiThread runs the block at once, so the toolbar is already
        // set as the support action bar when the next line changes it.
        setToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        txt_admins = (TextView)findViewById(R.id.txt_admins);
        txt_users = (TextView)findViewById(R.id.txt_users);

        // The admin icon opens the add dialog for type 0 (admin collection), the user icon for
        // type 1 (premium collection).
        img_admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUser(0);
            }
        });

        img_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUser(1);
            }
        });

        // Run last, since update uses the toolbar, recycler views, texts, button and icons found
        // above.
        checkDarkMode();
    }

    /**
     * Replaces the toolbar inside the collapsing layout with one inflated from R.layout.black when
     * Tema is dark, else from R.layout.white, then installs it as the action bar. inflate with col
     * as root attaches the layout to col and returns col itself, so findViewById searches the
     * whole collapsing layout; removing the old toolbar first keeps that search from returning it
     * and keeps two toolbars out of col. Work is posted with runOnUiThread, so any thread may call
     * it.
     */
    public void setToolbar() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if(Manager.getManager().getTema().isDark_mode()) {

                    if(toolbar != null) {
                        col.removeView(toolbar);
                        toolbar = null;
                    }

                    View child = getLayoutInflater().inflate(R.layout.black, col);
                    toolbar = (Toolbar) child.findViewById(R.id.toolbar);
                } else {

                    if(toolbar != null) {
                        col.removeView(toolbar);
                        toolbar = null;
                    }

                    View child = getLayoutInflater().inflate(R.layout.white, col);
                    toolbar = (Toolbar) child.findViewById(R.id.toolbar);
                }
                setSupportActionBar(toolbar);
                onCreateOptionsMenu(null);
            }
        });
    }

    /**
     * Only on API 29 and up the system night mode is read and copied into Tema: for example uiMode
     * 0x21 masked with UI_MODE_NIGHT_MASK (0x30) gives 0x20, UI_MODE_NIGHT_YES, so dark mode
     * becomes true. A masked value matching neither case, such as UI_MODE_NIGHT_UNDEFINED, leaves
     * Tema as is and update is not called. Below API 29 the stored Tema flag is kept and update
     * runs directly.
     */
    public void checkDarkMode() {
        if(Build.VERSION.SDK_INT >= 29) {
            try {
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                    case Configuration.UI_MODE_NIGHT_NO:
                        Manager.getManager().getTema().setDark_mode(false);
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                update();
                            }
                        });
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        Manager.getManager().getTema().setDark_mode(true);
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                update();
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            update();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the Tema colours to the window, toolbar, button, texts and icons, and reloads both
     * lists. Each call builds new List_Admin adapters, so rows from an earlier load are dropped.
     * getItems starts before the adapters are attached, but its results come back later on the UI
     * thread to the same list objects attached here.
     */
    public void update() {

        try {
            // Toolbar keeps its collapse icon in a private field, read here by reflection so it
            // can be tinted with getBotones. Any failure, such as the field not existing or
            // holding no drawable, is caught and printed so the rest of update still runs.
            Field value = toolbar.getClass().getDeclaredField("mCollapseIcon");
            value.setAccessible(true);

            Drawable img = (Drawable)value.get(toolbar);
            // mutate gives this toolbar its own drawable state so the tint does not change other
            // users of the same resource.
            img = img.mutate();

            img.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        circularProgressbar.setVisibility(View.VISIBLE);

        admins = new List_Admin();
        admins.setType(0);

        users = new List_Admin();
        users.setType(1);

        getItems();

        mAdapter = admins;
        mAdapterUsers = users;

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerViewUsers.setAdapter(mAdapterUsers);

        // The root background follows Tema getPrincipal only in dark mode; light mode uses white.
        if(Manager.getManager().getTema().isDark_mode()) {
            mRecyclerView.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());
        } else {
            mRecyclerView.getRootView().setBackgroundColor(Color.WHITE);
        }

        getWindow().setStatusBarColor(Manager.getManager().getTema().getPrincipal());
        getWindow().setNavigationBarColor(Manager.getManager().getTema().getPrincipal());
        toolbar.setBackgroundColor(Manager.getManager().getTema().getPrincipal());

        toolbar.setSubtitleTextColor(Manager.getManager().getTema().getTexto());
        toolbar.setTitleTextColor(Manager.getManager().getTema().getTexto());

        bt_cancel.setTextColor(Manager.getManager().getTema().getTexto());
        bt_cancel.getBackground().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);

        onCreateOptionsMenu(null);

        txt_admins.setTextColor(Manager.getManager().getTema().getTexto());
        txt_users.setTextColor(Manager.getManager().getTema().getTexto());

        // Tinting mutated drawables keeps the add icons in getBotones without touching the shared
        // resource.
        img_admin.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
        img_user.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Loads the admin and premium collections on two separate background threads, so each list
     * appears as soon as its own query ends. Tasks.await blocks only that background thread until
     * Firestore answers. The fields are copied into final locals first, so each thread fills the
     * lists created by the update that started it even if a later update has replaced the fields.
     */
    public void getItems() {
        final List_Admin admins = this.admins, users = this.users;
        new Thread(new Runnable() {
            public void run() {
                try {
                    ArrayList<Item_Admin> data = new ArrayList();

                    QuerySnapshot document = Tasks.await(Manager.getManager().getDB().collection("admin").get());
                    for(QueryDocumentSnapshot doc : document) {
                        // Each row is the document ID plus the string form of its "admin" field.
                        // For a document without that field get returns null and toString throws,
                        // which the catch below prints, so this list is not delivered and this
                        // thread does not hide the progress bar.
                        data.add(new Item_Admin(doc.getId(), doc.get("admin").toString()));
                    }
                    // Case-insensitive sort by getName, so "alice", "Bob", "carl" keep that order
                    // instead of the capitalised name sorting first.
                    Collections.sort(data, new Comparator<Item_Admin>() {
                        @Override
                        public int compare(Item_Admin one, Item_Admin other) {
                            return one.getName().compareToIgnoreCase(other.getName());
                        }
                    });

                    // The progress bar is hidden, and the list handed to its adapter, through the
                    // main activity's runOnUiThread rather than this activity's. Whichever list
                    // finishes first hides it, so it can disappear while the other list is still
                    // loading.
                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            admins.setLista(data);
                            circularProgressbar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    // A failed query or await is only printed; the adapter keeps its empty list.
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            public void run() {
                try {
                    ArrayList<Item_Admin> data = new ArrayList();

                    // Same steps as the admin thread, but for the premium collection, its "user"
                    // field and the users adapter.
                    QuerySnapshot document = Tasks.await(Manager.getManager().getDB().collection("premium").get());
                    for(QueryDocumentSnapshot doc : document) {
                        data.add(new Item_Admin(doc.getId(), doc.get("user").toString()));
                    }
                    Collections.sort(data, new Comparator<Item_Admin>() {
                        @Override
                        public int compare(Item_Admin one, Item_Admin other) {
                            return one.getName().compareToIgnoreCase(other.getName());
                        }
                    });

                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            users.setLista(data);
                            circularProgressbar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Plays the left_out_out and left_in_out animation pair, finishes the activity and points
     * Manager's context back to the activity returned by getAnimeDorama.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.transition.left_out_out, R.transition.left_in_out);
        finishAfterTransition();

        Manager.getManager().setContext(Manager.getManager().getAnimeDorama());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            // The home button closes the screen like the back key. Any exception while handling an
            // item is swallowed and reported as not handled.
            switch(item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();

                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows an information popup with the given text, an info icon and an accept label, with the
     * PopupDialog's progress bar and cancel button hidden. It posts to the UI thread, so it can be
     * called from any thread.
     */
    public void MensajeDialog(String mensaje) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    Context context = Admin.this;

                    PopupDialog dialog = new PopupDialog(Admin.this);
                    dialog.showMessage(context.getResources().getString(R.string.information), mensaje, context.getDrawable(R.drawable.info), context.getResources().getString(R.string.accept), context.getResources().getString(R.string.no));
                    dialog.progressBar(false);
                    dialog.buttonCancel(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts another activity from here with the left_in_in and left_out_in animation pair.
     */
    public void transition(final Intent intent) {
        this.startActivity(intent);
        this.overridePendingTransition(R.transition.left_in_in, R.transition.left_out_in);
    }

    /**
     * Opens a dialog for adding one name: type 0 writes to the admin collection under the "admin"
     * field, any other value to premium under "user". Styling comes from Tema. In dark mode the
     * title and body use getSecundario and the buttons are filled with getPrincipal. Otherwise the
     * title uses getPrincipal, the body is white and the buttons are filled with getBotones.
     */
    public void addUser(final int type) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Admin.this, R.style.alert_dialog);

            TextView title = new TextView(this);
            if(type == 0)
                title.setText("Agregar Administrador");
            else
                title.setText("Agregar Usuario");

            if(Manager.getManager().getTema().isDark_mode()) {
                title.setBackgroundColor(Manager.getManager().getTema().getSecundario());
            } else {
                title.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
            }
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Manager.getManager().getTema().getTexto());
            title.setTextSize(20);
            dialogBuilder.setCustomTitle(title);
            // Not cancelable, so touching outside or pressing back does not close it; only the
            // cancel button or a finished save does.
            dialogBuilder.setCancelable(false);

            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.popup_add_list, null);

            ImageView img = (ImageView)dialogView.findViewById(R.id.img_info);

            img.setImageDrawable(Manager.getManager().getDrawable(R.drawable.user));
            img.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);

            if(Manager.getManager().getTema().isDark_mode()) {
                ((CardView)dialogView.findViewById(R.id.cv_name)).setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());
            } else {
                ((CardView)dialogView.findViewById(R.id.cv_name)).setCardBackgroundColor(Color.WHITE);
            }

            TextInputLayout field_name = (TextInputLayout)dialogView.findViewById(R.id.field_name);

            TextInputEditText editText = (TextInputEditText)dialogView.findViewById(R.id.txt_name);
            field_name.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
            field_name.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));

            editText.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
            editText.setTextColor(Manager.getManager().getTema().getTexto());
            editText.setHintTextColor(Manager.getManager().getTema().getTexto());

            Drawable drab = editText.getBackground();
            // Mode SRC draws the filter colour over the whole drawable area regardless of its own
            // pixels, unlike the SRC_ATOP tints elsewhere in this class.
            drab.mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));

            Button bt_save = (Button) dialogView.findViewById(R.id.bt_save);
            Button bt_cancel = (Button)dialogView.findViewById(R.id.bt_cancel);
            if(Manager.getManager().getTema().isDark_mode()) {
                dialogView.setBackgroundColor(Manager.getManager().getTema().getSecundario());

                drab = bt_save.getBackground();
                drab.mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));
                bt_save.setTextColor(Manager.getManager().getTema().getBotones());

                drab = bt_cancel.getBackground();
                drab.mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));
                bt_cancel.setTextColor(Manager.getManager().getTema().getBotones());
            } else {
                dialogView.setBackgroundColor(Color.WHITE);

                drab = bt_save.getBackground();
                drab.mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));
                bt_save.setTextColor(Manager.getManager().getTema().getTexto());

                drab = bt_cancel.getBackground();
                drab.mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));
                bt_cancel.setTextColor(Manager.getManager().getTema().getTexto());
            }

            dialogBuilder.setView(dialogView);

            final AlertDialog alertDialog = dialogBuilder.create();
            // Set on the created dialog before show so the animation applies when it opens.
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.alert_dialog;
            alertDialog.show();

            bt_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Input is trimmed before the check and the save, so "  Ana " is stored as
                    // "Ana". A name of only spaces counts as empty and shows the write_name_error
                    // popup while the dialog stays open.
                    if (editText.getText().toString().trim().length() > 0) {
                        if(type == 0) {
                            DocumentReference rf = Manager.getManager().getDB().collection("admin").document();
                            Map<String, Object> d = new HashMap<>();
                            d.put("admin", editText.getText().toString().trim());
                            rf.set(d, SetOptions.merge())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // On success update rebuilds both lists so the new
                                            // name appears. The dialog closes once the write
                                            // completes whether or not it succeeded, and a failure
                                            // shows no message.
                                            if (task.isSuccessful()) {
                                                Toast.makeText(Admin.this, "Usuario agregado correctamente", Toast.LENGTH_LONG).show();
                                                update();
                                            }
                                            alertDialog.cancel();
                                        }
                                    });
                        } else {
                            // Same flow for the premium collection with the "user" field.
                            DocumentReference rf = Manager.getManager().getDB().collection("premium").document();
                            Map<String, Object> d = new HashMap<>();
                            d.put("user", editText.getText().toString().trim());
                            rf.set(d, SetOptions.merge())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                Toast.makeText(Admin.this, "Usuario agregado correctamente", Toast.LENGTH_LONG).show();
                                                update();
                                            }
                                            alertDialog.cancel();
                                        }
                                    });
                        }
                    } else {
                        MensajeDialog(Admin.this.getString(R.string.write_name_error));
                    }
                }
            });

            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                }
            });
        } catch (Exception e) {
            // Any exception while building or showing the dialog is only printed.
            e.printStackTrace();
        }
    }
}
