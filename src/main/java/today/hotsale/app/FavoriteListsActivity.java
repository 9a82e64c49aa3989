/*
 * Shows one favorites list fetched from the server as rows grouped by store, and lets the user
 * change quantities, toggle a sale's fav_status between 0 and 1, remove sales, share one sale and
 * share the whole list as text. refresh() turns the server's flat Sale list into salesList, where
 * each run of same-store sales gets a Header before it and a Bottom with the summed quantity and
 * total after it. The adapter renders that list and reports clicks back through the
 * FavoriteClickLisener callbacks. Quantity steps change the row and its Bottom at once and are
 * undone if the server rejects them, while status changes and removals wait for the server's
 * reply. Each request's Subscription is kept in a field so a new fetch can replace a pending one
 * and onDestroy can cancel all four.
 */
package today.hotsale.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.adapters.FavoriteSalesAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Bottom;
import today.hotsale.app.entities.Header;
import today.hotsale.app.entities.Sale;
import today.hotsale.app.entities.Sales;
import today.hotsale.app.ui.SwipeToRefreshLayout;
import today.hotsale.app.utils.Utils;

/**
 * Is its own refresh listener and its own row-click listener, so every user action on the list
 * arrives at one of the overridden callbacks below with the adapter position of the row.
 */
public class FavoriteListsActivity extends AppCompatActivity implements SwipyRefreshLayout.OnRefreshListener, ClickInterfaces.FavoriteClickLisener{
    private static final String LOG_TAG = "SalesFragment";
    private SwipeToRefreshLayout swipyrefreshlayout;
    private FavoriteSalesAdapter adapter;
    private RelativeLayout rlfragment;
    private RecyclerView mRecyclerView;
    /**
     * One Subscription per kind of request; refresh cancels a pending fetch before starting
     * another, and the other three are only overwritten by the next request of the same kind.
     */
    private Subscription getFavoriteSalesSubscription;
    private Subscription removeFavoriteSalesSubscription;
    private Subscription updatequantitySalesSubscription;
    private Subscription updateFavStatusSalesSubscription;

    /**
     * Mixed rows: Header, Sale and Bottom objects in display order. Positions given by the adapter
     * index into this list, so every handler checks the row is a Sale before casting. The list is
     * passed to the adapter at creation, and every change here is followed by a notify call on the
     * adapter.
     */
    private ArrayList<Object> salesList = new ArrayList<>();
    private ApiService service;
    /**
     * Sent as the "sorting" request parameter; nothing in this class assigns it again.
     */
    private String sorting = "date"; // default sorting
    /**
     * Which favorites list to load, taken from the "list" intent extra (0 when absent) and sent as
     * the "list" parameter.
     */
    private int list = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the adapter and the refresh layout must exist before refresh() runs,
        // since refresh turns the spinner on at once and its callback notifies the adapter.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_lists);
        service = RestAPIBuilder.buildRetrofitService();
        list = getIntent().getIntExtra("list", 0);
        loadToolbar(getIntent().getStringExtra("title"));
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(llm);

        adapter = new FavoriteSalesAdapter(this, this, salesList);
        adapter.setClickListener(this);
        mRecyclerView.setAdapter(adapter);
        swipyrefreshlayout = (SwipeToRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        // Pulling from either edge runs the same full reload from page 0.
        swipyrefreshlayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        swipyrefreshlayout.setOnRefreshListener(this);
        rlfragment = (RelativeLayout) findViewById(R.id.rlfragment);
        refresh();
    }

