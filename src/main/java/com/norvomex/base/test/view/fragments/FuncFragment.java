/*
 * Builds a debug screen of buttons that drive test actions through the TestManager singleton, and
 * shows the events that the current trace reports in a list. The actions are mock ad-revenue and
 * purchase events, AB experiment lookup and activation, provider and Firebase auth, payment, ad
 * display and a stored ID setting. Each click first ends any running trace and empties the list.
 * Most actions then start a new trace for one or more tags, call setListener on getCurrentTrace()
 * with this fragment, and only then fire the action. The trace pushes its event list to onRefresh,
 * which posts it to the UI thread, where the Adapter diffs it into its own copy and colours each
 * row by event state.
 */
package com.norvomex.base.test.view.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvomex.base.R;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.TraceManager;
import com.norvomex.base.test.data.Event;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.util.IToast;
import com.norvomex.base.util.rx.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能调试选项
 */
public class FuncFragment extends BaseFragment implements View.OnClickListener, TraceManager.EventListener {
    /**
     * Amber text colour for rows in the WARNING state, parsed once for each fragment instance and
     * reused on every bind.
     */
    private int WARNING_COLOR = Color.parseColor("#FF8F00");

    /**
     * Assigned in onCreateView; onClick and onRefresh use it and the adapter without null checks,
     * so they must only run after the view exists.
     */
    private RecyclerView recyclerView;
    private Adapter adapter = null;
    private static final String ARG_TITLE = "title";

    /**
     * Stores the title in the arguments bundle, which Android keeps and restores with the fragment
     * when it is re-created.
     */
    public static FuncFragment newInstance(String title) {
        FuncFragment fragment = new FuncFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_func, container, false);
        // Every button shares this fragment as its click listener, and onClick tells them apart by
        // view id.
        rootView.findViewById(R.id.all).setOnClickListener(this);
        rootView.findViewById(R.id.mod_ad_revenue).setOnClickListener(this);
        rootView.findViewById(R.id.clear_reframe).setOnClickListener(this);

        rootView.findViewById(R.id.ab_info).setOnClickListener(this);
        rootView.findViewById(R.id.active_ab).setOnClickListener(this);
        rootView.findViewById(R.id.get_ab).setOnClickListener(this);

        rootView.findViewById(R.id.login_facebook).setOnClickListener(this);
        rootView.findViewById(R.id.logout_facebook).setOnClickListener(this);

        rootView.findViewById(R.id.login_google).setOnClickListener(this);
        rootView.findViewById(R.id.logout_google).setOnClickListener(this);

        rootView.findViewById(R.id.login_playgames).setOnClickListener(this);
        rootView.findViewById(R.id.logout_playgames).setOnClickListener(this);

        rootView.findViewById(R.id.login_firebase).setOnClickListener(this);
        rootView.findViewById(R.id.logout_firebase).setOnClickListener(this);
        rootView.findViewById(R.id.unlink_firebase).setOnClickListener(this);

