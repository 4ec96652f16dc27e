/*
 * A form row that shows a label block and a growing list of item views, each built by
 * createItemView from the row's item type: "lightbox", "envelop", or a counter for any other
 * value. bindRowInfo must come first, because the add button, loadData, putSubmitData and
 * hasInvalidItem all read rowInfo. bindRowInfo resets everything, fills the labels, turns items
 * and items2 into string lists, and starts with one item view. The add button appends views,
 * removeItem drops one and renumbers the rest, loadData fills views from the JSON array stored
 * under the row code, and putSubmitData writes the non-empty ones back under that same key.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumCustomSelectInputRowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class YumCustomSelectInputView extends LinearLayout {
    private Context context;
    private TextView requiredView;
    private TextView labelView;
    private TextView labelHintView;
    private TextView selectView;
    private TextView inputView;
    private TextView deleteLabelView;
    private LinearLayout containerLayout;
    private View addBtn;
    /**
     * Kept index-aligned with containerLayout's children: views are added to both at the end and
     * removed from both at the same index, so a list index is also a child index.
     */
    private final List<YumItemView> itemViews=new ArrayList<>();
    private YumCustomSelectInputRowInfo rowInfo;
    private FormModuleView parentForm;
    /**
     * Parsed from rowInfo in bindRowInfo; for counter rows its size is also the most item views
     * the add button allows.
     */
    private List<String> items;
    private List<String> secondaryItems;

    public YumCustomSelectInputView(Context context)
    {
        super(context);
        initView(context);
    }

    private void addItemView()
    {
        YumItemView itemView=createItemView();
        LayoutParams layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerLayout.addView(itemView.getView(), layoutParams);
    }

    /**
     * Adds the view to itemViews before bind, so the position passed (size - 1) is the view's own
     * index, and bind also receives the shared list itself.
     */
    private YumItemView createItemView()
    {
        YumItemView itemView;
        if("lightbox".equals(rowInfo.getItemType()))
        {
            itemView=new YumLightBoxItemView(context);
        }else if("envelop".equals(rowInfo.getItemType()))
        {
            itemView=new YumEnvelopItemView(context);
        }else //counter
        {
            itemView=new YumCounterItemView(context);
        }

        itemViews.add(itemView);
        if(rowInfo!=null)
        {
            itemView.bind(this, rowInfo, itemViews.size()-1, itemViews, rowInfo.isReadonly(),items,secondaryItems);
        }

        return itemView;
    }

    /**
     * Reuses the view at index if there is one, otherwise appends a new one at the end. The new
     * view only lands at the requested index when index equals the current size, which loadData
     * keeps by asking for 0, 1, 2… in order.
     */
    private YumItemView getOrCreateItemView(int index)
    {
        if(index>=0&&index<itemViews.size())
        {
            return itemViews.get(index);
        }else
        {
            YumItemView itemView=createItemView();
            LayoutParams layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            containerLayout.addView(itemView.getView(), layoutParams);

            return itemView;
        }
    }


    private void initView(Context context)
    {
        this.context=context;
        // With attachToRoot true, the inflated children are added straight into this LinearLayout,
        // so the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.yum_ui_select_input_layout,this,true);

        requiredView=findViewById(R.id.isRequired);
        labelView=findViewById(R.id.labelView);
        labelHintView=findViewById(R.id.labelHintView);
        selectView=findViewById(R.id.selectView);
        inputView=findViewById(R.id.inputView);
        deleteLabelView=findViewById(R.id.deleteLabelView);
        containerLayout=findViewById(R.id.containerLayout);
        addBtn=findViewById(R.id.addBtn);
        TextView addBtnContentView=findViewById(R.id.addBtnContentView);
        addBtnContentView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                try {
                    if(rowInfo.isReadonly())
                    {
                        return;
                    }
                    // Counter rows are capped at one item view per entry in items: with 3 entries
                    // and 3 views, the toast shows and nothing is added.
                    if("counter".equals(rowInfo.getItemType())&&itemViews.size()>=items.size())
                    {
                        CommonTools.showErrorToast(context, "当前检项中最多支持" + items.size() + "条");
                        return;
                    }

                    addItemView();
                    itemViews.get(0).setPosition(0);

                    // Scrolls the enclosing form toward this row's bottom edge so that the newly
                    // appended item comes into view.
                    NestedScrollView scrollView = parentForm.getScrollView();
                    if(scrollView!=null)
                    {
                        int bottom = YumCustomSelectInputView.this.getBottom();
                        scrollView.smoothScrollTo(scrollView.getScrollX(), bottom);
                    }
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebinds with the same row, which clears every item view and starts again with one fresh
     * view, so values typed into the old views are dropped.
     */
    public void refresh()
    {
        this.bindRowInfo(rowInfo, parentForm);
    }

    public FormModuleView getParentForm(){
        return parentForm;
    }

    /**
     * Removes the view at the same index from the list and the container, then renumbers every
     * remaining view. For example, removing 1 from views 0, 1 and 2 makes the former 2 report
     * position 1. An index out of range throws, and the catch below absorbs it.
     */
    public void removeItem(int index)
    {
        try {
            itemViews.remove(index);
            containerLayout.removeViewAt(index);

            int size = itemViews.size();
            for(int i=0;i<size;i++)
            {
                itemViews.get(i).setPosition(i);
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Each view fills its own JSONObject, and views that add no keys are skipped. The row-code key
     * is written only when at least one view produced data; otherwise data is left as it was.
     */
    public void putSubmitData(JSONObject data)
    {
        List<JSONObject> list = new ArrayList<>();

        for(YumItemView itemView:itemViews)
        {
            JSONObject itemData=new JSONObject();
            itemView.initSubmitData(itemData);

            if(itemData.keySet().size()>0)
            {
                list.add(itemData);
            }
        }
        if(list.size()>0){
            data.put(rowInfo.getCode(),list);
        }
    }

    /**
     * Returns true at the first empty view. For envelop rows it also returns true when two views
     * share the same F1 text: two views both reading "A" give a set of size 1, which is less than
     * 2.
     */
    public boolean hasInvalidItem()
    {
        Set<String> set=new HashSet<>();
        for(YumItemView view:itemViews)
        {
            set.add(view.getF1Text());
            if(view.isEmpty())
            {
                return true;
            }
        }
        if("envelop".equals(rowInfo.getItemType())&&set.size()<itemViews.size())
        {
            CommonTools.showErrorToast(context,rowInfo.getLabel()+"检项中存在相同规格");
            return true;
        }

        return false;
    }

    /**
     * The array under the row code is read into views 0..n-1. Views beyond n keep their current
     * content. If the key is absent, fastjson returns null, the loop throws, and the catch leaves
     * the views unchanged.
     */
    public void loadData(JSONObject data)
    {
        try{
            JSONArray value = data.getJSONArray(rowInfo.getCode());
            for (int i = 0; i < value.size(); i++) {
                JSONObject json = value.getJSONObject(i);
                getOrCreateItemView(i).readFrom(json);
            }

            if(!itemViews.isEmpty())
            {
                itemViews.get(0).setPosition(0);
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A null rowInfo leaves the row with no item views and the labels untouched.
     */
    public void bindRowInfo(YumCustomSelectInputRowInfo rowInfo, FormModuleView parentForm)
    {
        this.rowInfo=rowInfo;
        this.parentForm=parentForm;
        itemViews.clear();
        containerLayout.removeAllViews();
        if(rowInfo==null)
        {
            return;
        }

        labelView.setText(rowInfo.getLabel());
        selectView.setText(rowInfo.getLabelSelect());
        inputView.setText(rowInfo.getLabelInput());
        String labelHint=rowInfo.getLabelHint();
        if(!TextUtils.isEmpty(labelHint))
        {
            labelHintView.setText(labelHint);
            labelHintView.setVisibility(VISIBLE);
        }else
        {
            labelHintView.setVisibility(GONE);
        }

        if(rowInfo.isReadonly())
        {
            addBtn.setVisibility(GONE);
        }else
        {
            addBtn.setVisibility(VISIBLE);
        }

        // Cleared first so that lists from a previously bound row never carry over when the new
        // row lacks them.
        items=null;
        secondaryItems=null;
        Object _items = rowInfo.getItems();
        if(_items!=null)
        {
            // A List is used as given. A String is first parsed as a JSON array, and if that fails
            // it is split on commas after full-width commas are turned into ASCII ones: "a，b,c"
            // becomes [a, b, c].
            if(_items instanceof List)
            {
                items=(List)_items;
            }else
            {
                try{
                    items = JSON.parseArray((String) _items,String.class);
                }catch(Exception exception)
                {
                    items = Arrays.asList(((String) _items).replace("，", ",").split(","));
                }
            }
        }

        Object _items2=rowInfo.getItems2();
        if(_items2!=null)
        {
            if(_items2 instanceof List)
            {
                secondaryItems=(List<String>) _items2;
            }else
            {
                try {
                    secondaryItems = JSON.parseArray((String) _items2, String.class);
                } catch (Exception ex) {
                    secondaryItems = Arrays.asList(((String) _items2).replace("，", ",").split(","));
                }
            }
        }

        // Every bound row starts with exactly one empty item view.
        addItemView();
    }


    /**
     * Changes only visibility and the item views. rowInfo.isReadonly() is unchanged, and the add
     * click still checks that flag.
     */
    public void setReadOnly(boolean readOnly)
    {
        if(readOnly)
        {
            addBtn.setVisibility(GONE);
            deleteLabelView.setVisibility(GONE);
        }else
        {
            addBtn.setVisibility(VISIBLE);
            deleteLabelView.setVisibility(VISIBLE);
        }

        for(YumItemView itemView:itemViews)
        {
            itemView.setReadOnly(readOnly);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the marker's space in the layout, so the label does not
     * shift.
     */
    public void setRequired(boolean required)
    {
        if(required)
        {
            requiredView.setVisibility(View.VISIBLE);
        }else{
            requiredView.setVisibility(View.INVISIBLE);
        }
    }
}
