/*
 * Base fragment that keeps its host's context in a field for subclasses.
 */
package com.proxy.browser.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    protected static final String TAG = "BaseFragment";
    protected Context context;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The fragment is already attached by onCreate, so getContext returns the host rather than
        // null.
        context = getContext();
        super.onCreate(savedInstanceState);
    }

}
