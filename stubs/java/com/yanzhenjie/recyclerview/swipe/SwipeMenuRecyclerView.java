// Replacement of SwipeRecyclerView (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is support-library based): a RecyclerView whose items can show a swipe menu.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.List;

/**
 * With a menu creator, every item view made by the adapter gets a right-hand menu that a left
 * swipe reveals; a click on a menu button goes to the menu item click listener with the item's
 * adapter position. One menu is open at a time. The adapter given to setAdapter is wrapped; its
 * own view holders are kept (their itemView becomes the swipe layout holding the item).
 * Item-view swipe (swipe to dismiss) is not offered: setItemViewSwipeEnabled only records the
 * switch, which callers only turn off.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    private SwipeMenuCreator swipeMenuCreator;
    private SwipeMenuItemClickListener swipeMenuItemClickListener;
    private boolean swipeItemMenuEnabled = true;
    private boolean itemViewSwipeEnabled;
    private SwipeMenuLayout openLayout;

    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSwipeMenuCreator(SwipeMenuCreator creator) {
        this.swipeMenuCreator = creator;
    }

    public void setSwipeMenuItemClickListener(SwipeMenuItemClickListener listener) {
        this.swipeMenuItemClickListener = listener;
    }

    public void setSwipeItemMenuEnabled(boolean enabled) {
        this.swipeItemMenuEnabled = enabled;
    }

    boolean isSwipeItemMenuEnabled() {
        return swipeItemMenuEnabled;
    }

    public void setItemViewSwipeEnabled(boolean enabled) {
        this.itemViewSwipeEnabled = enabled;
    }

    /**
     * Slides the open menu, if any, closed.
     */
    public void smoothCloseMenu() {
        if (openLayout != null) {
            openLayout.smoothClose();
            openLayout = null;
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeAdapterWrapper(adapter));
    }

    void onMenuDragStart(SwipeMenuLayout layout) {
        if (openLayout != null && openLayout != layout) {
            openLayout.smoothClose();
        }
        openLayout = layout;
    }

    void onMenuItemClick(SwipeMenuBridge bridge, int adapterPosition) {
        if (swipeMenuItemClickListener != null && adapterPosition != NO_POSITION) {
            swipeMenuItemClickListener.onItemClick(bridge, adapterPosition);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && openLayout != null) {
            View touched = findChildViewUnder(event.getX(), event.getY());
            if (touched != openLayout) {
                smoothCloseMenu();
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Wraps each item view of the caller's adapter in a SwipeMenuLayout when the creator gives
     * it menu buttons; everything else is the caller's adapter.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private class SwipeAdapterWrapper extends Adapter<ViewHolder> {

        private final Adapter inner;

        SwipeAdapterWrapper(Adapter inner) {
            this.inner = inner;
            setHasStableIds(inner.hasStableIds());
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart, itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    for (int i = 0; i < itemCount; i++) {
                        notifyItemMoved(fromPosition + i, toPosition + i);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder holder = inner.onCreateViewHolder(parent, viewType);
            if (swipeMenuCreator == null) {
                return holder;
            }
            SwipeMenu leftMenu = new SwipeMenu();
            SwipeMenu rightMenu = new SwipeMenu();
            // Only the right menu is turned into buttons here, so anything the creator puts in
            // leftMenu is dropped; the library also shows a left menu, revealed by a swipe to the
            // right.
            swipeMenuCreator.onCreateMenu(leftMenu, rightMenu, viewType);
            List<SwipeMenuItem> items = rightMenu.getMenuItems();
            if (items.isEmpty()) {
                return holder;
            }
            View content = holder.itemView;
            ViewGroup.LayoutParams contentParams = content.getLayoutParams();
            int height = contentParams != null ? contentParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            SwipeMenuLayout layout = new SwipeMenuLayout(parent.getContext(), SwipeMenuRecyclerView.this, content, items);
            content.getLayoutParams().height = height;
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            if (contentParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) contentParams;
                layoutParams.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
            layout.setLayoutParams(layoutParams);
            replaceItemView(holder, layout);
            return holder;
        }

        private void replaceItemView(ViewHolder holder, View itemView) {
            try {
                Field field = RecyclerView.ViewHolder.class.getDeclaredField("itemView");
                field.setAccessible(true);
                field.set(holder, itemView);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot wrap the item view in a swipe menu", e);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (holder.itemView instanceof SwipeMenuLayout) {
                ((SwipeMenuLayout) holder.itemView).bind(holder);
            }
            inner.onBindViewHolder(holder, position);
        }

        // Only recycling is passed on to the caller's adapter here. The attach, detach and
        // failed-recycle callbacks stay with this wrapper, whereas the library's wrapper passes
        // those on to the wrapped adapter too.
        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            inner.onViewRecycled(holder);
        }
    }
}