    private void loadToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.ic_action_back));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        // The toolbar's back arrow goes through onBackPressed so it plays the same closing
        // animation as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // What to do on back clicked
                onBackPressed();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Iconics library process the views this activity
        // inflates.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Reverse slide of the animation used when a sale's details screen is opened from this
        // list.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Always asks for page 0 and rebuilds salesList from scratch; onRefresh calls it for pulls
     * from both edges.
     */
    private void refresh() {
        swipyrefreshlayout.setRefreshing(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "0");
        params.put("list", Integer.toString(list));
        params.put("sorting", sorting);
        // Both callbacks stop the refresh spinner, so it never stays on after a reply or an error.
        // A request still pending is cancelled first.
        if (getFavoriteSalesSubscription != null && !getFavoriteSalesSubscription.isUnsubscribed())
            getFavoriteSalesSubscription.unsubscribe();
        getFavoriteSalesSubscription = NetworkRequest.performAsyncRequest(service.getFavoriteSales(params), new Action1<Sales>() {
            @Override
            public void call(Sales sales) {

                // Groups are formed from consecutive runs of equal company titles, so a title that
                // comes back after another store starts a new group. Example: A (2 at 10.0), A (1
                // at 5.0), B (3 at 2.0) gives Header A, two Sales, Bottom A (3, 25.0), Header B,
                // Sale B, Bottom B (3, 6.0).
                if (sales.getSales().size() > 0) {
                    salesList.clear();
                    Header header = new Header();
                    header.setTitle(sales.getSales().get(0).getCompanyTitle());
                    salesList.add(header);
                    String lastCompanyTitle = "";
                    int lastQuantity  = 0;
                    float lastTotal = 0;
                    for(int i = 0; i < sales.getSales().size(); i++){
                                // A title change closes the previous group: its Bottom gets the
                                // running quantity and total, the counters are reset, and a Header
                                // for the new store is added before the current sale.
                                if( i > 0  && ! sales.getSales().get(i - 1).getCompanyTitle().equals(sales.getSales().get(i).getCompanyTitle()) ){
                                    Bottom bottom = new Bottom();
                                    bottom.setQauntity(lastQuantity);
                                    bottom.setTotal(lastTotal);
                                    bottom.setTitle(lastCompanyTitle);
                                    salesList.add(bottom);
                                    lastQuantity  = 0;
                                    lastTotal = 0;
                                    Header h = new Header();
                                    h.setTitle(sales.getSales().get(i).getCompanyTitle());
                                    salesList.add(h);
                                }
                            salesList.add(sales.getSales().get(i));
                            lastQuantity += sales.getSales().get(i).getQuantity();
                            // Prices come as strings; a price that Float.parseFloat cannot read
                            // throws NumberFormatException inside this success callback.
                            lastTotal += sales.getSales().get(i).getQuantity() * Float.parseFloat(sales.getSales().get(i).getNewPrice());
                            lastCompanyTitle = sales.getSales().get(i).getCompanyTitle();
                            // The last sale always closes its group, since no later title change
                            // will add that Bottom.
                            if(i == sales.getSales().size() - 1 ){
                                Bottom bottom = new Bottom();
                                bottom.setQauntity(lastQuantity);
                                bottom.setTotal(lastTotal);
                                bottom.setTitle(sales.getSales().get(i).getCompanyTitle());
                                salesList.add(bottom);
                            }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    salesList.clear();
                    adapter.notifyDataSetChanged();
                }
                // An empty response empties the list and shows the no-favorites message.
                if (salesList.size() == 0) {
                    showSnackBar(getString(R.string.fav_sale_fr_no_fav_sales));
                }
                swipyrefreshlayout.setRefreshing(false);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                swipyrefreshlayout.setRefreshing(false);
                showSnackBar(getString(R.string.fav_sale_fr_error));
                Log.e(LOG_TAG, "ERROR", throwable);
            }
        });
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getFavoriteSalesSubscription != null && !getFavoriteSalesSubscription.isUnsubscribed())
            getFavoriteSalesSubscription.unsubscribe();
        if (removeFavoriteSalesSubscription != null && !removeFavoriteSalesSubscription.isUnsubscribed())
            removeFavoriteSalesSubscription.unsubscribe();
        if (updatequantitySalesSubscription != null && !updatequantitySalesSubscription.isUnsubscribed())
            updatequantitySalesSubscription.unsubscribe();
        if (updateFavStatusSalesSubscription != null && !updateFavStatusSalesSubscription.isUnsubscribed())
            updateFavStatusSalesSubscription.unsubscribe();
    }


    /**
     * Shows a short message on the snackbarLayout view in the primary color with white text; the
     * "Ok" action has an empty handler, so tapping it only dismisses the bar.
     */
    private void showSnackBar(String message) {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.snackbarLayout), message, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        TextView textView = (TextView)sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onItemClick(View view, final int position) {
        // Only Sale rows open details, and only while Utils.saleEnd reports the sale has not
        // ended; clicks on Header or Bottom rows and on ended sales do nothing.
        if (salesList.get(position) instanceof Sale) {
            Sale sale = (Sale) salesList.get(position);
            if( !Utils.saleEnd(sale.getDateEnd()) ){
                Intent intent = new Intent(this, SaleDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("ID", sale.getId());
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

    @Override
    public void onLongItemClick(View view, final int position) {
        // Offers a single entry labelled by the sale's current status, so choosing it, whatever
        // its index, toggles the status through updateFavStatusOnServer.
        if (salesList.get(position) instanceof Sale) {
            final Sale sale = (Sale) salesList.get(position);
            ArrayList<String> items = new ArrayList<>();
            items.clear();
            if (sale.getFavStatus() == 0)
                items.add(getString(R.string.fav_sale_fr_bayed));
            else
                items.add(getString(R.string.fav_sale_fr_bay_later));

            new MaterialDialog.Builder(this)
                    .items(items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            updateFavStatusOnServer(sale.getFavStatus(), position);
                        }
                    })
                    .show();
        }
    }


    /**
     * setStatus is the status shown now: 0 becomes 1 and any other value becomes 0. The row is not
     * changed until the server replies, and the position is the one captured when the user opened
     * the menu.
     */
    private void updateFavStatusOnServer(final int setStatus, final int position){
        final int newFavStatus;
        if (setStatus == 0) newFavStatus = 1;
        else newFavStatus = 0;
        if (salesList.get(position) instanceof  Sale){
            swipyrefreshlayout.setRefreshing(true);
            final Sale sale = (Sale) salesList.get(position);
            Map<String, String> params = new HashMap<String, String>();
            params.put("sale_id", String.valueOf(sale.getId()));
            params.put("fav_status", String.valueOf(newFavStatus));
            updateFavStatusSalesSubscription = NetworkRequest.performAsyncRequest(service.updateFavSaleStat(params), (result) -> {
                // Only the status string "good" counts as success; any other status sets the row
                // back to setStatus and reports an error.
                if (result.getResponse().getStatus().equals("good")) {
                    // Server accepted the change, apply it on UI
                    sale.setFavStatus(newFavStatus);
                    adapter.notifyItemChanged(position);
                } else {
                    // On server return fail we roll-back UI as was
                    sale.setFavStatus(setStatus);
                    adapter.notifyItemChanged(position);
                    showSnackBar(getString(R.string.fav_sale_fr_error));
                }
                swipyrefreshlayout.setRefreshing(false);
            }, (error) -> {
                swipyrefreshlayout.setRefreshing(false);
                // On error we roll-back UI as was
                sale.setFavStatus(setStatus);
                adapter.notifyItemChanged(position);

                showSnackBar(getString(R.string.fav_sale_fr_error));
                Log.e(LOG_TAG, " ERROR >>>", error);
            });
        }
    }


    @Override
    public void onRemoveClick(View view, final int position) {
        // Asks for confirmation first and passes the sale's id, not its position, so
        // removeFromServer can find the row again when the reply arrives.
        if (salesList.get(position) instanceof Sale) {
            final Sale sale = (Sale) salesList.get(position);
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.fav_sale_fr_remove_fav_content) )
                    .positiveText("OK")
                    .negativeText(getString(R.string.fav_sale_fr_remove_btn_cancel))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            removeFromServer(sale.getId());
                        }
                    })
                    .show();        }
    }

    @Override
    public void onShareClick(View view, final int position) {
        if (salesList.get(position) instanceof Sale) {
            final Sale sale = (Sale) salesList.get(position);
            String textToShare = String.format(getString(R.string.fav_sale_fr_share_content), sale.getCompanyTitle(), sale.getShortDescription());
            // The share text always names the store and the short description; when the sale's
            // share link is not empty, a second line pointing to the app's store page is appended.
            if(!"".equals(sale.getShareLink())) {
                final String appPackageName = "today.hotsale.app";
                String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
                textToShare += String.format(getString(R.string.fav_sale_fr_share_content_second), url);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, sale.getCompanyTitle());
            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.fav_sale_fr_share_to)));
        }
    }
    @Override
    public void onQuantityUpClick(View view, final int position) {
        if (salesList.get(position) instanceof Sale) {
            final Sale sale = (Sale) salesList.get(position);
            // The row and its store's Bottom are updated before the request is sent, so the totals
            // react at once; updateOnServer undoes the step if the server rejects it.
            sale.setQuantity(sale.getQuantity() + 1);
            adapter.notifyItemChanged(position);
            int pos = updateTotalBottom(sale.getCompanyTitle());
            adapter.notifyItemChanged(pos);
            updateOnServer(position, 1);
        }
    }

    /**
     * Walks the whole list, summing quantity and quantity times price for sales with this title;
     * each Bottom with the same title gets the sum of matching sales seen before it. Returns the
     * index of the last matching Bottom, or 0 when none matches. Example: raising A from 2 to 3 at
     * 10.0 with another A at 1 for 5.0 gives Bottom A 4 and 35.0.
     */
    private int updateTotalBottom(String companyTitle){
        int quauntity = 0;
        float total = 0;
        int bottomPos = 0;
        for( int i = 0; i < salesList.size(); i++ ) {
            Object obj = salesList.get(i);
            if (obj instanceof Sale) {
                Sale s = (Sale) obj;
                if( s.getCompanyTitle().equals(companyTitle)) {
                    quauntity += s.getQuantity();
                    total += s.getQuantity() * Float.parseFloat(s.getNewPrice());
                }
            }
            if (obj instanceof Bottom){
                if( ( (Bottom) obj).getTitle().equals(companyTitle)) {
                    ((Bottom) salesList.get(i)).setQauntity(quauntity);
                    ((Bottom) salesList.get(i)).setTotal(total);
                    bottomPos = i;
                }
            }
        }
        return bottomPos;
    }

    @Override
    public void onQuantityDownClick(View view, final int position) {
        if (salesList.get(position) instanceof Sale) {
            final Sale sale = (Sale) salesList.get(position);
            // A quantity never drops below 1 through this button; at 1 the click does nothing and
            // no request is sent.
            if (sale.getQuantity() <= 1) {
                return;
            }
            sale.setQuantity(sale.getQuantity() - 1);
            adapter.notifyItemChanged(position);
            int pos = updateTotalBottom(sale.getCompanyTitle());
            adapter.notifyItemChanged(pos);
            updateOnServer(position, -1);
        }
    }

    @Override
    public void onPopupMenuClick(View view, final int position) {
        if (salesList.get(position) instanceof Sale) {
            final Sale sale = (Sale) salesList.get(position);
            PopupMenu popupMenu = new PopupMenu(this, view);
            // Same single-entry toggle as the long-click dialog; the entry's id 1 is what
            // onMenuItemClick checks.
            if (sale.getFavStatus() == 0)
                popupMenu.getMenu().add(1, 1, 1, R.string.fav_sale_fr_bayed);
            else
                popupMenu.getMenu().add(1, 1, 1, R.string.fav_sale_fr_bay_later);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == 1) {
                        updateFavStatusOnServer(sale.getFavStatus(), position);
                        Log.d(LOG_TAG, "Click menu 1");
                    }
                    return true;
                }
            });
            popupMenu.show();
        }
    }


    /**
     * Sends the step (+1 or -1) as "quantity", not the new amount. Undoing subtracts the same step
     * from the value current at reply time, so it restores the count even if other steps happened
     * in between.
     */
    private void updateOnServer(int position, final int direction){
        if (salesList.get(position) instanceof  Sale){
            final Sale sale = (Sale) salesList.get(position);
            Map<String, String> params = new HashMap<String, String>();
            params.put("sale_id", String.valueOf(sale.getId()));
            params.put("quantity", String.valueOf(direction));
            updatequantitySalesSubscription = NetworkRequest.performAsyncRequest(service.updateSaleQuantity(params), (result) -> {
                // Only the status string "fail" undoes the step, and without a message; any other
                // status keeps the change shown.
                if (result.getResponse().getStatus().equals("fail")) {
                    // On server return fail we roll-back UI as was
                    sale.setQuantity(sale.getQuantity() - direction);
                    adapter.notifyItemChanged(position);
                    int pos = updateTotalBottom(sale.getCompanyTitle());
                    adapter.notifyItemChanged(pos);
                }
            }, (error) -> {
                // On error we roll-back UI as was
                sale.setQuantity(sale.getQuantity() - direction);
                adapter.notifyItemChanged(position);
                int pos = updateTotalBottom(sale.getCompanyTitle());
                adapter.notifyItemChanged(pos);
                showSnackBar(getString(R.string.fav_sale_fr_error));
                Log.e(LOG_TAG, " ERROR >>>", error);
            });
        }
    }

    /**
     * Removes by id; on success the loop below deletes every Sale row with that id and recomputes
     * its store's Bottom. The spinner is turned on here and turned off in each reply branch.
     */
    private void removeFromServer(int id) {
        swipyrefreshlayout.setRefreshing(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(id));
        removeFavoriteSalesSubscription = NetworkRequest.performAsyncRequest(service.removeFromFavorite(params), (result) -> {
            if (result.getResponse().getStatus().equals("good")) {
                // The row is found by the sale's id when the server replies, as other removals or
                // a refresh may have shifted the list since the dialog opened.
                for (int pos = salesList.size() - 1; pos >= 0; pos--) {
                    if (!(salesList.get(pos) instanceof Sale) || ((Sale) salesList.get(pos)).getId() != id) continue;
                    String companyTitle = ((Sale) salesList.get(pos)).getCompanyTitle();
                    salesList.remove(pos);
                    int modified = updateTotalBottom(companyTitle);
                    adapter.notifyItemRemoved(pos);
                    adapter.notifyItemChanged(modified);
                }

                // The check stops only a spinner that is still showing, since a pull-to-refresh
                // reply may already have hidden it.
                if (swipyrefreshlayout.isRefreshing()) {
                    swipyrefreshlayout.setRefreshing(false);
                }
                showSnackBar(getString(R.string.fav_sale_fr_remove_good));
            } else {
                swipyrefreshlayout.setRefreshing(false);
                showSnackBar(getString(R.string.fav_sale_fr_error));
            }
        }, (error) -> {
            if (swipyrefreshlayout.isRefreshing()) {
                swipyrefreshlayout.setRefreshing(false);
            }
            showSnackBar(getString(R.string.fav_sale_fr_error));
            Log.e(LOG_TAG, " ERROR >>>", error);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fav_sales, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_item_share) {
            // Text is written in Russian for the user; it starts with a title line and ends with
            // an invitation to install the app and its store page address.
            String favoriteList = "Мой список покупок: \n";
            // Builds the shared text in list order: a store line for each Header, one line for
            // each Sale, and a totals line for each Bottom. Totals are rounded to 2 places, as on
            // screen, for example 25.0.
            for (int i = 0; i < salesList.size(); i++){
                Object obj = salesList.get(i);
                if( obj instanceof Header){
                    favoriteList = favoriteList.concat("В магазине ").concat( ((Header) salesList.get(i)).getTitle() ).concat("\n");
                }
                if( obj instanceof  Sale){
                    Sale sale = (Sale) salesList.get(i);
                    favoriteList = favoriteList.concat(String.valueOf(sale.getQuantity()) )
                                               .concat(" шт по ")
                                               .concat(sale.getNewPrice() )
                                               .concat("  ")
                                               .concat(sale.getShortDescription() )
                                               .concat("\n");
                }
                if( obj instanceof  Bottom){
                    Bottom bottom = (Bottom) salesList.get(i);
                    favoriteList = favoriteList.concat("Итого ")
                                               .concat(String.valueOf(bottom.getQauntity()))
                                               .concat(" товаров на сумму ")
                                               .concat(String.valueOf(Utils.round(bottom.getTotal(), 2)))
                                               .concat("руб \n");
                }
            }
            favoriteList = favoriteList.concat("Присоединяйся и ты, устанавливай приложение Hot Sale Today ")
                    .concat("https://play.google.com/store/apps/details?id=today.hotsale.app");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Hotsale Today");
            intent.putExtra(Intent.EXTRA_TEXT, favoriteList);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.fav_sale_fr_share_to)));
        }

        // The share item is handled above and then still passed to the superclass, as every other
        // item is.
        return super.onOptionsItemSelected(item);
    }


}
