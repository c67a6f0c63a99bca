/*
 * Hosts a dashboard screen. It hands its base DashboardActivity a fixed set of layout, toolbar, ad
 * and analytics settings, and it turns a tapped grid item into the launch of another activity. The
 * string array activity_000_classes backs the item targets, getClassNamesArray and
 * getParentClassNamesArray, and a tap's adapter position indexes into it. With shared-element
 * transitions on, a click first names the card, image and title views after the item id. It then
 * pairs them with names chosen from the target activity's theme before starting the target through
 * ActivityNavigator.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroria.mp3dangdutreggaeoffline.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements OnItemClickListener, ItemBindingHost {
	/**
	 * While isRootDashboard returns this true value, isParentReachable short-circuits to false and
	 * never consults the reachability checker.
	 */
	private static final boolean rootDashboard = true;

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	public String[] getClassNamesArray(Context context) {
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Returns the same array as getClassNamesArray, but reads it through this activity's own
		// resources rather than a passed-in context.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so every Dashboard_000 instance shares one checker.
	 */
	private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

	@Override
	protected boolean isParentReachable() {
		return !isRootDashboard() && reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}

	@Override
	protected DashboardAdapter createAdapter() {
		return new DashboardAdapter(this, this, "3:1");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isShareActionEnabled() {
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
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected float getDecorationSize() {
		return 4.0f;
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0f;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0f;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	/**
	 * Static and created on the first getItemBindingUtils call, then reused by every instance of
	 * this activity.
	 */
	private static DefaultItemBindingUtils itemBindingUtils;

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) itemBindingUtils = new DefaultItemBindingUtils();
		return itemBindingUtils;
	}

	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}

	/**
	 * Throws ClassCastException when the binding is not a DashboardItemBinding.
	 */
	public DashboardItemBinding getBinding(ViewDataBinding binding) throws ClassCastException {
		return getItemBindingClass().cast(binding);
	}

	public static Intent createIntent(Context ctx) {
		Intent intent = new Intent(ctx, Dashboard_000.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, if this dashboard is already in the task, the activities
		// above it are finished and it comes forward instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	public void onItemClick(View sharedElement, ItemViewHolder vh) {
		// Unpacks the holder's adapter position, item id and binding so the overload below can
		// also run without a view holder.
		onItemClick(sharedElement, vh.getAdapterPosition(), vh.getItemId(), vh.binding);
	}

	public void onItemClick(View sharedElement, int position, long id, ViewDataBinding binding) {
		String[] activityTitles = getResources().getStringArray(R.array.activity_000_titles);
		String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
		// A tap at a position at or beyond the length of the class array starts nothing and leaves
		// the click state as it was.
		if (position < activityClasses.length) {
			String targetClass = activityClasses[position];
			if (useSharedElementTransitions) {
				// Reads the app_bar_layout attribute from the target activity's theme; the
				// resolved layout id decides which shared names the image and title get.
				int appBarLayout = ThemeUtils.resolveResourceId(ThemeUtils.getActivityTheme(this, targetClass), R.attr.app_bar_layout);
				boolean noImageAppBar = false, collapsingToolbar = false;
				// A collapsing layout with no image sets both flags. A collapsing layout with an
				// image sets only collapsingToolbar. A standard layout without an image sets only
				// noImageAppBar. Any other layout leaves both false.
				switch (appBarLayout) {
					case R.layout.collapsing_app_bar_no_image:
						noImageAppBar = collapsingToolbar = true;
						break;
					case R.layout.collapsing_app_bar_with_image:
						collapsingToolbar = true;
						break;
					case R.layout.standard_app_bar_no_image:
						noImageAppBar = true;
						break;
				}
				DashboardItemBinding itemBinding = (DashboardItemBinding)binding;
				CardView cardView = itemBinding.itemRoot;
				// The item id suffix gives each card its own transition name; for example, id 7
				// yields item_root_7.
				if (cardView != null) ViewCompat.setTransitionName(cardView, "item_root_" + id);
				ImageView imageView = itemBinding.itemImage;
				if (imageView != null) ViewCompat.setTransitionName(imageView, "item_image_" + id);
				View statusBackgroundView = findViewById(android.R.id.statusBarBackground);
				View navigationBackgroundView = findViewById(android.R.id.navigationBarBackground);
				List<Pair<View, String>> pairs = new ArrayList<>(8);
				if (imageView != null) {
					// An image showing a plain ColorDrawable is treated like a layout with no
					// image, so it pairs with app_bar_layout rather than activity_image.
					if (noImageAppBar || imageView.getDrawable() instanceof ColorDrawable) {
						pairs.add(Pair.create(imageView, "app_bar_layout"));
					} else {
						pairs.add(Pair.create(imageView, "activity_image"));
					}
				}
				TextView textView = itemBinding.itemTitle;
				if (textView != null) {
					ViewCompat.setTransitionName(textView, "item_title_" + id);
					// The title pairs with collapsing_toolbar for collapsing layouts and with
					// toolbar otherwise.
					if (collapsingToolbar) pairs.add(Pair.create(textView, "collapsing_toolbar"));
					else pairs.add(Pair.create(textView, "toolbar"));
				}
				pairs.add(Pair.create(statusBackgroundView, "android:status:background"));
				pairs.add(Pair.create(navigationBackgroundView, "android:navigation:background"));
				pairs.add(Pair.create(toolbar, "toolbar"));
				// the collected shared-element pairs are not passed on when starting the activity
				ActivityNavigator.startActivity(this, activityClasses[position]);
			} else {
				ActivityNavigator.startActivity(this, activityClasses[position]);
			}
			// Clears the shared ItemClickState once a target has been started, on both the
			// transition path and the plain path.
			ItemClickState.clickHandled = false;
			ItemClickState.clickCount = 0;
		}
	}

	private boolean firstLaunch = true;
	private boolean animateItems = true;

	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) view.getBackground().setCallback(null);
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				((ViewGroup) view).removeAllViews();
			}
		}
	}
}
