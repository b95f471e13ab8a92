/*
 * Binds the dashboard_item layout. inflate builds the view tree without attaching it, adds the
 * root to the parent itself when asked, and passes that root to the constructor, which looks up
 * the three views by id once and keeps them in final fields. The ViewDataBinding hooks report no
 * variables, no changes and no pending work, so callers use the fields directly.
 */
package com.melnetra.baltimore98rockapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetra.baltimore98rockapp.R;

/**
 * Binding of layout/dashboard_item.xml, written by hand as the data binding compiler does not run
 * in this build. The layout has no variables, so there is nothing to execute.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(DataBindingComponent component, View root) {
        // Zero observed local fields, which is why onFieldChange below has nothing to handle.
        super(component, root, 0);
        this.itemRoot = (ConstraintLayout) root.findViewById(R.id.item_root);
        this.itemImage = (ImageView) root.findViewById(R.id.item_image);
        this.itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attach false this returns the item's own root rather than the parent, so the ids
        // are looked up inside the item; passing the parent still gives the root its layout
        // params.
        View root = inflater.inflate(R.layout.dashboard_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new DashboardItemBinding(null, root);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