        rootView.findViewById(R.id.pay).setOnClickListener(this);
        rootView.findViewById(R.id.show_interstitial).setOnClickListener(this);
        rootView.findViewById(R.id.show_rewarded).setOnClickListener(this);
        rootView.findViewById(R.id.show_banner).setOnClickListener(this);
        rootView.findViewById(R.id.close_banner).setOnClickListener(this);
        rootView.findViewById(R.id.set_bx_id).setOnClickListener(this);
        // Vertical list that shows the events of the active trace through the inner Adapter.
        recyclerView = rootView.findViewById(R.id.recycler_list);
        adapter = new Adapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onClick(final View v) {
        // Stops the previous trace before any new action, so each button press begins with no
        // active trace.
        TestManager.getInstance().endTrace();
        // Submitting an empty list makes the diff remove every old row, so stale events never mix
        // with the new trace's events.
        adapter.submit(new ArrayList<Event>()); // 每次跟踪前，清理上一次数据
        if (v.getId() == R.id.all) {
            // Sends two mock events into one trace watching four tags: an ad revenue of 1 USD and
            // an SDK in-app purchase.
            TestManager.getInstance().startTrace("Appsflyer", "Firebase", "Facebook", "IVY");
            TestManager.getInstance().getCurrentTrace().setListener(FuncFragment.this);
            Bundle bundle = new Bundle();
            bundle.putFloat("revenue", 1);
            bundle.putString("currency", "USD");
            bundle.putString("event_src", "SDK");
            bundle.putString("event_type", "ad_revenue");
            bundle.putBoolean("mock", true);
            TestManager.getInstance().sendEvent("af_ad_revenue", bundle);
            Bundle bundle2 = new Bundle();
            bundle2.putInt("sdk_state", 1);
            bundle2.putString("price", "$US0.0");
            bundle2.putString("currency", "USD");
            bundle2.putString("price_amount", "0");
            bundle2.putString("conf_price", "0");

            // The purchase bundle carries force, pay_state 3 and sdk_state 1 with zero prices, and
            // is marked mock like the revenue event.
            bundle2.putBoolean("force", true);
            bundle2.putInt("pay_state", 3);
            bundle2.putString("event_src", "SDK");
            bundle2.putString("event_type", "purchase");
            bundle2.putBoolean("mock", true);
            TestManager.getInstance().sendEvent("sdk_iap_purchased", bundle2);
        } else if (v.getId() == R.id.clear_reframe) {
            TestManager.getInstance().clearReframeRecord();
        } else if (v.getId() == R.id.mod_ad_revenue) {
            // The callback receives the text typed into the dialog and decides which revenue
            // value, if any, is sent.
            showInputDialog("输入模拟广告收入值", "广告收入值", new Action<String>() {
                @Override
                public void call(String s) {
                    float adRevenueValue;
                    // Text that fails to parse, including null, which makes parseFloat throw
                    // NullPointerException, is sent as revenue 0 instead of being rejected. For
                    // example "abc" sends 0.
                    try {
                        adRevenueValue = Float.parseFloat(s);
                    } catch (Throwable t) {
                        adRevenueValue = 0f;
                        TestManager.getInstance().startTrace("Appsflyer", "Firebase", "Facebook", "IVY");
                        TestManager.getInstance().getCurrentTrace().setListener(FuncFragment.this);
                        Bundle bundle = new Bundle();
                        bundle.putFloat("revenue", adRevenueValue);
                        bundle.putString("currency", "USD");
                        bundle.putString("event_src", "SDK");
                        bundle.putString("event_type", "ad_revenue");
                        bundle.putBoolean("mock", true);
                        TestManager.getInstance().sendEvent("af_ad_revenue", bundle);
                        return;
                    }
                    // Values above 1 are refused with a toast and no trace is started. For example
                    // "2" is refused, "0.5" sends 0.5, and "-3" passes this check and is sent as
                    // -3.
                    if (adRevenueValue > 1f) {
                        IToast.toastAnyway("模拟收入值过大！");
                        return;
                    }
                    TestManager.getInstance().startTrace("Appsflyer", "Firebase", "Facebook", "IVY");
                    TestManager.getInstance().getCurrentTrace().setListener(FuncFragment.this);
                    Bundle bundle = new Bundle();
                    bundle.putFloat("revenue", adRevenueValue);
                    bundle.putString("currency", "USD");
                    bundle.putString("event_src", "SDK");
                    bundle.putString("event_type", "ad_revenue");
                    bundle.putBoolean("mock", true);
                    TestManager.getInstance().sendEvent("af_ad_revenue", bundle);
                }
            });
        } else if (v.getId() == R.id.ab_info) {
            // Shows the string from getActivedAbInfo unchanged in an info dialog.
            String data = TestManager.getInstance().getActivedAbInfo();
            showInfoDialog("已激活AB", data);
        } else if (v.getId() == R.id.active_ab) {
            showInputDialog("激活指定AB实验", "输入实验 id", new Action<String>() {
                @Override
                public void call(String s) {
                    // Null or empty input is refused. Otherwise the boolean from enterAbVariants
                    // picks the success or failure text of the toast.
                    if (TextUtils.isEmpty(s)) {
                        // The toast takes its context from the clicked view v, which is final so
                        // that the anonymous callback can capture it.
                        Toast.makeText(v.getContext(), "无效的实验id", Toast.LENGTH_SHORT).show();
                    } else {
                        boolean isOk = TestManager.getInstance().enterAbVariants(s);
                        Toast.makeText(v.getContext(), "激活实验id" + (isOk ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (v.getId() == R.id.get_ab) {
            String data = TestManager.getInstance().getAllAbConfig();
            showInfoDialog("所有可用的AB配置", data);
        } else if (v.getId() == R.id.login_facebook) {
            // Each provider has one trace tag shared by both of its buttons. The login buttons
            // pass 1 and the logout buttons pass 2 to auth.
            TestManager.getInstance().startTrace("Facebook_Auth");
            TestManager.getInstance().getCurrentTrace().setListener(this);
            TestManager.getInstance().auth("facebook", 1);
        } else if (v.getId() == R.id.logout_facebook) {
            TestManager.getInstance().startTrace("Facebook_Auth");
            TestManager.getInstance().getCurrentTrace().setListener(this);
            TestManager.getInstance().auth("facebook", 2);
        } else if (v.getId() == R.id.login_google) {
            TestManager.getInstance().startTrace("Google_Auth");
            TestManager.getInstance().getCurrentTrace().setListener(this);
            TestManager.getInstance().auth("google", 1);
        } else if (v.getId() == R.id.logout_google) {
            TestManager.getInstance().startTrace("Google_Auth");
            TestManager.getInstance().getCurrentTrace().setListener(this);
            TestManager.getInstance().auth("google", 2);
        } else if (v.getId() == R.id.login_playgames) {
            TestManager.getInstance().startTrace("PlayGames_Auth");
            TestManager.getInstance().getCurrentTrace().setListener(this);
            TestManager.getInstance().auth("playgames", 1);
        } else if (v.getId() == R.id.logout_playgames) {
            TestManager.getInstance().startTrace("PlayGames_Auth");
            TestManager.getInstance().getCurrentTrace().setListener(this);
            TestManager.getInstance().auth("playgames", 2);
        } else if (v.getId() == R.id.login_firebase) {
            // Firebase login lets the user pick a channel in a dialog. The trace starts only after
            // a choice, and the chosen string goes to firebaseAuth with mode 1.
            showFirebaseLoginDialog("选择登录渠道", true, new Action<String>() {
                @Override
                public void call(String s) {
                    TestManager.getInstance().startTrace("Firebase_Auth");
                    TestManager.getInstance().getCurrentTrace().setListener(FuncFragment.this);
                    TestManager.getInstance().firebaseAuth(s, 1);
                }
            });
        } else if (v.getId() == R.id.logout_firebase) {
            // Firebase logout skips the dialog and always passes the fixed channel "firebase" with
            // mode 2.
            TestManager.getInstance().startTrace("Firebase_Auth");
            TestManager.getInstance().getCurrentTrace().setListener(this);
            TestManager.getInstance().firebaseAuth("firebase", 2);
        } else if (v.getId() == R.id.unlink_firebase) {
            // Unlink opens the same channel dialog with its flag set to false, then sends the
            // chosen channel with mode 3.
            showFirebaseLoginDialog("选择登录渠道", false, new Action<String>() {
                @Override
                public void call(String s) {
                    TestManager.getInstance().startTrace("Firebase_Auth");
                    TestManager.getInstance().getCurrentTrace().setListener(FuncFragment.this);
                    TestManager.getInstance().firebaseAuth(s, 3);
                }
            });
        } else if (v.getId() == R.id.pay) {
            // Payment runs under a single "Payment" trace with no parameters from the screen.
            TestManager.getInstance().startTrace("Payment");
            TestManager.getInstance().getCurrentTrace().setListener(this);
            TestManager.getInstance().pay();
        } else if (v.getId() == R.id.set_bx_id) {
            // The dialog hint shows the value currently in effect. Any input, empty included, goes
            // to setTestBxId, and the trimmed text only decides whether the toast says cleared or
            // set.
            showInputDialog("输入变现ID（留空清除）", "当前值：" + TestManager.getInstance().getCurrentBxId(), new Action<String>() {
                @Override
                public void call(String s) {
                    TestManager.getInstance().setTestBxId(s);
                    Toast.makeText(v.getContext(), TextUtils.isEmpty(s.trim()) ? "已清除变现ID，重启后生效" : "变现ID设置成功，重启后生效", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (v.getId() == R.id.show_interstitial) {
            // Ad buttons start no trace, so the list stays empty for them. The interstitial,
            // rewarded, show-banner and close-banner buttons pass 1 to 4 to adTask.
            TestManager.getInstance().endTrace();
            TestManager.getInstance().adTask(1);
        } else if (v.getId() == R.id.show_rewarded) {
            TestManager.getInstance().endTrace();
            TestManager.getInstance().adTask(2);
        } else if (v.getId() == R.id.show_banner) {
            TestManager.getInstance().endTrace();
            TestManager.getInstance().adTask(3);
        } else if (v.getId() == R.id.close_banner) {
            TestManager.getInstance().endTrace();
            TestManager.getInstance().adTask(4);
        }
    }

    /**
     * Trace callback. The post runs the submit on the UI thread, where RecyclerView changes must
     * happen, whichever thread delivers the events.
     */
    @Override
    public void onRefresh(final List<Event> events) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.submit(events);
            }
        });
    }

    /**
     * Keeps its own copy of the events in data, so later changes to a list passed to submit do not
     * change the rows on screen.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        private final List<Event> data = new ArrayList<>();

        /**
         * The diff is computed before data is cleared because it compares the old contents with
         * the new list. The result is dispatched only after data holds the new events, so
         * notifications match the new positions.
         */
        public void submit(List<Event> newData) {
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new Diff(data, newData));
            data.clear();
            data.addAll(newData);
            diffResult.dispatchUpdatesTo(this);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Each state branch sets both text colours because holders are recycled. Without the
            // final default branch, a row reused after an ERROR row would stay red.
            final Event event = data.get(position);
            holder.date.setText(event.dateStr);
            // Row text is the event tag and its info joined by ">".
            holder.info.setText(event.tag + ">" + event.info);
            EventState state = event.state;
            if (state == EventState.ERROR) {
                holder.date.setTextColor(Color.RED);
                holder.info.setTextColor(Color.RED);
            } else if (state == EventState.WARNING) {
                holder.date.setTextColor(WARNING_COLOR);
                holder.info.setTextColor(WARNING_COLOR);
            } else {
                holder.date.setTextColor(Color.DKGRAY);
                holder.info.setTextColor(Color.BLACK);
            }
            // A new click listener is set on every bind so a tap opens the dialog for the event
            // now shown, not for the one the holder showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDataDialog(event.info, event.data);
                }
            });
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.log_item, null);
            return new MyViewHolder(view);
        }

        /**
         * Looks up the date and info TextViews once when the holder is created, so binding does
         * not search the view tree each time.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView date = null;
            TextView info = null;

            public MyViewHolder(View itemView) {
                super(itemView);
                date = itemView.findViewById(R.id.date);
                info = itemView.findViewById(R.id.info);
            }
        }
    }
}
