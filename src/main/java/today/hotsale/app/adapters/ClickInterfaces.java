/*
 * Groups the callback interfaces that adapters use to report taps, and every method receives the
 * tapped view and the adapter position of its row. ItemClickListener and ItemLikeClickListener are
 * the two that the adapters here call.
 */
package today.hotsale.app.adapters;

import android.view.View;

public class ClickInterfaces {

    public interface onItemClickListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
        void onFavoriteClick(View view, int position);
        void onMenuClick(View view, int position);
    }
    public interface ItemClickListener{
        void onClick(View view, int position);
    }
    public interface ItemLikeClickListener{
        void onLikeClick(View view, int position);
    }

    public interface FavoriteClickLisener{
        void onItemClick(View view, int position);
        void onLongItemClick(View view, int position);
        void onShareClick(View view, int position);
        void onRemoveClick(View view, int position);
        void onQuantityUpClick(View view, int position);
        void onQuantityDownClick(View view, int position);
        void onPopupMenuClick(View view, int position);
    }
}
