package io.mi.ra.kee.ui.adapter;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * EndlessScrollListener :
 * Requests more data when the list is scrolled close to its end.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener{

    //The total number of items in the dataset after the last load
    private int previousTotal = 0;
    //True if we are still Waiting for the last set of data to load.
    private boolean loading = true;
    //Sets the starting page index
    private int startingPage = 0;

    //A Layout manager to be used with the RecyclerView
    RecyclerView.LayoutManager layoutManager;


    //This happens many times a second during a scroll, so be wary of the code you place here
    //We are given "dx" and "dy" delta parameters so we can look at which direction the user scrolled
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy){
        int lastVisibleItemPosition = 0;
        // lastVisibleItemPosition stays 0 for layout managers not matched below.
        int totalItemCount = layoutManager.getItemCount();

        if(layoutManager instanceof StaggeredGridLayoutManager){
            //Returns the last visible position of each span
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            // Staggered grids report one last position per span; the largest one counts.
            lastVisibleItemPosition = findMaxPosition(lastVisibleItemPositions);
        }
        else if (layoutManager instanceof LinearLayoutManager){

            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

        }else if (layoutManager instanceof GridLayoutManager){
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();

        }
        //If the item count shrank, assume the list is invalidated and should be reset back to initial state

        if(totalItemCount < previousTotal){
            // A shrinking list restarts paging from startingPage.
            currentPage = startingPage;
            previousTotal = totalItemCount;
            if(totalItemCount == 0 ){
                // An empty list goes back to waiting, so its next growth counts as a finished load
                // instead of triggering one.
                loading = true;
            }
        }
        //If it is still loading and the item count grew, the load has finished

        if(loading && (totalItemCount > previousTotal)){
            // loading starts true with previousTotal 0, so the first items to arrive only mark the
            // initial load done; onLoadMore is not called.
            loading = false;
            previousTotal = totalItemCount;
        }

        //If it isn't currently Waiting for new content, load more
        /**
         * Threshold should reflect how many total columns there are too
         */
        if(!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount){
            // This fires once lastVisible + threshold exceeds the total. With threshold 5 and 40
            // items, it fires at last visible position 36.
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            // Stays true until the item count grows past previousTotal, so one request is made per
            // page.
            loading = true;

        }
    }

    /**
     * Minimum amount of items to have below your current scroll position before loading more
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;

    /**
     * Creates a listener for a grid; the threshold is scaled by the span count.
     * @param layoutManager the grid's layout manager
     */
    public EndlessScrollListener(GridLayoutManager layoutManager){
        this.layoutManager = layoutManager;
        // The threshold counts rows, so it is scaled by span count; 3 spans give 15 items.
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    /**
     * A linear list keeps the default threshold of 5.
     */
    public EndlessScrollListener(LinearLayoutManager layoutManager){
    this.layoutManager = layoutManager;
    }

    /**
     * Called when the list is scrolled close enough to its end that more data should be loaded.
     *
     * @param page             the page to load
     * @param totalItemsCount  the current number of items
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    /**
     * Starts paging again from the first page, for a list that was loaded anew.
     */
    public void resetState(){
        currentPage = startingPage;
        previousTotal = 0;
        loading = true;
    }

    /**
     * Returns the largest of the given positions.
     */
public int findMaxPosition(int[] lastVisibleItemPositions){
    // An empty array returns 0. The first element seeds the maximum, so an all-negative array
    // returns its largest negative value.
    int maxSize = 0;
    for(int i = 0 ; i < lastVisibleItemPositions.length; i++){
        if(i == 0){
            maxSize = lastVisibleItemPositions[i];

        }else if(lastVisibleItemPositions[i] > maxSize){
            maxSize = lastVisibleItemPositions[i];
        }
    }
    return maxSize;

}
}
