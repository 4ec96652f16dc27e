/*
 * Custom title bar that inflates its own layout into this RelativeLayout and keeps references to
 * the inner title, left and right views. Its setters change their text, images, colours and
 * visibility. Styled XML attributes are applied once at construction, after the views are bound.
 * Taps on the left and right areas go through debounced listeners to two callbacks, a
 * TopBarClickListener and a FormTopBarClickListener, which are set separately and are both
 * notified when present. Several right-side setters also make the whole right area visible as a
 * side effect.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.form.view.topbar.FormTopBar;
import com.lorsavio.form.view.topbar.FormTopBarClickListener;
import com.lorsavio.lib.component.R;

/**
 * TopBar顶部工具条控件
 */
public class TopBar extends RelativeLayout implements FormTopBar{
	
    /**
     * Either listener may be null. A tap notifies whichever are set, the TopBarClickListener
     * first.
     */
    private TopBarClickListener topBarClickListener;
    private FormTopBarClickListener formTopBarClickListener;
	//common
	private RelativeLayout rootLayout;
	/**
	 * Divider view toggled by setNotLine.
	 */
	private View line;

	//left
	private LinearLayout leftLayout;
	private TextView leftText;
	private ImageView leftImage;
	//right
	private LinearLayout rightLayout;
	private ImageView rightImage;
	private ImageView rightImage2;
	private TextView rightText;
    private TextView rightTextUnread;
	/**
	 * Container around rightText; its visibility is managed together with rightText.
	 */
	private View rightTextLayout;
	private TextView rightText2;
	private TextView rightText3;
	//title
	private TextView titleText;

	public TopBar(Context context) {
		// Passing null attributes makes initAttrs skip all XML styling, which leaves the layout's
		// defaults in place.
		this(context, null);
	}

