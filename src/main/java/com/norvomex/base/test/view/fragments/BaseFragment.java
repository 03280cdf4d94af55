/*
 * Base for the test fragments, supplying ready-made AlertDialogs built on getContext(): a
 * scrollable data viewer with copy, a message box, a text-input prompt and a provider picker. The
 * viewer and the message box pretty-print their text with fastjson when it parses as JSON. The
 * picker and the input prompt report the user's choice through an Action callback. Each method
 * needs the fragment to have a context when it is called.
 */
package com.norvomex.base.test.view.fragments;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.norvomex.base.util.Util;
import com.norvomex.base.util.rx.Action;

class BaseFragment extends Fragment {
    public BaseFragment() {}

    // 格式化 JSON 字符串
    private String formatJson(String jsonString) {
        // Starts as the raw input, so any parse or serialization failure returns the text
        // unchanged; plain log text that is not JSON is shown as is.
        String json = jsonString;
        try {
            Object jsonObject = JSON.parse(jsonString);
            json = JSON.toJSONString(jsonObject, true); // true 表示格式化（美化）
        } catch (Exception e) {
            // ignore
        }
        return json;
    }
    // 显示数据信息的 Dialog
    public void showDataDialog(String title, String data) {
        // Null or empty data opens no dialog at all.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        String formatted = formatJson(data);
        // 1. 创建 ScrollView
        TextView textView = new TextView(getContext());
        textView.setText(formatted);
        textView.setPadding(40, 40, 40, 40);
        textView.setTextIsSelectable(true);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(textView);
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(scrollView)
                .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies the original data, not the pretty-printed text shown on screen.
                        Util.copyTxt(data);
                    }
                })
                .setNegativeButton("关闭", null)
                .create()
                .show();
    }

    // 显示Firebase中登录的对话框
    public void showFirebaseLoginDialog(String title, boolean isExcept, Action<String> callback) {
        // 1. 动态创建一个垂直布局的 LinearLayout
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The dialog is built before the buttons so the shared listener can dismiss it after a
        // choice.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(layout)
                .setNegativeButton("关闭", null)
                .create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button's tag holds the key sent to the callback, equal to its label; the
                // callback runs before the dialog closes.
                String key = (String) v.getTag();
                if (callback != null) {
                    callback.call(key);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        {
            Button btn = new Button(getContext());
            btn.setText("Google");
            btn.setTag("Google");
            btn.setOnClickListener(listener);
            layout.addView(btn);
        }
        {
            Button btn = new Button(getContext());
            btn.setText("PlayGames");
            btn.setTag("PlayGames");
            btn.setOnClickListener(listener);
            layout.addView(btn);
        }
        {
            Button btn = new Button(getContext());
            btn.setText("Facebook");
            btn.setTag("Facebook");
            btn.setOnClickListener(listener);
            layout.addView(btn);
        }
        {
            Button btn = new Button(getContext());
            btn.setText("Email");
            btn.setTag("Email");
            btn.setOnClickListener(listener);
            layout.addView(btn);
        }
        // The fifth button is added only when isExcept is true; otherwise four choices are shown.
        if (isExcept) {
            Button btn = new Button(getContext());
            btn.setText("匿名");
            btn.setTag("匿名");
            btn.setOnClickListener(listener);
            layout.addView(btn);
        }

        // 显示 Dialog
        dialog.show();
    }


    /**
     * 弹出信息对话框
     *
     * @param title 标题
     * @param data  内容信息
     */
    public void showInfoDialog(String title, String data) {
        // Unlike showDataDialog there is no empty check, so an empty message still opens a dialog.
        data = formatJson(data);

        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(data)
                .setPositiveButton("确定", null)  // 点击后自动关闭对话框
                .create()
                .show();
    }

    /**
     * 显示带输入框的信息对话框
     *
     * @param title    标题
     * @param hint     输入框的提示文字
     * @param callback 回调，点击“确定”时会把输入内容传给回调
     */
    public void showInputDialog(String title, String hint, Action<String> callback) {
        EditText input = new EditText(getContext());
        input.setHint(hint);

        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(input)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The text is passed as typed, which may be empty; the close button discards
                    // it without calling back.
                    String content = input.getText().toString();
                    if (callback != null) {
                        callback.call(content);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("关闭", null)
                .create()
                .show();
    }


}
