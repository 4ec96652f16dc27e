// Replacement for BRVAH 2.x (com.chad.library.adapter.base, not served): a one-layout RecyclerView adapter whose items can be reordered by dragging.
package com.chad.library.adapter.base;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Inflates layoutResId for every item of the list (the caller's own list object, which a drag
 * reorders) and hands each to convert. Dragging is enabled with enableDragItem and an
 * ItemTouchHelper built from an ItemDragAndSwipeCallback of this adapter: the drag starts by
 * touching the handle view (toggleViewId), by long-pressing it (dragOnLongPress), or, without a
 * handle, by long-pressing the item.
 */
public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    private final int layoutResId;
    private final List<T> data;
    private ItemTouchHelper itemTouchHelper;
    private int toggleViewId;
    private boolean dragOnLongPress;
    private boolean dragEnabled;
    private OnItemDragListener onItemDragListener;

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data != null ? data : new ArrayList<T>();
    }

    protected abstract void convert(K helper, T item);

    public void setOnItemDragListener(OnItemDragListener onItemDragListener) {
        this.onItemDragListener = onItemDragListener;
    }

    /**
     * Turns dragging on.
     *
     * @param toggleViewId    the id of the drag handle inside the item, or 0 for the whole item
     * @param dragOnLongPress whether the handle starts a drag on long press rather than on touch
     */
    public void enableDragItem(@NonNull ItemTouchHelper itemTouchHelper, int toggleViewId, boolean dragOnLongPress) {
        this.itemTouchHelper = itemTouchHelper;
        this.toggleViewId = toggleViewId;
        this.dragOnLongPress = dragOnLongPress;
        this.dragEnabled = true;
        notifyDataSetChanged();
    }

    public boolean isItemDraggable() {
        return dragEnabled;
    }

    public boolean hasToggleView() {
        return toggleViewId != 0;
    }

    public void onItemDragStart(RecyclerView.ViewHolder viewHolder) {
        if (onItemDragListener != null) {
            onItemDragListener.onItemDragStart(viewHolder, viewHolder.getAdapterPosition());
        }
    }

    /**
     * Moves the dragged item's data to the target's position.
     */
    public boolean onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from < 0 || to < 0 || from >= data.size() || to >= data.size()) {
            return false;
        }
        data.add(to, data.remove(from));
        notifyItemMoved(from, to);
        if (onItemDragListener != null) {
            onItemDragListener.onItemDragMoving(source, from, target, to);
        }
        return true;
    }

    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder) {
        if (onItemDragListener != null) {
            onItemDragListener.onItemDragEnd(viewHolder, viewHolder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return createBaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        bindDragHandle(holder);
        convert(holder, data.get(position));
    }

    /**
     * The holder of the K class named by the subclass (a (View) constructor), else a
     * BaseViewHolder.
     */
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        Class<?> holderClass = holderClass();
        if (holderClass != null && holderClass != BaseViewHolder.class) {
            try {
                Constructor<?> constructor = holderClass.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return (K) constructor.newInstance(view);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // falls back to the base holder
            }
        }
        return (K) new BaseViewHolder(view);
    }

    private Class<?> holderClass() {
        for (Class<?> cls = getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            Type type = cls.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                for (Type argument : ((ParameterizedType) type).getActualTypeArguments()) {
                    if (argument instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) argument)) {
                        return (Class<?>) argument;
                    }
                }
            }
        }
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindDragHandle(final K holder) {
        if (!dragEnabled || itemTouchHelper == null || toggleViewId == 0) {
            return;
        }
        View handle = holder.itemView.findViewById(toggleViewId);
        if (handle == null) {
            return;
        }
        if (dragOnLongPress) {
            handle.setOnTouchListener(null);
            handle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemTouchHelper.startDrag(holder);
                    return true;
                }
            });
        } else {
            handle.setOnLongClickListener(null);
            handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        }
    }
}
