/*
 * Shows paged sales results for a search query that arrives through the platform search intent,
 * filtered by the subcategory or company passed in the search app data. handleIntent records the
 * query and filters, resets page to 1 and calls refresh, which builds the request parameters and
 * either replaces or extends salesList, the list the adapter shares. A top swipe, a bottom swipe
 * and scrolling near the end all call refresh, but only the top swipe resets page, so the other
 * two fetch the next page. Tapping a row opens its details, and tapping the like control flips the
 * like flag at once and reverts it if the server call does not succeed.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import today.hotsale.app.adapters.CategorySalesAdapter;
import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Result;
import today.hotsale.app.entities.Sale;
import today.hotsale.app.entities.Sales;
import today.hotsale.app.providers.SearchableProvider;
import today.hotsale.app.ui.EndlessRecyclerViewScrollListener;
import today.hotsale.app.ui.SwipeToRefreshLayout;

public class SearchResultsActivity extends AppCompatActivity implements SwipyRefreshLayout.OnRefreshListener, ClickInterfaces.ItemClickListener, ClickInterfaces.ItemLikeClickListener {

    private static String LOG_TAG=SearchResultsActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private SwipeToRefreshLayout swipyrefreshlayout;
    private CategorySalesAdapter adapter;

    /**
     * Sent as the "query" parameter on every load; only handleIntent assigns it.
     */
    private String query;
    private TextView txtText;

    /**
     * Each is null when the search app data lacks its key; refresh sends subcategory_id in
     * preference to company_id.
     */
    private String subcategory_id;
    private String company_id;
    /**
     * Next page to request: the success callback increments it only when a non-empty page arrives.
     * For example, after pages 1 and 2 have loaded it is 3, and a top swipe sets it back to 1 so
     * the next results replace the list.
     */
    private int page=1;

    private ApiService service;
    /**
     * The adapter is built over this list, so every position in the click and like callbacks
     * indexes into it.
     */
    private ArrayList<Sale> salesList=new ArrayList<>();
    /**
     * Each field holds only the latest request of its kind; earlier ones are reachable only
     * through likesSubscriptions.
     */
    private Subscription setlikesSubscription;
    private Subscription removelikesSubscription;
    // Every like request, so that all of them, not just the last, are cancelled on destroy.
    private CompositeSubscription likesSubscriptions=new CompositeSubscription();
    private Subscription getSalesSubscription;

    Account[] accounts;
    private AccountManager mAccountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        // Must run before handleIntent, which sets the title and subtitle on the support action
        // bar installed here.
        loadToolbar();

        mAccountManager=AccountManager.get(this);
        service= RestAPIBuilder.buildRetrofitService();

        // Must run before handleIntent, because refresh uses the refresh layout, adapter and
        // recycler view set up in init, together with mAccountManager and service assigned above.
        init();

        handleIntent(getIntent());

    }

    /**
     * A new search delivered to the running activity replaces the query, filters and title in
     * place, and loads again from page 1.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents with any other action leave the current query, filters and results unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

            // An empty query is neither saved as a recent suggestion nor loaded.
            if(!query.isEmpty()){
                SearchRecentSuggestions suggestions =new SearchRecentSuggestions(this, SearchableProvider.AUTHORITY, SearchableProvider.MODE);
                suggestions.saveRecentQuery(query,null);

                // The APP_DATA bundle supplies the filters and subtitle under the keys categoryId,
                // companyId and title.
                subcategory_id=intent.getBundleExtra(SearchManager.APP_DATA).getString("categoryId");
                company_id=intent.getBundleExtra(SearchManager.APP_DATA).getString("companyId");
                String title=intent.getBundleExtra(SearchManager.APP_DATA).getString("title");
                getSupportActionBar().setTitle(query);
                getSupportActionBar().setSubtitle(title);
                // Starting again at page 1 makes the response callback clear the previous search's
                // rows before adding the new ones.
                page=1;
                refresh();
            }

        }
    }

    private void loadToolbar(){
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setNavigationIcon(ContextCompat.getDrawable(this,R.mipmap.ic_action_back));
        setSupportActionBar(mToolBar);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Chooses the layout from the grid_columns dimension and the saved display type. For example,
     * grid_columns 2 with display type 3 gives a four-column grid, while grid_columns 1 with
     * display type 1 or 2 gives a single-column list. Only grid_columns values 1 and 2 and display
     * types 1 to 3 are handled.
     */
    private void init() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = null;

        int type= (int) getResources().getDimension(R.dimen.grid_columns);
        MainApp.getPreferences().loadPreferences();
        int intDisplayListType=MainApp.getPreferences().intDisplayListType;
        GridLayoutManager gridLayoutManager=null;

        switch (type) {
            case 1:
                switch (intDisplayListType) {
                    case 3:
                        gridLayoutManager=new GridLayoutManager(this, 2);
                        mRecyclerView.setLayoutManager(gridLayoutManager);
                        // The listener's own page argument is ignored; refresh uses the activity's
                        // page counter.
                        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount) {
                                refresh();
                            }
                        });
                        break;
                    case 1:
                    case 2:
                        linearLayoutManager = new LinearLayoutManager(this);
                        mRecyclerView.setLayoutManager(linearLayoutManager);
                        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount) {
                                refresh();
                            }
                        });
                        break;
                }
                break;
            case 2:
                switch (intDisplayListType) {
                    case 3:
                        gridLayoutManager=new GridLayoutManager(this, 4);
                        mRecyclerView.setLayoutManager(gridLayoutManager);
                        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount) {
                                refresh();
                            }
                        });
                        break;
                    case 1:
                    case 2:
                        gridLayoutManager=new GridLayoutManager(this, 2);
                        mRecyclerView.setLayoutManager(gridLayoutManager);
                        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount) {
                                refresh();
                            }
                        });
                        break;
                }
                break;
        }

        adapter = new CategorySalesAdapter(this, salesList);
        adapter.setClickListener(this);
        adapter.setLikeClickListener(this);
        // Passing the same display type keeps the adapter's row layout consistent with the layout
        // manager chosen above.
        adapter.setLayoutType(intDisplayListType);
        mRecyclerView.setAdapter(adapter);

        swipyrefreshlayout = (SwipeToRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        // Both directions are enabled so onRefresh can tell a reload from the top apart from a
        // load-more from the bottom.
        swipyrefreshlayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        swipyrefreshlayout.setOnRefreshListener(this);

    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
        // A bottom swipe leaves page unchanged, so refresh requests the next page and appends it.
        if (SwipyRefreshLayoutDirection.TOP == swipyRefreshLayoutDirection){page=1;}
        refresh();
    }

    private void refresh() {
        swipyrefreshlayout.setRefreshing(true);
        Map<String, String> params = new HashMap<>();

        // The city filter is the cityId user data of the first account of the app's type; with no
        // such account, no city_id is sent.
        accounts= mAccountManager.getAccountsByType("today.hotsale.app");
        if(accounts.length!=0){
            Account mAccount=accounts[0];
            params.put("city_id",mAccountManager.getUserData(mAccount,"cityId"));
        }

        // At most one of the two filters is sent, and subcategory wins when both are set.
        if(subcategory_id!=null){
            params.put("subcategory_id", subcategory_id);
        }else {
            if(company_id!=null){
                params.put("company_id", company_id);
            }
        }

        params.put("page", String.valueOf(page));
        params.put("sorting", "date");
        params.put("query", query);

        // A load still running is cancelled first, so its stale page cannot land after this one.
        if(getSalesSubscription!=null&&!getSalesSubscription.isUnsubscribed())getSalesSubscription.unsubscribe();
        getSalesSubscription= NetworkRequest.performAsyncRequest(service.getSalesSearch(params), new Action1<Sales>() {
            @Override
            public void call(Sales sales) {
                // An empty response leaves salesList and page untouched; the no-results message
                // appears only when page is 1.
                if(sales.getSales().size()>0){
                    // Old rows are cleared only once replacement data has arrived, so a failed
                    // reload keeps the previous list on screen.
                    if(page==1){salesList.clear();}
                    salesList.addAll(sales.getSales());
                    adapter.notifyDataSetChanged();
                    page++;
                }else {
                    if(page==1){
                        showSnackBar(getString(R.string.no_search_sales));
                    }
                }
                swipyrefreshlayout.setRefreshing(false);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // page is not advanced on failure, so the next refresh asks for the same page
                // again.
                swipyrefreshlayout.setRefreshing(false);
                mRecyclerView.setVisibility(View.VISIBLE);
                showSnackBar(getString(R.string.sales_fr_error));
                Log.e(LOG_TAG,"ERROR>>",throwable);

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops pending callbacks from touching the adapter and views after the
        // activity is destroyed.
        if(getSalesSubscription!=null&&!getSalesSubscription.isUnsubscribed())getSalesSubscription.unsubscribe();
        if(setlikesSubscription!=null&&!setlikesSubscription.isUnsubscribed())setlikesSubscription.unsubscribe();
        if(removelikesSubscription!=null&&!removelikesSubscription.isUnsubscribed())removelikesSubscription.unsubscribe();
        likesSubscriptions.unsubscribe();
    }

    @Override
    public void onClick(View view, int position) {
        openSaleDetails(position);
    }

    private void openSaleDetails(int position) {
        Intent sdIntent=new Intent(this,SaleDetailsActivity.class);
        Bundle bundle=new Bundle();
        // The details screen receives only the sale id, under the key "ID".
        bundle.putInt("ID", salesList.get(position).getId());
        sdIntent.putExtras(bundle);
        startActivity(sdIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left );
    }

    /**
     * Anchored on root_view; tapping the empty Ok action still dismisses the bar, as Snackbar does
     * for any action.
     */
    private void showSnackBar(String str) {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.root_view), str, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(SearchResultsActivity.this, R.color.colorPrimary));
        // The message view is looked up by the design library's snackbar_text id so its colour can
        // be changed.
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();

    }

    @Override
    public void onLikeClick(View view, final int position) {
        changeLike(position);
    }

    /**
     * Updates optimistically: a like value of 0 becomes 1 and setLike is sent; any other value
     * becomes 0 and removeLike is sent. For example, with like 0 the row is redrawn as liked at
     * once, and is set back to 0 if the server answers "fail" or the request errors.
     */
    private void changeLike(final int position) {
        Map<String,String> params=new HashMap<>();
        params.put("sale_id", String.valueOf(salesList.get(position).getId()));

        if (salesList.get(position).getLike()==0){

            //UPDATE ADAPTER
            salesList.get(position).setLike(1);
            adapter.notifyItemChanged(position);

            setLike(position, params);
        }else {

            //UPDATE ADAPTER
            salesList.get(position).setLike(0);
            adapter.notifyItemChanged(position);

            removeLike(position, params);
        }

    }

    private void removeLike(final int position, Map<String, String> params) {

        removelikesSubscription=NetworkRequest.performAsyncRequest(service.removeLike(params),new Action1<Result>() {
            @Override
            public void call(Result result) {
                // Only the status "fail" restores the previous flag; any other status keeps the
                // optimistic value.
                if(result.getResponse().getStatus().equals("fail")){
                    //UPDATE ADAPTER
                    salesList.get(position).setLike(1);
                    adapter.notifyItemChanged(position);
                    showSnackBar(getString(R.string.sales_fr_error));
                }

            }
        },new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                //UPDATE ADAPTER
                salesList.get(position).setLike(1);
                adapter.notifyItemChanged(position);
                showSnackBar(getString(R.string.sales_fr_error));
            }
        });
        // Adding it to the composite lets onDestroy cancel it even after a later request has
        // replaced the field.
        likesSubscriptions.add(removelikesSubscription);
    }

    private void setLike(final int position, Map<String, String> params) {

        setlikesSubscription=NetworkRequest.performAsyncRequest(service.setLike(params),new Action1<Result>() {
            @Override
            public void call(Result result) {
                if(result.getResponse().getStatus().equals("fail")){
                    //UPDATE ADAPTER
                    salesList.get(position).setLike(0);
                    adapter.notifyItemChanged(position);
                    showSnackBar(getString(R.string.sales_fr_error));
                }
            }
        },new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                //UPDATE ADAPTER
                salesList.get(position).setLike(0);
                adapter.notifyItemChanged(position);
                showSnackBar(getString(R.string.sales_fr_error));
            }
        });
        likesSubscriptions.add(setlikesSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh fetches the accounts again before using them, so this value is not what the city
        // filter relies on.
        accounts= mAccountManager.getAccountsByType("today.hotsale.app");
    }
}
