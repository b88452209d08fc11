/*
 * A screen holding only a toolbar whose back icon hands the activity to
 * ViewManager.isBackFragment. The layout frag_guide supplies the rest of what it shows.
 */
package com.dormevik.stock.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.R;

/**
 * The membership cancel guide of the my page.
 */
public class GuideFrag extends Fragment {
    Context context = null;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept because the click listener needs a Context when it fires, after this callback has
        // returned.
        context = getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last argument is false so that the fragment system, not the inflater, attaches the
        // view to the container.
        View v = inflater.inflate(R.layout.frag_guide, container, false);

        toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.custom_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured field is read at click time, so the listener sees the context set
                // in onCreate.
                ViewManager.getInstance().isBackFragment(context);
            }
        });
        return v;
    }
}
