/*
 * Lists the items tracked by TestManager's necessary-event monitor and whether each one has been
 * captured. Like CommonFragment, it is the monitor's listener while its view exists; onRefresh
 * posts to the RecyclerView and refreshList hands the items to the adapter, which replaces its
 * rows wholesale. A row with no captured event is red and tapping it shows a toast; a captured row
 * is green and opens the event's data in the BaseFragment viewer.
 */
package com.norvomex.base.test.view.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvomex.base.R;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.NecessaryMonitor;

import java.util.ArrayList;
import java.util.List;

public class EventFragment extends BaseFragment implements NecessaryMonitor.EventListener {
    private static final String ARG_TITLE = "title";
    private RecyclerView recyclerView;
    private Adapter adapter = null;

    public static EventFragment newInstance(String title) {
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event, container, false);
        recyclerView = view.findViewById(R.id.recycler_list);
        adapter = new Adapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Registered only after the adapter exists, since refreshes go straight to it.
        TestManager.getInstance().getNecessaryMonitor().setListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the monitor stops refreshing a list whose view has been destroyed.
        TestManager.getInstance().getNecessaryMonitor().setListener(null);
    }

    /**
     * Runs on the UI thread through the post in onRefresh.
     */
    private void refreshList(List<NecessaryMonitor.Item> data, boolean isCollectAllNecessaryEvents) {
        adapter.submit(data);
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        private final List<NecessaryMonitor.Item> data = new ArrayList<>();

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView date = null;
            TextView info = null;

            public MyViewHolder(View itemView) {
                super(itemView);
                date = itemView.findViewById(R.id.date);
                info = itemView.findViewById(R.id.info);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            NecessaryMonitor.Item item = data.get(position);
            holder.date.setText(item.tag);
            // Every occurrence of the label substring is removed from the info text before
            // display.
            holder.info.setText(item.info.replace("事件:", ""));
            // A null event means this item has not been captured yet.
            if (item.event == null) {
                holder.date.setTextColor(Color.RED);
                holder.info.setTextColor(Color.RED);
            } else {
                holder.date.setTextColor(Color.GREEN);
                holder.info.setTextColor(Color.GREEN);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same null check as the coloring, so red rows give a toast and green rows
                    // open the dialog.
                    if (item.event != null) {
                        showDataDialog(item.event.info, item.event.data);
                    } else {
                        Toast.makeText(v.getContext(), "这条事件尚未捕获", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_item, null);
            return new MyViewHolder(view);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void submit(List<NecessaryMonitor.Item> submitList) {
            data.clear();
            data.addAll(submitList);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh(List<NecessaryMonitor.Item> data, boolean isCollectAllNecessaryEvents) {
        // Posting moves the refresh onto the UI thread, whatever thread the monitor calls from.
        recyclerView.post(() -> refreshList(data, isCollectAllNecessaryEvents));
    }
}
