/*
 * Shows the companies for the user's city in a two-column grid split into category sections, and
 * reloads on a pull from either edge or when onCityChange is called. refresh takes the city from
 * the first account of this app's account type when one exists, otherwise from saved preferences,
 * and calls the matching endpoint. bindRecycleView then refills the list shared with the inner
 * adapter and gives the section wrapper the start position of each category. The AccountManager is
 * obtained in onCreate, before onCreateView triggers the first load.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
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
import java.util.List;
import java.util.Map;

import rx.Subscription;

import today.hotsale.app.adapters.CompaniesArrayAdapter;
import today.hotsale.app.adapters.SectionedGridRecyclerViewAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Category;
import today.hotsale.app.entities.CompCategorResponse;
import today.hotsale.app.entities.Company;
import today.hotsale.app.ui.SwipeToRefreshLayout;

public class CompaniesFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener {

    private static final String LOG_TAG = "CompaniesFragment";
    /**
     * Accounts of this app's type, rewritten in refresh and onResume; refresh uses only the first
     * entry.
     */
    Account[] accounts;
    private RecyclerView mRecyclerView;
    private View view;

    SectionedGridRecyclerViewAdapter mSectionedAdapter;
    private CompaniesArrayAdapter companiesAdapter;
    /**
     * Company rows shared with companiesAdapter; bindRecycleView clears and refills it in place.
     */
    ArrayList<Company> companiesList = new ArrayList<Company>();
    private Subscription getCompaniesSubscription;
    private AccountManager mAccountManager;
    private SwipeToRefreshLayout swipyrefreshlayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountManager = AccountManager.get(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_companies, container, false);
        mRecyclerView = (RecyclerView) view
                .findViewById(R.id.companies_list);

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Set up your adapter
        // pass an adapter and the id of the section view, then the id of the section text-label view
        companiesAdapter =
                new CompaniesArrayAdapter(getActivity(), companiesList, getActivity());
        // The sectioned adapter wraps companiesAdapter and inserts header rows built from
        // item_section with its section_text label.
        mSectionedAdapter = new SectionedGridRecyclerViewAdapter(getActivity(),
                R.layout.item_section, R.id.section_text, mRecyclerView, companiesAdapter);
        mRecyclerView.setAdapter(mSectionedAdapter);
        swipyrefreshlayout = (SwipeToRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        // Pulling from the top or the bottom both call onRefresh, which reloads the whole list.
        swipyrefreshlayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        swipyrefreshlayout.setOnRefreshListener(this);
        refresh();
        return view;
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        refresh();
    }

    /**
     * Shows the spinner, then loads with the first account's stored cityId, or, with no account,
     * with the preference city through a different endpoint; both paths bind the same response
     * type and clear the spinner on success and on error.
     */
    private void refresh() {
        swipyrefreshlayout.setRefreshing(true);
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
        if (accounts.length > 0) {
            Account account = accounts[0];
            ApiService service = RestAPIBuilder.buildRetrofitService();
            Map<String, String> requestData = new HashMap<>();
            requestData.put("city_id", mAccountManager.getUserData(account, "cityId"));
            getCompaniesSubscription = NetworkRequest.performAsyncRequest(service.getCompanies(requestData),
                    (companiesResponse) -> {
                        bindRecycleView(companiesResponse);
                        swipyrefreshlayout.setRefreshing(false);
                    },
                    (e) -> {
                        swipyrefreshlayout.setRefreshing(false);
                        showSnackBar(getString(R.string.comps_fr_error));
                        Log.e(LOG_TAG, "ERROR !!", e);
                    });
        } else {
            MainApp.getPreferences().loadPreferences();
            ApiService service = RestAPIBuilder.buildRetrofitService();
            Map<String, String> requestData = new HashMap<>();
            requestData.put("city_id", MainApp.getPreferences().strCityID);
            getCompaniesSubscription = NetworkRequest.performAsyncRequest(service.getCompaniesWithout(requestData),
                    (companiesResponse) -> {
                        bindRecycleView(companiesResponse);
                        swipyrefreshlayout.setRefreshing(false);
                    },
                    (e) -> {
                        swipyrefreshlayout.setRefreshing(false);
                        showSnackBar(getString(R.string.comps_fr_error));
                        Log.e(LOG_TAG, "ERROR !!", e);
                    });
        }
    }

    /**
     * Each category's section starts at the sum of the counts before it: counts 3, 2 and 4 give
     * sections at 0, 3 and 5. This relies on the companies list being ordered by category with
     * those counts.
     */
    private void bindRecycleView(CompCategorResponse companiesResponse) {
        List<SectionedGridRecyclerViewAdapter.Section> sections =
                new ArrayList<>();
        sections.clear();
        int position = 0;
        for (Category category : companiesResponse.getCompaniescategories().getCategories()) {
            sections.add(new SectionedGridRecyclerViewAdapter.Section(position + 0, category.getTitle()));
            position += category.getCount();
        }

        // Array of the right size so toArray fills it and returns a typed Section[].
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections
                .size()];
        companiesList.clear();
        companiesList.addAll(companiesResponse.getCompaniescategories().getCompanies());
        // The inner adapter is notified before the new sections are set, and the wrapper is
        // notified last, so headers and rows are rebuilt together.
        companiesAdapter.notifyDataSetChanged();
        mSectionedAdapter.setSections(sections.toArray(dummy));

        mSectionedAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getCompaniesSubscription != null && !getCompaniesSubscription.isUnsubscribed()) {
            getCompaniesSubscription.unsubscribe();
        }
    }

    private void showSnackBar(String message) {
        // Anchored to the refresh layout inside the inflated view, so it works only after
        // onCreateView has set view.
        Snackbar snackbar = Snackbar.make(view.findViewById(R.id.swipyrefreshlayout), message, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Public hook that reloads the grid for the city currently stored.
     */
    public void onCityChange() {
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the cached accounts array; refresh reads it again before each load.
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
    }
}
