package fr.torrolix.uiElements.recyclerView;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds space on one side of the items: above/below them when vertical, else left/right of them;
 * before picks top (or left) over bottom (or right). With firstOnly only the first row gets it,
 * e.g. to keep the list clear of an app bar drawn over it.
 */
public class SpaceItemDecorator extends RecyclerView.ItemDecoration {

    private final int space;
    private final boolean vertical;
    private final boolean before;
    private final boolean firstOnly;

    public SpaceItemDecorator(int space, boolean vertical, boolean before) {
        this(space, vertical, before, false);
    }

    public SpaceItemDecorator(int space, boolean vertical, boolean before, boolean firstOnly) {
        this.space = space;
        this.vertical = vertical;
        this.before = before;
        this.firstOnly = firstOnly;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (firstOnly && !inFirstRow(parent, parent.getChildAdapterPosition(view)))
            return;
        if (vertical) {
            if (before) outRect.top += space;
            else outRect.bottom += space;
        } else {
            if (before) outRect.left += space;
            else outRect.right += space;
        }
    }

    private static boolean inFirstRow(RecyclerView parent, int position) {
        if (position < 0)
            return false;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager glm = (GridLayoutManager) parent.getLayoutManager();
            return glm.getSpanSizeLookup().getSpanGroupIndex(position, glm.getSpanCount()) == 0;
        }
        return position == 0;
    }
}
