/*
 * Hosts training material in one of three fragments: image-and-text, video or FAQ. An "EXTRA_TYPE"
 * of 1, 2 or 3 shows just that fragment with a fixed title and hides the radio group; any other
 * value adds all three and lets the radio group switch between them by showing one and hiding the
 * others. The "EXTRA_DATA" string is handed to the chosen fragment as its code. On first creation
 * the fragments are added once, and after recreation they are looked up by tag. onCreate also
 * creates the video directory and asks for storage permission.
 */
package com.lorsavio.lib.core.train.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.train.fragment.FAQsFragment;
import com.lorsavio.lib.core.train.fragment.ImageTextFragment;
import com.lorsavio.lib.core.train.fragment.VideoFragment;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.PermissionUtil;

import java.io.File;

public class TrainInfoMainActivity extends BaseActivity
{
    private int contentType;
    private String contentData;

    /**
     * The extras written here are the ones onCreate reads; a type outside 1 to 3 gives the tabbed
     * mode.
     */
    public static void start(Context context,int type,String data){
         Intent intent=new Intent(context,TrainInfoMainActivity.class);
         intent.putExtra("EXTRA_TYPE",type);
         intent.putExtra("EXTRA_DATA",data);
         context.startActivity(intent);
    }

    /**
     * After recreation these fields are replaced by the fragment manager's restored instances, so
     * they are reliable only once onCreate has run.
     */
    private ImageTextFragment imageTextFragment = new ImageTextFragment();
    private VideoFragment videoFragment = new VideoFragment();
    private FAQsFragment faqsFragment = new FAQsFragment();

    private void setupFragments()
    {
        // Called only when savedInstanceState is null; running it after recreation would add
        // second copies under the same tags.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (contentType == 1)
        {
            imageTextFragment.setZiliaoCode(contentData);
            ft.add(R.id.panel_content, imageTextFragment, "imageText");
        }
        else if (contentType == 2)
        {
            videoFragment.setZiliaoCode(contentData);
            ft.add(R.id.panel_content, videoFragment, "video");
        }
        else if (contentType == 3)
        {
            faqsFragment.setZiliaoCode(contentData);
            ft.add(R.id.panel_content, faqsFragment, "faqs");
        }
        else
        {
            // Tabbed mode: all three go into the same container and the two not shown first are
            // hidden; none of them gets a code.
            ft.add(R.id.panel_content, imageTextFragment, "imageText");
            ft.add(R.id.panel_content, videoFragment, "video");
            ft.add(R.id.panel_content, faqsFragment, "faqs");

            ft.hide(videoFragment);
            ft.hide(faqsFragment);
        }

        ft.commit();
    }

    private void initViews()
    {
        TopBar tb = (TopBar) findViewById(R.id.topBar);
        FlowRadioGroup rg = (FlowRadioGroup) findViewById(R.id.radiogroup);
        if (contentType == 1)
        {
            rg.setVisibility(View.GONE);
            tb.setTitle("图文列表");
        }
        else if (contentType == 2)
        {
            rg.setVisibility(View.GONE);
            tb.setTitle("视频列表");
        }
        else if (contentType == 3)
        {
            rg.setVisibility(View.GONE);
            tb.setTitle("问答列表");
        }
        else
        {
            // Tabbed mode keeps the radio group and uses the inherited title, falling back to a
            // default "training material" label when it is empty.
            tb.setTitle(TextUtils.isEmpty(title) ? "培训资料" : title);
        }

        tb.setTopBarClickListener(new TopBarClickListener()
        {
            @Override
            public void rightBtnClick()
            {

            }

            @Override
            public void leftBtnClick()
            {
                finishWithAnimation();
            }
        });


        // Registered in every mode, but the group is hidden when a single type is shown, so it
        // acts only in tabbed mode.
        rg.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId)
            {
                if (checkedId == R.id.radiobtn_content)
                {
                    switchFragment(1);
                }
                else if (checkedId == R.id.radiobtn_content2)
                {
                    switchFragment(2);
                }
                else if (checkedId == R.id.radiobtn_content3)
                {
                    switchFragment(3);
                }
            }
        });
    }

    /**
     * Any id other than 1 to 3 commits an empty transaction.
     */
    private void switchFragment(int id)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (id)
        {
            case 1:
                ft.show(imageTextFragment);
                ft.hide(videoFragment);
                ft.hide(faqsFragment);
                break;
            case 2:
                ft.hide(imageTextFragment);
                ft.show(videoFragment);
                ft.hide(faqsFragment);
                break;
            case 3:
                ft.hide(imageTextFragment);
                ft.hide(videoFragment);
                ft.show(faqsFragment);
                break;
        }
        ft.commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bj_traininfo_main);
        contentType = getIntent().getIntExtra("EXTRA_TYPE", 0);
        contentData = getIntent().getStringExtra("EXTRA_DATA");

        initViews();
        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager has already re-added the fragments, so they are
        // fetched by tag instead of added again; a tag that was never added leaves the new,
        // unattached instance in its field.
        if (savedInstanceState == null)
        {
            setupFragments();
        }
        else
        {
            if (fm.findFragmentByTag("imageText") != null)
            {
                imageTextFragment = (ImageTextFragment) fm.findFragmentByTag("imageText");
            }
            if (fm.findFragmentByTag("video") != null)
            {
                videoFragment = (VideoFragment) fm.findFragmentByTag("video");
            }
            if (fm.findFragmentByTag("faqs") != null)
            {
                faqsFragment = (FAQsFragment) fm.findFragmentByTag("faqs");
            }
            // The code is set again on the restored instance for the single-type modes.
            if (contentType == 1)
            {
                imageTextFragment.setZiliaoCode(contentData);
            }
            else if (contentType == 2)
            {
                videoFragment.setZiliaoCode(contentData);
            }
            else if (contentType == 3)
            {
                faqsFragment.setZiliaoCode(contentData);
            }
        }


        File videoDir = new File(VideoShowActivity.videoDirPath);
        // mkdir creates only the final path element, and its result is not checked.
        if (!videoDir.exists())
        {
            videoDir.mkdir();
        }

        // 存储
        String[] writePermissionArray = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // The message tells the user that denied storage permission affects normal use and asks
        // whether to request it.
        PermissionUtil.requestPermissions(this, writePermissionArray, "存储权限被禁止影响程序正常使用,是否申请", null);
    }
}
