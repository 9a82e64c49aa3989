/*
 * Lists the special offers of one category as a paged list. onCreate reads an optional
 * "categoryId" argument, and onCreateView builds the RecyclerView over specialoffersList and
 * starts the first load. refresh is the single loader for that first load, for pulls from either
 * edge and for endless scrolling; it sends city, category and page. page is shared state between
 * these paths: a pull from the top resets it to 1, and it moves forward only when a response
 * brings offers. Tapping an item opens SpecialofferActivity with that offer's id.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.adapters.SpecialoffersArrayAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Specialoffer;
import today.hotsale.app.entities.Specialoffers;
import today.hotsale.app.ui.EndlessRecyclerViewScrollListener;
import today.hotsale.app.ui.SwipeToRefreshLayout;

public class SpecialoffersFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener, ClickInterfaces.ItemClickListener {

  private final static String LOG_TAG = "SpecialoffersFragment";

  private RecyclerView mRecyclerView;
  private SpecialoffersArrayAdapter adapter;

  /**
   * Stays 0 when the fragment is created without a "categoryId" argument.
   */
  private int categoryId = 0;
  /**
   * Next page to request, starting at 1; a response for page 1 replaces the list, and any later
   * page is appended.
   */
  private int page =1;

  private SwipeToRefreshLayout swipyrefreshlayout;
  /**
   * Shared with the adapter, so it is cleared and extended in place and the adapter is then
   * notified.
   */
  private ArrayList<Specialoffer> specialoffersList = new ArrayList<>();

  private Subscription getSalesSubscription;
  private ApiService service;
  private View view;

  private AccountManager mAccountManager;
  Account[] accounts;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    Bundle bundle = getArguments();
    if(bundle != null && bundle.containsKey("categoryId"))  {
      categoryId = getArguments().getInt("categoryId");
    }

    mAccountManager = AccountManager.get(getContext());
    service = RestAPIBuilder.buildRetrofitService();
    Log.d(LOG_TAG, "onCreate");
   }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    view =inflater.inflate(R.layout.fragment_specialoffers, container, false);

    mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
    mRecyclerView.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    mRecyclerView.setLayoutManager(layoutManager);
    // The page argument of onLoadMore is ignored; the fragment's own page field decides which page
    // is fetched.
    mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
      @Override
      public void onLoadMore(int page, int totalItemsCount) {
        // Triggered only when new data needs to be appended to the list
          refresh();
      }
    });
    adapter = new SpecialoffersArrayAdapter(getActivity(), getActivity(), specialoffersList);
    adapter.setClickListener(this);
    mRecyclerView.setAdapter(adapter);
    //Pulllayout----------------------------------------
    swipyrefreshlayout = (SwipeToRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);

    // Both edges are enabled: a pull from the top reloads from page 1, and a pull from the bottom
    // fetches the next page.
    swipyrefreshlayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
    swipyrefreshlayout.setOnRefreshListener(this);

    // The first load runs only after swipyrefreshlayout has been assigned, because refresh uses it
    // at once.
    refresh();
    return view;
  }

  //Pulllayout----------------------------------------
  @Override
  public void onRefresh(SwipyRefreshLayoutDirection direction) {
    // Example: after pages 1 and 2 have loaded, page is 3; a top pull sets it to 1 so the reply
    // clears the list, while a bottom pull requests page 3.
    if (SwipyRefreshLayoutDirection.TOP == direction) {
      page =1;
    }
      refresh();

  }

  private void refresh() {
    swipyrefreshlayout.setRefreshing(true);

    Map<String, String> map = new HashMap<>();

    String cityId;

    // The city is resolved again on every call, so a changed account or preference affects the
    // next page loaded.
    accounts = mAccountManager.getAccountsByType("today.hotsale.app");

    if (accounts.length == 0) {
      MainApp.getPreferences().loadPreferences();
      cityId = MainApp.getPreferences().strCityID;
    } else {
      cityId = mAccountManager.getUserData(accounts[0], "cityId");
    }
    map.put("city_id", cityId);

    map.put("category_id", String.valueOf(categoryId));
    map.put("page", String.valueOf(page));
    // A load still running is cancelled first, so its stale page cannot land after this one.
    if (getSalesSubscription!=null && !getSalesSubscription.isUnsubscribed()) {
      getSalesSubscription.unsubscribe();
    }
    getSalesSubscription = NetworkRequest.performAsyncRequest(service.getSpecialoffersWithout(map),
        (spec) -> {
          // An empty page leaves both the list and page unchanged, so further scrolling asks for
          // the same page again.
          if (spec.getSpecialoffers().size() > 0) {
            if (page==1) {
              specialoffersList.clear();
            }
            specialoffersList.addAll(spec.getSpecialoffers());
            adapter.notifyDataSetChanged();
            // page only advances after a successful, non-empty response.
            page++;
          }
          swipyrefreshlayout.setRefreshing(false);
          mRecyclerView.setVisibility(View.VISIBLE);

        }, (error) -> {
          // On error page is not advanced, so the next pull or scroll retries the same page.
          swipyrefreshlayout.setRefreshing(false);
          mRecyclerView.setVisibility(View.VISIBLE);
          showSnackBar(getString(R.string.sales_fr_error));
          Log.e(LOG_TAG, "ERROR>>", error);
        });

  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Cancelling here keeps a late response from touching the views and adapter of a destroyed
    // fragment.
    if (getSalesSubscription!=null && !getSalesSubscription.isUnsubscribed()) {
      getSalesSubscription.unsubscribe();
    }
  }

  // Shows an error snackbar.
  private void showSnackBar(String message) {
    // The root view kept from onCreateView is used, so this works only after the view has been
    // created.
    Snackbar snackbar = Snackbar.make(view.findViewById(R.id.rlfragment), message, Snackbar.LENGTH_SHORT)
        .setAction("Ok", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Hide snackbar
          }
        });

    snackbar.setActionTextColor(Color.WHITE);
    View snackbarView = snackbar.getView();
    snackbarView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
    TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
    textView.setTextColor(Color.WHITE);
    snackbar.show();
  }

  @Override
  public void onClick(View view, int position) {
    Intent intent = new Intent(getActivity(), SpecialofferActivity.class);
    Bundle bundle = new Bundle();
    // The id is parsed to an int because SpecialofferActivity reads it with getIntExtra; an id
    // that is not numeric throws NumberFormatException here.
    bundle.putInt("ID", Integer.parseInt(specialoffersList.get(position).getId()));
    intent.putExtras(bundle);
    getActivity().startActivity(intent);
    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  @Override
  public void onResume() {
    super.onResume();

    accounts = mAccountManager.getAccountsByType("today.hotsale.app");

  }
}
