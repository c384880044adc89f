/*
 * Observer callbacks fired by ObservableList: a whole-list reset, or an insert, removal or change
 * at one index.
 */
package app.ui.list;

import java.util.List;

public interface ListObserver<T> {
    void onDataSet(List<T> list);

    void onItemInserted(int idx, T value);

    void onItemRemoved(int idx, T value);

    void onItemChanged(int idx, T value, Object payload);
}
