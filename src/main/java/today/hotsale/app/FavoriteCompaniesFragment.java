/*
 * Shows the user's favourite companies in a two-column grid with a count label and
 * pull-to-refresh. refresh fetches the list through NetworkRequest and replaces the contents of
 * companiesList, which FavoriteCompaniesArrayAdapter shares. It runs when the view is created, on
 * a swipe and from onCityChange. Tapping a card opens CompanyActivity, while a long press or the
 * favourite button asks for confirmation before removeFromServer deletes the company from
 * favourites and drops its rows locally. Both subscriptions live in fields so a new refresh
 * cancels the old one and onDestroy cancels whatever is still pending.
 */
package today.hotsale.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.adapters.FavoriteCompaniesArrayAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.CompCategorResponse;
import today.hotsale.app.entities.Company;
import today.hotsale.app.entities.Result;
import today.hotsale.app.ui.SupportSwipeToRefreshLayout;

public class FavoriteCompaniesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ClickInterfaces.onItemClickListener {

    private static final String LOG_TAG = "FavorCompFragment";
    private SupportSwipeToRefreshLayout swipyrefreshlayout;
    private FavoriteCompaniesArrayAdapter companiesAdapter;
    /**
     * Owned by the fragment rather than the view, so it outlives view recreation; each
     * onCreateView builds a new adapter over this same list.
     */
    ArrayList<Company> companiesList = new ArrayList<Company>();
    private RecyclerView mRecyclerView;
    /**
     * The layout this fragment inflated last. showSnackBar finds its anchor through it.
     */
    private View view;
    /**
     * Label showing how many rows the grid holds; every path that changes companiesList updates
     * it.
     */
    private TextView companiesCount;

