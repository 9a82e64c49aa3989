/*
 * Android fragment that shows the user's favorite lists from a REST service and lets them open,
 * create, rename and delete a list. onCreate builds the service, and onCreateView wires the views
 * and starts the first load. Each network action goes through NetworkRequest.performAsyncRequest
 * with a success and an error callback. Those callbacks change the one favoriteLists ArrayList
 * that the adapter also holds, notify the adapter and turn the refresh spinner off. The four
 * Subscription fields keep the latest request of each kind so onDestroy can cancel them.
 */
package today.hotsale.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.adapters.FavoriteListsArrayAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.FavoriteList;
import today.hotsale.app.ui.SupportSwipeToRefreshLayout;

/**
 * The adapter calls back into this class through ClickInterfaces for taps, long taps, the per-item
 * menu button and the favorite button, and the swipe layout calls onRefresh.
 */
public class FavoriteListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ClickInterfaces.onItemClickListener {

    private static final String LOG_TAG = "FavoriteListFragment";

    private RecyclerView mRecyclerView;
    /**
     * Built in onCreateView around the favoriteLists instance below, so the adapter renders
     * whatever that list holds when notified.
     */
    private FavoriteListsArrayAdapter favoriteListsArrayAdapter;

    /**
     * Each field holds only the most recent request of its kind; refresh cancels its own earlier
     * request, and onDestroy cancels all four.
     */
    private Subscription getFavListSubscription;
    private Subscription addFavListSubscription;
    private Subscription editFavListSubscription;
    private Subscription deleteFavListSubscription;
    /**
     * Kept so showSnackBar can find the swipe layout to anchor the snackbar.
     */
    private View rootView;
    private SupportSwipeToRefreshLayout swipyrefreshlayout;
    private ApiService service;
    FloatingActionButton btnAdd;

    /**
     * Shared with the adapter and only ever changed in place (clear, addAll, add, remove), never
     * reassigned.
     */
    private ArrayList<FavoriteList> favoriteLists = new ArrayList();


    /**
     * sectionNumber is not stored; the arguments Bundle stays empty.
     */
    public static FavoriteListFragment newInstance(int sectionNumber) {
        FavoriteListFragment fragment = new FavoriteListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onCreate runs before onCreateView, which calls refresh and needs
        // the service.
        service = RestAPIBuilder.buildRetrofitService();

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favoritelist, container, false);

