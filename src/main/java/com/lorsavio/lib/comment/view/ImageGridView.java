/*
 * Shows a grid of fixed-size images that grows to fit its content instead of scrolling. setImages
 * picks a column count from the number of paths, turns each path into a load URL through
 * ImageHelper according to mode, and installs a new adapter. Each cell loads its URL; a debounced
 * tap opens the zoomable image viewer at that position with the whole URL list. The adapter uses
 * the Context kept by the constructors and casts it to Activity to start the viewer, so the grid
 * must live in an Activity.
 */
package com.lorsavio.lib.comment.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.comment.R;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageGridView extends GridView
{
    private Context context;


    public ImageGridView(Context context)
    {
        super(context);
        this.context=context;
    }

    public ImageGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context=context;
    }

    private MyAdapter adapter;


    public void setImages(int mode, String... imagePaths)
    {
        // One image fills a single column and four make a 2x2 square; every other count, including
        // zero, uses three columns.
        if(imagePaths.length==1)
        {
            setNumColumns(1);
        }
        else if(imagePaths.length==4)
        {
            setNumColumns(2);
        }
        else
        {
            setNumColumns(3);
        }
        // A new adapter replaces the old one, so each call drops the images set before.
        adapter = new MyAdapter(mode, imagePaths);
        setAdapter(adapter);
    }

    // Measure with the full content height so the grid does not scroll on its own
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Shifting right by two keeps the size below the two top bits that MeasureSpec reserves
        // for the mode, while still being far larger than any real content.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

    }

    private class MyAdapter extends BaseAdapter
    {
        private List<String> imagePathList=new ArrayList<>();

        @Override
        public int getCount()
        {
            return imagePathList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return imagePathList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // convertView is never reused, so each call builds a new cell and starts a new image
            // load.
            CommonImageView imageView = new CommonImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundResId(R.drawable.default2);
            // Cells are an 80dp square whatever the column count.
            int width= DensityUtils.dpToPx(context,80);
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
            imageView.loadUrl(imagePathList.get(position));
            imageView.setOnClickListener(new DebouncedClickListener()
            {
                @Override
                public void onNoDoubleClick(View v)
                {
                    // The viewer gets the same list the grid shows, so it holds thumbnail or
                    // display URLs depending on the mode passed to setImages.
                    ZoomableImgShowActivity.startViewerForResult((Activity) context,imagePathList, position, false,null,1);
                }
            });
            return imageView;
        }

        private MyAdapter(List<String> imagePathList)
        {
            this.imagePathList = imagePathList;
        }

        private MyAdapter(int mode, String[] imagePaths)
        {
            // Mode 1 maps each path to a thumbnail URL and any other mode to a display URL; order
            // is kept, so grid positions match the argument order.
            if(mode==1)
            {
                for (String item : imagePaths)
                {
                    imagePathList.add(ImageHelper.getThumbnailUrl(item, false));
                }
            } else {
                for (String item : imagePaths)
                {
                    imagePathList.add(ImageHelper.getShowImageUrl(item));
                }
            }
        }
    }
}