    private Subscription getCompaniesSubscription;
    /**
     * Held separately from the list request, so a removal and a refresh can be pending at once and
     * onDestroy cancels both.
     */
    private Subscription removeFavoriteCompanySubscription;
    private ApiService service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is built once per fragment, before onCreateView first calls refresh.
        service = RestAPIBuilder.buildRetrofitService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_favorite_companies, container, false);
        companiesCount = (TextView) view.findViewById(R.id.companiesCount);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.companies_list);

        mRecyclerView.setHasFixedSize(true);
        // Two columns, so the cards fill the grid in pairs.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        companiesAdapter = new FavoriteCompaniesArrayAdapter(getActivity(), companiesList, getActivity());
        // The fragment takes all card events: tap, long press, menu and favourite button.
        companiesAdapter.setClickListener(this);
        mRecyclerView.setAdapter(companiesAdapter);

        swipyrefreshlayout = (SupportSwipeToRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        swipyrefreshlayout.setOnRefreshListener(this);
        // A refresh starts every time the view is created, so returning to this fragment reloads
        // the favourites.
        refresh();
        return view;
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    private void refresh() {
        // The spinner stays on until one of the two callbacks turns it off.
        swipyrefreshlayout.setRefreshing(true);

        Map<String, String> options = new HashMap<>();
        options.put("1","1");

        // A request still pending is cancelled first.
        if (getCompaniesSubscription != null && !getCompaniesSubscription.isUnsubscribed()) {
            getCompaniesSubscription.unsubscribe();
        }
        getCompaniesSubscription = NetworkRequest.performAsyncRequest(service.getFavoriteCompanies(options),
            new Action1<CompCategorResponse>() {
                @Override
                public void call(CompCategorResponse response) {
                    // The response replaces the list, an empty one too.
                    companiesList.clear();
                    // The companies sit two levels down in the response object.
                    companiesList.addAll(response.getCompaniescategories().getCompanies());
                    companiesAdapter.notifyDataSetChanged();
                    companiesCount.setText( String.valueOf(companiesList.size()) );
                    // The "no favourites" snackbar appears when the list is empty after the reply.
                    if(companiesList.size() == 0){
                        showSnackBar(getString(R.string.fav_comp_fr_no_vaf_shops));
                    }
                    swipyrefreshlayout.setRefreshing(false);
                }
            },
            new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    swipyrefreshlayout.setRefreshing(false);
                    // On error the count keeps matching the rows already in the grid.
                    companiesCount.setText( String.valueOf(companiesList.size()) );
                    showSnackBar(getString(R.string.fav_comp_fr_error));
                    Log.e(LOG_TAG, "ERROR !!", throwable);
                }
            }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getCompaniesSubscription != null && !getCompaniesSubscription.isUnsubscribed()) {
            getCompaniesSubscription.unsubscribe();
        }
        if (removeFavoriteCompanySubscription != null && !removeFavoriteCompanySubscription.isUnsubscribed()) {
            removeFavoriteCompanySubscription.unsubscribe();
        }
    }

    private void showSnackBar(String text) {
        // Anchored on the refresh layout inside the last inflated view, so it needs onCreateView
        // to have run.
        Snackbar snackbar = Snackbar.make(view.findViewById(R.id.swipyrefreshlayout), text, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        snackbar.show();
    }

    @Override
    public void onClick(View item, int pos) {
        // The position indexes companiesList directly, which matches the grid because the adapter
        // holds the same list.
        Company item_infomation = companiesList.get(pos);
        Intent intent = new Intent(getActivity(), CompanyActivity.class);
        // Show company information on the company activity
        Bundle b = new Bundle();
        // CompanyActivity receives the id as an int; Integer.parseInt throws NumberFormatException
        // if the id is not a decimal integer.
        b.putInt("ID", Integer.parseInt(item_infomation.getId()));
        b.putString("companyTitle", item_infomation.getTitle());
        b.putString("companyLogo",item_infomation.getLogo());
        // Go to company activity for this company
        intent.putExtras(b);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onMenuClick(View v, int position) {}

    @Override
    public void onLongClick(View view, final int position) {
        // The company is taken when the dialog opens, so a list that shifts before OK is pressed
        // does not change which company is removed.
        final String id = companiesList.get(position).getId();
        // Nothing is sent until OK is pressed; the cancel button just closes the dialog.
        new MaterialDialog.Builder(getActivity())
                .content( getString(R.string.fav_comp_fr_remove_content) )
                .positiveText( "OK" )
                .negativeText( getString(R.string.fav_comp_fr_remove_btn_cancel) )
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        removeFromServer(id);
                    }
                })
                .show();
    }

    private void removeFromServer(String comp_id){

        // The refresh spinner doubles as the progress indicator for a removal.
        swipyrefreshlayout.setRefreshing(true);

        Map<String, String> options = new HashMap<>();
        // The company id is sent as the "company_id" option.
        options.put("company_id", String.valueOf(comp_id));
        removeFavoriteCompanySubscription = NetworkRequest.performAsyncRequest(service.removeCompanyFromFavorite(options),
            new Action1<Result>() {
                @Override
                public void call(Result result) {
                    // Only the status "good" counts as success; any other status shows the error
                    // snackbar and leaves the list unchanged.
                    if(result.getResponse().getStatus().equals("good")){
                        // The row is found by the company's id now, as other removals or a refresh
                        // may have shifted the list since the dialog was confirmed.
                        for (int pos = companiesList.size() - 1; pos >= 0; pos--) {
                            if (!companiesList.get(pos).getId().equals(comp_id)) continue;
                            companiesList.remove(pos);
                            companiesAdapter.notifyItemRemoved(pos);
                        }
                        // A refresh may already have stopped the spinner, so it is only stopped if
                        // still running.
                        if(swipyrefreshlayout.isRefreshing()){
                            swipyrefreshlayout.setRefreshing(false);
                        }
                        // The count is set after the loop so it reflects every row removed.
                        companiesCount.setText( String.valueOf(companiesList.size()) );
                        showSnackBar(getString(R.string.fav_comp_fr_remove_good));
                    } else {
                        swipyrefreshlayout.setRefreshing(false);
                        showSnackBar(getString(R.string.fav_comp_fr_error));
                    }
                }
            },
            new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // On a failed request the list and count are left as they were.
                    if(swipyrefreshlayout.isRefreshing()){
                        swipyrefreshlayout.setRefreshing(false);
                    }
                    showSnackBar(getString(R.string.fav_comp_fr_error));
                }
            }
        );
    }

    @Override
    public void onFavoriteClick(View v, final int position) {
        // Same confirmation flow as a long press, with the id captured when the dialog opens.
        final String id = companiesList.get(position).getId();
        new MaterialDialog.Builder(getActivity())
                .content( getString(R.string.fav_comp_fr_remove_content) )
                .positiveText( "OK" )
                .negativeText( getString(R.string.fav_comp_fr_remove_btn_cancel) )
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        removeFromServer(id);
                    }
                })
                .show();
    }

    /**
     * Public entry point for the host to reload the favourites after a city change; it needs the
     * view created, since refresh uses the refresh layout and the label.
     */
    public void onCityChange() {
        refresh();
    }
}
