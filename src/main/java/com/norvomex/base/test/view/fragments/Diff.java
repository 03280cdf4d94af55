package com.norvomex.base.test.view.fragments;

import androidx.recyclerview.widget.DiffUtil;

import com.norvomex.base.test.data.Event;

import java.util.List;
import java.util.Objects;

/**
 * Compares two event lists by reference, so it must be computed before the old list changes.
 * An event is the same item when its seq is.
 */
class Diff extends DiffUtil.Callback {
    private final List<Event> oldList;
    private final List<Event> newList;

    Diff(List<Event> oldList, List<Event> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).seq == newList.get(newItemPosition).seq;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Event a = oldList.get(oldItemPosition);
        Event b = newList.get(newItemPosition);
        return a.state == b.state && Objects.equals(a.info, b.info) && Objects.equals(a.data, b.data);
    }
}