	public TopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout must be inflated into this view before the lookups below, because they search
		// this view's children.
		inflater.inflate(R.layout.top_bar_layout, this);
		rootLayout = (RelativeLayout) findViewById(R.id.root);
		leftLayout = (LinearLayout) findViewById(R.id.left_layout);
		leftImage = (ImageView) findViewById(R.id.left_image);
		leftText =  (TextView) findViewById(R.id.left_text);
		rightLayout = (LinearLayout) findViewById(R.id.right_layout);
		rightTextLayout = findViewById(R.id.right_text_layout);
		rightText = (TextView) findViewById(R.id.right_text);
		rightTextUnread = (TextView) findViewById(R.id.right_text_unread);
		rightText2 = (TextView) findViewById(R.id.right_text2);
		rightText3 = (TextView) findViewById(R.id.right_text3);
		rightImage = (ImageView) findViewById(R.id.right_image);
		rightImage2 = (ImageView) findViewById(R.id.right_image2);
		titleText = (TextView) findViewById(R.id.title);
		line = findViewById(R.id.line);
		// Runs after every field is bound, since the attribute code writes to these views.
		initAttrs(context, attrs);
        // Clicks anywhere on the left container, not just on the image, trigger leftBtnClick.
        leftLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (topBarClickListener != null) {
                    topBarClickListener.leftBtnClick();
                }
                if (formTopBarClickListener != null) {
                    formTopBarClickListener.leftBtnClick();
                }
            }
        });
        rightLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (topBarClickListener != null) {
                    topBarClickListener.rightBtnClick();
                }
                if (formTopBarClickListener != null) {
                    formTopBarClickListener.rightBtnClick();
                }
            }
        });
	}

	private void initAttrs(Context context, AttributeSet attrs){
		if (attrs != null){
            // Reads the TopBar styleable. Each attribute is applied only when it holds a usable
            // value, so missing attributes keep the layout's own look.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TopBar);

            //title
            String title = typedArray.getString(R.styleable.TopBar_topTitle);
			if(!TextUtils.isEmpty(title)){
                titleText.setText(title);
            }
            // A colour of 0 is read as unset, so a fully transparent title colour cannot be given
            // here.
            int titleColor = typedArray.getColor(R.styleable.TopBar_topTitleTextColor, 0);
			if(titleColor != 0){
                titleText.setTextColor(titleColor);
            }
            // getDimension returns pixels, which is why the size is applied with COMPLEX_UNIT_PX.
            float titleSize =  typedArray.getDimension(R.styleable.TopBar_topTitleTextSize, 0);
			if(titleSize > 0){
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            }

            /**根据index获取到对应的图片*/
            Drawable leftImg = typedArray.getDrawable(R.styleable.TopBar_topLeftBackground);
            if(leftImg != null){
                leftImage.setImageDrawable(leftImg);
            }

            Drawable rightImg = typedArray.getDrawable(R.styleable.TopBar_topRightBackground);
            if(rightImg != null){
                rightImage.setImageDrawable(rightImg);
            }

            String rightTitle = typedArray.getString(R.styleable.TopBar_topRightTitle);
			// setRightText shows the right area, but the rightVisible check below runs afterwards.
			// A right title without rightVisible set to true therefore ends up hidden.
			if(rightText != null && !TextUtils.isEmpty(rightTitle)){
			    setRightText(rightTitle);
            }

            // The left area defaults to visible and the right area to hidden.
            boolean leftVisible = typedArray.getBoolean(R.styleable.TopBar_leftVisible, true);

			if(leftVisible){
                leftLayout.setVisibility(View.VISIBLE);
            }else{
                leftLayout.setVisibility(View.GONE);
            }

            boolean rightVisible = typedArray.getBoolean(R.styleable.TopBar_rightVisible, false);


			if(rightVisible){
                rightLayout.setVisibility(View.VISIBLE);
            }else{
                rightLayout.setVisibility(View.GONE);
            }

            int topBackground = typedArray.getResourceId(R.styleable.TopBar_topBackground, 0);
            if(topBackground != 0){
                rootLayout.setBackgroundResource(topBackground);
            }
            // The TypedArray must be recycled once reading is done.
            typedArray.recycle();
        }
    }

    public ImageView getRightImage() {
        return rightImage;
    }

    public TextView getRightTextView() {
	    return rightText;
    }

    public TextView getRightTextView2() {
        return rightText2;
    }

    public TextView getRightTextView3() {
        return rightText3;
    }
	
	/**
	 * Overload taking a resource id. It styles the inner root layout rather than this view's own
	 * background.
	 */
	public void setBackground(@ColorRes int resourceId){
		rootLayout.setBackgroundResource(resourceId);
	}

    @Override
    public void setFormTopBarClickListener(FormTopBarClickListener formTopBarClickListener) {
        this.formTopBarClickListener = formTopBarClickListener;
    }

    public void setLeftImageBackground(int resourceId){
		leftImage.setImageResource(resourceId);
	}
	
	public void setLeftText(String title){
		leftText.setVisibility(VISIBLE);
		leftText.setText(title);
		leftText.setLeft(11);
 	}
	/**
	 * A resource id of 0 is ignored. Unlike the String version, this leaves the text view's
	 * visibility as it is.
	 */
	public void setLeftText(int redId){
        if(redId != 0) {
			leftText.setText(redId);
		}
	}
	
	public void setLeftVisible(boolean visible){
		if(visible){
			leftLayout.setVisibility(VISIBLE);
		}else{
			leftLayout.setVisibility(GONE);
		}
	}

	/**
	 * true hides the divider and false shows it.
	 */
	public void setNotLine(boolean flag){
	    if(flag){
	        line.setVisibility(GONE);
        }else{
	        line.setVisibility(VISIBLE);
        }
    }

	
	/**
	 * Enables or disables clicks on the right area without changing its visibility.
	 */
	public void setRightEnable(boolean enable){
	    rightLayout.setEnabled(enable);
	}
	
	public void setRightImageBackground(int resourceId){
		rightImage.setImageResource(resourceId);
	}
	
	/**
	 * Id 0 is ignored. Otherwise the right area, its text container and the text are all shown
	 * before the text is set.
	 */
	public void setRightText(int redId){
		if(redId != 0){
			setRightVisible(true);
			rightTextLayout.setVisibility(VISIBLE);
			rightText.setVisibility(VISIBLE);
			rightText.setText(redId);
		}
	}
    
    /**
     * Empty or null text is ignored and leaves the current text in place.
     */
    public void setRightText(String text) {
        if (!TextUtils.isEmpty(text)) {
            setRightVisible(true);
            rightTextLayout.setVisibility(VISIBLE);
            rightText.setVisibility(VISIBLE);
            rightText.setText(text);
        }
    }
    /**
     * Unlike setRightText, empty text hides this view, and non-empty text also shows the right
     * area. Hiding this view never hides the right area itself.
     */
    public void setRightText2(String text) {
        if (TextUtils.isEmpty(text)) {
            rightText2.setVisibility(GONE);
        } else {
            setRightVisible(true);
            rightText2.setText(text);
            rightText2.setVisibility(VISIBLE);
        }
	}

    public void setRightText3(String text) {
        if (TextUtils.isEmpty(text)) {
            rightText3.setVisibility(GONE);
        } else {
            setRightVisible(true);
            rightText3.setText(text);
            rightText3.setVisibility(VISIBLE);
        }
    }

    //设置未读状态
    public void setRightTextUnread(int unread){
		// Counts of zero or below hide the badge; positive counts show the number as text.
		if(unread > 0){
		    rightTextUnread.setVisibility(VISIBLE);
		    rightTextUnread.setText(String.valueOf(unread));
        }else{
		    rightTextUnread.setVisibility(GONE);
        }
    }

	public void setRightTextVisible(boolean visible){
		if(visible){
			rightTextLayout.setVisibility(VISIBLE);
			rightText.setVisibility(VISIBLE);
		}else{
			// Hiding removes the container from layout with GONE while the text only becomes
			// INVISIBLE; showing restores both.
			rightTextLayout.setVisibility(GONE);
			rightText.setVisibility(INVISIBLE);
		}
	}

	public void setRightTitleColor(@ColorRes int colorId){
				rightText.setTextColor(getResources().getColor(colorId));
	}

	public void setRightVisible(boolean visible){
		if(visible){
			rightLayout.setVisibility(VISIBLE);
		}else{
			rightLayout.setVisibility(GONE);
		}
	}
	//设置标题栏的标题
	@Override
    public void setTitle(String title){
		// Empty titles are ignored, so the previous title stays shown.
		if(!TextUtils.isEmpty(title)){
            titleText.setText(title);
        }
	}

	public void setTitle(int title){
		// 0 is treated as no resource and ignored.
		if(title != 0){
            titleText.setText(title);
        }
	}
	
	public void setTitleColor(@ColorRes int colorResId){
				titleText.setTextColor(getResources().getColor(colorResId));
	}
	
	public void setTopBarClickListener(TopBarClickListener listener){
        this.topBarClickListener = listener;
	}
}
