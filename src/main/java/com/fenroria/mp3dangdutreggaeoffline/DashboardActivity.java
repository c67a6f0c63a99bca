package com.fenroria.mp3dangdutreggaeoffline;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A screen of tiles: a grid (dashboard_grid) laid out from the layout hooks of the subclass and
 * filled by its adapter.
 *
 * <p>The grid has the portrait or landscape maximum of spans (at least the minimum). With
 * getLayoutMatchNaturalSpanSize() a row holds as many tiles as fit at getLayoutMinSpanSize() dp and
 * none wider than getLayoutMaxSpanSize() dp (0: no maximum), otherwise getLayoutColumns() tiles;
 * never more than getLayoutColumns() or the span count. Decoration type 1 puts a gap of
 * getDecorationSize() dp between and around the tiles; other types put none.
 */
public abstract class DashboardActivity extends AndromoActivity {

    /**
     * Shared-element transitions exist from Android 5.0 on.
     */
    protected boolean useSharedElementTransitions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    protected abstract boolean isRootDashboard();

    /**
     * The class names of the screens the tiles start, by position.
     */
    public abstract String[] getClassNamesArray(Context context);

    protected abstract DashboardAdapter createAdapter();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /**
     * 0 is the vertical grid of material_dashboard_vertical_main, the one the layout sets.
     */
    protected abstract int getLayoutStyle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = (RecyclerView) findViewById(R.id.dashboard_grid);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int spanCount = Math.max(getLayoutMinSpans(), landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        float widthDp = metrics.widthPixels / metrics.density;
        int perRow = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            perRow = Math.min(perRow, Math.max(1, (int) (widthDp / getLayoutMinSpanSize())));
            if (getLayoutMaxSpanSize() > 0) {
                perRow = Math.max(perRow, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
            }
        }
        perRow = Math.min(perRow, spanCount);
        final int tileSpans = spanCount / perRow;
        GridLayoutManager layout = new GridLayoutManager(this, spanCount);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return tileSpans;
            }
        });
        grid.setLayoutManager(layout);

        // Half the gap around each tile and around the grid makes a whole gap between tiles.
        final int halfGap = getDecorationType() == 1 ? Math.round(getDecorationSize() * metrics.density / 2) : 0;
        if (halfGap > 0) {
            grid.setPadding(halfGap, halfGap, halfGap, halfGap);
            grid.setClipToPadding(false);
            grid.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(halfGap, halfGap, halfGap, halfGap);
                }
            });
        }
        if (getBackgroundImageEnabled()) {
            grid.setBackgroundResource(getBackgroundImageDrawableId());
        }

        DashboardAdapter adapter = createAdapter();
        adapter.imageWidth = (metrics.widthPixels - 2 * halfGap) * tileSpans / spanCount - 2 * halfGap;
        grid.setAdapter(adapter);

        if (getShowAdsOnDashboard()) {
            AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }
}
