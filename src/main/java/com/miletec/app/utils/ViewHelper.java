/*
 * Finds a view nested in a container found by id, starting from a view or an Activity, and lets a
 * click listener carry a stored value of any type.
 */
package com.miletec.app.utils;

import android.app.Activity;
import android.view.View;

public class ViewHelper {
    /**
     * Returns null when the container is missing instead of throwing; the child is searched only
     * inside that container.
     */
    public static View findViewByID(View parent,int parentId,int id)
    {
        View view = parent.findViewById(parentId);
        if(view == null)
            return null;

        return view.findViewById(id);
    }
    public static View findViewByID(Activity parent, int parentId, int id)
    {
        View view = parent.findViewById(parentId);
        if(view == null)
            return null;

        return view.findViewById(id);
    }

    public abstract static class ExViewOnClickListener<T> implements View.OnClickListener
    {
        private T _param;

        public ExViewOnClickListener(T param)
        {
            _param = param;
        }

        public T getParam()
        {
            return _param;
        }

    }


}
