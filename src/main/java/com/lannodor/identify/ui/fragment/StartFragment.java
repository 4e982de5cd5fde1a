/*
 * Shows the fragment_start layout and, when its btnNext button is tapped, asks
 * UtilMetodos.setFragmentStart to show a new PermissionFragment in the host activity.
 */
package com.lannodor.identify.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lannodor.identify.R;
import com.lannodor.identify.utilitary.UtilMetodos;

public class StartFragment extends Fragment {

    private Button btnNext;

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and empty.
     */
    public StartFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button is looked up here, after onCreateView has inflated the layout, so
        // findViewById can find it in the returned view.
        btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Each tap builds a fresh PermissionFragment and passes null as the
                        // bundle.
                        UtilMetodos.setFragmentStart(getActivity(), new PermissionFragment(), null);
                    }
                });
    }
}