        btnAdd = (FloatingActionButton) v.findViewById(R.id.fab);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDialogAdd();

            }
        });

        mRecyclerView = (RecyclerView) v.findViewById(R.id.companies_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Passing favoriteLists itself, not a copy, is what lets the network callbacks update the
        // list and then just call notifyDataSetChanged.
        favoriteListsArrayAdapter = new FavoriteListsArrayAdapter(getActivity(), favoriteLists, getActivity());
        favoriteListsArrayAdapter.setClickListener(this);
        mRecyclerView.setAdapter(favoriteListsArrayAdapter);

        swipyrefreshlayout = (SupportSwipeToRefreshLayout) v.findViewById(R.id.swipyrefreshlayout);
        swipyrefreshlayout.setOnRefreshListener(this);

        // rootView must be set before refresh, because refresh's callbacks call showSnackBar,
        // which looks up views inside rootView.
        rootView = v;
        // Loads the lists each time the view is created.
        refresh();

        return v;
    }

    @Override
    public void onRefresh() {

        refresh();

    }

    /**
     * Sets the spinner on, sends an empty query for the lists, and in both callbacks turns the
     * spinner off again.
     */
    private void refresh() {

        // Grab data in background

        swipyrefreshlayout.setRefreshing(true);

        HashMap<String, String> mapQuery = new HashMap();

        // The result replaces the contents in place with clear() and addAll(), because the adapter
        // holds this same ArrayList instance; assigning a new list would leave the adapter showing
        // the old one. An empty result also shows a snackbar. A request still pending is cancelled
        // first.
        if (getFavListSubscription != null && !getFavListSubscription.isUnsubscribed()) getFavListSubscription.unsubscribe();
        getFavListSubscription = NetworkRequest.performAsyncRequest(service.getFavoriteLists(mapQuery), (favoriteLists) -> {

            this.favoriteLists.clear();
            this.favoriteLists.addAll(favoriteLists.getFavoriteLists());
            favoriteListsArrayAdapter.notifyDataSetChanged();

            if (favoriteLists.getFavoriteLists().size() == 0) {
                showSnackBar(getString(R.string.fav_comp_fr_no_vaf_lists));
            }

            // The spinner stops only after the adapter has been notified, on both the empty and
            // the non-empty path.
            swipyrefreshlayout.setRefreshing(false);

        }, (e) -> {
            // On failure the list keeps its previous contents and only the error snackbar and log
            // entry appear.
            swipyrefreshlayout.setRefreshing(false);
            showSnackBar(getString(R.string.fav_comp_fr_error));
            Log.e(LOG_TAG, "ERROR !!", e);
        });
    }

    /**
     * Cancelling the pending requests stops their callbacks from calling getString, showSnackBar
     * or the adapter after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getFavListSubscription != null && !getFavListSubscription.isUnsubscribed()) getFavListSubscription.unsubscribe();
        if (addFavListSubscription != null && !addFavListSubscription.isUnsubscribed()) addFavListSubscription.unsubscribe();
        if (editFavListSubscription != null && !editFavListSubscription.isUnsubscribed()) editFavListSubscription.unsubscribe();
        if (deleteFavListSubscription != null && !deleteFavListSubscription.isUnsubscribed()) deleteFavListSubscription.unsubscribe();

    }

    // Show snackbar with a message
    private void showSnackBar(String msg) {

        // The "Ok" action has an empty listener; tapping it only dismisses the snackbar, which
        // Snackbar does on any action click.
        Snackbar snackBar = Snackbar.make(rootView.findViewById(R.id.swipyrefreshlayout), msg, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

        snackBar.setActionTextColor(Color.WHITE);
        View snackbarView = snackBar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        // The snackbar's own text view is reached through the support library's id so its text can
        // be made white on the primary-colour background.
        TextView tv = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackBar.show();

    }


    /**
     * Opens FavoriteListsActivity for the tapped row, passing the list's id as an int and its
     * title.
     */
    @Override
    public void onClick(View view, int position) {

        // Get the current list
        FavoriteList list = favoriteLists.get(position);

        Intent intent = new Intent(getActivity(), FavoriteListsActivity.class);
        Bundle bundle = new Bundle();
        // The id is a String parsed to int, so it must be numeric; "42" becomes 42 under the key
        // "list", while a non-numeric id throws NumberFormatException.
        bundle.putInt("list", Integer.parseInt(favoriteLists.get(position).getId()));
        bundle.putString("title", favoriteLists.get(position).getTitle());
        intent.putExtras(bundle);
        getActivity().startActivity(intent);

        // intro slide
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    /**
     * Offers the same rename and delete actions as the per-item popup menu. The -1 means no entry
     * is preselected.
     */
    @Override
    public void onLongClick(View view, final int position) {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.fav_fr_menu)
                .items(R.array.fav_menu)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                        // which is the index in R.array.fav_menu, so that array must list edit
                        // first and delete second; any other index does nothing.
                        switch (which) {
                            case 0: // edit list
                                renameList(position);
                                break;
                            case 1: // delete list
                                deleteList(position);
                                break;
                        }
                        return true;
                    }
                })
                .positiveText("OK")
                .show();
    }

    /**
     * Reads the id at pos now, when the list still matches the screen, and sends it to the server;
     * the local removal waits for the reply.
     */
    private void deleteList(int pos) {

        swipyrefreshlayout.setRefreshing(true);

        Map<String, String> mapQuery = new HashMap();
        final String id = favoriteLists.get(pos).getId();
        mapQuery.put("id", id);

        // The item is found again by its id when the response arrives, as other deletions or a
        // refresh may have shifted the list. Only the status string "good" counts as success; any
        // other status keeps the item and shows a snackbar.
        deleteFavListSubscription = NetworkRequest.performAsyncRequest(service.deleteFavoriteLists(mapQuery), (result) -> {

            if (result.getResponse().getStatus().equals("good")) {
                // Walks backwards so that removing an entry does not shift the indices still to be
                // checked; every entry with a matching id is removed.
                for (int i = favoriteLists.size() - 1; i >= 0; i--) {
                    if (favoriteLists.get(i).getId().equals(id)) favoriteLists.remove(i);
                }
                favoriteListsArrayAdapter.notifyDataSetChanged();
           } else {
                showSnackBar(getString(R.string.fav_comp_fr_error));
            }

            swipyrefreshlayout.setRefreshing(false);

        }, (e) -> {
            swipyrefreshlayout.setRefreshing(false);
            showSnackBar(getString(R.string.fav_comp_fr_error));
            Log.e(LOG_TAG, "ERROR !!", e);
        });
    }

    /**
     * The current title is both the hint and the prefilled text. The false disallows empty input,
     * so the confirm button stays disabled while the field is empty.
     */
    private void renameList(final int pos) {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.fr_edit_list_title)
                .content(R.string.fr_fav_edit_content)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(R.string.fr_fav_edit_btn)
                .input(favoriteLists.get(pos).getTitle(), favoriteLists.get(pos).getTitle(), false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        editList(pos, input.toString());
                    }
                }).show();
    }

    /**
     * Sends the list id together with the new title; the id is read at pos before the request,
     * since pos may point elsewhere once the reply comes back.
     */
    private void editList(int pos, String newTitle) {

        swipyrefreshlayout.setRefreshing(true);

        Map<String, String> mapQuery = new HashMap();
        final String id = favoriteLists.get(pos).getId();
        mapQuery.put("id", id);
        mapQuery.put("title", newTitle);

        // The local title changes only after the server answers "good", so a failed request leaves
        // the old title on screen. The list is found again by its id, as the list may have shifted.
        editFavListSubscription = NetworkRequest.performAsyncRequest(service.editFavoriteLists(mapQuery), (result) -> {

            if (result.getResponse().getStatus().equals("good")) {
                // Every entry with the matching id gets the new title, so duplicates of the same
                // id stay consistent.
                for (FavoriteList list : favoriteLists) {
                    if (list.getId().equals(id)) list.setTitle(newTitle);
                }
                favoriteListsArrayAdapter.notifyDataSetChanged();
            } else {
                showSnackBar(getString(R.string.fav_comp_fr_error));
            }

            swipyrefreshlayout.setRefreshing(false);

        }, (e) -> {
            swipyrefreshlayout.setRefreshing(false);
            showSnackBar(getString(R.string.fav_comp_fr_error));
            Log.e(LOG_TAG, "ERROR !!", e);
        });
    }

    /**
     * Builds a fresh popup anchored to the tapped view each time. menu1 renames, menu2 deletes,
     * both for the row at position.
     */
    @Override
    public void onMenuClick(View view, final int position) {

        // Popup menu
        PopupMenu popup = new PopupMenu(getActivity(), view);
        // Inflate the menu from xml
        popup.inflate(R.menu.menu_popup_fav_list);
        // Setup menu item selection
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu1: // edit list
                        renameList(position);
                        break;
                    case R.id.menu2: // delete list
                        deleteList(position);
                        break;
                }
                return true;
            }
        });

        popup.show(); // display the PopupMenu
    }

    /**
     * Left empty; the interface requires it and a tap on the favorite control has no effect in
     * this fragment.
     */
    @Override
    public void onFavoriteClick(View view, final int position) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_fav_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar item opens the same dialog as the floating button; the result of super is
        // still returned, so the item is not marked as consumed here.
        if (id == R.id.menu_item_add_list) {
            showDialogAdd();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts with an empty field and disallows empty input. Input flags ask the keyboard to
     * capitalise the first letter of each sentence.
     */
    private void showDialogAdd() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.fr_fav_new_list_title)
                .content(R.string.fr_fav_new_list_content)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .positiveText(R.string.fr_fav_new_list_btn)
                .input("", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        createNewList(input.toString());
                    }
                }).show();
    }

    /**
     * Sends the title and appends the first list in the reply to the end of the local list. If the
     * reply holds no lists, nothing is added and no snackbar appears, but the spinner still stops.
     */
    private void createNewList(String title) {

        swipyrefreshlayout.setRefreshing(true);

        Map<String, String> mapQuery = new HashMap();

        mapQuery.put("title", title);

        addFavListSubscription = NetworkRequest.performAsyncRequest(service.addFavoriteLists(mapQuery), (favoriteLists) -> {

            // Add the new list
            if (favoriteLists.getFavoriteLists().size() > 0) {
                this.favoriteLists.add(favoriteLists.getFavoriteLists().get(0));
                favoriteListsArrayAdapter.notifyDataSetChanged();
            }

            swipyrefreshlayout.setRefreshing(false);

        }, (e) -> {
            swipyrefreshlayout.setRefreshing(false);
            showSnackBar(getString(R.string.fav_comp_fr_error));
            Log.e(LOG_TAG, "ERROR !!", e);
        });
    }
}
