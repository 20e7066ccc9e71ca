/*
 * Feeds a ViewPager2 with one FragmentInfoLogin per InfoLogIn in a list that is handed over
 * through setLista. createFragment passes the position to getFragment, which builds a new fragment
 * around that entry, so each page shows the list element at the same index.
 */
package com.renravex.animedorama.ui.logIn;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.renravex.animedorama.objetos.InfoLogIn;

import java.util.ArrayList;

public class PagerAdapterLogin extends FragmentStateAdapter {
    private ArrayList<InfoLogIn> lista;
    public void setLista(ArrayList<InfoLogIn> lista) {
        this.lista = lista;
    }
    public PagerAdapterLogin(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return getFragment(position);
    }

    @Override
    public int getItemCount() {
        // The list field starts null, so setLista must be called before the pager is given this
        // adapter and asks for the page count.
        return lista.size();
    }
    /**
     * Creates the info fragment for the given page.
     *
     * @param position :For which position the fragment is created.
     */
    public Fragment getFragment(int position) {
        // The pager asks only for positions 0 to size-1, so the get stays in range while the list
        // is unchanged.
        FragmentInfoLogin fragment = new FragmentInfoLogin(lista.get(position));
        return fragment;
    }
}
