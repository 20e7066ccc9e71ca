/*
 * Builds a settings screen whose switches, theme picker, links and account actions read and write
 * the shared theme object returned by Manager.getManager().getTema(). onCreateView inflates the
 * layout, binds each control to a field, seeds each control from its stored value before attaching
 * its listener, and ends by calling update() to paint colors. Category switches store their flag
 * and ask the activity from getAnimeDorama() to rebuild its menu, while the dark-mode switch and
 * the theme spinner ask it to redraw through updateMain(). update(), updateSpinner() and setDark()
 * all touch fields assigned in onCreateView, so they are meant to run only after it. Logout,
 * account deletion and cache clearing each confirm through a PopupDialog before acting.
 */
package com.renravex.animedorama.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.ui.PopupDialog;
import com.renravex.animedorama.ui.logIn.LogIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps a field for every control it recolors, because update() repaints all of them from the
 * current theme values each time it runs rather than relying on layout colors.
 */
public class ToolsFragment extends Fragment {

    /**
     * Icon views: update() tints each one with getBotones() in dark mode or getTexto() otherwise,
     * and the sound and notification icons are also swapped between on and off drawables as their
     * flags change.
     */
    private ImageView logo, img_confi, img_dark, img_sounds, img_notifications, img_twitter, img_facebook, img_ig, img_user, img_delete, img_cache, img_ads;
    private ImageView img_animes, img_doramas, img_series, img_movies, img_bl, img_admin;
    /**
     * Settings switches. Each one is given its stored value before its listener is attached, so
     * the first setChecked call never writes back to the theme or triggers a refresh.
     */
    private Switch dark, sound, notification, ads;
    /**
     * Category switches that decide which entries the activity menu shows; turning one on is
     * refused once getMenuItemsCount() reaches 4.
     */
    private Switch animes, doramas, series, movies, bl;
    /**
     * Labels and links; update() colors most of them with getBotones() in dark mode and getTexto()
     * in light mode, while version, company, nameapp, about and txt_raca always take getTexto().
     */
    private TextView version, company, nameapp, about, txt_raca, txt_logout, web, txt_cache, txt_user, txt_admin, lb_user;
    private TextView web_policy;
    /**
     * Cards recolored as a group by update(): getSecundario() in dark mode and getBotones() in
     * light mode, with ic_cardview_name turning white in light mode and cv_logo always taking
     * getBotones().
     */
    private CardView cv_darkmode, cv_sounds, cv_notifications, ic_cardview_name, cv_web_policy, cv_theme, cv_logout, cv_ads, cv_cache, cv_web_questionizer, cv_logo;
    private CardView cv_series, cv_doramas, cv_movies, cv_animes, cv_admin, cv_bl;
    private LinearLayout layout_user;
    /**
     * Theme picker whose zero-based position is stored through setTipoTema().
     */
    private Spinner sp_theme;
    private int check = 0;
    /**
     * Inflated layout, kept so update() can repaint its background after onCreateView has
     * returned.
     */
    private View root;

