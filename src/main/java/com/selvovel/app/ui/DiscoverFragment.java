/*
 * The discover tab.
 */
package com.selvovel.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selvovel.app.databinding.FragmentDiscoverBinding;

/** 发现页。 */
public class DiscoverFragment extends Fragment implements MainActivity.Refreshable {
    private FragmentDiscoverBinding b;
    private String genre;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        b = FragmentDiscoverBinding.inflate(inflater, container, false);
        return b.getRoot();
    }

    public void showGenre(String id) { genre = id; }

    @Override public void refresh() {}
}
