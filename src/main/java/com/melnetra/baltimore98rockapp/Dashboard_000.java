/*
 * Configures the inherited dashboard screen as the root dashboard and starts the activity chosen
 * by tapping an item. Nearly every override returns a fixed value (a 4-column grid, span limits,
 * decoration, ads, share action, toolbar) that the base class reads. A tap arrives at the
 * holder-based onItemClick, which passes the adapter position, item id and binding to the
 * four-argument overload. That overload looks up the class name at that position in the
 * activity_000_classes array, optionally gives the item's views id-based transition names, starts
 * the activity and clears the NavigationState pending fields. One lazily created binding-utils
 * object is shared by every instance.
 */
package com.melnetra.baltimore98rockapp;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetra.baltimore98rockapp.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity
    implements ItemBindingProvider, ItemClickListener {
    /**
     * Because this is always true, isRootDashboard returns true and isParentReachable always
     * returns false without calling themeHelper.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static, so it is created by the first getItemBindingUtils call on any instance and reused by
     * every later instance.
     */
    private static DashboardItemBindingUtils itemBindingUtils;
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
    private boolean adsLoaded;
    private boolean animationsEnabled;

    public Dashboard_000() {
        this.animationsEnabled = true;
        this.adsLoaded = true;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if this dashboard is already in the task, the activities
     * above it are closed and it is brought forward instead of a second copy being stacked.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback before
     * removing a group's children. The recursion has to finish before removeAllViews, because the
     * loop reads children by index.
     */
    private void unbindDrawables(View view) {
        if(view != null) {
            if(view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if(view instanceof ViewGroup) {
                for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
                    this.unbindDrawables(((ViewGroup)view).getChildAt(i));
                }

                ((ViewGroup)view).removeAllViews();
            }

        }
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity is passed twice, as the item binding provider and as the click listener,
        // so adapter callbacks come back to getBinding, getItemBindingClass and onItemClick.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        // Class.cast returns null for a null binding and throws ClassCastException for any other
        // binding type.
        return (DashboardItemBinding)DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4.0F;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if(itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }

        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0F;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0F;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array as getClassNamesArray, but from this activity's resources instead
        // of a passed context.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return !this.isRootDashboard() && themeHelper.isReachable(this, "material");

    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;

    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    /**
     * Does nothing unless position is below the length of the class-name array, so no activity
     * starts and NavigationState stays unchanged for an out-of-range tap.
     */
    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        this.getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        if(position < classNames.length) {
            String className = classNames[position];
            String targetClassName;
            if(transitionsEnabled) {
                // The app bar layout of the target activity decides the transition targets
                int appBarLayout = ActivityUtils.getAttributeResource(ActivityUtils.resolveActivity(this, className), R.attr.app_bar_layout);
                boolean noImage = true;
                boolean collapsing;
                // Derives two flags from the target's app bar layout. collapsing_app_bar_no_image
                // gives collapsing=true and noImage=true, collapsing_app_bar_with_image gives true
                // and false, standard_app_bar_no_image gives false and true, and any other
                // resource gives false and false.
                switch(appBarLayout) {
                    case R.layout.collapsing_app_bar_no_image:
                        collapsing = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        collapsing = true;
                        noImage = false;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        collapsing = false;
                        break;
                    default:
                        collapsing = false;
                        noImage = false;
                        break;
                }

                DashboardItemBinding itemBinding = (DashboardItemBinding)binding;
                ConstraintLayout itemRoot = itemBinding.itemRoot;
                if(itemRoot != null) {
                    // Suffixing the item id keeps names distinct between items, so id 7 gives
                    // "item_root_7".
                    ViewCompat.setTransitionName(itemRoot, "item_root_" + id);
                }

                ImageView itemImage = itemBinding.itemImage;
                if(itemImage != null) {
                    ViewCompat.setTransitionName(itemImage, "item_image_" + id);
                }

                View statusBar = this.findViewById(android.R.id.statusBarBackground);
                View navigationBar = this.findViewById(android.R.id.navigationBarBackground);

                // Shared elements between the dashboard item and the launched activity
                List<Pair> sharedElements = new ArrayList<>(8);
                if(itemImage != null) {
                    // The image is paired with "activity_image" only when it holds a drawable
                    // other than a ColorDrawable and the target layout has an image. Otherwise it
                    // is paired with "app_bar_layout".
                    sharedElements.add(Pair.create(itemImage,
                            !(itemImage.getDrawable() instanceof ColorDrawable) && !noImage ? "activity_image" : "app_bar_layout"));
                }

                TextView itemTitle = itemBinding.itemTitle;
                if(itemTitle != null) {
                    ViewCompat.setTransitionName(itemTitle, "item_title_" + id);
                    // The title is paired with "collapsing_toolbar" when the target uses a
                    // collapsing app bar, and otherwise with "toolbar".
                    sharedElements.add(Pair.create(itemTitle, collapsing ? "collapsing_toolbar" : "toolbar"));
                }

                sharedElements.add(Pair.create(statusBar, "android:status:background"));
                sharedElements.add(Pair.create(navigationBar, "android:navigation:background"));
                sharedElements.add(Pair.create(this.toolbar, "toolbar"));
                targetClassName = classNames[position];
                sharedElements.toArray(new Pair[sharedElements.size()]);
            } else {
                targetClassName = classNames[position];
            }

            // Both branches start the same class name. The NavigationState fields are cleared only
            // after start returns.
            ActivityLauncher.start(this, targetClassName);
            NavigationState.pending = false;
            NavigationState.pendingCount = 0;
        }

    }

    @Override
    public void onItemClick(View view, BindingViewHolder holder) {
        // getAdapterPosition and getItemId are read at click time, so the position reflects the
        // adapter's current data.
        this.onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    @Override
    protected void setContentView() {
        // Overrides the base hook so that this dashboard always inflates the vertical material
        // dashboard layout.
        this.setContentView(R.layout.material_dashboard_vertical_main);
    }

}