    /**
     * Binds and wires every control, then styles them. The order matters: listeners are attached
     * only after each control gets its stored value, and update() runs last so it can read the
     * final checked states for the thumb tints.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Hands this fragment and the constant 6 to the activity's setFragment before any view is
        // inflated.
        Manager.getManager().getAnimeDorama().setFragment(this, 6);
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_tools, container, false);
        // Lookups by id into the inflated layout; an id absent from fragment_tools would leave its
        // field null and make later calls on it throw.
        cv_darkmode = root.findViewById(R.id.cv_darkmode);
        ic_cardview_name = root.findViewById(R.id.ic_cardview_name);
        cv_sounds = root.findViewById(R.id.cv_sounds);
        cv_notifications = root.findViewById(R.id.cv_notifications);
        cv_web_questionizer = root.findViewById(R.id.cv_web_questionizer);
        cv_theme = root.findViewById(R.id.cv_theme);
        cv_logout = root.findViewById(R.id.cv_logout);
        cv_bl = root.findViewById(R.id.cv_bl);
        cv_logo = root.findViewById(R.id.cv_logo);
        cv_cache = root.findViewById(R.id.cv_cache);
        cv_ads = root.findViewById(R.id.cv_ads);
        cv_admin = root.findViewById(R.id.cv_admin);
        cv_movies = root.findViewById(R.id.cv_movies);
        cv_animes = root.findViewById(R.id.cv_animes);
        cv_doramas = root.findViewById(R.id.cv_doramas);
        cv_series = root.findViewById(R.id.cv_series);
        img_user = root.findViewById(R.id.img_user);
        img_confi = root.findViewById(R.id.img_confi);
        img_dark = root.findViewById(R.id.img_dark);
        img_sounds = root.findViewById(R.id.img_sounds);
        img_notifications = root.findViewById(R.id.img_notifications);
        img_twitter = root.findViewById(R.id.img_twitter);
        img_facebook = root.findViewById(R.id.img_facebook);
        img_ig = root.findViewById(R.id.img_ig);
        img_delete = root.findViewById(R.id.img_delete);
        img_cache = root.findViewById(R.id.img_cache);
        img_ads = root.findViewById(R.id.img_ads);
        img_admin = root.findViewById(R.id.img_admin);
        img_bl = root.findViewById(R.id.img_bl);
        img_movies = root.findViewById(R.id.img_movies);
        img_series = root.findViewById(R.id.img_series);
        img_animes = root.findViewById(R.id.img_animes);
        img_doramas = root.findViewById(R.id.img_doramas);
        cv_web_policy = root.findViewById(R.id.cv_web_policy);
        web_policy = root.findViewById(R.id.txt_web_policy);
        txt_cache = root.findViewById(R.id.txt_cache);
        lb_user= root.findViewById(R.id.lb_user);
        sp_theme = root.findViewById(R.id.sp_theme);
        about = root.findViewById(R.id.txt_about);
        txt_raca = root.findViewById(R.id.txt_raca);
        txt_admin = root.findViewById(R.id.txt_admin);
        txt_user = root.findViewById(R.id.txt_user);
        dark = (Switch) root.findViewById(R.id.dark_mode);
        sound = (Switch) root.findViewById(R.id.sounds);
        ads = (Switch) root.findViewById(R.id.ads);
        // Needs a signed-in user: getCurrentUser() is dereferenced directly to show the account
        // email.
        txt_user.setText(Manager.getManager().getmAuth().getCurrentUser().getEmail());
        layout_user = root.findViewById(R.id.layout_user);

        bl = (Switch) root.findViewById(R.id.bl);
        // Seeded before the listener exists, so this call does not store anything or rebuild the
        // menu.
        bl.setChecked(Manager.getManager().getTema().isBL());

        // Turning on is allowed only while getMenuItemsCount() is below 4. With three categories
        // shown, the flag is stored, the thumb is tinted with getBotones() and the menu is
        // rebuilt; with four, setChecked(false) flips the switch back, which re-enters this
        // listener through the unchecked branch, storing false and rebuilding the menu once more.
        bl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (Manager.getManager().getTema().getMenuItemsCount() < 4) {
                        Manager.getManager().getTema().setBL(isChecked);
                        // isChecked is true on this path, so the ternary always picks getBotones()
                        // here; the white side only matters in the unchecked branch.
                        bl.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        Manager.getManager().getAnimeDorama().setMenu();
                    } else {
                        // Reverting changes the checked state, so this listener fires again with
                        // isChecked false and the branch below writes false and calls setMenu().
                        bl.setChecked(false);
                    }
                } else {
                    // Turning a category off has no limit: the flag is stored, the thumb goes back
                    // to white and the menu is rebuilt every time.
                    Manager.getManager().getTema().setBL(isChecked);
                    bl.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    Manager.getManager().getAnimeDorama().setMenu();
                }


            }
        });


        movies = (Switch) root.findViewById(R.id.movies);
        movies.setChecked(Manager.getManager().getTema().isMovies());

        // Same rule as the BL switch: enabling needs getMenuItemsCount() below 4, and a refused
        // enable is undone by setChecked(false), which re-enters through the unchecked branch and
        // stores false.
        movies.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (Manager.getManager().getTema().getMenuItemsCount() < 4) {
                        Manager.getManager().getTema().setMovies(isChecked);
                        movies.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        Manager.getManager().getAnimeDorama().setMenu();

                    } else {
                        movies.setChecked(false);
                    }
                } else {
                    Manager.getManager().getTema().setMovies(isChecked);
                    movies.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    Manager.getManager().getAnimeDorama().setMenu();

                }

            }
        });

        series = (Switch) root.findViewById(R.id.series);
        series.setChecked(Manager.getManager().getTema().isSeries());

        // Series follows the same limit of fewer than four menu items before it can be switched
        // on, and always rebuilds the menu when switched off.
        series.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (Manager.getManager().getTema().getMenuItemsCount() < 4) {
                        Manager.getManager().getTema().setSeries(isChecked);
                        series.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        Manager.getManager().getAnimeDorama().setMenu();

                    } else {
                        series.setChecked(false);
                    }
                } else {
                    Manager.getManager().getTema().setSeries(isChecked);
                    series.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    Manager.getManager().getAnimeDorama().setMenu();

                }

            }
        });

        animes = (Switch) root.findViewById(R.id.animes);
        animes.setChecked(Manager.getManager().getTema().isAnimes());

        // Animes uses the same guard: at a count of 4 the switch snaps back off instead of adding
        // a fifth menu entry.
        animes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (Manager.getManager().getTema().getMenuItemsCount() < 4) {
                        Manager.getManager().getTema().setAnimes(isChecked);
                        animes.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        Manager.getManager().getAnimeDorama().setMenu();

                    } else {
                        animes.setChecked(false);
                    }
                } else {
                    Manager.getManager().getTema().setAnimes(isChecked);
                    animes.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    Manager.getManager().getAnimeDorama().setMenu();

                }

            }
        });


        doramas = (Switch) root.findViewById(R.id.doramas);
        doramas.setChecked(Manager.getManager().getTema().isDoramas());

        // Doramas uses the same guard and revert path as the other category switches.
        doramas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (Manager.getManager().getTema().getMenuItemsCount() < 4) {
                        Manager.getManager().getTema().setDoramas(isChecked);
                        doramas.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        Manager.getManager().getAnimeDorama().setMenu();

                    } else {
                        doramas.setChecked(false);
                    }
                } else {
                    Manager.getManager().getTema().setDoramas(isChecked);
                    doramas.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    Manager.getManager().getAnimeDorama().setMenu();

                }

            }
        });


        notification = (Switch) root.findViewById(R.id.notifications);
        // The in-app dark switch is offered only below Android 10 (API 29). From Q upward the card
        // is hidden and no listener is attached, so the dark field stays an unwired switch that
        // update() still styles.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            cv_darkmode.setVisibility(View.VISIBLE);


            dark.setChecked(Manager.getManager().getTema().isDark_mode());

            dark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores the flag, tints the thumb, redraws the activity with updateMain() and
                    // then rebuilds the spinner adapter so its rows pick up the new text color.
                    Manager.getManager().getTema().setDark_mode(isChecked);
                    dark.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    Manager.getManager().getAnimeDorama().updateMain();
                    // The adapter reads isDark_mode() when rows are drawn; installing a fresh
                    // adapter forces the rows to be drawn again and restores the selection from
                    // getTipoTema().
                    updateSpinner();
                }
            });


        } else {

            cv_darkmode.setVisibility(View.GONE);

        }


        sound.setChecked(Manager.getManager().getTema().isSonido());
        // Stores the flag, swaps the icon between the on and off drawables and then tints the new
        // drawable, because a freshly set drawable carries no color filter.
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Manager.getManager().getTema().setSonido(isChecked);
                sound.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);

                if (isChecked) {
                    img_sounds.setImageDrawable(Manager.getManager().getDrawable(R.drawable.sound_on));

                } else {
                    img_sounds.setImageDrawable(Manager.getManager().getDrawable(R.drawable.sound_off));

                }

                // Matches update(): getBotones() tint in dark mode, getTexto() otherwise. mutate()
                // keeps the filter on this drawable instead of every drawable that shares the
                // resource's state.
                if (Manager.getManager().getTema().isDark_mode()) {
                    img_sounds.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    img_sounds.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                }


            }
        });


        notification.setChecked(Manager.getManager().getTema().isNotification());
        // Handled like sound: flag stored, thumb tinted, icon swapped between the on and off
        // drawables, and the new icon tinted by dark mode.
        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Manager.getManager().getTema().setNotification(isChecked);
                notification.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);

                if (isChecked) {
                    img_notifications.setImageDrawable(Manager.getManager().getDrawable(R.drawable.notification_on));

                } else {
                    img_notifications.setImageDrawable(Manager.getManager().getDrawable(R.drawable.notification_off));

                }

                if (Manager.getManager().getTema().isDark_mode()) {
                    img_notifications.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    img_notifications.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                }

            }
        });

        // The stored value is shown even when the card ends up hidden just below.
        ads.setChecked(Manager.getManager().getTema().isAds());
        // Only non-admins with isShowAds() true get a working ads switch; for admins, or when
        // isShowAds() is false, the card is removed from layout and the switch has no listener.
        if (!Manager.getManager().isAdmin() && Manager.getManager().isShowAds()) {
            ads.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the flag and the thumb tint change here; no menu rebuild or main-screen
                    // refresh follows.
                    Manager.getManager().getTema().setAds(isChecked);
                    ads.getThumbDrawable().setColorFilter((isChecked) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);

                }
            });
        } else {
            cv_ads.setVisibility(View.GONE);
        }

        logo = root.findViewById(R.id.img_logo);

        version = root.findViewById(R.id.txt_version);
        company = root.findViewById(R.id.txt_company);
        nameapp = root.findViewById(R.id.txt_nameapp);
        // Version text comes from Manager.getVersion() rather than from resources.
        version.setText(Manager.getManager().getVersion());
        web = root.findViewById(R.id.txt_web);
        txt_logout = root.findViewById(R.id.txt_logout);
        // Credit line: the localized created_by string, a line break, then a fixed studio name.
        txt_raca.setText(Manager.getManager().getString(R.string.created_by) + "\nSampleStudio©");
        // Policy and web links open with ACTION_VIEW, leaving the choice of app to the system;
        // their addresses come from Manager.getPolicy() and Manager.getWeb().
        web_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(Manager.getManager().getPolicy()));
                startActivity(i);
            }
        });
        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(Manager.getManager().getWeb()));
                startActivity(i);
            }
        });
        company.setText(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.copyright).replace(";", "" + Calendar.getInstance().get(Calendar.YEAR)));
        nameapp.setText(getResources().getString(R.string.app_name));

        // Tapping the app name shows a count only to admins: it reads document ads in the anuncios
        // collection and toasts that document's ads field.
        nameapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Non-admins get no response; admin status is checked on each tap, not once at
                    // creation.
                    if (Manager.getManager().isAdmin()) {

                        Manager.getManager().getDB().collection("anuncios")
                                .document("ads")
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                        // A failed read or a missing document ends here with
                                        // nothing shown.
                                        if (task.isSuccessful()) {

                                            DocumentSnapshot ds = task.getResult();

                                            if (ds.exists()) {
                                                // The field goes through toString() and
                                                // Integer.parseInt, so it must hold a whole number
                                                // within int range; a stored 42 becomes the toast
                                                // text 42.
                                                long cant = Integer.parseInt(ds.getData().get("ads").toString());

                                                // The toast is posted through the activity's
                                                // runOnUiThread and uses the activity as context
                                                // rather than the fragment.
                                                Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(Manager.getManager().getAnimeDorama(), cant + "", Toast.LENGTH_LONG).show();

                                                    }
                                                });

                                            }


                                        }
                                    }
                                });

                    }
                } catch (Exception e) {
                }
            }
        });

        // Thirteen labels, theme 1 through theme 13. Spinner positions are zero-based, so the
        // label theme 5 sits at position 4, which is the value setTipoTema() receives.
        List<String> categories = new ArrayList<String>();
        categories.add(Manager.getManager().getString(R.string.theme) + " 1");
        categories.add(Manager.getManager().getString(R.string.theme) + " 2");
        categories.add(Manager.getManager().getString(R.string.theme) + " 3");
        categories.add(Manager.getManager().getString(R.string.theme) + " 4");
        categories.add(Manager.getManager().getString(R.string.theme) + " 5");
        categories.add(Manager.getManager().getString(R.string.theme) + " 6");
        categories.add(Manager.getManager().getString(R.string.theme) + " 7");
        categories.add(Manager.getManager().getString(R.string.theme) + " 8");
        categories.add(Manager.getManager().getString(R.string.theme) + " 9");
        categories.add(Manager.getManager().getString(R.string.theme) + " 10");
        categories.add(Manager.getManager().getString(R.string.theme) + " 11");
        categories.add(Manager.getManager().getString(R.string.theme) + " 12");
        categories.add(Manager.getManager().getString(R.string.theme) + " 13");

        // Both row kinds color android.R.id.text1 each time a row is drawn: getBotones() in dark
        // mode, getTexto() otherwise, so the rows follow the current mode without new data.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Manager.getManager().getAnimeDorama(), android.R.layout.simple_spinner_dropdown_item, categories) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (Manager.getManager().getTema().isDark_mode()) {
                    tv.setTextColor(Manager.getManager().getTema().getBotones());
                } else {
                    tv.setTextColor(Manager.getManager().getTema().getTexto());

                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (Manager.getManager().getTema().isDark_mode()) {
                    tv.setTextColor(Manager.getManager().getTema().getBotones());
                } else {
                    tv.setTextColor(Manager.getManager().getTema().getTexto());
                }
                return view;
            }
        };

        sp_theme.setAdapter(dataAdapter);
        // The stored selection is restored before the listener is attached.
        sp_theme.setSelection(Manager.getManager().getTema().getTipoTema());

        sp_theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Stores the zero-based position as the theme type and asks the activity to redraw
                // through updateMain().
                Manager.getManager().getTema().setTipoTema(position);
                Manager.getManager().getAnimeDorama().updateMain();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        // Social icons open fixed profile addresses with ACTION_VIEW, handing the link to whatever
        // app the system picks.
        img_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://twitter.com/sample_studio"));
                startActivity(i);
            }
        });

        img_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.facebook.com/sample-studio"));
                startActivity(i);
            }
        });

        img_ig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.instagram.com/sample_studio"));
                startActivity(i);
            }
        });

        // Logout asks for confirmation first; only the dialog's click listener does the work.
        txt_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = Manager.getManager().getAnimeDorama();
                PopupDialog pd = new PopupDialog(context);
                pd.showMessage(context.getString(R.string.logout), context.getString(R.string.ask_logout), context.getDrawable(R.drawable.user), context.getString(R.string.accept), context.getString(R.string.cancel));
                pd.progressBar(false);
                pd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The session is cleared before navigating, so the login screen opens
                        // signed out; finishAfterTransition() then removes the current activity so
                        // back does not return to settings.
                        Manager.getManager().logout();
                        Manager.getManager().getAnimeDorama().transition(new Intent(Manager.getManager().getAnimeDorama(), LogIn.class));
                        Manager.getManager().getAnimeDorama().finishAfterTransition();
                        pd.close();

                    }
                });


            }
        });

        // Account deletion is confirmed through a yes/no dialog, then calls delete() on the
        // current auth user.
        img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = Manager.getManager().getAnimeDorama();
                PopupDialog pd = new PopupDialog(context);
                pd.showMessage(context.getString(R.string.delete_account), context.getString(R.string.ask_delete_account), context.getDrawable(R.drawable.user), context.getString(R.string.yes), context.getString(R.string.no));
                pd.progressBar(false);
                pd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user document is deleted only once the auth account is, so a failed
                        // delete keeps it; the uid is read now, before the account goes.
                        final String uid = Manager.getManager().getmAuth().getCurrentUser().getUid();

                        // Deletion is asynchronous; everything that follows happens in the
                        // callbacks below.
                        Manager.getManager().getmAuth().getCurrentUser().delete()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            // Removes the user document keyed by the uid captured
                                            // before deletion; its result is not awaited, so
                                            // navigation goes ahead without waiting for it.
                                            Manager.getManager().getDB().collection("user").document(uid).delete();

                                            // logout() sits in its own try so an exception there
                                            // still lets the screen switch to login.
                                            try {
                                                Manager.getManager().logout();
                                            } catch (Exception e) {
                                            }

                                            Manager.getManager().getAnimeDorama().transition(new Intent(Manager.getManager().getAnimeDorama(), LogIn.class));
                                            Manager.getManager().getAnimeDorama().finishAfterTransition();
                                            pd.close();

                                        } else {

                                            // An unsuccessful task leads to a new error dialog
                                            // with accept as both button labels and
                                            // buttonAccept(false) applied; the confirmation dialog
                                            // is not closed on this path.
                                            try {
                                                Context context = Manager.getManager().getAnimeDorama();
                                                PopupDialog pd = new PopupDialog(context);
                                                pd.showMessage(context.getResources().getString(R.string.user), context.getResources().getString(R.string.error_delete_user), context.getDrawable(R.drawable.delete), context.getResources().getString(R.string.accept), context.getResources().getString(R.string.accept));
                                                pd.progressBar(false);
                                                pd.buttonAccept(false);


                                            } catch (Exception e) {
                                            }


                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            // A failed task reaches this listener as well as the else branch
                            // above, and it builds the same error dialog from the same strings.
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                try {
                                    Context context = Manager.getManager().getAnimeDorama();
                                    PopupDialog pd = new PopupDialog(context);
                                    pd.showMessage(context.getResources().getString(R.string.user), context.getResources().getString(R.string.error_delete_user), context.getDrawable(R.drawable.delete), context.getResources().getString(R.string.accept), context.getResources().getString(R.string.accept));
                                    pd.progressBar(false);
                                    pd.buttonAccept(false);


                                } catch (Exception ex) {
                                }
                            }
                        });

                    }
                });


            }
        });

        // Cache clearing, after confirmation, empties the images folder under the app's external
        // files directory.
        txt_cache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Para borrar la cache
                Context context = Manager.getManager().getAnimeDorama();
                PopupDialog pd = new PopupDialog(context);
                pd.showMessage(context.getString(R.string.delete_cache), context.getString(R.string.ask_cache), context.getDrawable(R.drawable.user), context.getString(R.string.accept), context.getString(R.string.cancel));
                pd.progressBar(false);
                pd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // The folder sits under getExternalFilesDir(null), the app-specific
                            // external directory. Only direct children are deleted, and
                            // File.delete() leaves any non-empty subfolder in place.
                            File imagenes = new File(Manager.getManager().getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "images/");
                            if (imagenes.exists()) {
                                for (File child : imagenes.listFiles())
                                    child.delete();
                                // The toast appears only when the folder existed; when it is
                                // missing the dialog just closes.
                                Manager.getManager().getAnimeDorama().MensajeToast(getString(R.string.deleted_cache));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached after success or a caught exception, so the dialog closes in
                        // both cases.
                        pd.close();

                    }
                });


            }
        });


        // Opens the Admin screen through the activity's transition(); the card holding this link
        // is visible only to admins.
        txt_admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Manager.getManager().getAnimeDorama(), Admin.class);
                Manager.getManager().getAnimeDorama().transition(i);

            }
        });


        // Admin card visibility is decided once here from isAdmin().
        if (Manager.getManager().isAdmin()) {
            cv_admin.setVisibility(View.VISIBLE);
        } else {
            cv_admin.setVisibility(View.GONE);
        }

        // Tapping the user icon checks isAdmin() again, so the admin card can appear or disappear
        // if that flag changes after the view was built.
        img_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Manager.getManager().isAdmin()) {
                    cv_admin.setVisibility(View.VISIBLE);
                } else {
                    cv_admin.setVisibility(View.GONE);
                }

            }
        });

        // Runs last so every field it paints is assigned and the switches already hold their
        // stored states for the thumb tints.
        update();

        // Sound and notification cards are hidden unconditionally after styling; their listeners
        // stay attached but the controls are not reachable on screen.
        cv_sounds.setVisibility(View.GONE);
        cv_notifications.setVisibility(View.GONE);

        return root;
    }

    /**
     * Sets the dark switch from other code. Below Android 10, a change of state fires the
     * listener, storing the flag and refreshing the activity and spinner; from 10 up no listener
     * exists and only the switch moves. onCreateView must have run first, since dark is assigned
     * there.
     */
    public void setDark(boolean b) {
        dark.setChecked(b);
    }

