package today.hotsale.app.ui;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once each time the list comes within a few rows of its end. After a call it
 * waits until the list grows (the next page arrived) before it can fire again; a list that shrinks
 * (reloaded from the first page) starts the count over.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // Items left after the last visible one when the next page is asked for.
    private int visibleThreshold = 5;
    // The last page in the list, counting from 1: the first page is the one the screen loads itself.
    private int currentPage = 1;
    // Item count when the last page arrived.
    private int previousTotalItemCount = 0;
    // True while waiting for the list to grow. The list starts empty, waiting for its first page,
    // which the screen loads itself.
    private boolean loading = true;

    private final LinearLayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        // A grid shows several items a row: keep the same number of rows in reserve.
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
        int totalItemCount = mLayoutManager.getItemCount();

        if (totalItemCount < previousTotalItemCount) {
            // The list was reloaded with fewer items.
            currentPage = 1;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }

        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    /**
     * Asks for the next page: page is its number, counting the screen's first page as 1 (so the
     * first call gives 2), and totalItemsCount is the item count now.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
