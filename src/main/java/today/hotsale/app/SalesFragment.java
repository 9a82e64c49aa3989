/*
 * Shows a paged, sortable list of sales for one subcategory, with native ad rows mixed in,
 * pull-to-refresh at both ends, search suggestions and like toggling. refresh() is the one loading
 * path: it reads the city from the first app account or from preferences, requests the current
 * page, and then either replaces or appends to salesList, which the adapter shows through the ad
 * wrapper. The page field is shared state: a top swipe, a sort choice or a city change reset it to
 * 1, and it advances only after a non-empty response. Click and like positions come from the
 * wrapped adapter, so getOriginPosition maps them back before salesList is indexed. Likes are
 * changed in the list before the request is sent, and changed back if the server answers "fail" or
 * the request errors.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.clockbyte.admobadapter.AdmobRecyclerAdapterWrapper;
import com.clockbyte.admobadapter.ContentAdLayoutContext;
import com.clockbyte.admobadapter.EAdType;
import com.clockbyte.admobadapter.InstallAppAdLayoutContext;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

import today.hotsale.app.adapters.CategorySalesAdapter;
import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Sale;
import today.hotsale.app.providers.SearchableProvider;
import today.hotsale.app.ui.EndlessRecyclerViewScrollListener;
import today.hotsale.app.ui.SwipeToRefreshLayout;

/**
 * Фрагмент распродаж
 */

public class SalesFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener,ClickInterfaces.ItemClickListener,ClickInterfaces.ItemLikeClickListener{

    private static final String LOG_TAG="SalesFragment";
    private RecyclerView mRecyclerView;
    private CategorySalesAdapter adapter;
    private View view;
    private SwipeToRefreshLayout swipyrefreshlayout;
    private ApiService service;
    /**
     * The page load in flight. refresh cancels it before starting another, and onDestroy cancels
     * it too.
     */
    private Subscription getSalesSubscription;
    /**
     * These two hold only the latest like request of each kind. Every like request is also added
     * to likesSubscriptions.
     */
    private Subscription setlikesSubscription;
    private Subscription removelikesSubscription;
    // Every like request, so that all of them, not just the last, are cancelled on destroy.
    private CompositeSubscription likesSubscriptions = new CompositeSubscription();
    /**
     * Accounts of type "today.hotsale.app". When this array is empty, search typing and the like
     * button open LoginActivity. It is re-read in refresh and onResume.
     */
    private Account[] accounts;
    private AccountManager mAccountManager;
    /**
     * Stays 0 unless the arguments carry "subcategoryId". It is sent with every page request and
     * passed as search app data.
     */
    private int subcategoryId=0;
    /**
     * The next page to request, starting at 1. While it is 1, the progress bar is shown and a
     * non-empty result replaces the list instead of extending it.
     */
    private int page=1;
    /**
     * Value of the "sorting" request field. It is "date" until the sort dialog picks another.
     */
    private String sorting="date";
    private ProgressBar progressBar;
    /**
     * Wraps adapter and inserts ad rows, so the positions it reports differ from salesList
     * indices.
     */
    private AdmobRecyclerAdapterWrapper adapterWrapper;
    /** Данные из API */
    private ArrayList<Sale> salesList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Arguments are optional. Without the key, subcategory 0 is loaded.
        if(getArguments()!=null && getArguments().containsKey("subcategoryId")){
            subcategoryId=getArguments().getInt("subcategoryId");
        }
        mAccountManager = AccountManager.get(getContext());
        // Built once per fragment and reused by every page and like request.
        service = RestAPIBuilder.buildRetrofitService();

