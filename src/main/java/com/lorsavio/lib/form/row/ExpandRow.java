/*
 * Base for form rows that show a label and a tappable value text and open a selector on click.
 * createView inflates the shared layout and applies the row info's required mark, label, hint,
 * style and divider. It can then show the first entry of dataList, and it wires the click either
 * to a custom listener or to onValueClick. Values are held as strings: setValue shows them in
 * valueView, and getValue never returns null. setParams can hide the whole panel depending on the
 * current value and filterList.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.view.FormView;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class ExpandRow extends Row implements View.OnClickListener{

        protected Context context;
        protected TextView valueView;
        protected String title;
        protected boolean showFirstData;

        protected List<String> dataList;
        protected List<String> filterList;

        protected LinearLayout panelSelect;
        protected View dividerTop;

        /**
         * Needs valueView, so it must run after createView has found that view; setValue would
         * otherwise fail on a null view.
         */
        private void applyFirstData(){
            if(showFirstData ){
                if(dataList !=null && !dataList.isEmpty()){
                    String v0 = dataList.get(0);
                    setValue(v0);
                }
            }
        }

        @Override
        public boolean isValueValid() {
            return super.isValueValid();
        }

        @Override
        public View createView(final Context context) {
            this.context = context;
            View root = LayoutInflater.from(context).inflate(R.layout.text_row_select, null);
            View arrow = root.findViewById(R.id.item_icon);
            panelSelect = root.findViewById(R.id.panel_select);
            dividerTop = root.findViewById(R.id.item_divider_top);
            View requiredView =  root.findViewById(R.id.isRequired);
            if(rowInfo.isRequired()){
                requiredView.setVisibility(View.VISIBLE);
            }else{
                requiredView.setVisibility(View.INVISIBLE);
            }

            TextView labelView = root.findViewById(R.id.text_label);
            labelView.setText(rowInfo.getLabel());

            valueView = root.findViewById(R.id.text_value);

            String hint = rowInfo.getHint();
            if(hint==null) {
                hint = "";
            }
            // A null or empty hint leaves the layout's own hint in place.
            if(!TextUtils.isEmpty(hint)){
                valueView.setHint(hint);
            }

            applyStyle(labelView,valueView);

            if(rowInfo.isShowTopDivider()){
                dividerTop.setVisibility(View.VISIBLE);
            }else{
                dividerTop.setVisibility(View.GONE);
            }

            applyFirstData();

            // Read-only rows hide the arrow and get no click handler.
            if(rowInfo.isReadOnly()){
                arrow.setVisibility(View.GONE);
            }else {
                OnFormItemClickListner listner = rowInfo.getItemClickListner();
                if(listner == null) {
                    // This row handles the click itself, and onClick routes it to onValueClick.
                    valueView.setOnClickListener(this);
                }else {
                    valueView.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            listner.onClick(context,ExpandRow.this,formView);
                        }
                    });
                }
            }
            return root;
        }

        @Override
        public boolean isEmpty() {
            // Goes through getValue, so a null value counts as empty.
            String value = getValue();
            return TextUtils.isEmpty(value);
        }

        @Override
        public void setParams(Map<String, String> params) {
            super.setParams(params);
            String selValue = getValue();
            // When filterList has entries, the panel is shown only if the current value equals one
            // of them; filterList [A, B] with value C hides it. panelSelect is set in createView,
            // so this needs createView to have run.
            if(filterList !=null && filterList.size()>0) {
                boolean isIn = false;
                for(int i=0;i<filterList.size();i++) {
                    if(selValue.equals(filterList.get(i))){
                        isIn = true;
                        break;
                    }
                }
                if (!isIn) {
                    panelSelect.setVisibility(View.GONE);
                } else {
                    panelSelect.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.text_value){
                onValueClick();
            }
        }

        @Override
        public void setValue(Object value) {
            super.setValue(value);
            // Non-string values reach only the parent's setValue; the text view changes only for
            // strings.
            if(value instanceof String) {
                this.value = value;
                valueView.setText((String) value);
            }
        }

        @Override
        public String getValue() {
            return value==null?"":value.toString();
        }


        /**
         * Called when the value text is clicked and no custom item click listener is set.
         */
        public abstract void onValueClick();


        /**
         * Callback after the user picks a value; ExpandSelectViewRow calls it with the picked
         * string.
         */
        public static interface OnSelectedListner extends Serializable {
            void onSelected(Context context, String value, FormRow row, FormView formView);
        }
}
