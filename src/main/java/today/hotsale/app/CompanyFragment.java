/*
 * Shows one company's sales as a paged list with native ads mixed in, loaded from a REST service
 * through RxJava subscriptions. onCreate reads optional ids from the arguments and builds the
 * service. onCreateView wraps CompanySalesAdapter in an AdmobRecyclerAdapterWrapper and starts the
 * first load. The bottom swipe, the endless scroll and the sort dialog all go through refresh and
 * share the page, sorting and salesList fields, so setting page to 1 first means the next
 * non-empty response replaces the list instead of appending to it. Likes update a row at once and
 * are rolled back if the request fails, while an empty accounts array sends favorites, likes and
 * search typing to the login screen.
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
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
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

import com.afollestad.materialdialogs.DialogAction;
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

import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.adapters.CompanySalesAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Sale;
import today.hotsale.app.ui.EndlessRecyclerViewScrollListener;
import today.hotsale.app.ui.SwipeToRefreshLayout;

/**
 * Serves as its own swipe-refresh, row-click and like-click listener, so the swipe layout and
 * CompanySalesAdapter call back into onRefresh, onClick and onLikeClick.
 */
public class CompanyFragment extends Fragment  implements SwipyRefreshLayout.OnRefreshListener,
                                                          ClickInterfaces.ItemClickListener, ClickInterfaces.ItemLikeClickListener {


    private static final String LOG_TAG = "CompanyFragment";
    private RecyclerView mRecyclerView;
    private SwipeToRefreshLayout swipyrefreshlayout;
    /**
     * Cleared and appended in place, then the adapter is notified; onClick and the like methods
     * read rows back from it by index.
     */
    private ArrayList<Sale> salesList = new ArrayList<>();
    private CompanySalesAdapter adapter;
    private ApiService service;
    /**
     * Kept so onDestroy can cancel it, and so refresh can cancel a load that is still running
     * before it starts a new one.
     */
    private Subscription getSalesSubscription;
    private Subscription setFavoriteSubscription;
    /**
     * Holds only the most recent setLike request; every one is also added to likesSubscriptions.
     */
    private Subscription setlikesSubscription;
    private Subscription removelikesSubscription;
    // Every like request, so that all of them, not just the last, are cancelled on destroy.
    private CompositeSubscription likesSubscriptions = new CompositeSubscription();

    /**
     * Ids stay 0 when the argument is absent, and companyId and subcategoryId are then sent to the
     * service as the string "0".
     */
    private int companyId = 0;
    private int subcategoryId = 0;
    private int categoryId = 0;
    /**
     * The next page to request, starting at 1; refresh advances it only after a non-empty
     * response, and a top swipe or a sort choice resets it to 1.
     */
    private int page = 1;
    private String companyTitle;
    /**
     * Stays empty when no cityId argument is given, and is then sent as an empty city_id value.
     */
    private String cityId = "";

    private View view;
    /**
     * The sort key sent with each load; the sort dialog replaces it with one of four keys.
     */
    private String sorting = "date";
    private AdmobRecyclerAdapterWrapper adapterWrapper;
    private AccountManager mAccountManager;
    private ProgressBar progressBar;
    /**
     * Accounts of the app's own type, read again in refresh and onResume; an empty array is
     * treated as not logged in.
     */
    private Account[] accounts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is optional, and a missing key leaves the field at its default.
        Bundle bundle = this.getArguments();
        if ( bundle!=null && bundle.containsKey("companyId") )
            companyId = getArguments().getInt("companyId");

        if ( bundle!=null && bundle.containsKey("companyTitle") )
            companyTitle = getArguments().getString("companyTitle");

        if ( bundle!=null && bundle.containsKey("subcategoryId") )
            subcategoryId = getArguments().getInt("subcategoryId");

        if ( bundle!=null && bundle.containsKey("categoryId") )
            categoryId = getArguments().getInt("categoryId");

        if ( bundle!=null && bundle.containsKey("cityId") )
            cityId = getArguments().getString("cityId");

        mAccountManager = AccountManager.get(getContext());
        service = RestAPIBuilder.buildRetrofitService();
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_company, null);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Hidden until refresh shows it, which it does only for page 1.
        progressBar.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        // The listener's own page argument is ignored; refresh uses the fragment's page field, so
        // a load that came back empty is asked for again on the next scroll.
        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                refresh();
            }
        });
        adapter = new CompanySalesAdapter(getActivity(), salesList);
        adapter.setClickListener(this);
        adapter.setLikeClickListener(this);

        String[] testDeviceIds = {getString(R.string.admob_devaiceId_for_debug_C3), "B3EEABB8EE11C2BE770B684D95219ECB"};

        // Requests both content and install-app native ads, each drawn with its own layout context
        // set below.
        adapterWrapper = new AdmobRecyclerAdapterWrapper(getActivity(),
                getString(R.string.admob_ads_native_list), EnumSet.of(
                EAdType.ADVANCED_CONTENT, EAdType.ADVANCED_INSTALLAPP));

        adapterWrapper.setAdapter(adapter);

        InstallAppAdLayoutContext install_alc = new InstallAppAdLayoutContext(
                R.layout.ad_installlist_view_item);

        adapterWrapper.setInstallAdsLayoutContext(install_alc);

        ContentAdLayoutContext content_alc = new ContentAdLayoutContext(
                R.layout.ad_content_list_view_item);

        adapterWrapper.setContentAdsLayoutContext(content_alc);

        // Caps the wrapper at 10 ads, 10 content items apart, starting at index 2, so the
        // positions given to click callbacks are not salesList indices.
        adapterWrapper.setLimitOfAds(10);
        adapterWrapper.setNoOfDataBetweenAds(10);
        adapterWrapper.setFirstAdIndex(2);

        // The RecyclerView is given the wrapper, not CompanySalesAdapter, so the ad rows are
        // interleaved with the sales.
        mRecyclerView.setAdapter(adapterWrapper);
        swipyrefreshlayout = (SwipeToRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        // Only the bottom edge can be pulled, so a swipe asks for the next page.
        swipyrefreshlayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        swipyrefreshlayout.setOnRefreshListener(this);
        // Initial load, with page still at 1.
        refresh();
        return view;
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A top pull would start over at page 1; a bottom pull keeps the current page so it is
        // appended.
        if (SwipyRefreshLayoutDirection.TOP == direction) {
            page = 1;
        }
        refresh();
    }



    private void refresh(){
        // The full-screen spinner appears only for the first page; later pages rely on the swipe
        // indicator.
        if(page==1) progressBar.setVisibility(View.VISIBLE);

        final Map<String, String> options = new HashMap<>();

        // Read again on every load so the login state stays current.
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");

        boolean isAccount = false;
        if (accounts.length>0) isAccount = true;

        // Every value goes into the query map as a string; for example, page 3 is sent as "3".
        options.put("city_id", cityId);
        options.put("company_id", String.valueOf(companyId));
        options.put("subcategory_id", String.valueOf(subcategoryId));
        options.put("page", String.valueOf(page));
        options.put("sorting", sorting);

        // page advances only when the response has sales. An empty page leaves page unchanged, so
        // the next load-more asks for the same page again. The list is cleared only when page 1
        // returns items, so an empty first page keeps the previous rows on screen. A load still
        // running is cancelled first, so its stale page cannot land after the new request.
        if(getSalesSubscription!=null && !getSalesSubscription.isUnsubscribed()){
            getSalesSubscription.unsubscribe();
        }
        // Runs the request without blocking; the first lambda gets the parsed response and the
        // second gets any error.
        getSalesSubscription = NetworkRequest.performAsyncRequest(service.getCompanySalesWithout(options),
            (sales) -> {
                if (sales.getSales().size() > 0) {
                    if(page == 1) salesList.clear();
                    salesList.addAll(sales.getSales());
                    adapter.notifyDataSetChanged();
                    page++;
                }

                // Both outcomes clear the swipe indicator and the spinner, so neither can stay on
                // screen after a failure.
                swipyrefreshlayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);

            }, (error) -> {
                swipyrefreshlayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);

                // page is not advanced here, so the next attempt asks for the same page again.
                showSnackBar(getString(R.string.comp_fr_error));
                Log.e(LOG_TAG, "ERROR >> ", error);
            });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels work still running so its callbacks do not touch views after the fragment is
        // gone.
        if(getSalesSubscription!=null && !getSalesSubscription.isUnsubscribed()){
            getSalesSubscription.unsubscribe();
        }
        if(setFavoriteSubscription!=null && !setFavoriteSubscription.isUnsubscribed()){
            setFavoriteSubscription.unsubscribe();
        }
        if(setlikesSubscription!=null && !setlikesSubscription.isUnsubscribed()){
            setlikesSubscription.unsubscribe();
        }
        if(removelikesSubscription!=null && !removelikesSubscription.isUnsubscribed()){
            removelikesSubscription.unsubscribe();
        }
        // Cancels every like request, not only the last one of each kind, and once cancelled the
        // composite also cancels anything added to it later.
        likesSubscriptions.unsubscribe();
    }

    /*
    * Search
    * */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_companies, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // The SearchView is the action view of the search menu item.
        SearchView mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Sent along with the search intent so the searchable activity knows which company to
        // search and what title to show.
        Bundle appSearchData = new Bundle();
        appSearchData.putString("companyId", String.valueOf(companyId));
        appSearchData.putString("title", "Поиск в "+companyTitle);
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setAppSearchData(appSearchData);
        // Takes the searchable configuration of the host activity's component.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        AutoCompleteTextView searchTextView = (AutoCompleteTextView) mSearchView.findViewById(R.id.search_src_text);
        // Sets the search field's cursor drawable through reflection on a private TextView field;
        // any failure is ignored and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor); //Sets the custom cursor drawable on the search field
        } catch (Exception e) {}


        // Defining the adapter for SearchView
        final CursorAdapter suggestionAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.suggestion_item,
                null,     //Cursor
                new String[]{ SearchManager.SUGGEST_COLUMN_TEXT_1 }, //cols
                new int[]{ R.id.textView_suggestion },     //Layout fields
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // Set the suggestion adapter to SearchView
        mSearchView.setSuggestionsAdapter(suggestionAdapter);
        // Suggestions are fetched on each keystroke and shown through the SimpleCursorAdapter,
        // which starts with no cursor and binds SUGGEST_COLUMN_TEXT_1 to textView_suggestion.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Without an account of this type, typing in search opens the login screen instead
                // of querying suggestions. REQUEST_CODE_REGISTER is shared with the favorite and
                // like paths.
                if(accounts.length==0){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, MainActivity.REQUEST_CODE_REGISTER);
                }else {
                    Cursor cursor = getSuggestions(newText);
                    // changeCursor swaps in the new results and closes the old cursor.
                    suggestionAdapter.changeCursor(cursor);
                }
                // Returning false leaves SearchView's default handling of the text change in
                // place.
                return false; }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    private Cursor getSuggestions(String text)
    {
        // Queries the app's search suggestion provider and passes the typed text as the only
        // selection argument.
        Uri uri = Uri.parse("content://today.hotsale.app.providers.SearchableProvider/search_suggest_query");
        return getActivity().getContentResolver().query(uri, null, null, new String[]{text}, null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.favorite:{

                // Same login gate as search and likes: with no account, the login screen opens
                // instead.
                if(accounts.length==0){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, MainActivity.REQUEST_CODE_REGISTER);
                }else {

                    // Asks for confirmation first; the favorite request is sent only when the
                    // positive button is pressed.
                    new MaterialDialog.Builder(getActivity())
                            .content(getString(R.string.comp_fr_add_to_fav_content))
                            .positiveText("OK")
                            .negativeText(getString(R.string.comp_fr_add_to_fav_btn_cancel))

                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    Map<String, String> options = new HashMap<>();

                                    options.put("company_id", String.valueOf(companyId));

                                    setFavoriteSubscription = NetworkRequest.performAsyncRequest(service.addCompanyToFavorite(options),
                                            (result) -> {

                                                // Only a "good" status shows the success message;
                                                // any other status shows nothing.
                                                if(result.getResponse().getStatus().equals("good")){
                                                    showSnackBar(getString(R.string.comp_fr_add_to_fav_good));
                                                }

                                            }, (error) -> {
                                                showSnackBar(getString(R.string.comp_fr_error));
                                                Log.e(LOG_TAG, "ERROR>>", error);
                                            });
                                }
                            })
                            .show();
                }

                break;
            }
            case R.id.menu_item_share:{


                // Fills the share template with the company title and a store link.
                String shareBody = String.format(getString(R.string.comp_fr_share_content),
                        companyTitle,
                        "https://play.google.com/store/apps/details?id=today.hotsale.app");

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                // A chooser lets the user pick the app to share with each time.
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.comp_fr_share_to)));


                break;
            }

            case R.id.sort:{

                // Opens with no item selected (-1), and the list comes from R.array.sorting.
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.comp_fr_sort_by)
                        .items(R.array.sorting)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                                // List positions map to sort keys, so this order has to match
                                // R.array.sorting; an index outside 0 to 3 keeps the previous key.
                                switch (which){
                                    case 0: sorting = "percent"; break;
                                    case 1: sorting = "price"; break;
                                    case 2: sorting = "rating"; break;
                                    case 3: sorting = "date"; break;
                                }
                                // Resetting to page 1 makes the next non-empty response clear and
                                // replace the list in the new order.
                                page = 1;
                                refresh();
                                return true;
                            }
                        })
                        .positiveText("OK")
                        .show();
                break;
            }
        }
        // Every item falls through to the superclass as well.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Messages ......
     */

    private void showSnackBar(String message) {
        // Anchored on the constraintLayout inside this fragment's root view; the empty Ok action
        // only gives the user a way to dismiss it.
        Snackbar snackbar = Snackbar.make(
                view.findViewById(R.id.constraintLayout), message, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { }
                });
        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();

        // Primary-color background with white text and action color.
        sbView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        snackbar.show();
    }

    /*
    *  SaleInteractive
    */

    @Override
    public void onClick(View view, int position) {
        // Converts the wrapper's position, which also counts ad rows, into a salesList index
        // before looking up the sale id.
        int index = getOriginPosition(position);

        Intent intent = new Intent(getActivity(), SaleDetailsActivity.class);
        Bundle b = new Bundle();
        b.putInt("ID", salesList.get(index).getId());
        intent.putExtras(b);

        getActivity().startActivity(intent);
        // Slides the details screen in from the right.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private int getOriginPosition(int position) {
        // The wrapper's calculator works from the number of ads fetched so far and the content
        // item count.
        int index = adapterWrapper.getAdapterCalculator().getOriginalContentPosition(
                position, adapterWrapper.getFetchingAdsCount(),
                adapterWrapper.getAdapter().getItemCount());
        return index;
    }

    @Override
    public void onLikeClick(View view, int position) {
        // No account opens the login screen; otherwise the position is converted to a salesList
        // index first.
        if(accounts.length==0){
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, MainActivity.REQUEST_CODE_REGISTER);
        }else {
            changeLike(getOriginPosition(position));
        }
    }

    private void changeLike(int position) {

        Map<String, String> options = new HashMap<>();
        // The request identifies the sale by id; the list position is kept only for updating the
        // row.
        options.put("sale_id", String.valueOf(salesList.get(position).getId()));

        // The row flips at once. For example, a like of 0 is shown as 1 and setLike runs; if the
        // server answers "fail" or errors, the callback sets it back to 0.
        if(salesList.get(position).getLike() == 0){
            salesList.get(position).setLike(1);
            adapter.notifyItemChanged(position);
            setLike(position, options);
        }else {
            salesList.get(position).setLike(0);
            adapter.notifyItemChanged(position);
            removeLike(position, options);
        }
    }

    /*
    * API
    * */


    private void removeLike(int position, Map<String, String> options) {

        // Undoes the optimistic unlike by restoring 1 when the status is "fail" or on error; any
        // other status keeps the change.
        removelikesSubscription = NetworkRequest.performAsyncRequest(service.removeLike(options),
                (result) -> {
                    if(result.getResponse().getStatus().equals("fail")){
                        salesList.get(position).setLike(1);
                        adapter.notifyItemChanged(position);
                        showSnackBar(getString(R.string.comp_fr_error));
                    }
                },(error) -> {
                    salesList.get(position).setLike(1);
                    adapter.notifyItemChanged(position);
                    showSnackBar(getString(R.string.comp_fr_error));
                });
        // Added to the composite so onDestroy cancels every pending unlike, not only this last
        // one.
        likesSubscriptions.add(removelikesSubscription);
    }

    private void setLike(int position, Map<String, String> options) {

        // Undoes the optimistic like by restoring 0 when the status is "fail" or on error.
        setlikesSubscription = NetworkRequest.performAsyncRequest(service.setLike(options),
                (result) -> {
            if(result.getResponse().getStatus().equals("fail")){
                salesList.get(position).setLike(0);
                adapter.notifyItemChanged(position);
                showSnackBar(getString(R.string.comp_fr_error));
            }
        },(error) -> {
            salesList.get(position).setLike(0);
            adapter.notifyItemChanged(position);
            showSnackBar(getString(R.string.comp_fr_error));
            Log.e(LOG_TAG, "ERROR>>", error);
        });
        likesSubscriptions.add(setlikesSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again so that returning from LoginActivity lifts the login gate without reloading
        // the fragment.
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
    }
}