        Log.d(LOG_TAG,"onCreate");

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sales_fragment, container, false);

        progressBar=(ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager llm = new LinearLayoutManager((getActivity()));
        mRecyclerView.setLayoutManager(llm);


        // Reaching the end of the list calls refresh, which requests the fragment's own page
        // value. The listener's page number p is ignored.
        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(llm){

            @Override
            public void onLoadMore(int p, int totalItemsCount) {
                refresh();
            }

        });

        // The adapter is given salesList. refresh changes that list and then calls
        // notifyDataSetChanged.
        adapter = new CategorySalesAdapter(getActivity(),salesList);
        adapter.setClickListener(this);
        adapter.setLikeClickListener(this);
        /** Create ad adapter.*/
        final String[] testDeviceIds = new String[] {
                getString(R.string.admob_devaiceId_for_debug_C3),
                "TEST_DEVICE_ID_PLACEHOLDER"
        };
        adapterWrapper = new AdmobRecyclerAdapterWrapper(getActivity(), getString(R.string.admob_ads_native_list), EnumSet.of(EAdType.ADVANCED_CONTENT, EAdType.ADVANCED_INSTALLAPP));
        adapterWrapper.setAdapter(adapter);

        InstallAppAdLayoutContext installAppAdLayoutContext=new InstallAppAdLayoutContext(R.layout.ad_installlist_view_item);
        adapterWrapper.setInstallAdsLayoutContext(installAppAdLayoutContext);
        ContentAdLayoutContext contentAdLayoutContext=new ContentAdLayoutContext(R.layout.ad_content_list_view_item);
        adapterWrapper.setContentAdsLayoutContext(contentAdLayoutContext);
        // Ads are capped at 10 rows, start at index 2 and are spaced 10 content items apart.
        adapterWrapper.setLimitOfAds(10);
        adapterWrapper.setNoOfDataBetweenAds(10);
        adapterWrapper.setFirstAdIndex(2);
        // The RecyclerView gets the wrapper, not adapter, so the positions it passes to the click
        // listeners include ad rows.
        mRecyclerView.setAdapter(adapterWrapper);

        swipyrefreshlayout = (SwipeToRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        // Both swipe directions call onRefresh. A top swipe reloads from page 1, and a bottom
        // swipe fetches the next page.
        swipyrefreshlayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        swipyrefreshlayout
                .setOnRefreshListener(this);
        // The first page is requested as soon as the view exists. Since page is still 1, the
        // progress bar shows.
        refresh();
        return view;
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Only a TOP swipe resets page. BOTTOM keeps it, so refresh asks for the page after the
        // last non-empty one.
        if(SwipyRefreshLayoutDirection.TOP==direction){
            page=1;
        }
        refresh();
    }
    private void refresh(){
        // The full-screen spinner is used only for the first page. Later pages rely on the swipe
        // indicator.
        if(page==1){
            progressBar.setVisibility(View.VISIBLE);
        }
        Map<String, String> fields = new HashMap<>();
        // Accounts are re-read on every load, so after a login the account's city is used instead
        // of the stored preference.
        accounts  = mAccountManager.getAccountsByType("today.hotsale.app");

        String strCityID;
        // With no account, the city comes from preferences, reloaded first. Otherwise it is the
        // "cityId" user data of the first account.
        if(accounts.length==0)
        {
            MainApp.getPreferences().loadPreferences();
            strCityID=MainApp.getPreferences().strCityID;
        }
        else
        {
            strCityID=mAccountManager.getUserData(accounts[0],"cityId");
        }

        // All four values are strings. For example, subcategory 0, page 3 and price sorting send
        // subcategory_id "0", page "3" and sorting "price".
        fields.put("city_id",strCityID);
        fields.put("subcategory_id",String.valueOf(subcategoryId));
        fields.put("page",String.valueOf(page));
        fields.put("sorting",sorting);
        // An empty page changes nothing: the list stays as it is and page is not advanced, so the
        // next scroll asks for the same page again. A non-empty page 1 replaces the list, while
        // later pages are appended. A load still running is cancelled first, so its stale page
        // cannot land after the new request.
        if (getSalesSubscription != null && !getSalesSubscription.isUnsubscribed()) {
            getSalesSubscription.unsubscribe();
        }
        getSalesSubscription = NetworkRequest.performAsyncRequest(service.getCategoryWithoutSales(fields), (sales) -> {
            if(sales.getSales().size()>0){
                if(page==1){
                    salesList.clear();
                }
                salesList.addAll(sales.getSales());
                adapter.notifyDataSetChanged();
                page++;
            }

            // Both callbacks hide the progress bar, stop the swipe indicator and show the list,
            // whether or not anything was added.
            swipyrefreshlayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }, (e)->{

            // page is not changed on error, so the next attempt asks for the same page.
            swipyrefreshlayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            showSnackBar(getString(R.string.sales_fr_error));
            Log.e(LOG_TAG,"ERROR>>",e);
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.search_clear:
                SearchRecentSuggestions suggestions =

                        new SearchRecentSuggestions(getActivity(),
                                SearchableProvider.AUTHORITY,
                                SearchableProvider.MODE);
                // Clears stored recent queries, then rebuilds the menu through
                // invalidateOptionsMenu.
                suggestions.clearHistory();
                getActivity().invalidateOptionsMenu();
                showSnackBar(getString(R.string.search_history_clear));

                break;
            case R.id.sort:
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.sales_fr_sort_by)
                        .items(R.array.sorting)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                switch (which){
                                    case 0:
                                        sorting="percent";
                                        break;
                                    case 1:
                                        sorting="price";
                                        break;
                                    case 2:
                                        sorting="rating";
                                        break;
                                    case 3:
                                        sorting="date";
                                        break;
                                }
                                // A new sort restarts at page 1, so the response replaces the list
                                // rather than being appended to it.
                                page=1;
                                refresh();
                                return true;
                            }
                        })
                        .positiveText("OK")
                        .show();
                break;

        }

        // Both handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending page and like requests are unsubscribed so their callbacks no longer run against
        // this fragment's views.
        if (getSalesSubscription != null && !getSalesSubscription.isUnsubscribed()) {
            getSalesSubscription.unsubscribe();
        }
        if (setlikesSubscription != null && !setlikesSubscription.isUnsubscribed()) {
            setlikesSubscription.unsubscribe();
        }
        if (removelikesSubscription != null && !removelikesSubscription.isUnsubscribed()) {
            removelikesSubscription.unsubscribe();
        }
        // Unsubscribing the composite cancels every like request it holds. RxJava also
        // unsubscribes anything added to it afterwards at once.
        likesSubscriptions.unsubscribe();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sales, menu);

        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView=(SearchView) searchItem.getActionView();
        Bundle bundle = new Bundle();
        // The subcategory id and a title travel with the search intent as app search data.
        bundle.putString("categoryId",String.valueOf(subcategoryId));
        bundle.putString("title","Поиск в категории");
        searchView.setAppSearchData(bundle);

        // Get the SearchView and set the searchable configuration

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // Integer.MAX_VALUE lets the expanded search view take the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        //Customizing the cursor
        final AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        int cursorDrawable=R.drawable.cursor;
        // Reflection writes a private TextView field to swap the cursor drawable. Any failure is
        // swallowed, and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, cursorDrawable);
        } catch (Exception e) {}
        // Starts with no cursor. Each text change passes a new one to changeCursor, which closes
        // the previous cursor.
        final SimpleCursorAdapter suggestionsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.suggestion_item,
                null,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1},
                new int[]{R.id.textView_suggestion},
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to SearchView's default handling with the
                // searchable configuration.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Without an account, typing opens login instead of showing suggestions. 
                // REQUEST_CODE_REGISTER is shared with the like button.
                if(accounts.length==0){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, MainActivity.REQUEST_CODE_REGISTER);
                }
                else
                {
                    // A query result is requested on every keystroke.
                    Cursor cursor = getSuggestions(s);
                    suggestionsAdapter.changeCursor(cursor);
                }

                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    private Cursor getSuggestions(String query) {
        // Queries SearchableProvider's suggestion path, with the typed text as the only selection
        // argument.
        Uri uri = Uri.parse("content://" + SearchableProvider.AUTHORITY +"/"+ SearchManager.SUGGEST_URI_PATH_QUERY);
        return getActivity().getContentResolver().query(uri, null, null , new String [] { query } , null);
    }
    /** Отображение уведомления*/
    private void showSnackBar(String message){
        // Anchored on the constraintLayout in this fragment's view. The "Ok" action adds nothing
        // beyond the dismissal a Snackbar action causes.
        Snackbar snackbar = Snackbar
                .make(view.findViewById(R.id.constraintLayout), message, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

        // Changing action button text color
        snackbar.setActionTextColor(Color.WHITE);

        // Changing message text color
        View sbView = snackbar.getView();
        // The background takes colorPrimary, so the action and message text are set to white for
        // contrast.
        sbView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /** Нажатие на элемент списка
     * */
    @Override
    public void onClick(View v, int adapterPosition) {
        // adapterPosition counts ad rows. For example, if an ad takes row 2, a tap on row 3 maps
        // to salesList index 2.
        int originPosition=getOriginPosition(adapterPosition);
        Intent intent = new Intent(getActivity(), SaleDetailsActivity.class);
        Bundle bundle= new Bundle();
        bundle.putInt("ID",salesList.get(originPosition).getId());
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
        // Applies the slide animation to the activity just started.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    private int getOriginPosition(int listPosition) {
        // The number of ads fetched so far and the content count let the library's calculator
        // remove ad rows from the position.
        int adCount = adapterWrapper.getFetchingAdsCount();
        int originPosition = adapterWrapper.getAdapterCalculator().getOriginalContentPosition(listPosition, adCount, adapterWrapper.getAdapter().getItemCount());
        return originPosition;
    }



    @Override
    public void onLikeClick(View view, int position) {
        // Same login redirect as in search typing.
        if(accounts.length==0){
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, MainActivity.REQUEST_CODE_REGISTER);
        }
        else
        {
            // position counts ad rows, so it is mapped back to an index in salesList first.
            changeLike(getOriginPosition(position));
        }

    }
    /**
     * The like flag is flipped between 0 and 1 and the row redrawn before the request is sent. Any
     * nonzero value counts as liked and leads to removal.
     */
    private void changeLike(int pos) {
        Map<String, String> fields = new HashMap<>();
        fields.put("sale_id", String.valueOf(salesList.get(pos).getId()));
        if(salesList.get(pos).getLike()==0)
        {
            salesList.get(pos).setLike(1);
            // pos is a content index, so it is used on the inner adapter, not the wrapper.
            adapter.notifyItemChanged(pos);
            setLike(pos, fields);
        }
        else
        {
            salesList.get(pos).setLike(0);
            adapter.notifyItemChanged(pos);
            removeLike(pos,fields);
        }
    }

    private void removeLike(final int pos, Map<String, String> fields) {
        // On a "fail" status or a request error, the flag is set back to 1 and an error Snackbar
        // shown. pos is the index captured when the request was sent.
        removelikesSubscription = NetworkRequest.performAsyncRequest(service.removeLike(fields), (result) -> {

            if(result.getResponse().getStatus().equals("fail")){
                salesList.get(pos).setLike(1);
                adapter.notifyItemChanged(pos);
                showSnackBar(getString(R.string.sales_fr_error));
            }

        }, (e)-> {
            salesList.get(pos).setLike(1);
            adapter.notifyItemChanged(pos);
            showSnackBar(getString(R.string.sales_fr_error));
        });
        // Added to the composite so onDestroy cancels it even after a newer like request replaces
        // the field.
        likesSubscriptions.add(removelikesSubscription);
    }
    private void setLike(final int pos, Map<String, String> fields) {
        // The reverse of removeLike: a failure sets the flag back to 0.
        setlikesSubscription = NetworkRequest.performAsyncRequest(service.setLike(fields), (result) -> {

            if(result.getResponse().getStatus().equals("fail")){
                salesList.get(pos).setLike(0);
                adapter.notifyItemChanged(pos);
                showSnackBar(getString(R.string.sales_fr_error));
            }

        }, (e)-> {
            salesList.get(pos).setLike(0);
            adapter.notifyItemChanged(pos);
            showSnackBar(getString(R.string.sales_fr_error));
        });
        likesSubscriptions.add(setlikesSubscription);
    }

    /**
     * Public entry for a city change. Page 1 is requested, so the new city's results replace the
     * list.
     */
    public void onCityChange() {
        page=1;
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on resume, for example after LoginActivity returns, so the search and like
        // handlers see a new account.
        accounts  = mAccountManager.getAccountsByType("today.hotsale.app");

    }
}
