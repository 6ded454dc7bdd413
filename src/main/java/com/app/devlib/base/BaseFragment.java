/*
 * Base for pages whose view is one layout resource named by the subclass; getView(int) finds
 * children in it and, through requireView, throws IllegalStateException while no view exists.
 */
package com.app.devlib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * 页面基类：以 getContentView() 的布局作为页面
 */
public abstract class BaseFragment extends Fragment {

    public abstract int getContentView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getContentView(), container, false);
    }

    public View getView(int id) {
        return requireView().findViewById(id);
    }
}
