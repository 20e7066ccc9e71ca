/*
 * Shows one InfoLogIn entry as an image and a description, with the description drawn in the
 * current theme's text color. The entry comes only through the one-argument constructor. With the
 * no-argument constructor, which Android uses when it recreates a fragment, the entry stays null
 * and the views are left unfilled.
 */
package com.renravex.animedorama.ui.logIn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.InfoLogIn;

public class FragmentInfoLogin extends Fragment {
    private ViewGroup rootView;
    private InfoLogIn data;
    private TextView description;
    private ImageView img;
    public FragmentInfoLogin(){
    }
    public FragmentInfoLogin(InfoLogIn dato){
        this.data = dato;
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView =  (ViewGroup) inflater.inflate(R.layout.fragment_info_login, container, false);
        img = (ImageView) rootView.findViewById(R.id.img_dato);
        description = (TextView) rootView.findViewById(R.id.txt_description);
        description.setTextColor(Manager.getManager().getTema().getTexto());
        // With no entry, the image and text keep whatever the fragment_info_login layout defines,
        // so the page still shows without crashing.
        if(data != null){
            img.setImageBitmap(data.getBitmap());
            description.setText(data.getDescription());
        }
        return rootView;
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
