/*
 * Gives a RecyclerView a grid with the given column count, replacing any existing layout manager;
 * GridLayoutManager rejects counts below one.
 */
package com.app.devlib.util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewLayout {

    public static void setRecyclerViewGrid(Context context, RecyclerView recyclerView, int columns) {
        recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
    }
}
