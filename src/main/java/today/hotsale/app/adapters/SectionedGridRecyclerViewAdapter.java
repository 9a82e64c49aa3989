/*
 * Merges a sorted list of header rows into the item stream of a wrapped adapter, so the positions
 * the RecyclerView sees count headers and items together. setSections works out each header's
 * place in that merged list. Every other callback first asks whether a position is a header, then
 * either handles it here or maps it back to a base position and delegates. The span lookup, the
 * view-type shift and the item count all read the same mSections map.
 */
package today.hotsale.app.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a grid adapter and puts section headers between its items. A header takes the grid's
 * full width; the base adapter's items keep their own views, bindings and clicks, and its
 * notifyDataSetChanged is passed on.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A base view type of 0 is seen here as 1 and turned back into 0 in onCreateViewHolder, so it
     * never collides with headers.
     */
    private static final int SECTION_TYPE = 0;

    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final LayoutInflater mLayoutInflater;
    private final RecyclerView.Adapter mBaseAdapter;
    // Sections by the position they take in this adapter.
    private final SparseArray<Section> mSections = new SparseArray<Section>();

    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                            RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        mLayoutInflater = LayoutInflater.from(context);
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;

        // Only full-change notifications are relayed, and header positions are not recomputed
        // here; they stay where setSections put them.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });

        // The RecyclerView must already have a GridLayoutManager set, or this cast fails.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header takes every column, so it starts its own row; items take one column
                // each.
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        if (typeView == SECTION_TYPE) {
            final View view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        } else {
            // Undoes the one-step shift so the base adapter receives its own type numbers.
            return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) sectionViewHolder).title.setText(mSections.get(position).title);
        } else {
            mBaseAdapter.onBindViewHolder(sectionViewHolder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The base adapter's view types are shifted by one to keep 0 for headers.
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    /**
     * A header at the position an item of the base adapter starts, with its title.
     */
    public static class Section {
        int firstPosition;
        /**
         * Position in the merged list, filled in by setSections.
         */
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    /**
     * Replaces the headers. Each one goes before the base item at its firstPosition; sections
     * with the same firstPosition follow one another.
     */
    public void setSections(Section[] sections) {
        mSections.clear();

        // Sorts the caller's array in place by firstPosition only; Arrays.sort on objects is
        // stable, so equal entries keep the caller's order.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        // Each earlier header pushes later ones down by one. Example: firstPositions 0, 3, 3 give
        // sectionedPositions 0, 4, 5, and base item 3 then sits at merged position 6.
        int offset = 0;
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            // append suits keys that arrive in increasing order, which the sort plus the growing
            // offset ensures.
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    private int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        // Counts the headers at or before this position; the loop may stop at the first later one
        // because SparseArray keeps keys ordered. With headers at 0, 4 and 5, position 6 passes
        // three headers and maps to base item 3.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    private boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public int getItemCount() {
        // One extra row per header, so a header whose firstPosition equals the base count becomes
        // the last row.
        return mBaseAdapter.getItemCount() + mSections.size();
    }
}