    /**
     * Replaces the spinner adapter with one built the same way as in onCreateView, then restores
     * the stored selection, so the rows are drawn again with the current text colors.
     */
    private void updateSpinner() {
        List<String> categories = new ArrayList<String>();
        categories.add(Manager.getManager().getString(R.string.theme) + " 1");
        categories.add(Manager.getManager().getString(R.string.theme) + " 2");
        categories.add(Manager.getManager().getString(R.string.theme) + " 3");
        categories.add(Manager.getManager().getString(R.string.theme) + " 4");
        categories.add(Manager.getManager().getString(R.string.theme) + " 5");
        categories.add(Manager.getManager().getString(R.string.theme) + " 6");
        categories.add(Manager.getManager().getString(R.string.theme) + " 7");
        categories.add(Manager.getManager().getString(R.string.theme) + " 8");
        categories.add(Manager.getManager().getString(R.string.theme) + " 9");
        categories.add(Manager.getManager().getString(R.string.theme) + " 10");
        categories.add(Manager.getManager().getString(R.string.theme) + " 11");
        categories.add(Manager.getManager().getString(R.string.theme) + " 12");
        categories.add(Manager.getManager().getString(R.string.theme) + " 13");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Manager.getManager().getAnimeDorama(), android.R.layout.simple_spinner_dropdown_item, categories) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (Manager.getManager().getTema().isDark_mode()) {
                    tv.setTextColor(Manager.getManager().getTema().getBotones());
                } else {
                    tv.setTextColor(Manager.getManager().getTema().getTexto());
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (Manager.getManager().getTema().isDark_mode()) {
                    tv.setTextColor(Manager.getManager().getTema().getBotones());
                } else {
                    tv.setTextColor(Manager.getManager().getTema().getTexto());

                }
                return view;
            }
        };

        sp_theme.setAdapter(dataAdapter);
        sp_theme.setSelection(Manager.getManager().getTema().getTipoTema());
    }

    /**
     * Repaints every control from the current theme values. The whole body sits in one try, so the
     * first exception, such as a null field when called before onCreateView, stops the remaining
     * styling and is only printed.
     */
    public void update() {
        try {


            // Icons are chosen before tinting, because the tints below apply to whichever drawable
            // is current at that moment.
            if (Manager.getManager().getTema().isSonido() == true) {
                img_sounds.setImageDrawable(Manager.getManager().getDrawable(R.drawable.sound_on));

            } else {
                img_sounds.setImageDrawable(Manager.getManager().getDrawable(R.drawable.sound_off));

            }

            if (Manager.getManager().getTema().isNotification() == true) {
                img_notifications.setImageDrawable(Manager.getManager().getDrawable(R.drawable.notification_on));

            } else {
                img_notifications.setImageDrawable(Manager.getManager().getDrawable(R.drawable.notification_off));
            }

            // Actualizar el fondo
            root.setBackgroundColor(Manager.getManager().getTema().getFondo());
            // layout_user takes getSecundario() in both modes, unlike the cards, which switch
            // colors with the mode.
            layout_user.setBackgroundColor(Manager.getManager().getTema().getSecundario());


            // Actualizar colores de los elementos
            if (Manager.getManager().getTema().isDark_mode()) {

                // Dark mode: the dropdown background takes getPrincipal(), the spinner's own
                // background, the icons and the label text take getBotones(), and the cards take
                // getSecundario().
                sp_theme.getPopupBackground().mutate().setColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC_ATOP);
                sp_theme.getBackground().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);


                img_dark.setImageDrawable(Manager.getManager().getDrawable(R.drawable.dark_on));
                img_dark.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_sounds.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_notifications.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_ads.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_admin.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_bl.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_movies.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_series.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_animes.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_doramas.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_cache.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                img_delete.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);

                cv_darkmode.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_sounds.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_notifications.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_web_questionizer.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                ic_cardview_name.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_web_policy.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_theme.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_logout.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_cache.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_ads.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_admin.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_movies.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_series.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_animes.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_doramas.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                cv_bl.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                dark.setTextColor(Manager.getManager().getTema().getBotones());
                sound.setTextColor(Manager.getManager().getTema().getBotones());
                notification.setTextColor(Manager.getManager().getTema().getBotones());
                ads.setTextColor(Manager.getManager().getTema().getBotones());
                bl.setTextColor(Manager.getManager().getTema().getBotones());
                movies.setTextColor(Manager.getManager().getTema().getBotones());
                series.setTextColor(Manager.getManager().getTema().getBotones());
                animes.setTextColor(Manager.getManager().getTema().getBotones());
                doramas.setTextColor(Manager.getManager().getTema().getBotones());
                web.setTextColor(Manager.getManager().getTema().getBotones());
                txt_logout.setTextColor(Manager.getManager().getTema().getBotones());
                txt_admin.setTextColor(Manager.getManager().getTema().getBotones());
                web_policy.setTextColor(Manager.getManager().getTema().getBotones());
                txt_cache.setTextColor(Manager.getManager().getTema().getBotones());
                txt_user.setTextColor(Manager.getManager().getTema().getBotones());
                lb_user.setTextColor(Manager.getManager().getTema().getBotones());

            } else {

                // Light mode: the dropdown background is white, the spinner background and the
                // icons take getTexto(), the cards take getBotones() and the labels take
                // getTexto().
                sp_theme.getPopupBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                sp_theme.getBackground().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);

                img_dark.setImageDrawable(Manager.getManager().getDrawable(R.drawable.dark_off));
                img_dark.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                img_sounds.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                img_notifications.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                img_cache.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                img_ads.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                img_admin.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                img_bl.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                img_movies.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                img_series.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                img_animes.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                img_doramas.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);


                img_delete.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);

                cv_darkmode.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_sounds.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_notifications.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_web_questionizer.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_web_policy.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                // The name card alone turns white in light mode instead of taking getBotones().
                ic_cardview_name.setCardBackgroundColor(Color.WHITE);
                cv_theme.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_logout.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_cache.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_ads.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_admin.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_movies.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_series.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_animes.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_doramas.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                cv_bl.setCardBackgroundColor(Manager.getManager().getTema().getBotones());


                dark.setTextColor(Manager.getManager().getTema().getTexto());
                sound.setTextColor(Manager.getManager().getTema().getTexto());
                notification.setTextColor(Manager.getManager().getTema().getTexto());
                ads.setTextColor(Manager.getManager().getTema().getTexto());
                bl.setTextColor(Manager.getManager().getTema().getTexto());
                movies.setTextColor(Manager.getManager().getTema().getTexto());
                series.setTextColor(Manager.getManager().getTema().getTexto());
                animes.setTextColor(Manager.getManager().getTema().getTexto());
                doramas.setTextColor(Manager.getManager().getTema().getTexto());
                web.setTextColor(Manager.getManager().getTema().getTexto());
                txt_logout.setTextColor(Manager.getManager().getTema().getTexto());
                txt_admin.setTextColor(Manager.getManager().getTema().getTexto());
                web_policy.setTextColor(Manager.getManager().getTema().getTexto());
                txt_cache.setTextColor(Manager.getManager().getTema().getTexto());
                txt_user.setTextColor(Manager.getManager().getTema().getTexto());
                lb_user.setTextColor(Manager.getManager().getTema().getTexto());


            }


            // These two icons take getTexto() in both modes, outside the dark and light branches.
            img_user.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
            img_confi.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);

            // Thumb tint follows each switch's current state: checked uses getBotones(); unchecked
            // uses white, and MULTIPLY by white (255, 255, 255) keeps every color channel, so the
            // thumb shows its own colors.
            dark.getThumbDrawable().setColorFilter((dark.isChecked()) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
            sound.getThumbDrawable().setColorFilter((sound.isChecked()) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
            notification.getThumbDrawable().setColorFilter((notification.isChecked()) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
            bl.getThumbDrawable().setColorFilter((bl.isChecked()) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
            movies.getThumbDrawable().setColorFilter((movies.isChecked()) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
            series.getThumbDrawable().setColorFilter((series.isChecked()) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
            animes.getThumbDrawable().setColorFilter((animes.isChecked()) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
            doramas.getThumbDrawable().setColorFilter((doramas.isChecked()) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
            ads.getThumbDrawable().setColorFilter((ads.isChecked()) ? Manager.getManager().getTema().getBotones() : Color.WHITE, PorterDuff.Mode.MULTIPLY);
            version.setTextColor(Manager.getManager().getTema().getTexto());
            company.setTextColor(Manager.getManager().getTema().getTexto());
            nameapp.setTextColor(Manager.getManager().getTema().getTexto());
            about.setTextColor(Manager.getManager().getTema().getTexto());
            txt_raca.setTextColor(Manager.getManager().getTema().getTexto());
            // The logo card takes getBotones() in both modes.
            cv_logo.setCardBackgroundColor(Manager.getManager().getTema().getBotones());
        } catch (Exception e) {
            // Errors are printed and the rest of the repaint is skipped; nothing is rethrown to
            // the caller.
            e.printStackTrace();
        }


    }


}
