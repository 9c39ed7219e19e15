// Replacement of the android-wheel widget library (kankan.wheel), not served by any registry.
package kankan.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Keeps the data observers; no empty item by default. */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    /**
     * A duplicate is ignored here; android-wheel adds it again.
     */
    @Override public View getEmptyItem(View convertView, ViewGroup parent) { return null; }

    @Override public void registerDataSetObserver(DataSetObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    @Override public void unregisterDataSetObserver(DataSetObserver observer) { observers.remove(observer); }

    protected void notifyDataChangedEvent() {
        for (DataSetObserver o : new ArrayList<DataSetObserver>(observers)) o.onChanged();
    }

    protected void notifyDataInvalidatedEvent() {
        for (DataSetObserver o : new ArrayList<DataSetObserver>(observers)) o.onInvalidated();
    }
}
