package com.melnetra.baltimore98rockapp;

import android.databinding.ViewDataBinding;

/**
 * Implemented by a dashboard: names the binding of its items and the utilities that fill them.
 */
public interface ItemBindingProvider<T extends ViewDataBinding> {
    Class<T> getItemBindingClass();

    T getBinding(ViewDataBinding binding);

    /**
     * DashboardAdapter calls this on every bind through its host.
     */
    ItemBindingUtils getItemBindingUtils();
}
