/*
 * Shows the live event list from TestManager's common event monitor. The fragment registers itself
 * as the monitor's listener when its view is created and removes itself when the view is
 * destroyed. onRefresh posts the new list to the RecyclerView, and Adapter.submit diffs it against
 * the current rows. Each row shows the date and tag>info, colored by EventState, and tapping it
 * opens the event's data in the BaseFragment viewer.
 */
package com.norvomex.base.test.view.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvomex.base.R;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.Event;
import com.norvomex.base.test.data.EventMonitor;
import com.norvomex.base.test.data.EventState;

import java.util.ArrayList;
import java.util.List;

public class CommonFragment extends BaseFragment implements EventMonitor.EventListener {

    private static final String ARG_TITLE = "title";
    private RecyclerView recyclerView;
    private Adapter adapter = null;
    /**
     * Amber tone for WARNING rows, parsed once per fragment instance.
     */
    private int WARNING_COLOR = Color.parseColor("#FF8F00");

    public static CommonFragment newInstance(String title) {
        CommonFragment fragment = new CommonFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common, container, false);
        recyclerView = view.findViewById(R.id.recycler_list);
        adapter = new Adapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Registered only after recyclerView and adapter are set, since onRefresh uses both.
        TestManager.getInstance().getCommonEventMonitor().setListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener stops refreshes into a fragment whose list view is gone.
        TestManager.getInstance().getCommonEventMonitor().setListener(null);
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        private final List<Event> data = new ArrayList<>();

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
            Event event = data.get(position);
            holder.date.setText(event.dateStr);
            holder.info.setText(event.tag + ">" + event.info);
            // Every branch sets both colors, so a recycled holder never keeps the previous row's
            // colors.
            if (event.state == EventState.ERROR) {
                holder.date.setTextColor(Color.RED);
                holder.info.setTextColor(Color.RED);
            } else if (event.state == EventState.WARNING) {
                holder.date.setTextColor(WARNING_COLOR);
                holder.info.setTextColor(WARNING_COLOR);
            } else {
                holder.date.setTextColor(Color.DKGRAY);
                holder.info.setTextColor(Color.BLACK);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event info becomes the dialog title; when the event has empty data the
                    // tap does nothing.
                    showDataDialog(event.info, event.data);
                }
            });
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_item, null);
            return new MyViewHolder(view);
        }

        public void submit(List<Event> submitList) {
            // calculateDiff runs synchronously against the current rows, so it must finish before
            // data is cleared; the rows are then replaced and the recorded inserts, removals and
            // changes are dispatched.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new Diff(data, submitList));
            data.clear();
            data.addAll(submitList);
            diffResult.dispatchUpdatesTo(this);
        }
    }

    @Override
    public void onRefresh(List<Event> data) {
        // Posting runs submit on the UI thread through the RecyclerView's queue, whatever thread
        // delivered the callback.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.submit(data);
            }
        });
    }
}
