/*
 * Feeds a RecyclerView from one list that mixes Sale, Header and Bottom objects. getItemViewType
 * picks a type code from each element's runtime class, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder casts both the holder and the element back before
 * filling the views. A sale row has an actions row that can be expanded; its state lives in the
 * holder and is reset on every bind. Clicks on a sale row go, with the adapter position, to the
 * listener given to setClickListener, and are dropped while that listener is null.
 */
package today.hotsale.app.adapters;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import today.hotsale.app.R;
import today.hotsale.app.entities.Bottom;
import today.hotsale.app.entities.Header;
import today.hotsale.app.entities.Sale;
import today.hotsale.app.ui.DynamicHeightImageView;
import today.hotsale.app.utils.Utils;

public class FavoriteSalesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String LOG_TAG = "Favorite";

  /**
   * Type codes returned by getItemViewType and switched on in both onCreateViewHolder and
   * onBindViewHolder, so the three values must stay distinct.
   */
  public static final int SALE = 0;
  public static final int HEADER = 1;
  public static final int BOTTOM = 2;

  private Context context;
  private Activity activity;
  /**
   * Holds Sale, Header and Bottom objects in display order; the adapter only reads it by position,
   * so a caller that edits the list must notify the adapter.
   */
  private ArrayList<Object> arrayList;
  /**
   * Receives every sale-row click and long click except the expand toggle; while null those events
   * are ignored.
   */
  private ClickInterfaces.FavoriteClickLisener clickListener;

  public FavoriteSalesAdapter(Activity activity, Context context, ArrayList<Object> data) {
    this.context = context;
    this.arrayList = data;
    this.activity = activity;
  }

  @Override
  public int getItemCount() {
    // A null list is shown as empty instead of failing.
    return this.arrayList != null ? this.arrayList.size() : 0;
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View view) {
      super(view);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The holder's view type came from getItemViewType for this position, so each cast below
    // matches both the holder class and the element class.
    switch (holder.getItemViewType()) {
      case SALE:
        configureSalesHolder((Sales_Holder) holder, position);
        break;
      case HEADER:
        configureHeadersHolder((Header_Holder) holder, position);
        break;
      case BOTTOM:
        configureBottomHolder((Bottom_Holder) holder, position);
        break;
      default:
        break;
    }
  }

  private void configureBottomHolder(Bottom_Holder holder, int position) {
    // Quantity is shown as a plain number, and the total goes through Utils.round with two places.
    Bottom bottom = (Bottom) this.arrayList.get(position);

    holder.qauntity.setText(String.valueOf(bottom.getQauntity()));
    holder.total.setText(String.valueOf(Utils.round(bottom.getTotal(), 2)));
  }

  private void configureHeadersHolder(Header_Holder holder, int position) {
    Header header = (Header) this.arrayList.get(position);
    holder.title.setText(header.getTitle());
  }

  private void configureSalesHolder(Sales_Holder holder, int position) {
    Sale sale = (Sale) this.arrayList.get(position);

    Log.d(LOG_TAG, "configureSalesHolder sale => " + sale.toString());

    holder.companyTitle.setText(sale.getCompanyTitle());
    Picasso.with(context)
        .load(sale.getPicNormal())
        .error(R.mipmap.no_image)
        .placeholder(R.mipmap.loading)
        .into(holder.image);
    holder.description.setText(sale.getShortDescription());

    // Only a favStatus of 1 adds strike-through; any other clears it. Other paint flags already
    // on the views are kept.
    if (sale.getFavStatus() == 1) {
      holder.companyTitle.setPaintFlags(
          holder.companyTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      holder.description.setPaintFlags(
          holder.description.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    } else {
      holder.companyTitle.setPaintFlags(
          holder.companyTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
      holder.description.setPaintFlags(
          holder.description.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    // The badge shows only for a non-null percent that is not exactly the string "0": "15" becomes
    // "- 15 %", while null or "0" hide it; the match is on the exact text, so "0.0" still shows.
    if (sale.getPercent() != null) {
      if (!"0".equals(sale.getPercent())) {
        holder.percent.setText("- " + sale.getPercent() + " %");
        holder.percent.setVisibility(View.VISIBLE);
      } else {
        holder.percent.setVisibility(View.GONE);
      }
    } else {
      holder.percent.setVisibility(View.GONE);
    }

    Log.d("Adapter", sale.toString() );
    holder.txtQuantity.setText(String.valueOf(sale.getQuantity()));
    // Line price is quantity times the parsed new price, rounded to two places: quantity 3 and new
    // price "12.5" give 37.5. A new price that Float.parseFloat cannot read throws
    // NumberFormatException out of the bind.
    holder.txtPrice.setText(String.valueOf(Utils.round(sale.getQuantity() * Float.parseFloat(sale.getNewPrice()), 2)));


    // Both branches set visibility because a reused holder may still show the ended-sale overlay
    // from its previous sale.
    if (Utils.saleEnd(sale.getDateEnd())) {
      holder.rlSaleEnd.setVisibility(View.VISIBLE);
    } else {
      holder.rlSaleEnd.setVisibility(View.GONE);
    }

    // A recycled holder starts collapsed, whatever the sale it showed before.
    if (holder.isViewExpanded) {
      holder.isViewExpanded = false;
      // Puts the toggle view back to the height captured on its first expand, undoing the tripled
      // height that hideShowView left.
      holder.txtExpand.getLayoutParams().height = holder.originalHeight;
      holder.llActions.setVisibility(View.GONE);
      holder.llActions.setEnabled(false);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Stays null for any view type other than the three codes.
    RecyclerView.ViewHolder holder = null;

    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

    switch (viewType) {
      case SALE:
        View view = layoutInflater.inflate(R.layout.list_favorite, parent, false);
        holder = new Sales_Holder(view);
        break;
      case HEADER:
        View viewHeader = layoutInflater.inflate(R.layout.fav_header, parent, false);
        holder = new Header_Holder(viewHeader);
        break;
      case BOTTOM:
        View viewBottom = layoutInflater.inflate(R.layout.fav_bottom, parent, false);
        holder = new Bottom_Holder(viewBottom);
        break;
    }

    return holder;
  }

  /**
   * Caches the footer's quantity and total views so binding does not search the layout again.
   */
  public class Bottom_Holder extends RecyclerView.ViewHolder {
    TextView qauntity;
    TextView total;

    public Bottom_Holder(View itemView) {
      super(itemView);
      qauntity = (TextView) itemView.findViewById(R.id.qauntity);
      total = (TextView) itemView.findViewById(R.id.total);
    }
  }

  /**
   * Caches the header's title view.
   */
  public class Header_Holder extends RecyclerView.ViewHolder {
    TextView title;

    public Header_Holder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.title);
    }
  }

  /**
   * Holds a sale row's views plus its own expand state (isViewExpanded, originalHeight), which
   * onBindViewHolder resets when the holder is reused.
   */
  public class Sales_Holder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnLongClickListener {
    public DynamicHeightImageView image;
    public TextView companyTitle;
    public TextView description ;
    public TextView percent;
    public TextView txtPrice;

    private LinearLayout llActions;
    public TextView txtQuantity;
    public TextView txtExpand;
    public TextView txtQuantityUp;
    public TextView txtQuantityDown;
    public TextView txtDelete;
    public TextView txtShare;
    /**
     * Height of the toggle view before any animation; 0 means not measured yet, so hideShowView
     * reads it on the first click.
     */
    private int originalHeight = 0;
    private boolean isViewExpanded = false;
    private RelativeLayout rlSaleEnd;
    public final RelativeLayout rlFav;

    public CardView listLayout;

    public Sales_Holder(View itemView) {
      super(itemView);
      companyTitle = (TextView) itemView.findViewById(R.id.txtCompanyTitle);
      image = (DynamicHeightImageView) itemView.findViewById(R.id.iv_thumb);
      description = (TextView) itemView.findViewById(R.id.txtDescription);
      percent = (TextView) itemView.findViewById(R.id.txtPercent);
      txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
      llActions = (LinearLayout) itemView.findViewById(R.id.llActions);
      txtQuantity = (TextView) itemView.findViewById(R.id.txtQuantity);
      txtExpand = (TextView) itemView.findViewById(R.id.txtExpand);
      txtQuantityUp = (TextView) itemView.findViewById(R.id.txtQuantityUp);
      txtQuantityDown = (TextView) itemView.findViewById(R.id.txtQuantityDown);
      txtDelete = (TextView) itemView.findViewById(R.id.txtDelete);
      txtShare = (TextView) itemView.findViewById(R.id.txtShare);
      rlSaleEnd = (RelativeLayout) itemView.findViewById(R.id.rlSaleEnd);
      rlFav = (RelativeLayout) itemView.findViewById(R.id.rlFav);

      rlFav.setOnClickListener(this);

      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);

      txtExpand.setOnClickListener(this);
      txtQuantityUp.setOnClickListener(this);
      txtQuantityDown.setOnClickListener(this);
      txtDelete.setOnClickListener(this);
      txtShare.setOnClickListener(this);


      // isViewExpanded is still false on a new holder, so the actions row starts hidden and
      // disabled.
      if (!isViewExpanded) {
        llActions.setVisibility(View.GONE);
        llActions.setEnabled(false);
      }
    }

    @Override
    public void onClick(View v) {
      // Dispatches on the clicked view's id; a click on the row itself falls to the default branch
      // as an item click. getAdapterPosition can return RecyclerView.NO_POSITION while an update
      // is pending.
      switch (v.getId()) {
        case R.id.txtShare:
          if (clickListener != null) {
            clickListener.onShareClick(v, getAdapterPosition());
          }
          break;
        case R.id.rlFav:
          if (clickListener != null) {
            clickListener.onPopupMenuClick(v, getAdapterPosition());
          }
          break;
        case R.id.txtExpand:
          // The expand toggle is handled inside the holder and never reaches the listener.
          hideShowView(v);
          break;
        case R.id.txtQuantityUp:
          if (clickListener != null) {
            clickListener.onQuantityUpClick(v, getAdapterPosition());
          }
          break;
        case R.id.txtQuantityDown:
          if (clickListener != null) {
            clickListener.onQuantityDownClick(v, getAdapterPosition());
          }
          break;
        case R.id.txtDelete:
          if (clickListener != null) {
            clickListener.onRemoveClick(v, getAdapterPosition());
          }
          break;
        default:
          if (clickListener != null) {
            clickListener.onItemClick(v, getAdapterPosition());
          }
          break;
      }
    }

    // Toggles the actions row, animating the clicked view between its original and tripled height.
    private void hideShowView(final View view) {
      ValueAnimator animator;

      // Measured once per holder and kept across recycling, so later toggles reuse the same base
      // height.
      if (originalHeight == 0) {
        originalHeight = view.getHeight();
      }

      if (!isViewExpanded) {
        llActions.setVisibility(View.VISIBLE);
        llActions.setEnabled(true);
        isViewExpanded = true;

        // Animates from h to h plus 2h: a 40 px toggle grows from 40 to 120.
        animator = ValueAnimator.ofInt(originalHeight, originalHeight + (int)(originalHeight * 2.0));
      } else {
        isViewExpanded = false;

        animator = ValueAnimator.ofInt(originalHeight + (int) (originalHeight * 2.0), originalHeight);
        // On collapse the actions row fades out over 200 ms and is hidden and disabled only when
        // the fade ends, so it stays visible while the height shrinks.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            llActions.setVisibility(View.GONE);
            llActions.setEnabled(false);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });

        llActions.startAnimation(animation);
      }

      animator.setDuration(200);

      animator.setInterpolator(new AccelerateDecelerateInterpolator());
      // Each frame writes the animated value into the clicked view's layout height and requests
      // layout, so the row resizes as it goes.
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          Integer value = (Integer) animation.getAnimatedValue();
          view.getLayoutParams().height = value.intValue();
          view.requestLayout();
        }
      });
      animator.start();
    }

    @Override
    public boolean onLongClick(View v) {
      if (clickListener != null) {
        clickListener.onLongItemClick(v, getAdapterPosition());
      }
      // Returning true consumes the long press, so no click is delivered after it.
      return true;
    }
  }

  public void setClickListener(ClickInterfaces.FavoriteClickLisener itemClickCallback) {
    this.clickListener = itemClickCallback;
  }

  @Override
  public int getItemViewType(int position) {
    // The view type is chosen by the element's runtime class; any other object yields -1.
    if (arrayList.get(position) instanceof Sale) {
      return SALE;
    } else if (arrayList.get(position) instanceof Header) {
      return HEADER;
    } else if (arrayList.get(position) instanceof Bottom) {
      return BOTTOM;
    }

    return -1;
  }
}
