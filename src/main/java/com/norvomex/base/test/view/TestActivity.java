/*
 * Hosts a three-page tab screen: a ViewPager2 shows the common, event and function fragments
 * through PagerAdapter, and TabLayoutMediator labels each tab from a parallel title list. While
 * the activity is started it is handed to the ActivityUtil singleton, and that reference is set
 * back to null in onStop.
 */
package com.norvomex.base.test.view;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.R;
import com.norvomex.base.test.view.fragments.CommonFragment;
import com.norvomex.base.test.view.fragments.EventFragment;
import com.norvomex.base.test.view.fragments.FuncFragment;

import java.util.Arrays;
import java.util.List;

public class TestActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager2 viewPager = findViewById(R.id.viewPager);

        // 准备数据
        List<String> tabTitles = Arrays.asList("流程信息", "关键事件检测", "功能测试");
        List<Fragment> fragments = Arrays.asList(
                CommonFragment.newInstance("流程信息"),
                EventFragment.newInstance("关键事件检测"),
                FuncFragment.newInstance("功能测试")
        );

        // 绑定适配器
        PagerAdapter adapter = new PagerAdapter(this, fragments);
        viewPager.setAdapter(adapter);

        // 绑定Tab+ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTextItem(tabTitles, tab, position)).attach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start, so the singleton holds this activity from onStart until the
        // matching onStop.
        ActivityUtil.getInstance().setTestActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing on stop leaves nothing registered between onStop and the next onStart.
        ActivityUtil.getInstance().setTestActivity(null);
    }

    // 提取标签文字设置方法
    private static void setTabTextItem(List<String> tabTitles, TabLayout.Tab tab, int position) {
        // Called by the mediator for each tab when it is attached, with position matching the
        // pager page.
        tab.setText(tabTitles.get(position));
    }
}
